// Stand-in for net.minecraft.world.Difficulty (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;

    public int getId() {
        return ordinal();
    }

    public String getKey() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public static Difficulty byId(int id) {
        return values()[Math.floorMod(id, values().length)];
    }
}
