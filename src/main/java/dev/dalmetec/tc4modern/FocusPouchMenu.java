/*
 * Lets a player edit the foci stored inside a focus pouch held in the main hand or offhand. The
 * constructor copies the pouch's 18 stored stacks into a SimpleContainer, and a listener on that
 * container writes all 18 back to the same pouch stack on the server after every change. Menu
 * slots 0–17 are the pouch grid and accept only FociContent.Focus items. Slots 18–44 are the main
 * inventory and slots 45–53 the hotbar. When the pouch is in the main hand, its hotbar slot is
 * locked against clicks, placing and number-key swaps, and the menu stays open only while that
 * exact stack is still in that slot.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** An 18-slot focus pouch UI above the player inventory. */
public final class FocusPouchMenu extends AbstractContainerMenu {
  public final SimpleContainer contents;
  private final Inventory inventory;
  private final ItemStack pouch;
  private final boolean offhand;
  private final int held;

  public FocusPouchMenu(int id, Inventory inventory, boolean offhand) {
    super(PechRewards.POUCH_MENU.get(), id);
    this.inventory = inventory;
    this.offhand = offhand;
    // The selected hotbar index is fixed when the menu opens. stillValid, clicked and the hotbar
    // slot locks all compare against this value, so changing the selection later does not move the
    // lock.
    held = inventory.selected;
    pouch = offhand ? inventory.player.getOffhandItem() : inventory.getItem(held);
    contents = new SimpleContainer(18);
    var stored = FocusPouchItem.contents(pouch);
    for (int i = 0; i < 18; i++) contents.setItem(i, stored.get(i));
    // The listener runs on both sides but writes only on the server. It rebuilds the full 18-entry
    // list each time, so FocusPouchItem.store always receives every slot and not just the changed
    // one.
    contents.addListener(c -> {
      if (!inventory.player.level().isClientSide) {
        var list = new java.util.ArrayList<ItemStack>();
        for (int i = 0; i < 18; i++) list.add(contents.getItem(i));
        FocusPouchItem.store(pouch, list);
        inventory.setChanged();
      }
    });
    // Pouch grid of 6 columns by 3 rows. Container index is row*6+col, so row 1, col 2 is index 8,
    // drawn at x=73, y=69.
    for (int row = 0; row < 3; row++)
      for (int col = 0; col < 6; col++)
        addSlot(new Slot(contents, row * 6 + col, 37 + 18 * col, 51 + 18 * row) {
          @Override public boolean mayPlace(ItemStack stack) { return stack.getItem() instanceof FociContent.Focus; }
        });
    // Inventory indices 9–35 become menu slots 18–44.
    for (int row = 0; row < 3; row++)
      for (int col = 0; col < 9; col++)
        addSlot(new Slot(inventory, 9 + row * 9 + col, 8 + 18 * col, 151 + 18 * row));
    // Inventory indices 0–8 become menu slots 45–53. inventoryIndex is a per-iteration copy so
    // that each anonymous slot captures its own column.
    for (int col = 0; col < 9; col++) {
      int inventoryIndex = col;
      addSlot(new Slot(inventory, col, 8 + 18 * col, 209) {
        // The hotbar slot holding the pouch is locked unless the pouch is in the offhand.
        @Override public boolean mayPickup(Player player) {
          return offhand || inventoryIndex != held;
        }
        @Override public boolean mayPlace(ItemStack stack) {
          return offhand || inventoryIndex != held;
        }
      });
    }
  }

  @Override
  public boolean stillValid(Player player) {
    // The hand is compared with == against the original stack. If the pouch is replaced, even by
    // an equal copy, the menu closes.
    return !pouch.isEmpty() && pouch.getItem() instanceof FocusPouchItem
        && (offhand ? player.getOffhandItem() : inventory.getItem(held)) == pouch;
  }

  @Override
  public void clicked(int slot, int button, ClickType type, Player player) {
    // Block number-key swaps with the hotbar slot holding the pouch.
    if (!offhand && type == ClickType.SWAP && button == held) return;
    super.clicked(slot, button, type, player);
  }

  @Override
  public ItemStack quickMoveStack(Player player, int index) {
    // Shift-click from a pouch slot fills player slots 18–53, starting from the end, so the hotbar
    // is tried first. From a player slot, only a focus may move, and only into slots 0–17. The
    // locked pouch slot is rejected up front.
    Slot slot = slots.get(index);
    if (!slot.mayPickup(player)) return ItemStack.EMPTY;
    ItemStack stack = slot.getItem();
    ItemStack original = stack.copy();
    if (index < 18) {
      if (!moveItemStackTo(stack, 18, 54, true)) return ItemStack.EMPTY;
    } else {
      if (!(stack.getItem() instanceof FociContent.Focus)) return ItemStack.EMPTY;
      if (!moveItemStackTo(stack, 0, 18, false)) return ItemStack.EMPTY;
    }
    if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
    // Returns the pre-move copy on success. EMPTY means nothing moved.
    return original;
  }
}
