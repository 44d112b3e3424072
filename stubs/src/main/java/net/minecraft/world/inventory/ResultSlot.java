// Stand-in for net.minecraft.world.inventory.ResultSlot (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * The crafting output slot: nothing may be placed in it; taking the result uses up one of each grid stack and puts
 * the recipe's remainders (empty buckets...) back.
 */
public class ResultSlot extends Slot {
    public final CraftingContainer craftSlots;
    public final Player player;
    public int removeCount;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int xPosition, int yPosition) {
        super(container, slot, xPosition, yPosition);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public ItemStack remove(int amount) {
        if (hasItem()) {
            removeCount += Math.min(amount, getItem().getCount());
        }
        return super.remove(amount);
    }

    @Override
    public void onQuickCraft(ItemStack stack, int amount) {
        removeCount += amount;
        checkTakeAchievements(stack);
    }

    @Override
    public void onSwapCraft(int numItemsCrafted) {
        removeCount += numItemsCrafted;
    }

    /** Lets the crafted item react to being crafted ({@link net.minecraft.world.item.Item#onCraftedBy}). */
    @Override
    public void checkTakeAchievements(ItemStack stack) {
        // Vanilla also lets the result container award the used recipe to the player, and NeoForge
        // fires its item-crafted event here, but this stub only calls onCraftedBy and then resets
        // the count.
        if (removeCount > 0) {
            stack.onCraftedBy(player.level(), player, removeCount);
        }
        removeCount = 0;
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        checkTakeAchievements(stack);
        CraftingInput.Positioned positioned = craftSlots.asPositionedCraftInput();
        CraftingInput input = positioned.input();
        int left = positioned.left();
        int top = positioned.top();
        NonNullList<ItemStack> remaining;
        // The game always asks the recipe manager for the leftovers, but this stub, when there is
        // no recipe manager, treats every grid cell as leaving nothing behind.
        if (player.level().getRecipeManager() != null) {
            remaining = player.level().getRecipeManager().getRemainingItemsFor(RecipeType.CRAFTING, input, player.level());
        } else {
            remaining = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        }
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                int index = x + left + (y + top) * craftSlots.getWidth();
                ItemStack inGrid = craftSlots.getItem(index);
                ItemStack rest = remaining.get(x + y * input.width());
                if (!inGrid.isEmpty()) {
                    craftSlots.removeItem(index, 1);
                    inGrid = craftSlots.getItem(index);
                }
                if (!rest.isEmpty()) {
                    if (inGrid.isEmpty()) {
                        craftSlots.setItem(index, rest);
                    } else if (ItemStack.isSameItemSameComponents(inGrid, rest)) {
                        rest.grow(inGrid.getCount());
                        craftSlots.setItem(index, rest);
                    } else if (!this.player.getInventory().add(rest)) {
                        this.player.drop(rest, false);
                    }
                }
            }
        }
    }

    @Override
    public boolean isFake() {
        return true;
    }
}
