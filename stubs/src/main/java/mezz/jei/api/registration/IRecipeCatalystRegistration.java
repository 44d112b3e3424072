// Stand-in for mezz.jei.api.registration.IRecipeCatalystRegistration (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.registration;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.RecipeType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public interface IRecipeCatalystRegistration {
    IJeiHelpers getJeiHelpers();

    void addRecipeCatalyst(ItemStack ingredient, RecipeType<?>... recipeTypes);

    void addRecipeCatalyst(ItemLike ingredient, RecipeType<?>... recipeTypes);

    void addRecipeCatalysts(RecipeType<?> recipeType, ItemLike... ingredients);
}
