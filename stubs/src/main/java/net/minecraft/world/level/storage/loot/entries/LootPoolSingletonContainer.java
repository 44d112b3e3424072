// Stand-in for net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

/** An entry that yields one kind of thing, with a weight, a quality (extra weight per luck) and its functions. */
public abstract class LootPoolSingletonContainer extends LootPoolEntryContainer {
    public static final int DEFAULT_WEIGHT = 1;
    public static final int DEFAULT_QUALITY = 0;
    public final int weight;
    public final int quality;
    public final List<LootItemFunction> functions;

    public LootPoolSingletonContainer(int weight, int quality, List<LootItemFunction> functions) {
        this.weight = weight;
        this.quality = quality;
        this.functions = List.copyOf(functions);
    }

    /** The stacks before the functions run. */
    public abstract void createItemStack(Consumer<ItemStack> output, LootContext context, boolean raw);

    @Override
    public void createItemStack(Consumer<ItemStack> output, LootContext context) {
        createItemStack(stack -> {
            for (LootItemFunction function : functions) stack = function.apply(stack, context);
            output.accept(stack);
        }, context, true);
    }

    @Override
    public int getWeight(float luck) {
        return Math.max((int) Math.floor(weight + quality * luck), 0);
    }

    public abstract static class Builder<T extends Builder<T>> extends LootPoolEntryContainer.Builder<T> {
        public int weight = DEFAULT_WEIGHT;
        public int quality = DEFAULT_QUALITY;
        public final List<LootItemFunction> functions = new ArrayList<>();

        public T apply(LootItemFunction.Builder function) {
            functions.add(function.build());
            return getThis();
        }

        public T setWeight(int weight) {
            this.weight = weight;
            return getThis();
        }

        public T setQuality(int quality) {
            this.quality = quality;
            return getThis();
        }

        public List<LootItemFunction> getFunctions() {
            return functions;
        }
    }

    /** Makes an entry from the builder's weight, quality and functions. */
    @FunctionalInterface
    public interface EntryConstructor {
        LootPoolSingletonContainer build(int weight, int quality, List<LootItemFunction> functions);
    }

    public static Builder<?> simpleBuilder(EntryConstructor constructor) {
        return new DummyBuilder(constructor);
    }

    public static class DummyBuilder extends Builder<DummyBuilder> {
        public final EntryConstructor constructor;

        public DummyBuilder(EntryConstructor constructor) {
            this.constructor = constructor;
        }

        @Override
        public DummyBuilder getThis() {
            return this;
        }

        @Override
        public LootPoolEntryContainer build() {
            // Entries built here never get conditions, since the builder has no way to add them;
            // the game's entry builders can add them with when.
            return constructor.build(weight, quality, functions);
        }
    }
}
