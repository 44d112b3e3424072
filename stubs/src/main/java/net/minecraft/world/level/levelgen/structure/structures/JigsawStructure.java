// Stand-in for net.minecraft.world.level.levelgen.structure.structures.JigsawStructure (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;

/** A structure assembled by jigsaw from a start pool (villages and the like). */
public class JigsawStructure extends Structure {
    public final Holder<StructureTemplatePool> startPool;
    public final int maxDepth;
    public final int maxDistanceFromCenter;
    public final Optional<Heightmap.Types> projectStartToHeightmap;
    public final int startHeight;

    public JigsawStructure(Holder<StructureTemplatePool> startPool, int maxDepth, int maxDistanceFromCenter,
            Optional<Heightmap.Types> projectStartToHeightmap, int startHeight) {
        this.startPool = startPool;
        this.maxDepth = maxDepth;
        this.maxDistanceFromCenter = maxDistanceFromCenter;
        this.projectStartToHeightmap = projectStartToHeightmap;
        this.startHeight = startHeight;
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        // Minecraft samples this height from a height provider and reads start jigsaw name,
        // expansion hack and liquid settings from fields; this stub fixes all of them.
        BlockPos pos = new BlockPos(chunk.getMinBlockX(), startHeight, chunk.getMinBlockZ());
        return JigsawPlacement.addPieces(context, startPool, Optional.empty(), maxDepth, pos, false,
                projectStartToHeightmap, maxDistanceFromCenter, LiquidSettings.APPLY_WATERLOGGING);
    }
}
