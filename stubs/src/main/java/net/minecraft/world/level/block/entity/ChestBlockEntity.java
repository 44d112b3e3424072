// Stand-in for net.minecraft.world.level.block.entity.ChestBlockEntity (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A 27-slot chest; players opening it are counted and the count goes to the client as block event 1 for the lid. */
public class ChestBlockEntity extends RandomizableContainerBlockEntity {
    public NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
    /** Players (and other openers) that have it open; kept on the server. */
    public int openCount;
    /** The count last sent as block event 1; the lid follows it. */
    public int lidCount;
    public float openness;
    public float oOpenness;

    protected ChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityType.CHEST, pos, state);
    }

    @Override
    public int getContainerSize() {
        return 27;
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.chest");
    }

    /** Three rows over the chest's own items. */
    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return ChestMenu.threeRows(containerId, inventory, this);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        if (!tryLoadLootTable(tag)) {
            ContainerHelper.loadAllItems(tag, items, registries);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!trySaveLootTable(tag)) {
            ContainerHelper.saveAllItems(tag, items, registries);
        }
    }

    /** Moves the lid a step towards open or closed (client ticker). */
    public static void lidAnimateTick(Level level, BlockPos pos, BlockState state, ChestBlockEntity chest) {
        chest.oOpenness = chest.openness;
        if (chest.lidCount > 0) {
            chest.openness = Math.min(1.0F, chest.openness + 0.1F);
        } else {
            chest.openness = Math.max(0.0F, chest.openness - 0.1F);
        }
    }

    @Override
    public boolean triggerEvent(int id, int type) {
        if (id == 1) {
            lidCount = type;
            return true;
        }
        return super.triggerEvent(id, type);
    }

    @Override
    public void startOpen(Player player) {
        if (!remove && !player.isSpectator()) {
            openCount = Math.max(0, openCount) + 1;
            signalOpenCount();
        }
    }

    @Override
    public void stopOpen(Player player) {
        if (!remove && !player.isSpectator()) {
            openCount = Math.max(0, openCount - 1);
            signalOpenCount();
        }
    }

    /**
     * Sends only block event 1. Minecraft's chest tracks openers through a counter that also plays
     * the open and close sounds when the count leaves or returns to zero.
     */
    protected void signalOpenCount() {
        if (level != null) {
            level.blockEvent(worldPosition, getBlockState().getBlock(), 1, openCount);
        }
    }

    public float getOpenNess(float partialTicks) {
        return Mth.lerp(partialTicks, oOpenness, openness);
    }

    public static int getOpenCount(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof ChestBlockEntity chest ? chest.openCount : 0;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }
}
