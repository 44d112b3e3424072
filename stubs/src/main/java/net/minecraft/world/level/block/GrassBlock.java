// Stand-in for net.minecraft.world.level.block.GrassBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class GrassBlock extends Block implements BonemealableBlock {
    public static final BooleanProperty SNOWY = BlockStateProperties.SNOWY;

    public GrassBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(SNOWY, false));
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        return level.getBlockState(pos.above()).isAir();
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) {
        return true;
    }

    /** Grows short grass on the empty grass blocks around. */
    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        // Only short grass grows, at up to 16 random spots within two blocks; Minecraft's bonemeal
        // on grass also places flowers from the biome and spreads by random walks that reach
        // farther.
        for (int i = 0; i < 16; i++) {
            BlockPos at = pos.offset(random.nextInt(5) - 2, 1, random.nextInt(5) - 2);
            if (level.getBlockState(at).isAir() && level.getBlockState(at.below()).is(this)) {
                level.setBlock(at, Blocks.SHORT_GRASS.defaultBlockState(), UPDATE_ALL);
            }
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SNOWY);
    }
}
