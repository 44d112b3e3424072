// Stand-in for mezz.jei.api.ingredients.IIngredientTypeWithSubtypes (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.ingredients;

/** An ingredient type whose ingredients have a base (an item for item stacks). */
public interface IIngredientTypeWithSubtypes<B, I> extends IIngredientType<I> {
    Class<? extends B> getIngredientBaseClass();

    B getBase(I ingredient);
}
