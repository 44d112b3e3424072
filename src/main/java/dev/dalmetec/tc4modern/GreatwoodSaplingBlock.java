package dev.dalmetec.tc4modern;

import java.util.Optional;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Greatwood sapling: grows into a player-planted greatwood through GreatwoodFeature, by the same
 * rule as the silverwood sapling.
 */
public final class GreatwoodSaplingBlock extends SilverwoodContent.PlantBlock {
    public static final MapCodec<GreatwoodSaplingBlock> CODEC = simpleCodec(GreatwoodSaplingBlock::new);

    public GreatwoodSaplingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BushBlock> codec() {
        return CODEC;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A sapling that can no longer stand drops itself before any growth roll.
        if (!state.canSurvive(level, pos)) {
            dropResources(state, level, pos);
            level.removeBlock(pos, false);
            return;
        }
        // Growth needs light 9 or more above the sapling and a 1 in 50 roll per random tick.
        if (level.getMaxLocalRawBrightness(pos.above()) >= 9 && random.nextInt(50) == 0) {
            // The trunk takes the sapling's place; the sapling comes back if the tree fails.
            level.removeBlock(pos, false);
            var context = new FeaturePlaceContext<>(Optional.empty(), level, level.getChunkSource().getGenerator(),
                    random, pos, NoneFeatureConfiguration.INSTANCE);
            if (!TC4Modern.GREATWOOD_FEATURE.get().grow(context, false)) {
                level.setBlock(pos, state, Block.UPDATE_CLIENTS);
            }
        }
    }
}
