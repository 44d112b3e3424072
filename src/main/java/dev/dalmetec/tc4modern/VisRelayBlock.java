/*
 * A wall-, floor- or ceiling-mounted block that carries a VisRelayEntity. Its FACING comes from
 * the face clicked at placement, and its post-shaped outline sits against the block it hangs from.
 * It breaks itself with drops once that supporting block becomes empty. Using a shard item on it
 * sets the relay's attunement, and every tick on both sides is handed to VisRelayEntity.tick.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class VisRelayBlock extends BaseEntityBlock {
    public static final MapCodec<VisRelayBlock> CODEC = simpleCodec(VisRelayBlock::new);

    public VisRelayBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A relay with no placement context stands upright, as if resting on a floor.
        registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.FACING, Direction.UP));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked face points away from the supporting block, so a relay placed on top of a
        // block gets UP and one placed on a north wall face gets NORTH.
        return defaultBlockState().setValue(BlockStateProperties.FACING, context.getClickedFace());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // No baked block model is drawn, so all visuals come from the block entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        VisRelayEntity tile = new VisRelayEntity(TC4Modern.VIS_RELAY_ENTITY.get(), pos, state);
        // Seeds the orientation from FACING's 3D data value so a new entity matches its state;
        // VisRelayEntity.tick corrects it later if the two ever differ.
        tile.relay.orientation = (short) state.getValue(BlockStateProperties.FACING).get3DDataValue();
        return tile;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // The opposite of FACING is the side toward the support, and the 6×8-pixel post fills that
        // half of the cell: FACING UP gives DOWN, so the box spans y 0 to 8 and rests on the
        // floor.
        Direction facing = state.getValue(BlockStateProperties.FACING).getOpposite();
        return switch (facing) {
            case DOWN -> box(5.0, 0.0, 5.0, 11.0, 8.0, 11.0);
            case UP -> box(5.0, 8.0, 5.0, 11.0, 16.0, 11.0);
            case NORTH -> box(5.0, 5.0, 0.0, 11.0, 11.0, 8.0);
            case SOUTH -> box(5.0, 5.0, 8.0, 11.0, 11.0, 16.0);
            case WEST -> box(0.0, 5.0, 5.0, 8.0, 11.0, 11.0);
            case EAST -> box(8.0, 5.0, 5.0, 16.0, 11.0, 11.0);
        };
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        super.neighborChanged(state, level, pos, block, from, moving);
        // Only the server checks the support, which is the block on the opposite side of FACING;
        // if that position is empty, the relay is destroyed with drops.
        if (!level.isClientSide && level.isEmptyBlock(pos.relative(state.getValue(BlockStateProperties.FACING).getOpposite()))) {
            level.destroyBlock(pos, true);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Sneaking skips attunement so the default interaction runs instead.
        if (!player.isShiftKeyDown() && level.getBlockEntity(pos) instanceof VisRelayEntity relay) {
            // The balanced shard maps to 6 and anything else to -1, then the loop overwrites this
            // with the index of a matching entry in SHARDS; a stack matching SHARDS index 2 gives
            // 2.
            int color = stack.is(TC4Modern.BALANCED_SHARD.get()) ? 6 : -1;
            for (int i = 0; i < TC4Modern.SHARDS.size(); i++) {
                if (stack.is(TC4Modern.SHARDS.get(i).get())) {
                    color = i;
                }
            }
            if (color >= 0) {
                // Only the server changes state; setShardAttunement turns 6, or a repeat of the
                // current color, into cleared attunement.
                if (!level.isClientSide) {
                    relay.setShardAttunement(color);
                }
                // Both sides report success, so the use is consumed even though only the server
                // acts on it.
                return ItemInteractionResult.sidedSuccess(level.isClientSide);
            }
        }
        // Sneaking players, items that are not shards, and other block entities fall through to
        // the default interaction.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The helper returns a ticker only when the type is VIS_RELAY_ENTITY, and the same static
        // tick runs on client and server.
        return createTickerHelper(type, TC4Modern.VIS_RELAY_ENTITY.get(), (tickLevel, tickPos, tickState, entity) ->
                VisRelayEntity.tick(tickLevel, tickPos, tickState, entity));
    }
}
