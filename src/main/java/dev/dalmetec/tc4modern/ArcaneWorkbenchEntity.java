package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The arcane worktable's storage: slots 0-8 are the crafting grid and slot 9 holds the wand that
 * pays the vis. ArcaneWorkbenchMenu works on this container directly, and the renderer and the
 * vis charge relay read the wand from slot 9.
 */
public final class ArcaneWorkbenchEntity extends BlockEntity {
    public final SimpleContainer inventory = new SimpleContainer(10);

    public ArcaneWorkbenchEntity(BlockPos pos, BlockState state) {
        super(TC4Modern.ARCANE_ENTITY.get(), pos, state);
        // Every slot change, from the menu, a wand click or a charging relay, is saved and sent to
        // clients, so the wand drawn on the table is always the one in slot 9.
        inventory.addListener(container -> changed());
    }

    void changed() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, inventory.getItems(), registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Empty slots are not saved, so clearing first lets a removed wand arrive as removed.
        inventory.getItems().clear();
        ContainerHelper.loadAllItems(tag, inventory.getItems(), registries);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
