// Stand-in for net.minecraft.world.level.chunk.ChunkSource (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

/** The chunks of a level; here a thin view onto the level, which keeps every block itself. */
public abstract class ChunkSource implements AutoCloseable {
    public abstract BlockGetter getLevel();

    public ChunkAccess getChunk(int x, int z, boolean load) {
        return getLevel() instanceof net.minecraft.world.level.LevelReader reader ? reader.getChunk(x, z) : null;
    }

    public LevelChunk getChunkNow(int x, int z) {
        return (LevelChunk) getChunk(x, z, false);
    }

    public boolean hasChunk(int x, int z) {
        return true;
    }

    public String gatherStats() {
        return "";
    }

    @Override
    public void close() {
    }
}
