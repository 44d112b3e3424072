/*
 * Holds one aura node's reservoir, type and drain state, and drives it through the static tick
 * registered for the block. On the client, tick runs NodeWorldClient, reports dark nodes every 50
 * ticks and eases beamColor toward drainColor. On the server, tick expires the drain, refreshes
 * the stabilizer lock, and runs discharge, recharge, world effects and stabilization, syncing
 * through changed() when anything reports a change. saveAdditional and loadAdditional store
 * aspects, base aspects, type, modifier and last activity, while the drain fields travel only in
 * the client update tag.
 */
package dev.dalmetec.tc4modern;

import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.api.nodes.NodeModifier;
import thaumcraft.api.nodes.NodeType;
import thaumcraft.common.lib.vis.NodeBeam;
import thaumcraft.common.lib.vis.NodeReservoir;

public class AuraNodeEntity extends BlockEntity {

    public final NodeReservoir reservoir = new NodeReservoir(new Random());

    public NodeType nodeType = NodeType.NORMAL;
    /**
     * -1 means no entity is draining; tick and AuraNodeRenderer both test for a matching player.
     */
    public int drainEntityId = -1;
    public int drainColor = 0xFFFFFF;
    public int beamColor = 0xFFFFFF;
    /**
     * Game time after which the server tick clears the drain.
     */
    public long drainUntil;

    /**
     * Sets the drain fields without syncing them and needs a non-null level; each call keeps the
     * drain alive for only 6 more ticks.
     */
    public void drain(Player player, int color) {
        this.drainEntityId = player.getId();
        this.drainColor = color;
        this.drainUntil = this.level.getGameTime() + 6;
    }
    // Free-form identifier of this node, kept across saves
    public String nodeId = UUID.randomUUID().toString();

    public AuraNodeEntity(BlockPos pos, BlockState state) {
        this(TC4Modern.AURA_NODE_ENTITY.get(), pos, state);
    }

    protected AuraNodeEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Marks the entity dirty and syncs it to watching clients. */
    public void changed() {
        // Flag 3 makes the level push a block update to clients, which then receive
        // getUpdatePacket and getUpdateTag.
        setChanged();
        if (this.level != null) {
            this.level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        reservoir.aspects.writeToNBT(tag);
        tag.putString("nodeId", nodeId);
        // Type is stored as its ordinal byte; loading maps any out-of-range byte back to NORMAL.
        tag.putByte("type", (byte) nodeType.ordinal());
        tag.putLong("lastActive", reservoir.lastActive);

        // A null modifier is written as -1, which loading turns back into null.
        tag.putByte("modifier", reservoir.modifier == null ? -1 : (byte) reservoir.modifier.ordinal());

        // writeToNBT puts its list under "Aspects", which the main aspect list has already filled
        // in tag. The base list is therefore written to a scratch tag and stored under
        // "AspectsBase".
        CompoundTag capTag = new CompoundTag();
        reservoir.aspectsBase.writeToNBT(capTag);
        tag.put("AspectsBase", capTag.getList("Aspects", 10));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        reservoir.aspects.readFromNBT(tag);
        if (tag.contains("nodeId")) {
            nodeId = tag.getString("nodeId");
        }
        // Reverses the save step: the list is wrapped back under "Aspects" so readFromNBT can
        // parse it.
        CompoundTag capTag = new CompoundTag();
        capTag.put("Aspects", tag.getList("AspectsBase", 10));
        reservoir.aspectsBase.readFromNBT(capTag);

        int t = tag.getByte("type");
        nodeType = t >= 0 && t < NodeType.values().length ? NodeType.values()[t] : NodeType.NORMAL;
        reservoir.lastActive = tag.getLong("lastActive");

        int b = tag.contains("modifier") ? tag.getByte("modifier") : -1;
        reservoir.modifier = b >= 0 && b < NodeModifier.values().length ? NodeModifier.values()[b] : null;

        // These keys exist only in getUpdateTag, so a load from disk resets the drain to none with
        // a white colour.
        drainEntityId = tag.contains("drainEntity") ? tag.getInt("drainEntity") : -1;
        drainColor = tag.contains("drainColor") ? tag.getInt("drainColor") : 0xFFFFFF;

        // -1 forces regeneration to be worked out again, as also happens when the lock changes;
        // catchUp is set only when a positive lastActive was stored.
        reservoir.regeneration = -1;
        reservoir.catchUp = reservoir.lastActive > 0;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, AuraNodeEntity node) {
        if (level.isClientSide) {
            NodeWorldClient.tick(node);
            // Counts client ticks, so a dark node reports itself once every 50 ticks.
            if (++node.reservoir.count % 50 == 0) {
                if (node.nodeType == NodeType.DARK) {
                    SinisterStone.nodeSeen.accept(level, pos);
                }
            }
            node.beamColor = NodeBeam.smoothColor(node.beamColor, node.drainColor);
            return;
        }
        if (node.drainEntityId >= 0) {
            Entity e = level.getEntity(node.drainEntityId);
            // Clears the drain once it has timed out, the entity is gone or not a player, or the
            // player has stopped using an item, and syncs that cleared state.
            if (level.getGameTime() > node.drainUntil || !(e instanceof Player p) || !p.isUsingItem()) {
                node.drainEntityId = -1;
                node.changed();
            }
        }
        node.reservoir.count++;
        // Periodically refresh the stabilizer lock standing beneath the node. A
        // neighbour signal on the stabilizer switches it off.
        if (node.reservoir.count <= 1 || node.reservoir.count % 50 == 0) {
            int lock = 0;
            if (level.getBlockEntity(pos.below()) instanceof NodeStabilizerEntity stab
                    && !level.hasNeighborSignal(pos.below())) {
                lock = stab.lock();
            }
            // Regeneration is reset only when the lock value actually changes.
            if (node.reservoir.lock != lock) {
                node.reservoir.lock = lock;
                node.reservoir.regeneration = -1;
            }
        }
        // discharge / recharge / world effects; any change is synced to the client
        int hc = node.reservoir.aspects.visSize();
        boolean sync = NodePredation.discharge(node, level.random);
        // |= rather than || makes every step run even after an earlier one has returned true.
        sync |= node.reservoir.recharge(System.currentTimeMillis());
        sync |= NodeWorldEffects.tick(node);
        if (node.reservoir.count % 100 == 0) {
            sync |= NodeStabilizerEntity.stabilize(node, level.random);
        }
        if (hc != node.reservoir.aspects.visSize()) sync = true;

        // A destroyed node removes its block and skips the sync.
        if (node.reservoir.destroyed) {
            level.removeBlock(pos, false);
            return;
        }
        if (sync) node.changed();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // A full save plus the drain fields, which saveAdditional never writes.
        CompoundTag tag = this.saveWithoutMetadata(lookup);
        tag.putInt("drainEntity", drainEntityId);
        tag.putInt("drainColor", drainColor);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
