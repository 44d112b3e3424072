// Stand-in for net.neoforged.neoforge.fluids.capability.IFluidHandlerItem (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

/** The fluid handler of an item; filling or draining may change the container item (a bucket becomes empty). */
public interface IFluidHandlerItem extends IFluidHandler {
    ItemStack getContainer();
}
