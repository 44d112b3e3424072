// Stand-in for net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** One entry of a loot pool. */
public abstract class LootPoolEntryContainer {
    /** The entry's {@code conditions}: it is left out of a roll unless they all pass. */
    public List<standin.LootConditions.Condition> conditions = List.of();

    public abstract LootPoolEntryType getType();

    public boolean canRun(LootContext context) {
        return standin.LootConditions.all(conditions, context);
    }

    public abstract int getWeight(float luck);

    /** Adds what this entry yields for one pick. */
    public abstract void createItemStack(Consumer<ItemStack> output, LootContext context);

    public abstract static class Builder<T extends Builder<T>> {
        public abstract T getThis();

        public abstract LootPoolEntryContainer build();
    }
}
