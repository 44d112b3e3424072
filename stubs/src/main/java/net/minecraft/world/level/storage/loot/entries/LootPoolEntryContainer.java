// Stand-in for net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** One entry of a loot pool (conditions are not kept by the stand-in). */
public abstract class LootPoolEntryContainer {
    public abstract LootPoolEntryType getType();

    public abstract int getWeight(float luck);

    /** Adds what this entry yields for one pick. */
    public abstract void createItemStack(Consumer<ItemStack> output, LootContext context);

    public abstract static class Builder<T extends Builder<T>> {
        public abstract T getThis();

        public abstract LootPoolEntryContainer build();
    }
}
