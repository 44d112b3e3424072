// Stand-in for mezz.jei.api.recipe.IFocusGroup (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.recipe;

import java.util.List;
import java.util.stream.Stream;

/** The focuses a recipe is shown for. */
public interface IFocusGroup {
    boolean isEmpty();

    List<IFocus<?>> getAllFocuses();

    Stream<IFocus<?>> getFocuses(RecipeIngredientRole role);
}
