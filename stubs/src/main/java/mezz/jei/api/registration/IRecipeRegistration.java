// Stand-in for mezz.jei.api.registration.IRecipeRegistration (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.registration;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.RecipeType;

import java.util.List;

public interface IRecipeRegistration {
    IJeiHelpers getJeiHelpers();

    <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes);
}
