// Stand-in for net.minecraft.world.level.storage.loot.LootPool (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntries;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctions;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.minecraft.world.level.storage.loot.providers.number.NumberProviders;

/** A number of rolls, each picking one entry by weight. */
public class LootPool {
    public static final Codec<LootPool> CODEC = RecordCodecBuilder.create(i -> i.group(
            LootPoolEntries.CODEC.listOf().fieldOf("entries").forGetter(p -> p.entries),
            LootItemFunctions.ROOT_CODEC.listOf().optionalFieldOf("functions", List.of()).forGetter(p -> p.functions),
            NumberProviders.CODEC.fieldOf("rolls").forGetter(p -> p.rolls),
            NumberProviders.CODEC.optionalFieldOf("bonus_rolls", ConstantValue.exactly(0.0F)).forGetter(p -> p.bonusRolls),
            standin.LootConditions.FIELD.forGetter(p -> p.conditions)
    ).apply(i, (entries, functions, rolls, bonusRolls, conditions) -> {
        LootPool pool = new LootPool(entries, functions, rolls, bonusRolls);
        pool.conditions = conditions;
        return pool;
    }));

    public List<LootPoolEntryContainer> entries;
    public final List<LootItemFunction> functions;
    public NumberProvider rolls;
    public NumberProvider bonusRolls;
    public String name;
    /** The pool's {@code conditions}: it is not rolled unless they all pass. */
    public List<standin.LootConditions.Condition> conditions = List.of();

    public LootPool(List<LootPoolEntryContainer> entries, List<LootItemFunction> functions, NumberProvider rolls,
            NumberProvider bonusRolls) {
        this.entries = entries;
        this.functions = functions;
        this.rolls = rolls;
        this.bonusRolls = bonusRolls;
    }

    public String getName() {
        return name;
    }

    /** Picks one entry by weight (luck raises the weight of quality entries) and adds what it yields. */
    public void addRandomItem(Consumer<ItemStack> output, LootContext context) {
        List<LootPoolEntryContainer> choices = new ArrayList<>();
        int total = 0;
        for (LootPoolEntryContainer entry : entries) {
            int weight = entry.getWeight(context.getLuck());
            if (weight > 0 && entry.canRun(context)) {
                choices.add(entry);
                total += weight;
            }
        }
        if (choices.isEmpty()) return;
        if (choices.size() == 1) {
            choices.get(0).createItemStack(output, context);
            return;
        }
        int pick = context.getRandom().nextInt(total);
        for (LootPoolEntryContainer entry : choices) {
            pick -= entry.getWeight(context.getLuck());
            if (pick < 0) {
                entry.createItemStack(output, context);
                return;
            }
        }
    }

    public void addRandomItems(Consumer<ItemStack> output, LootContext context) {
        if (!standin.LootConditions.all(conditions, context)) return;
        Consumer<ItemStack> withFunctions = stack -> {
            for (LootItemFunction function : functions) stack = function.apply(stack, context);
            output.accept(stack);
        };
        int count = rolls.getInt(context) + (int) Math.floor(bonusRolls.getFloat(context) * context.getLuck());
        for (int i = 0; i < count; i++) addRandomItem(withFunctions, context);
    }

    public static Builder lootPool() {
        return new Builder();
    }

    public static class Builder {
        public final List<LootPoolEntryContainer> entries = new ArrayList<>();
        public final List<LootItemFunction> functions = new ArrayList<>();
        public NumberProvider rolls = ConstantValue.exactly(1.0F);
        public NumberProvider bonusRolls = ConstantValue.exactly(0.0F);

        public Builder setRolls(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder add(LootPoolEntryContainer.Builder<?> entry) {
            entries.add(entry.build());
            return this;
        }

        public Builder apply(LootItemFunction.Builder function) {
            functions.add(function.build());
            return this;
        }

        public LootPool build() {
            // The pool keeps the builder's own lists rather than copies, so anything added to the
            // builder after build also shows up in this pool; the game's builder gives the pool
            // immutable lists.
            return new LootPool(entries, functions, rolls, bonusRolls);
        }
    }
}
