// Stand-in for mezz.jei.api.gui.builder.IIngredientAcceptor (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.gui.builder;

import mezz.jei.api.ingredients.IIngredientType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import java.util.List;

/** Takes the ingredients a slot shows. */
public interface IIngredientAcceptor<THIS extends IIngredientAcceptor<THIS>> {
    <I> THIS addIngredients(IIngredientType<I> ingredientType, List<I> ingredients);

    <I> THIS addIngredient(IIngredientType<I> ingredientType, I ingredient);

    THIS addIngredients(Ingredient ingredient);

    THIS addItemStacks(List<ItemStack> itemStacks);

    THIS addItemStack(ItemStack itemStack);
}
