// Stand-in for mezz.jei.api.recipe.IRecipeCatalystLookup (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.ITypedIngredient;
import net.minecraft.world.item.ItemStack;

import java.util.stream.Stream;

/** The catalysts (the blocks and items that do the recipes) of one recipe type. */
public interface IRecipeCatalystLookup {
    IRecipeCatalystLookup includeHidden();

    Stream<ITypedIngredient<?>> get();

    Stream<ItemStack> getItemStack();
}
