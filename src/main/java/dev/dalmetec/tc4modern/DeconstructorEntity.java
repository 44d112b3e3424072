/*
 * Holds one item that a server-side tick breaks down, through a shared DeconstructionState, into a
 * pending aspect that stays on the table until a player claims it with give. Every change to the
 * inventory, and every tick the state reports as changed, goes through changed(), which marks the
 * block dirty and on the server sends a block update. The update tag is the full saved data, so
 * client copies mirror both the slot and the pending aspect. The container methods all delegate to
 * the single-slot inventory, and the top face is closed to automation.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.tiles.DeconstructionState;

public final class DeconstructorEntity extends BlockEntity implements WorldlyContainer {
    /**
     * The only storage; the listener added in the constructor turns every slot change, including
     * the tick's removeItem, into a changed() call.
     */
    public final SimpleContainer inventory = new SimpleContainer(1);
    /**
     * Shared with DeconstructorMenu, which reads breaktime and aspect to sync them to the open
     * screen.
     */
    public final DeconstructionState state = new DeconstructionState();

    public DeconstructorEntity(BlockPos pos, BlockState block) {
        super(BasicsContent.DECONSTRUCTOR_ENTITY.get(), pos, block);
        inventory.addListener(container -> changed());
    }

    public void changed() {
        setChanged();
        // Client levels only mark the block dirty; on the server, UPDATE_ALL sends the packet
        // built by getUpdatePacket to watching clients.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Builds an AspectList from the recipe-derived tag-to-amount map, skipping tags that
     * Aspect.getAspect cannot resolve, so the result can be empty; canPlaceItem treats an empty
     * list as not deconstructable.
     */
    static AspectList tags(ItemStack stack, Level level) {
        var result = new AspectList();
        RecipeAspects.get(stack, level).forEach((tag, amount) -> {
            var aspect = Aspect.getAspect(tag);
            if (aspect != null) {
                result.add(aspect, amount.intValue());
            }
        });
        return result;
    }

    /**
     * Runs only on the server; state.tick receives the aspects of the current item, a random
     * source and a callback that removes one item, and a true return means the state changed and
     * must be synced.
     */
    public static void tick(Level level, BlockPos pos, BlockState block, DeconstructorEntity table) {
        if (level.isClientSide) {
            return;
        }
        if (table.state.tick(tags(table.getItem(0), level), level.random::nextInt, () -> table.removeItem(0, 1))) {
            table.changed();
        }
    }

    /**
     * Claims the pending aspect: one point goes into the player's "current" pool, the table's
     * aspect is cleared so it cannot be claimed twice, and the player is then resynced and
     * notified; with nothing pending it does nothing.
     */
    void give(ServerPlayer player) {
        Aspect gained = state.aspect;
        if (gained == null) {
            return;
        }
        // Load, modify, save: without the save call the added point would not reach the player's
        // persistent data.
        var knowledge = ResearchKnowledge.load(player.getPersistentData());
        knowledge.addAspectPool("current", gained, (short) 1);
        ResearchKnowledge.save(player.getPersistentData(), knowledge);
        // Cleared before changed() so the update sent to clients already carries no aspect.
        state.aspect = null;
        changed();
        ThaumometerItem.sync(player, "");
        AspectGain.send(player, gained, 1);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        ContainerHelper.saveAllItems(tag, inventory.getItems(), provider);
        // The Aspect key is written only while an aspect is pending.
        if (state.aspect != null) {
            tag.putString("Aspect", state.aspect.getTag());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // loadAllItems only writes the slots listed in the tag, so without this clear a client
        // copy would keep a stack that the server has already used up.
        inventory.getItems().clear();
        ContainerHelper.loadAllItems(tag, inventory.getItems(), provider);
        state.aspect = Aspect.getAspect(tag.getString("Aspect"));
        // Break progress is not saved, so after a load, and on every client copy, it restarts at
        // zero.
        state.breaktime = 0;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        // Sends the same data as a save (items plus pending aspect), so chunk loads and block
        // updates give clients the full state.
        return saveWithoutMetadata(provider);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public int getContainerSize() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return inventory.isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        return inventory.getItem(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        return inventory.removeItem(slot, count);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return inventory.removeItemNoUpdate(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        inventory.setItem(slot, stack);
    }

    @Override
    public void clearContent() {
        inventory.clearContent();
    }

    @Override
    public boolean stillValid(Player player) {
        // 64.0 is the squared distance, so the player must be within 8 blocks of the block's
        // center.
        return level != null && level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(worldPosition.getCenter()) <= 64.0;
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // The top face exposes no slots, so automation can neither insert nor extract there; every
        // other face exposes slot 0.
        return side == Direction.UP ? new int[]{} : new int[]{0};
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Only items with at least one resolvable aspect are accepted; with no level, everything
        // is refused.
        return level != null && tags(stack, level).size() > 0;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return side != Direction.UP && canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Any face that exposes the slot may extract whatever is in it.
        return true;
    }
}
