// Stand-in for net.minecraft.world.item.crafting.CraftingRecipe (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override
    default RecipeType<?> getType() {
        return RecipeType.CRAFTING;
    }

    CraftingBookCategory category();
}
