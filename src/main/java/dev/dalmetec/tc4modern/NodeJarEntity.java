/*
 * Keeps a captured node's saved data as a tag named snapshot. The snapshot is stored under "Node",
 * synced to clients, written into the dropped item and loaded into a fresh aura node on release.
 * capture, or placement through the block, fills it. changed marks the entity dirty and sends a
 * block update so renderers see the new data.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class NodeJarEntity extends BlockEntity {
    public CompoundTag snapshot = new CompoundTag();

    public NodeJarEntity(BlockPos pos, BlockState state) {
        super(BasicsContent.NODE_JAR_ENTITY.get(), pos, state);
    }

    public void capture(AuraNodeEntity node) {
        // Requires level to be set. It starts from the node's full save data, then adds extra
        // keys.
        snapshot = node.saveWithoutMetadata(level.registryAccess());
        var aspects = new CompoundTag();
        node.reservoir.aspects.writeToNBT(aspects);
        // writeToNBT writes an "Aspects" list, and a copy of that list is stored as AspectsBase.
        snapshot.put("AspectsBase", aspects.getList("Aspects", Tag.TAG_COMPOUND));
        snapshot.putLong("lastActive", 0);
        var modifier = node.reservoir.modifier == null ? -1 : node.reservoir.modifier.ordinal();
        // With a 75% chance the modifier shifts: none (−1) becomes 1, 0 becomes none, 1 becomes 2,
        // and any other value stays the same.
        if (level.random.nextFloat() < .75f) modifier = modifier == -1 ? 1 : modifier == 0 ? -1 : modifier == 1 ? 2 : modifier;
        snapshot.putByte("modifier", (byte) modifier);
        changed();
    }

    public void changed() {
        setChanged();
        // Before the entity is in a level, the call only marks it changed. Otherwise, resending
        // the unchanged state triggers a client resync.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    public ItemStack item() {
        var stack = new ItemStack(BasicsContent.NODE_JAR.get());
        // The snapshot becomes the item's custom data, which the tooltip and item renderer then
        // read.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(snapshot));
        return stack;
    }

    public void release() {
        // The copy is taken before setBlock, because replacing the block discards this entity.
        var copy = snapshot.copy();
        level.setBlock(worldPosition, TC4Modern.AURA_NODE.get().defaultBlockState(), Block.UPDATE_ALL);
        if (level.getBlockEntity(worldPosition) instanceof AuraNodeEntity node) {
            node.loadWithComponents(copy, level.registryAccess());
            node.changed();
        }
        level.playSound(null, worldPosition, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 1, 1);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Node", snapshot.copy());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        snapshot = tag.getCompound("Node").copy();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag includes "Node", so clients receive the snapshot when the chunk loads and
        // through the update packet.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
