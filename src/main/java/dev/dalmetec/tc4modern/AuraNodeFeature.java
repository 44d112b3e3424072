/*
 * Places aura nodes during world generation, and through createRandomNodeAt also when an empty
 * node item is placed. place gates on config and a 1-in-nodeRarity roll, then scans the column at
 * the origin upward from Y=5 for a spot. createRandomNodeAt samples the surrounding blocks and the
 * biome and feeds them to NodeGenerator. It then writes the generated type, modifier and aspects
 * into the node's block entity.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import thaumcraft.common.lib.vis.BiomeAura;
import thaumcraft.common.lib.vis.NodeGenerator;

public final class AuraNodeFeature extends Feature<NoneFeatureConfiguration> {

    public AuraNodeFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // With rarity N, only one call in N goes on to try a placement.
        if (!WorldgenConfig.aura() || ctx.random().nextInt(WorldgenConfig.nodeRarity()) != 0) return false;

        WorldGenLevel world = ctx.level();
        RandomSource rand = ctx.random();
        BlockPos pos = ctx.origin();

        // ground somewhere between Y=5 and the build height
        int seaLevel = 5;
        // Climbs from Y=5 while the block above is solid. It stops below the first empty block,
        // which can be a cave rather than the surface.
        while (seaLevel + 1 < world.getMaxBuildHeight() && !world.isEmptyBlock(new BlockPos(pos.getX(), seaLevel + 1, pos.getZ()))) {
            seaLevel++;
        }
        pos = pos.atY(seaLevel);
        // Steps into the empty block above, then tries a random lift of 0 to 3 blocks if that spot
        // is air or replaceable.
        if (world.isEmptyBlock(pos.above())) pos = pos.above();
        BlockPos altUp = pos.above(rand.nextInt(4));
        if (world.getBlockState(altUp).isAir() || world.getBlockState(altUp).canBeReplaced()) {
            pos = altUp;
        }
        // Gives up above build height or where the chosen block cannot be replaced.
        if (pos.getY() >= world.getMaxBuildHeight() || !world.getBlockState(pos).canBeReplaced()) return false;

        return createRandomNodeAt(world, pos, rand, false, false, false);
    }

    // Spawn a random node at an exact position
    public static boolean createRandomNodeAt(WorldGenLevel world, BlockPos pos, RandomSource rand,
                                             boolean silverwood, boolean eerie, boolean small) {
        // adapt RandomSource to java.util.Random for ported algorithms
        Random jr = new Random() {
            @Override public int nextInt(int bound) { return rand.nextInt(bound); }
            @Override public boolean nextBoolean() { return rand.nextBoolean(); }
        };

        List<String> biomeTags = BiomeAspectBridge.types(world.getBiome(pos));
        int[] ambient = new int[] { 0, 0, 0, 0 }; // water, lava, stone, leaf
        // Counts an 11x11x11 cube (1331 blocks). Water, lava and stone are exclusive through
        // else-if, while leaves are counted on their own.
        for (int x = -5; x <= 5; x++)
            for (int y = -5; y <= 5; y++)
                for (int z = -5; z <= 5; z++) {
                    BlockState st = world.getBlockState(pos.offset(x, y, z));
                    if (st.getFluidState().is(FluidTags.WATER)) ambient[0]++;
                    else if (st.getFluidState().is(FluidTags.LAVA)) ambient[1]++;
                    else if (st.is(Blocks.STONE)) ambient[2]++;
                    if (st.is(BlockTags.LEAVES)) ambient[3]++;
                }

        // The biome tag is passed as a supplier, so it draws from jr only when the generator asks
        // for it.
        NodeGenerator.Generated gen = NodeGenerator.generate(jr,
                BiomeAura.aura(biomeTags),
                () -> BiomeAura.tag(biomeTags, jr),
                ambient[0], ambient[1], ambient[2], ambient[3],
                silverwood, eerie, small, WorldgenConfig.specialRarity());

        // A block is set only when the spot is empty. Otherwise success depends on an
        // AuraNodeEntity already being there, which is the case for item placement.
        if (world.isEmptyBlock(pos)) {
            if (!world.setBlock(pos, TC4Modern.AURA_NODE.get().defaultBlockState(), 3)) return false;
        }
        if (world.getBlockEntity(pos) instanceof AuraNodeEntity node) {
            node.nodeType = gen.type();
            node.reservoir.modifier = gen.modifier();
            node.reservoir.setAspects(gen.aspects());
            // Marks the entity dirty only; callers that need clients updated call changed()
            // themselves, as AuraNodeItem does.
            node.setChanged();
            return true;
        }
        return false;
    }
}
