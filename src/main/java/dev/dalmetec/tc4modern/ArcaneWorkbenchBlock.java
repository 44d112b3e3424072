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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The arcane worktable, made by using a wand on a table (BasicWandItem). Using it opens the
 * arcane crafting menu on its block entity's ten slots.
 */
public final class ArcaneWorkbenchBlock extends BaseEntityBlock {
    public static final MapCodec<ArcaneWorkbenchBlock> CODEC = simpleCodec(ArcaneWorkbenchBlock::new);

    public ArcaneWorkbenchBlock(BlockBehaviour.Properties properties) {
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
        return new ArcaneWorkbenchEntity(pos, state);
    }

    /**
     * Opens the menu on the server; the client builds its copy through the menu type and receives
     * the slots by sync.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ArcaneWorkbenchEntity table) {
            player.openMenu(new SimpleMenuProvider((id, inventory, opener) -> new ArcaneWorkbenchMenu(id, inventory,
                    ContainerLevelAccess.create(level, pos), table.inventory),
                    Component.translatable("container.tc4modern.arcane_workbench")));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** A broken worktable drops its grid and its wand. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof ArcaneWorkbenchEntity table) {
            Containers.dropContents(level, pos, table.inventory);
        }
        super.onRemove(state, level, pos, newState, moving);
    }
}
