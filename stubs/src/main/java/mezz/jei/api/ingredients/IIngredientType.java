// Stand-in for mezz.jei.api.ingredients.IIngredientType (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.ingredients;

/** A kind of ingredient JEI shows (item stacks, fluids...). */
public interface IIngredientType<T> {
    String getUid();

    Class<? extends T> getIngredientClass();

    @SuppressWarnings("unchecked")
    default java.util.Optional<T> castIngredient(Object ingredient) {
        return getIngredientClass().isInstance(ingredient) ? java.util.Optional.of((T) ingredient) : java.util.Optional.empty();
    }
}
