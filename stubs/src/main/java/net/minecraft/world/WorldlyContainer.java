// Stand-in for net.minecraft.world.WorldlyContainer (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

/** A container whose slots depend on the side it is reached from (hoppers). */
public interface WorldlyContainer extends Container {
    int[] getSlotsForFace(Direction side);

    boolean canPlaceItemThroughFace(int index, ItemStack itemStack, Direction direction);

    boolean canTakeItemThroughFace(int index, ItemStack stack, Direction direction);
}
