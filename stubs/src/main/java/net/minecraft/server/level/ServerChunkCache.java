// Stand-in for net.minecraft.server.level.ServerChunkCache (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The server level's chunks. The level keeps every chunk it has made in memory, so chunks here are always loaded once
 * made; tickets are only recorded. {@link #save} writes each chunk's data through {@link ChunkMap}.
 */
public class ServerChunkCache extends ChunkSource {
    public ServerLevel level;
    public ChunkMap chunkMap;
    public Map<TicketType<?>, List<Ticket<?>>> tickets = new LinkedHashMap<>();
    public RandomState randomState;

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
        if (list != null) {
            list.remove(new Ticket<>(type, pos, distance, value));
        }
    }

    public int getLoadedChunksCount() {
        return level.chunks.size();
    }

    /** Writes every chunk's data (ChunkDataEvent.Save is posted for each). */
    public void save(boolean flush) {
        for (LevelChunk chunk : new ArrayList<>(level.chunks.values())) {
            chunkMap.save(chunk);
        }
    }

    public void tick() {
    }
}
