// Stand-in for net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Jigsaw assembly: a random element of the start pool, then, breadth first up to {@code maxDepth}, for every jigsaw
 * connector of a placed piece an element of the connector's target pool (or that pool's fallback) whose connector
 * matches, turned to face it, that fits without overlapping the pieces placed so far and within the distance limit.
 */
public class JigsawPlacement {
    /**
     * startJigsawName is ignored here, while Minecraft, given a name, shifts the start piece so
     * that the named jigsaw lands on pos. useExpansionHack is passed on to the placer, which never
     * reads it.
     */
    public static Optional<Structure.GenerationStub> addPieces(Structure.GenerationContext context,
            Holder<StructureTemplatePool> startPool, Optional<ResourceLocation> startJigsawName, int maxDepth, BlockPos pos,
            boolean useExpansionHack, Optional<Heightmap.Types> projectStartToHeightmap, int maxDistanceFromCenter,
            LiquidSettings liquidSettings) {
        StructureTemplateManager manager = context.structureTemplateManager();
        RandomSource random = context.random();
        Rotation rotation = Rotation.getRandom(random);
        StructurePoolElement start = startPool.value().getRandomTemplate(random);
        if (start instanceof EmptyPoolElement) return Optional.empty();
        BoundingBox box = start.getBoundingBox(manager, pos, rotation);
        int x = (box.maxX() + box.minX()) / 2, z = (box.maxZ() + box.minZ()) / 2;
        // Projected to the ground: the element's ground level (its y = groundLevelDelta) lands on the surface.
        int y = projectStartToHeightmap.isPresent()
                ? pos.getY() + context.chunkGenerator().getBaseHeight(x, z, projectStartToHeightmap.get(),
                        context.heightAccessor(), context.randomState()) - start.getGroundLevelDelta()
                : pos.getY();
        BlockPos at = new BlockPos(pos.getX(), y, pos.getZ());
        PoolElementStructurePiece first = new PoolElementStructurePiece(manager, start, at, start.getGroundLevelDelta(),
                rotation, start.getBoundingBox(manager, at, rotation), liquidSettings);
        List<StructurePiece> pieces = new ArrayList<>();
        pieces.add(first);
        if (maxDepth > 0) {
            BoundingBox limit = new BoundingBox(x - maxDistanceFromCenter, y - maxDistanceFromCenter, z - maxDistanceFromCenter,
                    x + maxDistanceFromCenter + 1, y + maxDistanceFromCenter + 1, z + maxDistanceFromCenter + 1);
            Placer placer = new Placer(context.registryAccess().registryOrThrow(Registries.TEMPLATE_POOL), maxDepth, manager,
                    pieces, random, limit, liquidSettings);
            placer.placing.add(new PieceState(first, 0));
            while (!placer.placing.isEmpty()) {
                PieceState state = placer.placing.removeFirst();
                placer.tryPlacingChildren(state.piece, state.depth, useExpansionHack);
            }
        }
        // Minecraft's generation stub holds the centre x and z of the start box and fills its
        // pieces later through a builder. This one holds pos's own x and z, so the biome check in
        // Structure samples there, and its pieces are already assembled.
        return Optional.of(new Structure.GenerationStub(at, pieces));
    }

    public record PieceState(PoolElementStructurePiece piece, int depth) {
    }

    public static class Placer {
        public final Registry<StructureTemplatePool> pools;
        public final int maxDepth;
        public final StructureTemplateManager structureTemplateManager;
        public final List<? super PoolElementStructurePiece> pieces;
        public final RandomSource random;
        public final BoundingBox limit;
        public final LiquidSettings liquidSettings;
        public final Deque<PieceState> placing = new ArrayDeque<>();

        Placer(Registry<StructureTemplatePool> pools, int maxDepth, StructureTemplateManager manager,
                List<? super PoolElementStructurePiece> pieces, RandomSource random, BoundingBox limit,
                LiquidSettings liquidSettings) {
            this.pools = pools;
            this.maxDepth = maxDepth;
            this.structureTemplateManager = manager;
            this.pieces = pieces;
            this.random = random;
            this.limit = limit;
            this.liquidSettings = liquidSettings;
        }

