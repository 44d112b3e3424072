// Stand-in for net.minecraft.server.ReloadableServerRegistries (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import standin.Resources;

import java.util.HashMap;
import java.util.Map;

/** The data loaded with the server's datapacks that can be reloaded: here the loot tables. */
public class ReloadableServerRegistries {
    /**
     * The loot tables, read from {@code data/<ns>/loot_table/<path>.json} the first time each is asked for, with
     * LootTableLoadEvent posted as it loads. An unknown table is the empty one.
     */
    public static class Holder {
        public MinecraftServer server;
        public Map<ResourceLocation, LootTable> lootTables = new HashMap<>();

        public Holder(MinecraftServer server) {
            this.server = server;
        }

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.computeIfAbsent(key.location(), this::load);
        }

        public LootTable load(ResourceLocation id) {
            JsonElement json = Resources.json("data/" + id.getNamespace() + "/loot_table/" + id.getPath() + ".json");
            if (json == null) {
                return LootTable.EMPTY;
            }
            LootTable table = LootTable.DIRECT_CODEC.parse(server.registryAccess().createSerializationContext(JsonOps.INSTANCE), json)
                    .getOrThrow(message -> new IllegalStateException("Bad loot table " + id + ": " + message));
            LootTableLoadEvent event = new LootTableLoadEvent(server.registryAccess(), id, table);
            if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
                return LootTable.EMPTY;
            }
            return event.getTable();
        }

        public java.util.Collection<ResourceLocation> getKeys(ResourceKey<?> registryKey) {
            return registryKey.equals(Registries.LOOT_TABLE) ? lootTables.keySet() : java.util.List.of();
        }
    }
}
