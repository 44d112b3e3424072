// Stand-in for net.minecraft.world.inventory.ContainerListener (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** Told when a menu's slot or data value changes. */
public interface ContainerListener {
    void slotChanged(AbstractContainerMenu containerToSend, int dataSlotIndex, ItemStack stack);

    void dataChanged(AbstractContainerMenu containerMenu, int dataSlotIndex, int value);
}
