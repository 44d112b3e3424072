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
 * Menu of the alchemical furnace. Slot 0 is the input and slot 1 the fuel, 2..28 the main
 * inventory and 29..37 the hotbar. The five timers of AlchemicalFurnaceEntity.data travel as data
 * slots in their order there: cook time, burn time, full burn time, vis, smelt time.
 */
public final class AlchemicalFurnaceMenu extends AbstractContainerMenu {
    private final Container furnace;
    private final ContainerData data;

    /** Client side: a placeholder container and data filled in by the server's sync. */
    public AlchemicalFurnaceMenu(int id, Inventory inventory) {
        this(id, inventory, null, new SimpleContainerData(5));
    }

    public AlchemicalFurnaceMenu(int id, Inventory inventory, AlchemicalFurnaceEntity entity, ContainerData data) {
        super(EssentiaDevices.FURNACE_MENU.get(), id);
        this.furnace = entity == null ? new SimpleContainer(2) : entity;
        this.data = data;
        // The input sits above the flame and the fuel below it, as the screen draws them.
        addSlot(new Slot(furnace, 0, 80, 8) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return furnace.canPlaceItem(0, stack);
            }
        });
        addSlot(new Slot(furnace, 1, 80, 48) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return furnace.canPlaceItem(1, stack);
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, 9 + row * 9 + column, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 8 + column * 18, 142));
        }
        addDataSlots(data);
    }

    public int cookTime() {
        return data.get(0);
    }

    public int burnTime() {
        return data.get(1);
    }

    /**
     * The full burn time of the fuel now burning. A reloaded furnace whose fuel slot is empty
     * knows only the time left, so that stands in for it; the screen divides by the result.
     */
    public int itemBurnTime() {
        int full = data.get(2);
        return full > 0 ? full : Math.max(1, burnTime());
    }

    public int vis() {
        return data.get(3);
    }

    /** Ticks per item; never 0, the screen divides by it. */
    public int smeltTime() {
        return Math.max(1, data.get(4));
    }

    @Override
    public boolean stillValid(Player player) {
        return furnace.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size() || !slots.get(index).hasItem()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index < 2) {
            // Furnace slots empty into the player inventory, hotbar end first.
            if (!moveItemStackTo(stack, 2, slots.size(), true)) return ItemStack.EMPTY;
        } else if (furnace.canPlaceItem(0, stack) && moveItemStackTo(stack, 0, 1, false)) {
            // Moved into the input slot.
        } else if (furnace.canPlaceItem(1, stack) && moveItemStackTo(stack, 1, 2, false)) {
            // Moved into the fuel slot.
        } else if (index < 29) {
            if (!moveItemStackTo(stack, 29, 38, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 2, 29, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return stack.getCount() == copy.getCount() ? ItemStack.EMPTY : copy;
    }
}
