// Stand-in for mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.ingredients.subtypes;

/** Tells apart ingredients of one base by their data; equal data means the same entry. */
public interface ISubtypeInterpreter<T> {
    Object getSubtypeData(T ingredient, UidContext context);

    String getLegacyStringSubtypeInfo(T ingredient, UidContext context);
}
