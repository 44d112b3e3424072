// Stand-in for mezz.jei.api.runtime.IJeiRuntime (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.transfer.IRecipeTransferManager;

public interface IJeiRuntime {
    IRecipeManager getRecipeManager();

    IRecipesGui getRecipesGui();

    IJeiHelpers getJeiHelpers();

    IRecipeTransferManager getRecipeTransferManager();
}
