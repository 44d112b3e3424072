// Stand-in for net.minecraft.world.level.block.StairBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A straight stair: a half slab and a raised back quarter on the facing side. */
public class StairBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public BlockState baseState;
    public Block base;

    public StairBlock(BlockState baseState, Properties properties) {
        super(properties);
        // This stair has no SHAPE property, so unlike Minecraft it never forms inner or outer
        // corners with neighbouring stairs, and getShape always gives a straight stair.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(HALF,
                Half.BOTTOM).setValue(WATERLOGGED, false));
        this.base = baseState.getBlock();
        this.baseState = baseState;
    }

    @Override
    protected MapCodec<? extends StairBlock> codec() {
        // Every stair decodes with stone as its base state, whereas Minecraft's codec records the
        // actual base state.
        return simpleCodec(p -> new StairBlock(Blocks.STONE.defaultBlockState(), p));
    }

    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) {
        return true;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        boolean top = state.getValue(HALF) == Half.TOP;
        VoxelShape slab = top ? Block.box(0.0, 8.0, 0.0, 16.0, 16.0, 16.0) : Block.box(0.0, 0.0, 0.0, 16.0, 8.0, 16.0);
        double y0 = top ? 0.0 : 8.0;
        double y1 = top ? 8.0 : 16.0;
        VoxelShape step = switch (state.getValue(FACING)) {
            case NORTH -> Block.box(0.0, y0, 0.0, 16.0, y1, 8.0);
            case SOUTH -> Block.box(0.0, y0, 8.0, 16.0, y1, 16.0);
            case WEST -> Block.box(0.0, y0, 0.0, 8.0, y1, 16.0);
            default -> Block.box(8.0, y0, 0.0, 16.0, y1, 16.0);
        };
        return Shapes.or(slab, step);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        BlockPos pos = context.getClickedPos();
        boolean top = face == Direction.DOWN || face != Direction.UP && context.getClickLocation().y - pos.getY() > 0.5;
        // Unlike Minecraft, placement sets no corner shape and never waterlogs the stair.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection()).setValue(HALF, top ? Half.TOP : Half.BOTTOM);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF, WATERLOGGED);
    }
}