        void tryPlacingChildren(PoolElementStructurePiece piece, int depth, boolean useExpansionHack) {
            StructurePoolElement element = piece.getElement();
            BlockPos position = piece.getPosition();
            Rotation rotation = piece.getRotation();
            for (StructureTemplate.StructureBlockInfo jigsaw : element.getShuffledJigsawBlocks(structureTemplateManager,
                    position, rotation, random)) {
                Direction facing = front(jigsaw.state());
                BlockPos target = jigsaw.pos().relative(facing);
                Optional<Holder.Reference<StructureTemplatePool>> pool = pools.getHolder(ResourceKey.create(
                        Registries.TEMPLATE_POOL, ResourceLocation.parse(jigsaw.nbt().getString("pool"))));
                if (pool.isEmpty() || pool.get().value().size() == 0 && !isEmptyPool(pool.get())) continue;
                Holder<StructureTemplatePool> fallback = pool.get().value().getFallback();
                List<StructurePoolElement> candidates = new ArrayList<>();
                if (depth != maxDepth) candidates.addAll(pool.get().value().getShuffledTemplates(random));
                if (fallback != null) candidates.addAll(fallback.value().getShuffledTemplates(random));
                for (StructurePoolElement candidate : candidates) {
                    if (candidate == EmptyPoolElement.INSTANCE) break;
                    if (attach(piece, jigsaw, facing, target, candidate, depth)) break;
                }
            }
        }

        private static boolean isEmptyPool(Holder<StructureTemplatePool> pool) {
            return pool.unwrapKey().map(k -> k.location().getPath().equals("empty")).orElse(false);
        }

        private boolean attach(PoolElementStructurePiece parent, StructureTemplate.StructureBlockInfo jigsaw, Direction facing,
                BlockPos target, StructurePoolElement candidate, int depth) {
            List<Rotation> rotations = new ArrayList<>(List.of(Rotation.values()));
            for (int i = rotations.size() - 1; i > 0; i--) java.util.Collections.swap(rotations, i, random.nextInt(i + 1));
            for (Rotation rotation : rotations) {
                for (StructureTemplate.StructureBlockInfo connector : candidate.getShuffledJigsawBlocks(
                        structureTemplateManager, BlockPos.ZERO, rotation, random)) {
                    if (!canAttach(jigsaw, connector, facing)) continue;
                    BlockPos at = target.subtract(connector.pos());
                    BoundingBox box = candidate.getBoundingBox(structureTemplateManager, at, rotation);
                    // Only x and z are checked against the limit, and an overlap with any placed
                    // piece, the parent included, rejects the spot. Minecraft checks the whole
                    // box, y included, against a free-space shape, and it lets a child fit inside
                    // its parent's box when the connector points into it.
                    if (!contains(limit, box) || overlaps(box, parent)) continue;
                    PoolElementStructurePiece child = new PoolElementStructurePiece(structureTemplateManager, candidate,
                            at, candidate.getGroundLevelDelta(), rotation, box, liquidSettings);
                    child.genDepth = depth + 1;
                    pieces.add(child);
                    if (depth + 1 <= maxDepth) placing.addLast(new PieceState(child, depth + 1));
                    return true;
                }
            }
            return false;
        }

        private boolean overlaps(BoundingBox box, PoolElementStructurePiece parent) {
            for (Object o : pieces) {
                if (o instanceof StructurePiece p && p.getBoundingBox().intersects(box)) return true;
            }
            return false;
        }

        private static boolean contains(BoundingBox outer, BoundingBox inner) {
            return inner.minX() >= outer.minX() && inner.maxX() <= outer.maxX() && inner.minZ() >= outer.minZ()
                    && inner.maxZ() <= outer.maxZ();
        }

        static Direction front(net.minecraft.world.level.block.state.BlockState state) {
            FrontAndTop orientation = state.getValue(JigsawBlock.ORIENTATION);
            return orientation.front();
        }

        /** Connectors fit when they face each other and the target name of one is the name of the other. */
        static boolean canAttach(StructureTemplate.StructureBlockInfo from, StructureTemplate.StructureBlockInfo to,
                Direction facing) {
            // Minecraft also requires both connectors to share the same top facing unless the
            // joint is rollable; here neither the top facing nor the joint type is read.
            return front(to.state()) == facing.getOpposite()
                    && from.nbt().getString("target").equals(to.nbt().getString("name"));
        }
    }
}
