// Stand-in for mezz.jei.api.recipe.IRecipeLookup (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.recipe;

import java.util.Collection;
import java.util.stream.Stream;

/** A query for the recipes of one type, optionally narrowed to focuses. */
public interface IRecipeLookup<R> {
    IRecipeLookup<R> limitFocus(Collection<? extends IFocus<?>> focuses);

    IRecipeLookup<R> includeHidden();

    Stream<R> get();
}
