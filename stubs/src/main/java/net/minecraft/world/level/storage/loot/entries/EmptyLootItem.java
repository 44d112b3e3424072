// Stand-in for net.minecraft.world.level.storage.loot.entries.EmptyLootItem (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import java.util.function.Consumer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** An entry that yields nothing (its weight makes the other entries rarer). */
public class EmptyLootItem extends LootPoolSingletonContainer {
    public static final MapCodec<EmptyLootItem> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("weight", DEFAULT_WEIGHT).forGetter(e -> e.weight),
            Codec.INT.optionalFieldOf("quality", DEFAULT_QUALITY).forGetter(e -> e.quality)
    ).apply(i, EmptyLootItem::new));

    public EmptyLootItem(int weight, int quality) {
        super(weight, quality, List.of());
    }

    @Override
    public LootPoolEntryType getType() {
        return LootPoolEntries.EMPTY;
    }

    @Override
    public void createItemStack(Consumer<ItemStack> output, LootContext context, boolean raw) {
    }
}
