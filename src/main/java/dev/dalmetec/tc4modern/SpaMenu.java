/*
 * Builds the spa window on both sides of the connection. On the server the live SpaEntity serves
 * as the salt container and backs a ContainerData that reads the mix switch and tank amount fresh
 * on each call, so the values synced out always match the spa. On the client a one-slot
 * SimpleContainer and a two-value SimpleContainerData stand in and are filled by those synced
 * values. Button clicks and shift-clicks are handled against whichever container the constructor
 * chose.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The spa's window: menu slot 0 holds the bath salts, 1..27 the main inventory and 28..36 the
 * hotbar. Two data slots carry the mix switch (1 on, 0 off) and the tank amount in mB; button 1
 * flips the switch.
 */
public final class SpaMenu extends AbstractContainerMenu {
    private final Container salts;
    private final SpaEntity spa;
    final ContainerData data;

    /** Client side: a placeholder slot and data that the server's values fill in. */
    public SpaMenu(int id, Inventory inventory) {
        this(id, inventory, null);
    }

    public SpaMenu(int id, Inventory inventory, SpaEntity spa) {
        super(Hygiene.SPA_MENU.get(), id);
        this.spa = spa;
        this.salts = spa == null ? new SimpleContainer(1) : spa;
        // set ignores writes: the values come straight from the spa, so a synced value arriving
        // here has nothing to change.
        this.data = spa == null ? new SimpleContainerData(2) : new ContainerData() {
            @Override
            public int get(int index) {
                return index == 0 ? (spa.getMix() ? 1 : 0) : spa.tank.getFluidAmount();
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return 2;
            }
        };
        addDataSlots(data);
        addSlot(new Slot(salts, 0, 65, 33) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(Hygiene.SALTS.get());
            }
        });
        // Main inventory rows use player inventory indices 9 to 35, and the hotbar below uses 0 to
        // 8, which gives menu slots 1 to 27 and 28 to 36.
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                addSlot(new Slot(inventory, 9 + row * 9 + column, 8 + column * 18, 84 + row * 18));
        for (int column = 0; column < 9; column++)
            addSlot(new Slot(inventory, column, 8 + column * 18, 142));
    }

    boolean mix() {
        return data.get(0) != 0;
    }

    int amount() {
        return data.get(1);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the server menu holds a spa, so on the client this returns false and the toggle
        // happens when the server handles the same button.
        if (id != 1 || spa == null) return false;
        spa.toggleMix();
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client menu never closes itself; the server closes it once the spa is gone or the
        // player is more than 8 blocks away (64 squared).
        return spa == null || spa.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size() || !slots.get(index).hasItem()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Salts leave their slot for any player slot, filled from the hotbar end. Salts in the
        // player inventory go only to the salt slot, with no fallback when it is full. Other items
        // swap between main inventory and hotbar.
        if (index == 0) {
            if (!moveItemStackTo(stack, 1, slots.size(), true)) return ItemStack.EMPTY;
        } else if (stack.is(Hygiene.SALTS.get())) {
            if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        } else if (index < 28) {
            if (!moveItemStackTo(stack, 28, 37, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 1, 28, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }
}
