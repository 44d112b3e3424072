// Stand-in for net.minecraft.world.level.chunk.LevelChunk (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** A loaded chunk of a level (a view of the level's blocks in it). */
public class LevelChunk extends ChunkAccess {
    public LevelChunk(Level level, ChunkPos pos) {
        super(level, pos);
    }

    public Level getLevel() {
        return level;
    }

    public boolean isEmpty() {
        return false;
    }

    @Override
    public String toString() {
        return "LevelChunk[" + chunkPos.x + ", " + chunkPos.z + "]";
    }
}
