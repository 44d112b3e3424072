// Stand-in for net.neoforged.neoforge.items.wrapper.SidedInvWrapper (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import org.jetbrains.annotations.Nullable;

/** The slots of a sided container that are open from one side, with that side's insert and extract rules. */
public class SidedInvWrapper implements IItemHandlerModifiable {
    public WorldlyContainer inv;
    @Nullable
    public Direction side;

    public SidedInvWrapper(WorldlyContainer inv, @Nullable Direction side) {
        this.inv = inv;
        this.side = side;
    }

    protected int[] slots() {
        return inv.getSlotsForFace(side == null ? Direction.DOWN : side);
    }

    public static int getSlot(WorldlyContainer inv, int slot, @Nullable Direction side) {
        int[] slots = inv.getSlotsForFace(side == null ? Direction.DOWN : side);
        return slot < slots.length ? slots[slot] : -1;
    }

    @Override
    public int getSlots() {
        return slots().length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        int i = getSlot(inv, slot, side);
        return i == -1 ? ItemStack.EMPTY : inv.getItem(i);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        int i = getSlot(inv, slot, side);
        if (i == -1 || !inv.canPlaceItemThroughFace(i, stack, side)) {
            return stack;
        }
        InvWrapper plain = new InvWrapper(inv) {
            @Override
            public int getSlotLimit(int s) {
                return SidedInvWrapper.this.getSlotLimit(slot);
            }
        };
        return plain.insertItem(i, stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount == 0) {
            return ItemStack.EMPTY;
        }
        int i = getSlot(inv, slot, side);
        if (i == -1) {
            return ItemStack.EMPTY;
        }
        ItemStack stackInSlot = inv.getItem(i);
        if (stackInSlot.isEmpty() || !inv.canTakeItemThroughFace(i, stackInSlot, side)) {
            return ItemStack.EMPTY;
        }
        return new InvWrapper(inv).extractItem(i, amount, simulate);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        int i = getSlot(inv, slot, side);
        if (i != -1) {
            inv.setItem(i, stack);
        }
    }

    @Override
    public int getSlotLimit(int slot) {
        return inv.getMaxStackSize();
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        int i = getSlot(inv, slot, side);
        return i != -1 && inv.canPlaceItem(i, stack);
    }
}
