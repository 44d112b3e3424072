/*
 * Block side of the deconstruction table. Each placed block gets its own DeconstructorEntity,
 * which ticks on the server only. Using the block with an empty hand opens a DeconstructorMenu
 * bound both to that entity and to the block's level and position. When the block is replaced by a
 * different block, the entity's inventory drops first.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The deconstruction table: breaks the item placed on it down into one aspect the user then
 * claims through the menu. DeconstructorEntity does the work; DeconstructorMenu checks that it is
 * still looking at this block.
 */
public final class DeconstructorBlock extends BaseEntityBlock {
    /**
     * The block holds no state beyond its properties, so simpleCodec can rebuild it through the
     * properties-only constructor.
     */
    public static final MapCodec<DeconstructorBlock> CODEC = simpleCodec(DeconstructorBlock::new);

    public DeconstructorBlock(BlockBehaviour.Properties properties) {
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
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DeconstructorEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker. On the server, createTickerHelper hands out
        // DeconstructorEntity::tick only when the requested type is the registered
        // DECONSTRUCTOR_ENTITY, and null for any other type.
        return level.isClientSide ? null : createTickerHelper(type, BasicsContent.DECONSTRUCTOR_ENTITY.get(), DeconstructorEntity::tick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu opens on the server only. If the block entity at pos is absent or of another
        // class, nothing opens, but the use still reports success.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof DeconstructorEntity table) {
            player.openMenu(new SimpleMenuProvider((id, inventory, opener) -> new DeconstructorMenu(id, inventory,
                    ContainerLevelAccess.create(level, pos), table),
                    Component.translatable("container.tc4modern.deconstructor")));
        }
        // sidedSuccess gives SUCCESS on the client, so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** The item on the table drops with it; a pending aspect is lost. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // If the new state is still this block (only its properties changed), the test fails and
        // the inventory stays put.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof DeconstructorEntity table) {
            Containers.dropContents(level, pos, table.inventory);
        }
        // super.onRemove is what removes the block entity, so the drop above must run before it.
        super.onRemove(state, level, pos, newState, moving);
    }
}
