// Stand-in for net.neoforged.neoforge.server.ServerLifecycleHooks (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.server;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the running server and posts the server start events, as the game calls them: about to start, starting,
 * started. Stopping and stopped are posted
 * by {@link MinecraftServer#stopServer()}.
 */
public class ServerLifecycleHooks {
    @Nullable
    public static MinecraftServer currentServer;

    @Nullable
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /**
     * The server's data is loaded: TagsUpdatedEvent (the tags are bound by then), the villager trades are rebuilt, then
     * ServerAboutToStartEvent.
     */
    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(server.registryAccess(), false, false));
        loadTrades();
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
    }

    public static void handleServerStarting(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
    }

    public static void handleServerStarted(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** Posts VillagerTradesEvent for every profession with its current trades (levels 1 to 5) and stores the result. */
    public static void loadTrades() {
        for (VillagerProfession profession : BuiltInRegistries.VILLAGER_PROFESSION) {
            Int2ObjectMap<VillagerTrades.ItemListing[]> current = VillagerTrades.TRADES.get(profession);
            Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = new Int2ObjectOpenHashMap<>();
            for (int level = 1; level <= 5; level++) {
                List<VillagerTrades.ItemListing> list = new ArrayList<>();
                VillagerTrades.ItemListing[] existing = current == null ? null : current.get(level);
                if (existing != null) {
                    list.addAll(List.of(existing));
                }
                trades.put(level, list);
            }
            NeoForge.EVENT_BUS.post(new VillagerTradesEvent(trades, profession));
            Int2ObjectMap<VillagerTrades.ItemListing[]> result = new Int2ObjectOpenHashMap<>();
            trades.int2ObjectEntrySet().forEach(e -> result.put(e.getIntKey(), e.getValue().toArray(new VillagerTrades.ItemListing[0])));
            VillagerTrades.TRADES.put(profession, result);
        }
    }
}
