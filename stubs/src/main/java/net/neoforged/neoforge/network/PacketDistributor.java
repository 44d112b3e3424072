// Stand-in for net.neoforged.neoforge.network.PacketDistributor (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/** Sends payloads to the server or to chosen players (see NetworkRegistry for how they travel in process). */
public class PacketDistributor {
    /** Players see entities and chunks within this many blocks (the default view distance of 10 chunks). */
    public static final double VIEW_DISTANCE = 160.0;

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload p : payloads) {
            NetworkRegistry.sendToServer(p);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(List.of(player), payload, payloads);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(level.players(), payload, payloads);
    }

    public static void sendToPlayersNear(ServerLevel level, @Nullable ServerPlayer excluded, double x, double y, double z, double radius,
                                         CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<ServerPlayer> targets = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player != excluded && player.distanceToSqr(x, y, z) < radius * radius) {
                targets.add(player);
            }
        }
        send(targets, payload, payloads);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            send(server.getPlayerList().getPlayers(), payload, payloads);
        }
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(tracking(entity, false), payload, payloads);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(tracking(entity, true), payload, payloads);
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunkPos, CustomPacketPayload payload,
                                                  CustomPacketPayload... payloads) {
        // 160 / 16 gives 10, so a player standing in chunk (3, -2) receives payloads for chunks -7
        // to 13 on x and -12 to 8 on z; NeoForge instead asks the chunk map which players are
        // watching the chunk.
        int range = (int) (VIEW_DISTANCE / 16);
        List<ServerPlayer> targets = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            ChunkPos at = new ChunkPos(player.blockPosition());
            if (Math.abs(at.x - chunkPos.x) <= range && Math.abs(at.z - chunkPos.z) <= range) {
                targets.add(player);
            }
        }
        send(targets, payload, payloads);
    }

    /** The players in the entity's level within view distance of it (the entity itself only if asked). */
    public static List<ServerPlayer> tracking(Entity entity, boolean self) {
        List<ServerPlayer> targets = new ArrayList<>();
        if (entity.level() instanceof ServerLevel level) {
            for (ServerPlayer player : level.players()) {
                // A fixed 160-block radius decides here, whereas NeoForge asks the server's entity
                // tracker, whose reach depends on the entity type and the view distance.
                if (player == entity ? self : player.distanceToSqr(entity) < VIEW_DISTANCE * VIEW_DISTANCE) {
                    targets.add(player);
                }
            }
        }
        return targets;
    }

    public static void send(List<ServerPlayer> players, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : players) {
            NetworkRegistry.sendToClient(player, payload);
            for (CustomPacketPayload p : payloads) {
                NetworkRegistry.sendToClient(player, p);
            }
        }
    }
}
