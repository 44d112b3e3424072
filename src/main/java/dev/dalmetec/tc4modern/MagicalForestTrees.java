/*
 * A world-gen feature that grows a cluster of trees each time it is placed. It picks six spots, or
 * seven one time in ten, at random within a 16x16 area from the origin. Each spot sits on the top
 * solid block ignoring leaves and gets a silverwood, a greatwood or a big oak. Mana pods are then
 * placed once with the original context. The big oak path wraps WorldGenLevel in the generator's
 * World interface, which works on plain coordinates and four block kinds.
 */
package dev.dalmetec.tc4modern;

import java.util.Optional;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import thaumcraft.common.lib.world.BigMagicTreeGenerator;

public final class MagicalForestTrees extends Feature<NoneFeatureConfiguration> {
    public MagicalForestTrees() {
        super(NoneFeatureConfiguration.CODEC);
    }

    static boolean growBigOak(WorldGenLevel level, RandomSource rng, BlockPos at) {
        // Maps world blocks to the generator's four kinds: air, anything tagged leaves, anything
        // tagged logs, and everything else.
        BigMagicTreeGenerator.World world = new BigMagicTreeGenerator.World() {
            @Override
            public BigMagicTreeGenerator.Block func_147439_a(int x, int y, int z) {
                BlockState state = level.getBlockState(new BlockPos(x, y, z));
                return state.isAir() ? BigMagicTreeGenerator.Block.AIR
                        : state.is(BlockTags.LEAVES) ? BigMagicTreeGenerator.Block.LEAVES
                        : state.is(BlockTags.LOGS) ? BigMagicTreeGenerator.Block.LOG
                        : BigMagicTreeGenerator.Block.OTHER;
            }

            @Override
            public boolean soil(int x, int y, int z) {
                return level.getBlockState(new BlockPos(x, y, z)).is(BlockTags.DIRT);
            }

            @Override
            public void place(int x, int y, int z, BigMagicTreeGenerator.Block type, int metadata) {
                // Leaves become oak leaves at distance 1, and any other type becomes an oak log.
                // The metadata sets the log axis: 4 means X, 8 means Z and anything else means Y.
                BlockState state = type == BigMagicTreeGenerator.Block.LEAVES
                        ? Blocks.OAK_LEAVES.defaultBlockState().setValue(BlockStateProperties.DISTANCE, 1)
                        : Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS,
                        metadata == 4 ? Direction.Axis.X : metadata == 8 ? Direction.Axis.Z : Direction.Axis.Y);
                // Flag 2 sends the change to clients without triggering neighbour updates.
                level.setBlock(new BlockPos(x, y, z), state, 2);
            }
        };
        BigMagicTreeGenerator tree = new BigMagicTreeGenerator();
        tree.func_76487_a(1.0, 1.0, 1.0);
        // The java.util.Random is seeded from the feature's RandomSource, so the shape of each
        // tree follows world-gen randomness.
        return tree.func_76484_a(world, new Random(rng.nextLong()), at.getX(), at.getY(), at.getZ());
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        RandomSource rng = context.random();
        int count = 6 + (rng.nextInt(10) == 0 ? 1 : 0);
        boolean placed = false;
        for (int i = 0; i < count; i++) {
            BlockPos at = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    context.origin().offset(rng.nextInt(16), 0, rng.nextInt(16)));
            // The odds per spot are 1/14 for silverwood, then 1/10 of the rest (13/140) for
            // greatwood, leaving 117/140 for a big oak.
            if (rng.nextInt(14) == 0) {
                placed |= SilverwoodContent.FEATURE.get().grow(level, rng, at, true, 8, 5);
            } else if (rng.nextInt(10) == 0) {
                // Builds a new context at the chosen spot with no configured feature attached,
                // reusing the level, generator, random source and config.
                placed |= new GreatwoodFeature().grow(new FeaturePlaceContext<>(
                        Optional.empty(), level, context.chunkGenerator(), rng, at,
                        context.config()), true, false);
            } else {
                placed |= growBigOak(level, rng, at);
            }
        }
        // The result is true if any tree or the mana pods were placed.
        placed |= new ManaPodFeature().place(context);
        return placed;
    }
}
