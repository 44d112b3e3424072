// Stand-in for mezz.jei.api.gui.ingredient.IRecipeSlotsView (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.gui.ingredient;

import mezz.jei.api.recipe.RecipeIngredientRole;

import java.util.List;
import java.util.Optional;

public interface IRecipeSlotsView {
    List<IRecipeSlotView> getSlotViews();

    List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role);

    Optional<IRecipeSlotView> findSlotByName(String slotName);
}
