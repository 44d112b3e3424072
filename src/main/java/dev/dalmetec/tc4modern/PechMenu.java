package dev.dalmetec.tc4modern;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Trading with a tamed pech. Slot 0 takes the payment, slots 1 to 4 receive the goods, then come
 * the main inventory (menu slots 5..31) and the hotbar (32..40). Button 0 is the dice: it spends
 * one payment item and, with a chance of its trade value in five, hands over a reward from the
 * pech's table. The pech stands still while the menu is open.
 */
public final class PechMenu extends AbstractContainerMenu {
    /** Payment in slot 0 and the four reward slots after it; emptied back to the player on close. */
    public final Container inventory = new SimpleContainer(5);
    private final PechEntity pech;

    /**
     * The pech may be null on the client when its entity is not known there; the menu then only
     * shows the slots.
     */
    public PechMenu(int id, Inventory playerInventory, PechEntity pech) {
        super(PechContent.MENU.get(), id);
        this.pech = pech;
        if (pech != null) pech.trading = true;
        addSlot(new Slot(inventory, 0, 36, 29) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return PechTrades.value(stack) > 0;
            }
        });
        // The reward slots form a 2x2 block and only give items out.
        for (int i = 0; i < 4; i++)
            addSlot(new Slot(inventory, 1 + i, 106 + i % 2 * 18, 20 + i / 2 * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }
            });
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                addSlot(new Slot(playerInventory, 9 + row * 9 + column, 8 + column * 18, 84 + row * 18));
        for (int column = 0; column < 9; column++)
            addSlot(new Slot(playerInventory, column, 8 + column * 18, 142));
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id != 0 || pech == null || !pech.tamed() || player.level().isClientSide) return false;
        ItemStack payment = inventory.getItem(0);
        int value = PechTrades.value(payment);
        int free = -1;
        for (int i = 1; i < 5 && free < 0; i++)
            if (inventory.getItem(i).isEmpty()) free = i;
        // Nothing to pay with, or nowhere to put the goods: the dice do not roll.
        if (value <= 0 || free < 0) return false;
        payment.shrink(1);
        inventory.setItem(0, payment);
        if (pech.getRandom().nextInt(5) < value) {
            ItemStack reward = PechTrades.reward(pech.variant(), pech.getRandom());
            inventory.setItem(free, reward);
            pech.level().broadcastEntityEvent(pech, (byte) 18);
        } else {
            // A failed roll makes the pech mumble.
            pech.level().broadcastEntityEvent(pech, (byte) 17);
        }
        pech.playSound(PechEntity.sound("pech_trade"), 0.4F, 1.0F);
        broadcastChanges();
        return true;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (pech != null) pech.trading = false;
        // Whatever is left in the trade slots goes back to the player.
        if (!player.level().isClientSide) clearContainer(player, inventory);
    }

    @Override
    public boolean stillValid(Player player) {
        return pech != null && pech.isAlive() && pech.tamed() && player.distanceToSqr(pech) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size() || !slots.get(index).hasItem()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index < 5) {
            // Trade slots go back to the player, hotbar end first.
            if (!moveItemStackTo(stack, 5, slots.size(), true)) return ItemStack.EMPTY;
        } else if (PechTrades.value(stack) > 0) {
            if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        } else if (index < 32) {
            if (!moveItemStackTo(stack, 32, 41, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 5, 32, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }
}
