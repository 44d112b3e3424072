// Stand-in for net.minecraft.server.level.ChunkMap (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.server.level;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkDataEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/** Chunk storage: the saved data of each chunk, kept in memory. */
public class ChunkMap {
    public ServerChunkCache chunkSource;
    public Map<Long, CompoundTag> storage = new HashMap<>();

    public ChunkMap(ServerChunkCache chunkSource) {
        this.chunkSource = chunkSource;
    }

    /** Saves a chunk: its position and status, plus what ChunkDataEvent.Save listeners add. */
    public void save(LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", pos.x);
        tag.putInt("zPos", pos.z);
        tag.putString("Status", "minecraft:full");
        NeoForge.EVENT_BUS.post(new ChunkDataEvent.Save(chunk, chunkSource.getLevel(), tag));
        storage.put(pos.toLong(), tag);
    }

    /** The saved data of a chunk, if it has been saved. */
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        CompoundTag tag = storage.get(pos.toLong());
        return CompletableFuture.completedFuture(Optional.ofNullable(tag == null ? null : tag.copy()));
    }

    /** Sends changed biomes to clients; the client copy reads biomes from the server level, so there is nothing to send. */
    public void resendBiomesForChunks(List<ChunkAccess> chunks) {
    }
}
