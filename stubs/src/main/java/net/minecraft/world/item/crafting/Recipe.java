// Stand-in for net.minecraft.world.item.crafting.Recipe (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);

    ItemStack assemble(T input, HolderLookup.Provider registries);

    boolean canCraftInDimensions(int width, int height);

    ItemStack getResultItem(HolderLookup.Provider registries);

    /** What stays in the grid after crafting: each input's crafting remainder (a bucket for a milk bucket...). */
    default NonNullList<ItemStack> getRemainingItems(T input) {
        NonNullList<ItemStack> list = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.hasCraftingRemainingItem()) {
                list.set(i, stack.getCraftingRemainingItem());
            }
        }
        return list;
    }

    default NonNullList<Ingredient> getIngredients() {
        return NonNullList.create();
    }

    default boolean isSpecial() {
        return false;
    }

    default boolean showNotification() {
        return true;
    }

    default String getGroup() {
        return "";
    }

    RecipeSerializer<?> getSerializer();

    RecipeType<?> getType();

    default boolean isIncomplete() {
        NonNullList<Ingredient> ingredients = getIngredients();
        // Empty ingredients are skipped here, so a recipe whose only ingredient is
        // Ingredient.EMPTY is complete. Minecraft's default counts every ingredient without items,
        // EMPTY included, and leaves the skipping of empty slots to ShapedRecipe's own override.
        return ingredients.isEmpty() || ingredients.stream().anyMatch(i -> i.getItems().length == 0 && !i.isEmpty());
    }
}
