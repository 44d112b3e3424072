// Stand-in for net.minecraft.world.level.storage.loot.functions.LootItemFunction (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot.functions;

import java.util.function.BiFunction;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** A change made to each stack a loot entry yields (its count, its data...). */
public interface LootItemFunction extends BiFunction<ItemStack, LootContext, ItemStack> {
    LootItemFunctionType getType();

    interface Builder {
        LootItemFunction build();
    }
}
