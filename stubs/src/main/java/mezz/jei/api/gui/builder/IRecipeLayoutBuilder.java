// Stand-in for mezz.jei.api.gui.builder.IRecipeLayoutBuilder (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.gui.builder;

import mezz.jei.api.recipe.RecipeIngredientRole;

/** What a category's {@code setRecipe} fills: the slots of one recipe, with their role and place. */
public interface IRecipeLayoutBuilder {
    IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y);

    default IRecipeSlotBuilder addInputSlot(int x, int y) {
        return addSlot(RecipeIngredientRole.INPUT, x, y);
    }

    default IRecipeSlotBuilder addOutputSlot(int x, int y) {
        return addSlot(RecipeIngredientRole.OUTPUT, x, y);
    }

    IIngredientAcceptor<?> addInvisibleIngredients(RecipeIngredientRole role);

    void setShapeless();

    void moveRecipeTransferButton(int posX, int posY);
}
