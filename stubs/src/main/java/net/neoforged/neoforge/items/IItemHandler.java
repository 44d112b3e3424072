// Stand-in for net.neoforged.neoforge.items.IItemHandler (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

/** Slots of items that can be inserted into and extracted from (simulated or for real). */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Inserts; returns what did not fit. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Extracts up to the amount; returns what was (or would be) taken. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
