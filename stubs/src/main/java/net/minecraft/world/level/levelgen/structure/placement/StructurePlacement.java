// Stand-in for net.minecraft.world.level.levelgen.structure.placement.StructurePlacement (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/** Where the structures of a set may start: a rule over chunk positions and the world seed. */
public abstract class StructurePlacement {
    public final int salt;

    protected StructurePlacement(int salt) {
        this.salt = salt;
    }

    public int salt() {
        return salt;
    }

    /** Whether a structure of the set may start in this chunk. */
    public abstract boolean isPlacementChunk(long seed, int chunkX, int chunkZ);

    /** The position /locate reports for a start in this chunk. */
    public BlockPos getLocatePos(ChunkPos chunkPos) {
        return new BlockPos(chunkPos.getMinBlockX(), 0, chunkPos.getMinBlockZ());
    }
}
