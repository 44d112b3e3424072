// Stand-in for net.minecraft.server.players.PlayerList (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.server.players;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The players on the server: joining (placeNewPlayer), leaving (remove) and respawning. */
public class PlayerList {
    public MinecraftServer server;
    public List<ServerPlayer> players = new ArrayList<>();
    public Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    /**
     * Fixed at 8 in this stub; in Minecraft the limit is passed in by the server from its
     * settings.
     */
    public int maxPlayers = 8;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * A player joins: it gets a connection, enters its level, receives the server data (OnDatapackSyncEvent), and
     * PlayerLoggedInEvent is posted.
     */
    public void placeNewPlayer(ServerPlayer player) {
        new ServerGamePacketListenerImpl(server, player);
        ServerLevel level = player.serverLevel();
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        level.addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A player leaves: PlayerLoggedOutEvent, then it is taken out of its level and the list. */
    public void remove(ServerPlayer player) {
        if (!playersByUUID.containsKey(player.getUUID())) {
            return;
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        playersByUUID.remove(player.getUUID());
    }

    public void removeAll() {
        for (ServerPlayer player : new ArrayList<>(players)) {
            remove(player);
        }
    }

    /**
     * Replaces a player (after death, or on leaving the End) by a new one at the level's spawn, copying what carries
     * over (PlayerEvent.Clone), and posts PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        players.remove(player);
        player.serverLevel().removePlayerImmediately(player, reason);
        // Always the overworld's shared spawn here, unlike Minecraft, which first tries the
        // player's own respawn point (bed or anchor) and its dimension and falls back to the world
        // spawn.
        ServerLevel level = server.overworld() != null ? server.overworld() : player.serverLevel();
        ServerPlayer fresh = new ServerPlayer(server, level, player.getGameProfile());
        fresh.connection = player.connection;
        if (fresh.connection != null) {
            fresh.connection.player = fresh;
        }
        fresh.restoreFrom(player, keepAllPlayerData);
        fresh.setId(player.getId());
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, player, !keepAllPlayerData));
        fresh.gameMode.changeGameModeForPlayer(player.gameMode.getGameModeForPlayer());
        var spawn = level.getSharedSpawnPos();
        fresh.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        level.addRespawnedPlayer(fresh);
        players.add(fresh);
        playersByUUID.put(fresh.getUUID(), fresh);
        fresh.setHealth(fresh.getMaxHealth());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepAllPlayerData));
        return fresh;
    }

    public void tick() {
        for (ServerPlayer player : new ArrayList<>(players)) {
            if (player.connection != null) {
                player.connection.tick();
            }
        }
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID uuid) {
        return playersByUUID.get(uuid);
    }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public String[] getPlayerNamesArray() {
        String[] names = new String[players.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = players.get(i).getGameProfile().getName();
        }
        return names;
    }

    /** Sends a message to every player (and the server console). */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer player : players) {
            // The overlay flag is ignored in this stub, so every message arrives as a chat line;
            // Minecraft passes it on to each player to show the message above the hotbar.
            player.sendSystemMessage(message);
        }
    }
}
