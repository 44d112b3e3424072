// Stand-in for mezz.jei.api.ingredients.ITypedIngredient (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.ingredients;

import net.minecraft.world.item.ItemStack;

import java.util.Optional;

/** An ingredient with its type. */
public interface ITypedIngredient<T> {
    IIngredientType<T> getType();

    T getIngredient();

    default Optional<ItemStack> getItemStack() {
        return getIngredient() instanceof ItemStack stack ? Optional.of(stack) : Optional.empty();
    }

    default <V> Optional<V> getIngredient(IIngredientType<V> type) {
        return type.castIngredient(getIngredient());
    }
}
