package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The research table: two tables joined by scribing tools (ScribingToolsItem). Both halves face
 * from the first half toward the second; only the first half (SECOND false) has the block entity
 * with the tools, the notes and the bonus aspects. The table has no item of its own: a broken half
 * drops a table (its loot table), and the other half turns back into one.
 */
public final class ResearchTableBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty SECOND = BooleanProperty.create("second");
    public static final MapCodec<ResearchTableBlock> CODEC = simpleCodec(ResearchTableBlock::new);

    public ResearchTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(SECOND, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SECOND);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(SECOND) ? null : new ResearchTableEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide || state.getValue(SECOND) ? null
                : createTickerHelper(type, TC4Modern.RESEARCH_TABLE_ENTITY.get(), ResearchTableEntity::tick);
    }

    /** The position of the other half. */
    static BlockPos partner(BlockState state, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        return state.getValue(SECOND) ? pos.relative(facing.getOpposite()) : pos.relative(facing);
    }

    /** The position of the half that holds the block entity. */
    static BlockPos first(BlockState state, BlockPos pos) {
        return state.getValue(SECOND) ? partner(state, pos) : pos;
    }

    /** Either half opens the research menu on the first half's slots and bonus aspects. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        BlockPos first = first(state, pos);
        if (!level.isClientSide && level.getBlockEntity(first) instanceof ResearchTableEntity table) {
            player.openMenu(new SimpleMenuProvider((id, inventory, opener) -> new ResearchTableMenu(id, inventory,
                    ContainerLevelAccess.create(level, first), table.inventory, table.bonus.bonusAspects),
                    Component.translatable("container.tc4modern.research_table")));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * When either half goes, the tools and notes spill from the first half and the other half
     * becomes a plain table running the same way. Setting that table removes the other half in
     * turn, which then finds this half gone and its slots empty, so nothing happens twice.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (!state.is(newState.getBlock()) && !level.isClientSide) {
            BlockPos first = first(state, pos);
            if (level.getBlockEntity(first) instanceof ResearchTableEntity table) {
                Containers.dropContents(level, first, table.inventory);
            }
            BlockPos partner = partner(state, pos);
            BlockState other = level.getBlockState(partner);
            if (other.is(this) && other.getValue(SECOND) != state.getValue(SECOND)) {
                level.setBlock(partner, TC4Modern.TABLE.get().defaultBlockState()
                        .setValue(TableBlock.AXIS, state.getValue(FACING).getAxis()), Block.UPDATE_ALL);
            }
        }
        super.onRemove(state, level, pos, newState, moving);
    }
}
