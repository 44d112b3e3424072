package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The node stabilizer, plain and advanced (one class, two blocks; NodeStabilizerEntity.lock tells
 * them apart). The node above reads the lock itself; the block keeps an energized node above it
 * honest: losing the stabilizer, or powering it, sets the node off.
 */
public final class NodeStabilizerBlock extends BaseEntityBlock {
    public static final MapCodec<NodeStabilizerBlock> CODEC = simpleCodec(NodeStabilizerBlock::new);
    /** The pedestal half of the block; the pistons above it are drawn by the renderer. */
    private static final VoxelShape SHAPE = box(0, 0, 0, 16, 12, 16);

    public NodeStabilizerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NodeStabilizerEntity(pos, state);
    }

    /** Only the client animates the stabilizer; the node reads the lock on its own tick. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide ? createTickerHelper(type, TC4Modern.NODE_STABILIZER_ENTITY.get(), NodeStabilizerEntity::tick) : null;
    }

    /** A redstone signal switches the stabilizer off, which an energized node above cannot bear. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        checkNode(level, pos);
        super.neighborChanged(state, level, pos, block, from, moving);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        super.onRemove(state, level, pos, newState, moving);
        if (!state.is(newState.getBlock())) checkNode(level, pos);
    }

    private static void checkNode(Level level, BlockPos pos) {
        if (level.getBlockState(pos.above()).is(TC4Modern.ENERGIZED_NODE.get())) {
            NodeExplosion.validateSupport(level, pos.above());
        }
    }
}
