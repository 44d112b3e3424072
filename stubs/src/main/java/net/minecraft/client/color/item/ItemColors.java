// Stand-in for net.minecraft.client.color.item.ItemColors (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.color.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import java.util.IdentityHashMap;
import java.util.Map;

/** The tint function registered for each item; -1 (no tint) for the others. */
public class ItemColors {
    public final Map<Item, ItemColor> itemColors = new IdentityHashMap<>();

    public int getColor(ItemStack stack, int tintIndex) {
        ItemColor color = itemColors.get(stack.getItem());
        return color == null ? -1 : color.getColor(stack, tintIndex);
    }

    public void register(ItemColor color, ItemLike... items) {
        for (ItemLike item : items) {
            itemColors.put(item.asItem(), color);
        }
    }
}
