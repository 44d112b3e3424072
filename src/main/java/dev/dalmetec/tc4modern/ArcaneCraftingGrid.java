/*
 * Presents slots 0–8 of a SimpleContainer as a fixed 3×3 crafting grid, sending reads, writes and
 * change notices straight to that container. Item lists are taken as a copy of those nine slots,
 * so isEmpty and the stacked-contents count see a snapshot and ignore any later slots.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;

/** Exposes the first nine slots of the backing container as a 3x3 crafting grid. */
public final class ArcaneCraftingGrid implements CraftingContainer {
    /**
     * Any slots past index 8 stay hidden from getItems, isEmpty and clearContent, though getItem
     * passes its index through unchecked.
     */
    private final SimpleContainer inventory;

    public ArcaneCraftingGrid(SimpleContainer inventory) {
        this.inventory = inventory;
    }

    @Override
    public int getWidth() {
        return 3;
    }

    @Override
    public int getHeight() {
        return 3;
    }

    @Override
    public int getContainerSize() {
        return 9;
    }

    @Override
    public List<ItemStack> getItems() {
        // Needs at least nine slots in the backing container, or subList throws.
        return List.copyOf(inventory.getItems().subList(0, 9));
    }

    @Override
    public ItemStack getItem(int slot) {
        return inventory.getItem(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return inventory.removeItem(slot, amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return inventory.removeItemNoUpdate(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        inventory.setItem(slot, stack);
    }

    @Override
    public void setChanged() {
        inventory.setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return inventory.stillValid(player);
    }

    @Override
    public boolean isEmpty() {
        return getItems().stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public void clearContent() {
        // Sets each slot to empty one at a time rather than clearing the backing container, so
        // slots from 9 on are untouched.
        for (int i = 0; i < 9; i++) {
            inventory.setItem(i, ItemStack.EMPTY);
        }
    }

    @Override
    public void fillStackedContents(StackedContents contents) {
        getItems().forEach(contents::accountSimpleStack);
    }
}
