// Stand-in for net.minecraft.world.level.block.SaplingBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A sapling on soil. */
public class SaplingBlock extends BushBlock {
    /**
     * Unlike Minecraft, this sapling takes no tree grower and has no stage property, so it never
     * grows into a tree.
     */
    public static final MapCodec<SaplingBlock> CODEC = simpleCodec(SaplingBlock::new);

    public SaplingBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends SaplingBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Block.box(2.0, 0.0, 2.0, 14.0, 13.0, 14.0);
    }
}
