// Stand-in for mezz.jei.api.registration.IExtraIngredientRegistration (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.registration;

import mezz.jei.api.ingredients.IIngredientType;
import net.minecraft.world.item.ItemStack;

import java.util.Collection;

public interface IExtraIngredientRegistration {
    <V> void addExtraIngredients(IIngredientType<V> ingredientType, Collection<V> ingredients);

    void addExtraItemStacks(Collection<ItemStack> extraItemStacks);
}
