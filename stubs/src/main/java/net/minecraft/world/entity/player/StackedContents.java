// Stand-in for net.minecraft.world.entity.player.StackedContents (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.player;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Counts of the plain (undamaged, unnamed) items offered to a recipe book. */
public class StackedContents {
    public final Map<Item, Integer> contents = new LinkedHashMap<>();

    public void accountSimpleStack(ItemStack stack) {
        if (!stack.isDamaged() && !stack.isEnchanted() && !stack.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)) {
            accountStack(stack);
        }
    }

    public void accountStack(ItemStack stack) {
        accountStack(stack, stack.getMaxStackSize());
    }

    public void accountStack(ItemStack stack, int maxCount) {
        if (!stack.isEmpty()) {
            contents.merge(stack.getItem(), Math.min(maxCount, stack.getCount()), Integer::sum);
        }
    }

    public void clear() {
        contents.clear();
    }

    public int count(Item item) {
        return contents.getOrDefault(item, 0);
    }
}
