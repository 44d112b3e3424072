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
 * The node converter block; see NodeConverterEntity. Removing it from above an energized node
 * takes away half the node's support and sets it off.
 */
public final class NodeConverterBlock extends BaseEntityBlock {
    public static final MapCodec<NodeConverterBlock> CODEC = simpleCodec(NodeConverterBlock::new);
    /** The converter hangs from the top of its block, pointing down at the node. */
    private static final VoxelShape SHAPE = box(0, 4, 0, 16, 16, 16);

    public NodeConverterBlock(BlockBehaviour.Properties properties) {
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
        return new NodeConverterEntity(pos, state);
    }

    /** Both sides tick: the server converts, the client animates. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return createTickerHelper(type, TC4Modern.NODE_CONVERTER_ENTITY.get(), NodeConverterEntity::tick);
    }

    /** A signal or a node arriving below can start the conversion at once. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        if (level.getBlockEntity(pos) instanceof NodeConverterEntity converter) converter.neighbourChanged();
        super.neighborChanged(state, level, pos, block, from, moving);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        super.onRemove(state, level, pos, newState, moving);
        if (!state.is(newState.getBlock()) && level.getBlockState(pos.below()).is(TC4Modern.ENERGIZED_NODE.get())) {
            NodeExplosion.validateSupport(level, pos.below());
        }
    }
}
