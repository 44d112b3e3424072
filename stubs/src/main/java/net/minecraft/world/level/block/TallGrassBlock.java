// Stand-in for net.minecraft.world.level.block.TallGrassBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Short grass or fern: replaceable. */
public class TallGrassBlock extends BushBlock {
    public static final MapCodec<TallGrassBlock> CODEC = simpleCodec(TallGrassBlock::new);

    /**
     * Unlike Minecraft, this grass cannot be bonemealed, so it never grows into tall grass or a
     * large fern.
     */
    public TallGrassBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends TallGrassBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Block.box(2.0, 0.0, 2.0, 14.0, 13.0, 14.0);
    }
}
