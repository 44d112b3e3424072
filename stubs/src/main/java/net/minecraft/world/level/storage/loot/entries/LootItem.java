// Stand-in for net.minecraft.world.level.storage.loot.entries.LootItem (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import java.util.function.Consumer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctions;

/** An entry that yields one stack of an item. */
public class LootItem extends LootPoolSingletonContainer {
    public static final MapCodec<LootItem> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BuiltInRegistries.ITEM.holderByNameCodec().fieldOf("name").forGetter(e -> e.item),
            Codec.INT.optionalFieldOf("weight", DEFAULT_WEIGHT).forGetter(e -> e.weight),
            Codec.INT.optionalFieldOf("quality", DEFAULT_QUALITY).forGetter(e -> e.quality),
            LootItemFunctions.ROOT_CODEC.listOf().optionalFieldOf("functions", List.of()).forGetter(e -> e.functions),
            standin.LootConditions.FIELD.forGetter(e -> e.conditions)
    ).apply(i, (item, weight, quality, functions, conditions) -> {
        LootItem entry = new LootItem(item, weight, quality, functions);
        entry.conditions = conditions;
        return entry;
    }));

    public final Holder<Item> item;

    public LootItem(Holder<Item> item, int weight, int quality, List<LootItemFunction> functions) {
        super(weight, quality, functions);
        this.item = item;
    }

    @Override
    public LootPoolEntryType getType() {
        return LootPoolEntries.ITEM;
    }

    @Override
    public void createItemStack(Consumer<ItemStack> output, LootContext context, boolean raw) {
        output.accept(new ItemStack(item.value()));
    }

    public static LootPoolSingletonContainer.Builder<?> lootTableItem(ItemLike item) {
        Holder<Item> holder = BuiltInRegistries.ITEM.wrapAsHolder(item.asItem());
        return simpleBuilder((weight, quality, functions) -> new LootItem(holder, weight, quality, functions));
    }
}
