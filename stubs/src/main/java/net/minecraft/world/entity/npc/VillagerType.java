// Stand-in for net.minecraft.world.entity.npc.VillagerType (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.npc;

public class VillagerType {
    public static final VillagerType PLAINS = new VillagerType("plains");

    public final String name;

    public VillagerType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
