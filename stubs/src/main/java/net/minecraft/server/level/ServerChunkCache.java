// Stand-in for net.minecraft.server.level.ServerChunkCache (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.status.ChunkType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkDataEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The server level's chunks. The level keeps every chunk it has made in memory and its blocks stay in the level, so a
 * chunk is loaded once made, except one that a forced flag or a ticket held: when that is released and no player is
 * within view distance, the chunk unloads (saved if it changed or was never saved, its creatures saved and taken out
 * of the level, {@code ChunkEvent.Unload}), and when it is used again it is read back ({@code ChunkDataEvent.Load}
 * with its saved data, its creatures made again from their saved data and added as loaded from disk). {@link #save}
 * writes each chunk's data through {@link ChunkMap}.
 */
public class ServerChunkCache extends ChunkSource {
    public ServerLevel level;
    public ChunkMap chunkMap;
    public Map<TicketType<?>, List<Ticket<?>>> tickets = new LinkedHashMap<>();
    public RandomState randomState;
    /** Chunks whose forced flag or ticket was released: they unload on the next tick unless something still holds them. */
    public Set<Long> released = new LinkedHashSet<>();
    public static final int VIEW_DISTANCE = 10;
    /** The saved creatures of unloaded chunks. */
    public Map<Long, List<CompoundTag>> unloadedEntities = new HashMap<>();

    public record Ticket<T>(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(this);
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    public ChunkGenerator getGenerator() {
        return level.generator;
    }

    public RandomState randomState() {
        if (randomState == null) {
            randomState = new RandomState(level.getSeed());
        }
        return randomState;
    }

    @Override
    public ChunkAccess getChunk(int x, int z, boolean load) {
        return load || hasChunk(x, z) ? level.getChunk(x, z) : null;
    }

    /** The chunk if it has been made, without making it. */
    @Override
    public LevelChunk getChunkNow(int x, int z) {
        return level.chunks.get(ChunkPos.asLong(x, z));
    }

    @Override
    public boolean hasChunk(int x, int z) {
        return level.chunks.containsKey(ChunkPos.asLong(x, z));
    }

    /** The chunk, got on the server thread (a call from another thread waits for the server's next tick). */
    public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int x, int z, ChunkStatus status, boolean load) {
        if (Thread.currentThread() != level.getServer().serverThread) {
            return level.getServer().submit(() -> getChunkFuture(x, z, status, load).join());
        }
        ChunkAccess chunk = getChunk(x, z, load);
        return CompletableFuture.completedFuture(chunk == null ? ChunkResult.error("Chunk not loaded") : ChunkResult.of(chunk));
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.computeIfAbsent(type, k -> new ArrayList<>()).add(new Ticket<>(type, pos, distance, value));
        getChunk(pos.x, pos.z, true);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        List<Ticket<?>> list = tickets.get(type);
        if (list != null && list.remove(new Ticket<>(type, pos, distance, value))) {
            for (int x = -distance; x <= distance; x++) {
                for (int z = -distance; z <= distance; z++) {
                    released.add(ChunkPos.asLong(pos.x + x, pos.z + z));
                }
            }
        }
    }

    /** A chunk made again after it was unloaded gets its saved data read back. */
    public void loaded(LevelChunk chunk) {
        CompoundTag tag = chunkMap.storage.get(chunk.getPos().toLong());
        if (tag != null) {
            NeoForge.EVENT_BUS.post(new ChunkDataEvent.Load(chunk, level, tag.copy(), ChunkType.LEVELCHUNK));
        }
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level, tag == null));
        List<CompoundTag> saved = unloadedEntities.remove(chunk.getPos().toLong());
        if (saved != null) {
            for (CompoundTag data : saved) {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(data.getString("id")));
                Entity entity = type.create(level);
                if (entity == null) {
                    continue;
                }
                entity.load(data);
                if (!NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, level, true)).isCanceled()) {
                    level.addEntityDirect(entity);
                    level.copyEntityToClient(entity);
                }
            }
        }
    }

    /** Whether a forced flag, a ticket or a player within view distance keeps the chunk loaded. */
    public boolean held(ChunkPos pos) {
        if (level.getForcedChunks().contains(pos.toLong())) {
            return true;
        }
        for (List<Ticket<?>> list : tickets.values()) {
            for (Ticket<?> ticket : list) {
                if (Math.max(Math.abs(ticket.pos().x - pos.x), Math.abs(ticket.pos().z - pos.z)) <= ticket.distance()) {
                    return true;
                }
            }
        }
        for (ServerPlayer player : level.players()) {
            ChunkPos at = player.chunkPosition();
            if (Math.max(Math.abs(at.x - pos.x), Math.abs(at.z - pos.z)) <= VIEW_DISTANCE) {
                return true;
            }
        }
        return false;
    }

    public int getLoadedChunksCount() {
        return level.chunks.size();
    }

    /** Writes every chunk's data (ChunkDataEvent.Save is posted for each). */
    public void save(boolean flush) {
        for (LevelChunk chunk : new ArrayList<>(level.chunks.values())) {
            chunkMap.save(chunk);
            chunk.setUnsaved(false);
        }
    }

    /** Unloads the released chunks that nothing holds any more. */
    public void tick() {
        for (Long key : new ArrayList<>(released)) {
            ChunkPos pos = new ChunkPos(key);
            if (held(pos)) {
                continue;
            }
            released.remove(key);
            LevelChunk chunk = level.chunks.get(key);
            if (chunk == null) {
                continue;
            }
            if (chunk.isUnsaved() || !chunkMap.storage.containsKey(key)) {
                chunkMap.save(chunk);
                chunk.setUnsaved(false);
            }
            List<CompoundTag> saved = new ArrayList<>();
            for (Entity entity : level.standinEntities()) {
                if (!(entity instanceof Player) && entity.getVehicle() == null && entity.chunkPosition().equals(pos)) {
                    CompoundTag data = new CompoundTag();
                    if (entity.save(data)) {
                        saved.add(data);
                    }
                    entity.setRemoved(Entity.RemovalReason.UNLOADED_TO_CHUNK);
                }
            }
            level.purgeRemovedEntities();
            if (!saved.isEmpty()) {
                unloadedEntities.put(key, saved);
            }
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, level));
            level.chunks.remove(key);
        }
    }
}
