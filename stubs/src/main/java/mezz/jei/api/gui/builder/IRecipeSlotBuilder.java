// Stand-in for mezz.jei.api.gui.builder.IRecipeSlotBuilder (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.gui.builder;

/** One slot of a recipe layout. */
public interface IRecipeSlotBuilder extends IIngredientAcceptor<IRecipeSlotBuilder> {
    IRecipeSlotBuilder setSlotName(String slotName);
}
