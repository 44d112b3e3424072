// Stand-in for net.minecraft.world.level.chunk.LevelChunkSection (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 cube of a chunk: section y {@code sectionY}, blocks read through the chunk's level. */
public class LevelChunkSection {
    public final ChunkAccess chunk;
    public final int sectionY;

    public LevelChunkSection(ChunkAccess chunk, int sectionY) {
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    /** The block at section-local coordinates 0..15. */
    public BlockState getBlockState(int x, int y, int z) {
        return chunk.getBlockState(new BlockPos(chunk.getPos().getMinBlockX() + x, (sectionY << 4) + y,
                chunk.getPos().getMinBlockZ() + z));
    }

    public boolean hasOnlyAir() {
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    if (!getBlockState(x, y, z).isAir()) return false;
                }
            }
        }
        return true;
    }

    public int bottomBlockY() {
        return sectionY << 4;
    }
}
