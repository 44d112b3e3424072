// Stand-in for net.minecraft.world.item.crafting.SingleRecipeInput (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** One stack, as a furnace or stonecutter offers it. */
public class SingleRecipeInput implements RecipeInput {
    public final ItemStack item;

    public SingleRecipeInput(ItemStack item) {
        this.item = item;
    }

    public ItemStack item() {
        return item;
    }

    @Override
    public ItemStack getItem(int index) {
        if (index != 0) {
            throw new IllegalArgumentException("No item for index " + index);
        }
        return item;
    }

    @Override
    public int size() {
        return 1;
    }
}
