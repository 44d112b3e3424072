// Stand-in for net.neoforged.neoforge.common.crafting.DataComponentIngredient (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.common.crafting;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Matches stacks of the given item whose data components match: strictly (exactly the same changes from the item's
 * defaults) or partly (at least the given components, with the same values).
 */
public class DataComponentIngredient implements ICustomIngredient {
    public Item item;
    public DataComponentPatch components;
    public boolean strict;
    public ItemStack display;

    public DataComponentIngredient(ItemStack template, boolean strict) {
        this.item = template.getItem();
        this.components = template.getComponentsPatch();
        this.strict = strict;
        this.display = template.copyWithCount(1);
    }

    public static Ingredient of(boolean strict, ItemStack stack) {
        return new DataComponentIngredient(stack, strict).toVanilla();
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack.getItem() != item) {
            return false;
        }
        if (strict) {
            return stack.getComponentsPatch().equals(components);
        }
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : components.entrySet()) {
            if (!Objects.equals(stack.get(entry.getKey()), entry.getValue().orElse(null))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Stream<ItemStack> getItems() {
        return Stream.of(display.copy());
    }

    @Override
    public boolean isSimple() {
        return false;
    }

    public boolean isStrict() {
        return strict;
    }
}
