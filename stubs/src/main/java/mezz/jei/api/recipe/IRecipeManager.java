// Stand-in for mezz.jei.api.recipe.IRecipeManager (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.recipe;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.category.IRecipeCategory;

import java.util.Optional;

/** The registered categories, recipes and catalysts. */
public interface IRecipeManager {
    <R> IRecipeLookup<R> createRecipeLookup(RecipeType<R> recipeType);

    IRecipeCatalystLookup createRecipeCatalystLookup(RecipeType<?> recipeType);

    <T> IRecipeCategory<T> getRecipeCategory(RecipeType<T> recipeType);

    <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> recipeCategory, T recipe,
            IFocusGroup focusGroup);

    <T> void hideRecipes(RecipeType<T> recipeType, java.util.Collection<T> recipes);

    <T> void unhideRecipes(RecipeType<T> recipeType, java.util.Collection<T> recipes);
}
