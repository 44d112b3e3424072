package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The alembic block. Its contents live in AlembicEntity and are drawn by the alembic renderer;
 * the block itself only places the entity, turns it toward the placer, takes labels and is emptied
 * by a sneaking empty hand.
 */
public final class AlembicBlock extends BaseEntityBlock {
    /**
     * The tap a resonator gives an essentia device: the same event the tubes play when a wand
     * turns them.
     */
    public static final SoundEvent KNOCK = SoundEvent.createVariableRangeEvent(AlchemyContent.id("tool"));
    public static final MapCodec<AlembicBlock> CODEC = simpleCodec(AlembicBlock::new);
    private static final VoxelShape SHAPE = box(2, 0, 2, 14, 16, 14);

    public AlembicBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /** No baked model: the renderer picks the parts from what stands below. */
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
        return new AlembicEntity(pos, state);
    }

    /** The label side faces the placer, as a 3D data value 2-5. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (placer != null && level.getBlockEntity(pos) instanceof AlembicEntity alembic) {
            alembic.state.facing = placer.getDirection().getOpposite().get3DDataValue();
            alembic.changed();
        }
    }

    /**
     * A label with an aspect on it limits the alembic to that aspect and is used up; the label
     * then faces the clicked side when that is a side. Other items keep their own use.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        if (!stack.is(EssentiaDevices.LABEL.get()) || !(level.getBlockEntity(pos) instanceof AlembicEntity alembic)
                || alembic.state.aspectFilter != null) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        var aspects = EssentiaItems.getAspects(stack);
        if (aspects == null) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide) {
            alembic.state.aspectFilter = aspects.getAspects()[0];
            if (hit.getDirection().getAxis().isHorizontal()) alembic.state.facing = hit.getDirection().get3DDataValue();
            if (!player.getAbilities().instabuild) stack.shrink(1);
            alembic.changed();
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Sneaking with an empty hand pours out what the alembic holds, so that the furnace below can
     * fill it with another aspect; a label stays on.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (!player.isShiftKeyDown() || !(level.getBlockEntity(pos) instanceof AlembicEntity alembic)
                || alembic.state.amount <= 0) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide) {
            alembic.state.amount = 0;
            alembic.state.aspect = null;
            alembic.changed();
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
