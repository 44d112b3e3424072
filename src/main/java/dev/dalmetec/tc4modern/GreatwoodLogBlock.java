/*
 * A greatwood log is a rotated pillar with low flammability and fire spread. When it is removed,
 * it calls GreatwoodLeavesBlock.beginDecay with radius 4, flagging greatwood leaves in the
 * surrounding 9x9x9 cube for a support check.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class GreatwoodLogBlock extends RotatedPillarBlock {
    public GreatwoodLogBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        return 5;
    }

    @Override
    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        return 5;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // A state change within the same block, such as a new axis, flags nothing; any other
        // replacement starts decay around the log.
        if (!state.is(replacement.getBlock())) {
            GreatwoodLeavesBlock.beginDecay(level, pos, 4);
        }
        super.onRemove(state, level, pos, replacement, moving);
    }
}
