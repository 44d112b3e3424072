// Stand-in for net.minecraft.world.item.ArrowItem (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item;

public class ArrowItem extends Item {
    public ArrowItem(Properties properties) {
        super(properties);
    }
}
