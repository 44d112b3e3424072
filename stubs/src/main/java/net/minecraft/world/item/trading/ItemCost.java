// Stand-in for net.minecraft.world.item.trading.ItemCost (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item.trading;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** What a trade asks for: a count of one item. */
public class ItemCost {
    public final Holder<Item> item;
    public final int count;
    public final ItemStack itemStack;

    public ItemCost(ItemLike item) {
        this(item, 1);
    }

    public ItemCost(ItemLike item, int count) {
        this.item = item.asItem().builtInRegistryHolder();
        this.count = count;
        this.itemStack = new ItemStack(item, count);
    }

    public Holder<Item> item() {
        return item;
    }

    public int count() {
        return count;
    }

    public ItemStack itemStack() {
        return itemStack;
    }

    public boolean test(ItemStack stack) {
        return stack.is(itemStack.getItem());
    }
}
