/*
 * Block half of the brain jar: it creates a BrainJarEntity, picks its ticker by side, and passes
 * player use, comparator reads and removal to that entity. The entity's storage gives the
 * comparator signal and the stored experience count. Use calls release, and removal spawns all the
 * stored experience. Each hand-off first checks the block entity's type, so without a jar entity
 * nothing happens and the signal is 0.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The brain in a jar: BrainJarEntity draws in and stores experience orbs. Using the jar lets some
 * experience out, a comparator reads how full it is, and breaking it frees everything stored.
 */
public final class BrainJarBlock extends BaseEntityBlock {
    /**
     * simpleCodec rebuilds the block from its properties alone, and codec() returns it.
     */
    public static final MapCodec<BrainJarBlock> CODEC = simpleCodec(BrainJarBlock::new);
    /**
     * In pixels this is 3 to 13 on x and z and 0 to 12 high, a 10 by 10 by 12 box centred on the
     * floor.
     */
    private static final VoxelShape SHAPE = box(3, 0, 3, 13, 12, 13);

    public BrainJarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BrainJarEntity(BrainJarContent.ENTITY.get(), pos, state);
    }

    /** The client turns the brain toward orbs and players; the server collects the orbs. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper gives a ticker only when the type matches BrainJarContent.ENTITY, so
        // other block entity types get none.
        return createTickerHelper(type, BrainJarContent.ENTITY.get(),
                level.isClientSide ? BrainJarEntity::clientTick : BrainJarEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof BrainJarEntity jar) jar.release();
        // Success is returned even without a jar entity, so the use is consumed either way.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof BrainJarEntity jar ? jar.storage.comparatorSignal() : 0;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // The block check keeps the stored experience when only the state of the same jar changes.
        // It runs before super.onRemove, which drops the block entity once the block itself is
        // replaced.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof BrainJarEntity jar) {
            jar.spawnExperience(jar.storage.experience());
        }
        super.onRemove(state, level, pos, newState, moving);
    }
}
