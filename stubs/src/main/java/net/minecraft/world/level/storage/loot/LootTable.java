// Stand-in for net.minecraft.world.level.storage.loot.LootTable (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctions;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;

/** A loot table as the datapack's {@code loot_table/<id>.json} gives it: pools rolled one after the other. */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(LootContextParamSets.EMPTY, Optional.empty(), List.of(), List.of());
    public static final Codec<LootTable> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            LootContextParamSets.CODEC.optionalFieldOf("type", LootContextParamSets.ALL_PARAMS).forGetter(t -> t.paramSet),
            ResourceLocation.CODEC.optionalFieldOf("random_sequence").forGetter(t -> t.randomSequence),
            LootPool.CODEC.listOf().optionalFieldOf("pools", List.of()).forGetter(t -> t.pools),
            LootItemFunctions.ROOT_CODEC.listOf().optionalFieldOf("functions", List.of()).forGetter(t -> t.functions)
    ).apply(i, LootTable::new));

    public final LootContextParamSet paramSet;
    public final Optional<ResourceLocation> randomSequence;
    public List<LootPool> pools;
    public final List<LootItemFunction> functions;
    public ResourceLocation lootTableId;

    public LootTable(LootContextParamSet paramSet, Optional<ResourceLocation> randomSequence, List<LootPool> pools,
            List<LootItemFunction> functions) {
        this.paramSet = paramSet;
        this.randomSequence = randomSequence;
        this.pools = new ArrayList<>(pools);
        this.functions = functions;
    }

    public LootContextParamSet getParamSet() {
        return paramSet;
    }

    public void setLootTableId(ResourceLocation id) {
        lootTableId = id;
    }

    public ResourceLocation getLootTableId() {
        return lootTableId;
    }

    public LootPool getPool(String name) {
        for (LootPool pool : pools) if (name.equals(pool.getName())) return pool;
        return null;
    }

    /** Rolls every pool and hands each resulting stack (after the table's functions) to the output. */
    public void getRandomItemsRaw(LootContext context, Consumer<ItemStack> output) {
        Consumer<ItemStack> withFunctions = stack -> {
            for (LootItemFunction function : functions) stack = function.apply(stack, context);
            if (!stack.isEmpty()) output.accept(stack);
        };
        for (LootPool pool : pools) pool.addRandomItems(withFunctions, context);
    }

    /** Like {@link #getRandomItemsRaw}, with stacks larger than their maximum size split. */
    public void getRandomItems(LootContext context, Consumer<ItemStack> output) {
        getRandomItemsRaw(context, stack -> {
            // Minecraft skips stacks whose item is not enabled by the level's feature flags. This
            // stub splits every stack with no such check.
            int max = stack.getMaxStackSize();
            while (stack.getCount() > max) {
                output.accept(stack.copyWithCount(max));
                stack.shrink(max);
            }
            if (!stack.isEmpty()) output.accept(stack);
        });
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootContext context) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        getRandomItems(context, out::add);
        return out;
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        return getRandomItems(new LootContext.Builder(params).create(randomSequence));
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) {
        return getRandomItems(new LootContext.Builder(params).withOptionalRandomSeed(seed).create(randomSequence));
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, RandomSource random) {
        return getRandomItems(new LootContext.Builder(params).withOptionalRandomSource(random).create(randomSequence));
    }

    /** Fills a container: each rolled stack goes into a random empty slot, while empty slots remain. */
    public void fill(Container container, LootParams params, long seed) {
        LootContext context = new LootContext.Builder(params).withOptionalRandomSeed(seed).create(randomSequence);
        ObjectArrayList<ItemStack> items = getRandomItems(context);
        RandomSource random = context.getRandom();
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (container.getItem(i).isEmpty()) slots.add(i);
        }
        for (int i = slots.size() - 1; i > 0; i--) java.util.Collections.swap(slots, i, random.nextInt(i + 1));
        // Unlike Minecraft, items are placed in the order they were rolled. They are never
        // shuffled or split across the spare empty slots, and overflow is dropped silently rather
        // than logged.
        for (ItemStack stack : items) {
            if (slots.isEmpty()) break;
            container.setItem(slots.remove(slots.size() - 1), stack);
        }
    }

    public static Builder lootTable() {
        return new Builder();
    }

    public static class Builder {
        public final List<LootPool> pools = new ArrayList<>();
        public LootContextParamSet paramSet = LootContextParamSets.ALL_PARAMS;

        public Builder withPool(LootPool.Builder pool) {
            pools.add(pool.build());
            return this;
        }

        public Builder setParamSet(LootContextParamSet paramSet) {
            this.paramSet = paramSet;
            return this;
        }

        public LootTable build() {
            return new LootTable(paramSet, Optional.empty(), pools, List.of());
        }
    }
}
