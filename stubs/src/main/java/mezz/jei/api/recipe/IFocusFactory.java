// Stand-in for mezz.jei.api.recipe.IFocusFactory (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.IIngredientType;

import java.util.Collection;

public interface IFocusFactory {
    <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> ingredientType, V ingredient);

    IFocusGroup createFocusGroup(Collection<? extends IFocus<?>> focuses);

    IFocusGroup getEmptyFocusGroup();
}
