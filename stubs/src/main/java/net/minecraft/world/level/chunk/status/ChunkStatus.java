// Stand-in for net.minecraft.world.level.chunk.status.ChunkStatus (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.chunk.status;

/** A stage of chunk generation; the stand-in's chunks are always complete. */
public class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", 0, ChunkType.PROTOCHUNK);
    public static final ChunkStatus FEATURES = new ChunkStatus("features", 1, ChunkType.PROTOCHUNK);
    public static final ChunkStatus FULL = new ChunkStatus("full", 2, ChunkType.LEVELCHUNK);

    public final String name;
    public final int index;
    public final ChunkType chunkType;

    public ChunkStatus(String name, int index, ChunkType chunkType) {
        this.name = name;
        this.index = index;
        this.chunkType = chunkType;
    }

    public int getIndex() {
        return index;
    }

    public ChunkType getChunkType() {
        return chunkType;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
