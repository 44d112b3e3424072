// Stand-in for mezz.jei.api.recipe.IFocus (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;

import java.util.Optional;

/** An ingredient looked up in a role: recipes that make it (OUTPUT) or use it (INPUT). */
public interface IFocus<V> {
    ITypedIngredient<V> getTypedValue();

    RecipeIngredientRole getRole();

    <T> Optional<IFocus<T>> checkedCast(IIngredientType<T> ingredientType);
}
