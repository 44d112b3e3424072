// Stand-in for net.minecraft.world.level.storage.loot.entries.NestedLootTable (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import java.util.function.Consumer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctions;

/** An entry that rolls another loot table, named by its id ({@code "value"}), with the same context. */
public class NestedLootTable extends LootPoolSingletonContainer {
    /**
     * Minecraft also accepts an inline loot table object for "value". This stub decodes only a
     * table id.
     */
    public static final MapCodec<NestedLootTable> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ResourceKey.codec(Registries.LOOT_TABLE).fieldOf("value").forGetter(e -> e.contents),
            Codec.INT.optionalFieldOf("weight", DEFAULT_WEIGHT).forGetter(e -> e.weight),
            Codec.INT.optionalFieldOf("quality", DEFAULT_QUALITY).forGetter(e -> e.quality),
            LootItemFunctions.ROOT_CODEC.listOf().optionalFieldOf("functions", List.of()).forGetter(e -> e.functions),
            standin.LootConditions.FIELD.forGetter(e -> e.conditions)
    ).apply(i, (contents, weight, quality, functions, conditions) -> {
        NestedLootTable entry = new NestedLootTable(contents, weight, quality, functions);
        entry.conditions = conditions;
        return entry;
    }));

    public final ResourceKey<LootTable> contents;

    public NestedLootTable(ResourceKey<LootTable> contents, int weight, int quality, List<LootItemFunction> functions) {
        super(weight, quality, functions);
        this.contents = contents;
    }

    @Override
    public LootPoolEntryType getType() {
        return LootPoolEntries.LOOT_TABLE;
    }

    @Override
    public void createItemStack(Consumer<ItemStack> output, LootContext context, boolean raw) {
        // Minecraft looks the table up through the context's resolver. This stub reads the
        // server's reloadable registries and yields nothing when there is no level or server.
        if (context.getLevel() == null || context.getLevel().getServer() == null) return;
        context.getLevel().getServer().reloadableRegistries().getLootTable(contents).getRandomItemsRaw(context, output);
    }
}
