// Stand-in for net.minecraft.world.level.levelgen.structure.StructureStart (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.jetbrains.annotations.Nullable;

/** A generated structure: its pieces around a start chunk (or none, for a structure that found no place). */
public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, List.of());

    @Nullable
    public final Structure structure;
    public final ChunkPos chunkPos;
    public int references;
    public final List<StructurePiece> pieces;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, int references, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieces = List.copyOf(pieces);
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public Structure getStructure() {
        return structure;
    }

    public BoundingBox getBoundingBox() {
        BoundingBox box = null;
        for (StructurePiece piece : pieces) {
            box = box == null ? piece.getBoundingBox().moved(0, 0, 0) : box.encapsulate(piece.getBoundingBox());
        }
        // Minecraft throws here for a start with no pieces, and it caches the box after the
        // structure adjusts it.
        return box == null ? new BoundingBox(BlockPos.ZERO) : box;
    }

    /** Places every piece's part inside {@code box}. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos) {
        if (pieces.isEmpty()) return;
        // Minecraft's pivot uses the first box's minimum y, not its centre, and after placing the
        // pieces it calls the structure's afterPlace.
        BlockPos pivot = pieces.get(0).getBoundingBox().getCenter();
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(box)) {
                piece.postProcess(level, structureManager, generator, random, box, chunkPos, pivot);
            }
        }
    }
}
