// Stand-in for net.minecraft.world.level.storage.loot.entries.LootPoolEntries (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import net.minecraft.resources.ResourceLocation;

/** The kinds of loot entries by their JSON {@code "type"}, and the entry codec. */
public class LootPoolEntries {
    public static final Map<ResourceLocation, LootPoolEntryType> TYPES = new LinkedHashMap<>();
    /**
     * Only these four types decode here. An entry of any other type Minecraft defines, such as
     * tag, group or sequence, gets the unknown-type error.
     */
    public static final LootPoolEntryType EMPTY = register("empty", EmptyLootItem.CODEC);
    public static final LootPoolEntryType ITEM = register("item", LootItem.CODEC);
    public static final LootPoolEntryType LOOT_TABLE = register("loot_table", NestedLootTable.CODEC);
    public static final LootPoolEntryType ALTERNATIVES = register("alternatives", AlternativesEntry.CODEC);
    public static final Codec<LootPoolEntryType> TYPE_CODEC = ResourceLocation.CODEC.comapFlatMap(
            id -> TYPES.containsKey(id) ? DataResult.success(TYPES.get(id)) : DataResult.error(() -> "Unknown loot entry type " + id),
            type -> type.id);
    public static final Codec<LootPoolEntryContainer> CODEC = TYPE_CODEC.dispatch(LootPoolEntryContainer::getType,
            LootPoolEntryType::codec);

    private static LootPoolEntryType register(String name, MapCodec<? extends LootPoolEntryContainer> codec) {
        LootPoolEntryType type = new LootPoolEntryType(ResourceLocation.withDefaultNamespace(name), codec);
        TYPES.put(type.id, type);
        return type;
    }
}
