/*
 * Server-side menu for the arcane workbench, backed by a 10-slot container holding a 3x3 grid and
 * a wand slot, plus a result slot and the player's inventory. A listener on the container calls
 * recompute on every change. recompute fills the result with a matching vanilla crafting result,
 * or else with an arcane output if the wand has enough vis. Taking the result revalidates it; for
 * arcane recipes it then spends the wand's vis and uses one of each grid item. Slots are ordered
 * result 0, wand 1, grid 2-10, main inventory 11-37, hotbar 38-46.
 */
package dev.dalmetec.tc4modern;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerListener;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public final class ArcaneWorkbenchMenu extends AbstractContainerMenu {

    public ArcaneWorkbenchMenu(int id, Inventory inventory) {
        // Client-side constructor with no world position and a fresh empty container; menu sync
        // fills its contents.
        this(id, inventory, ContainerLevelAccess.NULL, new SimpleContainer(10));
    }

    public ArcaneWorkbenchMenu(int id, Inventory inventory, ContainerLevelAccess access, SimpleContainer table) {
        super(TC4Modern.ARCANE_MENU.get(), id);
        this.table = table;
        this.access = access;
        owner = inventory.player;
        grid = new ArcaneCraftingGrid(table);

        // Result slot. Vanilla recipes fall through to ResultSlot's normal handling, and arcane
        // ones are handled here.
        addSlot(new ResultSlot(owner, grid, result, 0, 160, 64) {
            public boolean mayPickup(Player player) {
                // The client always allows the pickup and leaves the vis and research check to the
                // server.
                if (player.level().isClientSide) return true;
                return stillValid(player) && validResult();
            }

            public void onTake(Player player, ItemStack stack) {
                if (player.level().isClientSide) return;
                ArcaneRecipes.Entry recipe = matchingArcane();
                if (recipe == null) {
                    super.onTake(player, stack);
                    return;
                }
                // Only this call passes true; validResult and recompute pass false. If the earlier
                // check passed but this call fails, the take aborts with an exception instead of
                // handing out an unpaid item.
                if (!WandData.consumeCrafting(table.getItem(9), recipe.cost(), true, player))
                    throw new IllegalStateException("Arcane vis changed between validation and take");
                checkTakeAchievements(stack);
                // Each non-empty grid cell loses exactly one item. A remainder, such as an empty
                // bucket, goes back into its cell if the cell is now empty. It merges into the
                // cell if that holds the same item and components; otherwise it goes to the
                // inventory or is dropped at the player.
                for (int i = 0; i < 9; i++) {
                    ItemStack ingredient = table.getItem(i);
                    if (ingredient.isEmpty()) continue;
                    ItemStack remainder = ingredient.getCraftingRemainingItem();
                    table.removeItem(i, 1);
                    if (!remainder.isEmpty()) {
                        ItemStack current = table.getItem(i);
                        if (current.isEmpty()) table.setItem(i, remainder);
                        else if (ItemStack.isSameItemSameComponents(current, remainder)) {
                            remainder.grow(current.getCount());
                            table.setItem(i, remainder);
                        } else if (!player.getInventory().add(remainder)) player.drop(remainder, false);
                    }
                }
                table.setChanged();
            }
        });
        // Wand slot at table index 9: it refuses staffs and holds a single wand.
        addSlot(new Slot(table, 9, 160, 24) {
            public boolean mayPlace(ItemStack stack) { return WandData.isWand(stack) && !WandParts.isStaff(stack); }
            public int getMaxStackSize() { return 1; }
        });
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 3; column++)
                addSlot(new Slot(table, column + row * 3, 40 + column * 24, 40 + row * 24));
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                addSlot(new Slot(inventory, column + row * 9 + 9, 16 + column * 18, 151 + row * 18));
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 16 + column * 18, 209));

        listener = changed -> recompute();
        table.addListener(listener);
        recompute();
    }

    private ArcaneRecipes.Entry matchingArcane() {
        // Vanilla crafting takes priority: when any crafting recipe matches the grid, no arcane
        // recipe is considered.
        if (owner.level().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, grid.asCraftInput(), owner.level()).isPresent()) return null;
        return ArcaneRecipes.find(grid.getItems(), ResearchProgress.completed(owner.getPersistentData()));
    }

    /**
     * At pickup, rechecks that the result slot holds exactly what the current grid yields and, for
     * arcane recipes, that the wand can still pay, so a stale result cannot be taken.
     */
    private boolean validResult() {
        Optional<RecipeHolder<CraftingRecipe>> vanilla = owner.level().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, grid.asCraftInput(), owner.level());
        if (vanilla.isPresent()) return ItemStack.isSameItemSameComponents(vanilla.get().value().assemble(grid.asCraftInput(), owner.level().registryAccess()), result.getItem(0));
        ArcaneRecipes.Entry recipe = matchingArcane();
        return recipe != null && WandData.consumeCrafting(table.getItem(9), recipe.cost(), false, owner) && ItemStack.isSameItemSameComponents(recipe.output(), result.getItem(0));
    }

    private void recompute() {
        // Only the server computes results; the client gets the result slot through
        // broadcastChanges.
        if (owner.level().isClientSide) return;
        Level level = owner.level();
        CraftingInput input = grid.asCraftInput();
        Optional<RecipeHolder<CraftingRecipe>> vanilla = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level);
        ItemStack value = ItemStack.EMPTY;
        // setRecipeUsed can refuse the recipe for this player, which leaves the result empty. Such
        // a grid still matches a vanilla recipe, so it never reaches the arcane path.
        if (vanilla.isPresent() && result.setRecipeUsed(level, (ServerPlayer) owner, vanilla.get())) {
            ItemStack assembled = vanilla.get().value().assemble(input, level.registryAccess());
            if (assembled.isItemEnabled(level.enabledFeatures())) value = assembled;
        }
        if (vanilla.isEmpty()) {
            result.setRecipeUsed(null);
            ArcaneRecipes.Entry recipe = matchingArcane();
            if (recipe != null && WandData.consumeCrafting(table.getItem(9), recipe.cost(), false, owner)) value = recipe.output().copy();
        }
        result.setItem(0, value);
        broadcastChanges();
    }

    public boolean stillValid(Player player) {
        return stillValid(access, player, TC4Modern.ARCANE_WORKBENCH.get());
    }

    public void removed(Player player) {
        // Unregisters so the container no longer calls recompute for this closed menu.
        table.removeListener(listener);
        super.removed(player);
    }

    public ItemStack quickMoveStack(Player player, int slotId) {
        if (slotId < 0 || slotId >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(slotId);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Crafted items go into the inventory, filling from the hotbar end because the search runs
        // in reverse. onQuickCraft lets the slot account for the crafted amount.
        if (slotId == 0) {
            if (!moveItemStackTo(stack, 11, 47, true)) return ItemStack.EMPTY;
            slot.onQuickCraft(stack, copy);
        } else if (slotId < 11) {
            if (!moveItemStackTo(stack, 11, 47, false)) return ItemStack.EMPTY;
        } else if (WandData.isWand(stack) && !WandParts.isStaff(stack)) {
            if (!moveItemStackTo(stack, 1, 2, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 2, 11, false)) {
            if (slotId < 38) {
                if (!moveItemStackTo(stack, 38, 47, false)) return ItemStack.EMPTY;
            } else if (!moveItemStackTo(stack, 11, 38, false)) {
                return ItemStack.EMPTY;
            }
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // If no items moved, EMPTY is returned to signal that nothing was moved.
        if (stack.getCount() == copy.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        // Crafted output that found no inventory space is dropped instead of staying in the result
        // slot.
        if (slotId == 0 && !stack.isEmpty()) player.drop(stack, false);
        return copy;
    }

    public final SimpleContainer table;
    public final ArcaneCraftingGrid grid;
    private final ResultContainer result = new ResultContainer();
    private final Player owner;
    private final ContainerLevelAccess access;
    private final ContainerListener listener;
}
