// Stand-in for net.minecraft.client.color.item.ItemColor (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.color.item;

@FunctionalInterface
public interface ItemColor {
    int getColor(net.minecraft.world.item.ItemStack stack, int tintIndex);
}
