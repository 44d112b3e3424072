package dev.dalmetec.tc4modern;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/** Slotless menu backing the Thaumonomicon screen; valid while the player carries the book. */
public class ThaumonomiconMenu extends AbstractContainerMenu {
    /**
     * The player argument is not used.
     */
    public ThaumonomiconMenu(int id, Inventory inventory, Player player) { this(id, inventory); }
    public ThaumonomiconMenu(int id, Inventory inventory) { super(TC4Modern.BOOK_MENU.get(), id); }

    /**
     * The menu closes once no book (the cheat sheet is one too) remains in the inventory or offhand.
     */
    @Override public boolean stillValid(Player player) {
        return player.getInventory().contains(stack -> stack.getItem() instanceof ThaumonomiconItem)
                || player.getOffhandItem().getItem() instanceof ThaumonomiconItem;
    }
    /**
     * There are no slots, so shift-clicking moves nothing.
     */
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
}
