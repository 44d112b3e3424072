// Stand-in for mezz.jei.api.ingredients.subtypes.UidContext (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.ingredients.subtypes;

public enum UidContext {
    Ingredient,
    Recipe
}
