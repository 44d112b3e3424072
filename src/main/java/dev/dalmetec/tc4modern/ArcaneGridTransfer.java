/*
 * Base JEI transfer handler for 3x3 grids. It counts whether every shown input slot can be covered
 * by one available item and reports any uncovered slots as a user error. When doTransfer is set,
 * it turns the recipe into nine single-item templates and passes them to send. Subclasses decide
 * what counts as available and how templates reach the server; Workbench uses the player's
 * inventory plus the grid, and sends an ArcaneGridFill.Fill packet. getMenuType returns empty, so
 * only the container class is used for matching.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Shared JEI recipe transfer that fills a 3x3 crafting grid. */
public abstract class ArcaneGridTransfer<C extends AbstractContainerMenu, R> implements IRecipeTransferHandler<C, R> {
    final Class<C> menuClass;
    final RecipeType<R> type;
    final IRecipeTransferHandlerHelper helper;

    protected ArcaneGridTransfer(Class<C> menuClass, RecipeType<R> type, IRecipeTransferHandlerHelper helper) {
        this.menuClass = menuClass;
        this.type = type;
        this.helper = helper;
    }

    protected abstract List<ItemStack> available(C menu, Player player);
    protected abstract void send(C menu, List<ItemStack> templates);

    @Override public Class<? extends C> getContainerClass() { return menuClass; }
    @Override public Optional<MenuType<C>> getMenuType() { return Optional.empty(); }
    @Override public RecipeType<R> getRecipeType() { return type; }

    @Override
    @Nullable
    public IRecipeTransferError transferRecipe(C menu, R recipe, IRecipeSlotsView slots, Player player, boolean maxTransfer, boolean doTransfer) {
        // Each shown input slot must be covered by one available item.
        List<ItemStack> pool = available(menu, player);
        // Counting works on copies, so the shrink calls never touch the pool or the player's
        // stacks.
        ArrayList<ItemStack> check = new ArrayList<>();
        for (ItemStack s : pool) check.add(s.copy());
        ArrayList<IRecipeSlotView> missing = new ArrayList<>();
        // Each slot uses up one matching item, checking its shown alternatives in order. If two
        // slots both need a stick and only one stick is available, the second slot is reported
        // missing. Matching compares the item only and ignores components.
        for (var view : slots.getSlotViews(RecipeIngredientRole.INPUT)) {
            List<ItemStack> shown = view.getItemStacks().toList();
            if (shown.isEmpty()) continue;
            boolean found = false;
            for (ItemStack want : shown) {
                for (ItemStack have : check) if (!have.isEmpty() && have.is(want.getItem())) {
                    have.shrink(1); found = true; break;
                }
                if (found) break;
            }
            if (!found) missing.add(view);
        }
        if (!missing.isEmpty()) return helper.createUserErrorForMissingSlots(Component.translatable("jei.tooltip.error.recipe.transfer.missing"), missing);
        // When JEI only asks whether a transfer is possible, a null result means yes and nothing
        // is sent.
        if (!doTransfer) return null;
        Object raw = recipe instanceof RecipeHolder<?> holder ? holder.value() : recipe;
        NonNullList<Ingredient> grid = ArcaneGridFill.grid(raw);
        ArrayList<ItemStack> templates = new ArrayList<>(9);
        // For each non-empty ingredient the template is the first available stack it accepts,
        // otherwise its first listed item, with a count of 1. Picking does not use up the pool, so
        // it only chooses which variant to ask the server for.
        for (Ingredient ingredient : grid) {
            if (ingredient.isEmpty()) { templates.add(ItemStack.EMPTY); continue; }
            ItemStack pick = null;
            for (ItemStack have : pool) if (!have.isEmpty() && ingredient.test(have)) { pick = have.copyWithCount(1); break; }
            templates.add(pick != null ? pick : ingredient.getItems().length > 0 ? ingredient.getItems()[0].copyWithCount(1) : ItemStack.EMPTY);
        }
        send(menu, templates);
        return null;
    }

    static final class Workbench<R> extends ArcaneGridTransfer<ArcaneWorkbenchMenu, R> {
        Workbench(RecipeType<R> type, IRecipeTransferHandlerHelper helper) {
            super(ArcaneWorkbenchMenu.class, type, helper);
        }

        @Override
        protected List<ItemStack> available(ArcaneWorkbenchMenu menu, Player player) {
            // Items in the inventory and in the grid both count as available.
            ArrayList<ItemStack> list = new ArrayList<>();
            // Grid items count as available because fill returns unmatched grid items to the
            // inventory before pulling from it.
            for (ItemStack s : player.getInventory().items) if (!s.isEmpty()) list.add(s.copy());
            for (int i = 0; i < 9; i++) if (!menu.table.getItem(i).isEmpty()) list.add(menu.table.getItem(i).copy());
            return list;
        }

        @Override
        protected void send(ArcaneWorkbenchMenu menu, List<ItemStack> templates) {
            PacketDistributor.sendToServer(new ArcaneGridFill.Fill(templates));
        }
    }
}
