// Stand-in for mezz.jei.api.recipe.RecipeIngredientRole (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT,
    OUTPUT,
    CATALYST,
    RENDER_ONLY
}
