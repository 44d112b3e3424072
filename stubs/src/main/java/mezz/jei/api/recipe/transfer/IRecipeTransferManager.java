// Stand-in for mezz.jei.api.recipe.transfer.IRecipeTransferManager (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.recipe.transfer;

import mezz.jei.api.recipe.category.IRecipeCategory;
import net.minecraft.world.inventory.AbstractContainerMenu;

import java.util.Optional;

public interface IRecipeTransferManager {
    <C extends AbstractContainerMenu, R> Optional<IRecipeTransferHandler<C, R>> getRecipeTransferHandler(C container,
            IRecipeCategory<R> recipeCategory);
}
