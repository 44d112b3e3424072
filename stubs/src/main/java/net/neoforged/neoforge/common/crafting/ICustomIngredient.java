// Stand-in for net.neoforged.neoforge.common.crafting.ICustomIngredient (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.common.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import java.util.stream.Stream;

/** An ingredient whose test is code (components, compounds...), wrapped into an {@link Ingredient}. */
public interface ICustomIngredient {
    boolean test(ItemStack stack);

    /** The stacks to show for this ingredient. */
    Stream<ItemStack> getItems();

    boolean isSimple();

    default Ingredient toVanilla() {
        return new Ingredient(this);
    }
}
