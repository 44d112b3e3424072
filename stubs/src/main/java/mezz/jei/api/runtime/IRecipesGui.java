// Stand-in for mezz.jei.api.runtime.IRecipesGui (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.runtime;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import java.util.List;

/** Opens JEI's recipe screen. */
public interface IRecipesGui {
    void show(List<IFocus<?>> focuses);

    void showTypes(List<RecipeType<?>> recipeTypes);

    <T> void showRecipes(IRecipeCategory<T> recipeCategory, List<T> recipes, List<IFocus<?>> focuses);
}
