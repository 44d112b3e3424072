package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Placed nitor: an ever-burning flame that lights its surroundings and heats a crucible above it
 * (CrucibleEntity checks for this block below). NitorRenderer draws the flame from the wisps
 * NitorEntity keeps on the client.
 */
public final class NitorBlock extends BaseEntityBlock {
    public static final MapCodec<NitorBlock> CODEC = simpleCodec(NitorBlock::new);
    /** A small target in the middle of the block, so the flame can be picked and broken. */
    private static final VoxelShape SHAPE = box(5, 5, 5, 11, 11, 11);

    public NitorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NitorEntity(pos, state);
    }

    /** Only the client has wisps to move. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide ? createTickerHelper(type, TC4Modern.NITOR_ENTITY.get(), NitorEntity::tick) : null;
    }
}
