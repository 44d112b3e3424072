// Stand-in for mezz.jei.api.gui.IRecipeLayoutDrawable (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.gui;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.category.IRecipeCategory;
import net.minecraft.client.gui.GuiGraphics;

/** A laid-out recipe of a category, ready to draw. */
public interface IRecipeLayoutDrawable<R> {
    IRecipeSlotsView getRecipeSlotsView();

    R getRecipe();

    IRecipeCategory<R> getRecipeCategory();

    void drawRecipe(GuiGraphics guiGraphics, int mouseX, int mouseY);
}
