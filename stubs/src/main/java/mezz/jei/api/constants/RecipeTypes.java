// Stand-in for mezz.jei.api.constants.RecipeTypes (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/** JEI's own recipe types for the game's recipes. */
public class RecipeTypes {
    public static final RecipeType<RecipeHolder<CraftingRecipe>> CRAFTING = RecipeType.createFromVanilla(
            net.minecraft.world.item.crafting.RecipeType.CRAFTING);
}
