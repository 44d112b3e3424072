// Stand-in for mezz.jei.api.registration.IGuiHandlerRegistration (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public interface IGuiHandlerRegistration {
    <T extends AbstractContainerScreen<?>> void addRecipeClickArea(Class<? extends T> guiContainerClass, int xPos,
            int yPos, int width, int height, RecipeType<?>... recipeTypes);
}
