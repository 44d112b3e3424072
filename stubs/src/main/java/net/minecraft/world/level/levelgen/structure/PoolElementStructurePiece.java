// Stand-in for net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A jigsaw piece: one pool element at a position and rotation. */
public class PoolElementStructurePiece extends StructurePiece {
    public final StructurePoolElement element;
    public BlockPos position;
    public final int groundLevelDelta;
    public final Rotation rotation;
    public final StructureTemplateManager structureTemplateManager;
    public final LiquidSettings liquidSettings;

    public PoolElementStructurePiece(StructureTemplateManager manager, StructurePoolElement element, BlockPos position,
            int groundLevelDelta, Rotation rotation, BoundingBox boundingBox, LiquidSettings liquidSettings) {
        // Here the piece gets no piece type and keeps no list of jigsaw junctions, unlike
        // Minecraft, whose jigsaw pieces carry the JIGSAW piece type and record the junctions made
        // to them.
        super(0, boundingBox);
        this.structureTemplateManager = manager;
        this.element = element;
        this.position = position;
        this.groundLevelDelta = groundLevelDelta;
        this.rotation = rotation;
        this.liquidSettings = liquidSettings;
    }

    public StructurePoolElement getElement() {
        return element;
    }

    public BlockPos getPosition() {
        return position;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public int getGroundLevelDelta() {
        return groundLevelDelta;
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
        place(level, structureManager, generator, random, box, pivot, false);
    }

    public void place(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, BlockPos pivot, boolean keepJigsaws) {
        element.place(structureTemplateManager, level, structureManager, generator, position, pivot, rotation, box, random,
                liquidSettings, keepJigsaws);
    }

    @Override
    public void move(int dx, int dy, int dz) {
        super.move(dx, dy, dz);
        position = position.offset(dx, dy, dz);
    }

    @Override
    public String toString() {
        return "<PoolElementStructurePiece | " + position + " | " + rotation + " | " + element + ">";
    }
}
