// Stand-in for mezz.jei.api.gui.ingredient.IRecipeSlotView (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.gui.ingredient;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.world.item.ItemStack;

import java.util.Optional;
import java.util.stream.Stream;

/** One slot of a laid-out recipe: its role and the ingredients it cycles through. */
public interface IRecipeSlotView {
    Stream<ITypedIngredient<?>> getAllIngredients();

    boolean isEmpty();

    RecipeIngredientRole getRole();

    Optional<String> getSlotName();

    default Stream<ItemStack> getItemStacks() {
        return getAllIngredients().map(ITypedIngredient::getItemStack).flatMap(Optional::stream);
    }

    default Optional<ItemStack> getDisplayedItemStack() {
        return getItemStacks().findFirst();
    }
}
