// Stand-in for net.minecraft.world.item.SpawnEggItem (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
    public final int backgroundColor;
    public final int highlightColor;
    public final net.minecraft.world.entity.EntityType<?> defaultType;

    public SpawnEggItem(net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.Mob> defaultType,
            int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
        this.defaultType = defaultType;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    /** The type this egg spawns (NeoForge's deferred eggs look theirs up late). */
    public net.minecraft.world.entity.EntityType<?> getDefaultType() {
        return defaultType;
    }

    public int getColor(int tintIndex) {
        return tintIndex == 0 ? backgroundColor : highlightColor;
    }
}
