// Stand-in for net.minecraft.world.level.block.BaseFireBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Fire: sets entities inside alight, needs a solid block below, and burns out after a few ticks (it does not spread
 * in the stand-in).
 */
public class BaseFireBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_15;

    public BaseFireBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AGE, 0));
    }

    /**
     * Always the plain fire default state here; the game picks soul fire over soul-fire bases and
     * otherwise a placement-dependent fire state.
     */
    public static BlockState getState(BlockGetter level, BlockPos pos) {
        return Blocks.FIRE.defaultBlockState();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Block.box(0.0, 0.0, 0.0, 16.0, 1.0, 16.0);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Only a sturdy top face below keeps fire alive here; the game's fire also survives beside
        // flammable blocks.
        BlockPos below = pos.below();
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos,
                                     BlockPos neighborPos) {
        return canSurvive(state, level, pos) ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (!oldState.is(state.getBlock())) {
            if (!state.canSurvive(level, pos)) {
                level.removeBlock(pos, false);
            } else {
                level.scheduleTick(pos, this, 30 + level.random.nextInt(10));
            }
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int age = state.getValue(AGE);
        if (!state.canSurvive(level, pos) || age >= 15 || random.nextInt(4) == 0 && age > 3) {
            level.removeBlock(pos, false);
            return;
        }
        // The game's fire tick also spreads to and burns nearby flammable blocks; here fire only
        // ages and goes out.
        level.setBlock(pos, state.setValue(AGE, Math.min(15, age + 1 + random.nextInt(3) / 2)), UPDATE_INVISIBLE);
        level.scheduleTick(pos, this, 30 + random.nextInt(10));
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!entity.fireImmune()) {
            entity.setRemainingFireTicks(entity.getRemainingFireTicks() + 1);
            if (entity.getRemainingFireTicks() == 0) {
                entity.igniteForSeconds(8.0F);
            }
        }
        entity.hurt(level.damageSources().inFire(), 1.0F);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }
}
