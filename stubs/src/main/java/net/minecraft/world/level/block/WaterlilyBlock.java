// Stand-in for net.minecraft.world.level.block.WaterlilyBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A lily pad: sits on water. */
public class WaterlilyBlock extends BushBlock {
    public static final MapCodec<WaterlilyBlock> CODEC = simpleCodec(WaterlilyBlock::new);

    public WaterlilyBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends WaterlilyBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Block.box(1.0, 0.0, 1.0, 15.0, 1.5, 15.0);
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        // Any fluid is accepted here, lava included, with no check above, whereas Minecraft needs
        // a water source or ice below and no fluid above.
        return !level.getFluidState(pos).isEmpty();
    }
}
