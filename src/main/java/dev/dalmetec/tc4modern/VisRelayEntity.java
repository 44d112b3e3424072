/*
 * Turns a relay into a node of the vis network: it reports its position, range and color
 * attunement to VisNetwork, holds a weak link to a parent node and forwards vis requests to it. On
 * the server, every 40 ticks or when refresh is set, the tick drops a parent or children that are
 * no longer visible and re-attaches. It stores the offset to the parent in the synced
 * VisRelayState, from which clients rebuild their own parent link. Draining vis fires block event
 * 0, which clients pass up the parent chain as a pulse. Every 20 ticks each relay also records,
 * per level, the closest relay for each nearby player.
 */
package dev.dalmetec.tc4modern;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.visnet.VisNearbyRules;
import thaumcraft.api.visnet.VisParentRules;
import thaumcraft.common.tiles.VisRelayState;

public class VisRelayEntity extends BlockEntity implements VisNetwork.RelayNode {
    /**
     * Holds color, orientation, parent offset and pulse; it is written to NBT and so also reaches
     * clients through the update tag.
     */
    public final VisRelayState relay = new VisRelayState();
    /**
     * A weak reference, so a removed parent is not kept alive; parent() also rejects one that is
     * no longer valid.
     */
    private WeakReference<VisParentRules.Node> parent;
    /**
     * Server tick counter, incremented once per server tick at the 40-tick check, which drives
     * both the 20-tick and the 40-tick schedules.
     */
    private int counter;
    /**
     * Starts true so the first tick on either side resolves the parent at once instead of waiting
     * for the counter.
     */
    private boolean refresh = true;

    public VisRelayEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public int x() {
        return worldPosition.getX();
    }

    @Override
    public int y() {
        return worldPosition.getY();
    }

    @Override
    public int z() {
        return worldPosition.getZ();
    }

    @Override
    public int range() {
        return 8;
    }

    @Override
    public int attunement() {
        return relay.color;
    }

    @Override
    public boolean loaded() {
        // hasChunkAt keeps the check from loading the chunk.
        return level != null && level.hasChunkAt(worldPosition);
    }

    @Override
    public boolean valid() {
        // Comparing against the level's current block entity rejects a stale instance that has
        // been replaced at the same position.
        return !this.isRemoved() && loaded() && level.getBlockEntity(worldPosition) == this;
    }

    @Override
    public Iterable<VisNearbyRules.Node> children() {
        // Only the server asks VisNetwork for children; clients see none.
        return level instanceof ServerLevel server ? VisNetwork.children(server, this) : List.of();
    }

    public VisParentRules.Node parent() {
        VisParentRules.Node node = parent == null ? null : parent.get();
        // Null when no link exists, the referent was collected, or the parent is no longer valid.
        return node == null || !node.valid() ? null : node;
    }

    @Override
    public void disconnected() {
        parent = null;
        // A zero offset is what the client reads as having no parent, and refresh makes the next
        // server tick try to attach again.
        relay.px = relay.py = relay.pz = 0;
        refresh = true;
        changed();
    }

    private void changed() {
        setChanged();
        if (level != null && !level.isClientSide) {
            // Flag 3 notifies neighbours and sends the block update to clients, which carries the
            // new state through getUpdatePacket.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    public void cycleAttunement() {
        if (level instanceof ServerLevel server) {
            relay.cycleColor();
            // Detaching after the color change drops the links formed under the old attunement.
            VisNetwork.detach(server, this);
            changed();
            crystalSound();
        }
    }

    public void setShardAttunement(int color) {
        if (level instanceof ServerLevel server) {
            // Picking the current color again, or 6, clears to -1; for example, color 3 while
            // relay.color is 3 gives -1, and color 4 gives 4.
            relay.color = (byte) (color == relay.color || color == 6 ? -1 : color);
            VisNetwork.detach(server, this);
            changed();
            crystalSound();
        }
    }

    private void crystalSound() {
        // A null player means every nearby player hears the sound, including the one who used the
        // shard.
        level.playSound(null, worldPosition, SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("tc4modern", "crystal")), SoundSource.BLOCKS, 0.2F, 1.0F);
    }

    @Override
    public int consumeVis(Aspect aspect, int amount) {
        VisParentRules.Node node = parent();
        // An invalid or unlinked relay supplies nothing, so the caller gets 0.
        if (!valid() || node == null) {
            return 0;
        }
        // The request is passed to the parent, which may itself be a relay, so a drain climbs the
        // chain toward a source.
        int drained = node.consumeVis(aspect, amount);
        if (drained > 0) {
            // A negative result means there is no pulse to show; otherwise block event 0 carries
            // the color to clients, where triggerEvent handles it.
            int pulseColor = relay.consumePulse(aspect);
            if (pulseColor >= 0) {
                level.blockEvent(worldPosition, getBlockState().getBlock(), 0, pulseColor);
            }
        }
        return drained;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, VisRelayEntity tile) {
        // Re-reads FACING every tick so a state change is reflected in the synced orientation.
        short facing = (short) state.getValue(BlockStateProperties.FACING).get3DDataValue();
        if (tile.relay.orientation != facing) {
            tile.relay.orientation = facing;
            tile.changed();
        }
        tile.relay.tick(level.isClientSide);

        // The client rebuilds its parent when synced data has arrived (loadAdditional sets
        // refresh) or when its link is lost.
        if (level.isClientSide && (tile.refresh || tile.parent() == null)) {
            tile.parent = null;
            if (tile.relay.px != 0 || tile.relay.py != 0 || tile.relay.pz != 0) {
                // The offset is stored as own position minus parent position, so subtracting it
                // recovers the parent: a relay at x 10 with px 4 looks at x 6.
                BlockPos parentPos = pos.offset(-tile.relay.px, -tile.relay.py, -tile.relay.pz);
                if (level.hasChunkAt(parentPos) && level.getBlockEntity(parentPos) instanceof VisParentRules.Node node) {
                    tile.parent = new WeakReference<>(node);
                }
            }
            tile.refresh = false;
        }

        if (level.isClientSide) {
            // A static hook that does nothing by default; clientBeam and clientBeamAge hold its
            // per-relay data.
            clientBeamTick.accept(tile);
            boolean connected = tile.parent() != null;
            if (connected) {
                // clientBeamAge counts ticks since the link was made, resetting to 0 on the tick a
                // disconnected relay becomes connected.
                if (!tile.clientBeamConnected) {
                    tile.clientBeamAge = 0;
                } else {
                    tile.clientBeamAge++;
                }
            }
            tile.clientBeamConnected = connected;
        }

        // Read before the increment below, so both schedules test the same counter value and both
        // run on tick 0.
        if (level instanceof ServerLevel server && tile.counter % 20 == 0) {
            tile.registerNearbyPlayers(server);
        }

        // The post-increment advances the counter on every server tick; refresh forces a pass
        // between the 40-tick intervals.
        if (level instanceof ServerLevel server && (tile.counter++ % 40 == 0 || tile.refresh)) {
            VisParentRules.Node oldParent = tile.parent();
            // A parent that is no longer visible detaches the whole node.
            if (oldParent != null && !VisNetwork.visible(server, tile, oldParent)) {
                VisNetwork.detach(server, tile);
            }
            // One child that is invalid or out of sight is enough to detach this relay, so the
            // loop stops there.
            for (var child : tile.children()) {
                if (!child.valid() || !VisNetwork.visible(server, tile, child)) {
                    VisNetwork.detach(server, tile);
                    break;
                }
            }
            // attach returns the weak reference stored as the new parent, or a missing link, in
            // which case the offset keeps its last value.
            if (tile.refresh || tile.parent() == null) {
                tile.parent = VisNetwork.attach(server, tile);
                VisParentRules.Node parent = tile.parent();
                if (parent != null) {
                    // Same sign convention that the client subtracts back: own position minus
                    // parent position.
                    tile.relay.px = tile.x() - parent.x();
                    tile.relay.py = tile.y() - parent.y();
                    tile.relay.pz = tile.z() - parent.z();
                }
                tile.refresh = false;
                tile.changed();
            }
        }
    }

    @Override
    public void setRemoved() {
        // Detaching on removal and on chunk unload keeps the network from linking through a relay
        // that is gone.
        if (level instanceof ServerLevel server) {
            VisNetwork.detach(server, this);
        }
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        if (level instanceof ServerLevel server) {
            VisNetwork.detach(server, this);
        }
        super.onChunkUnloaded();
    }

    @Override
    public boolean triggerEvent(int id, int value) {
        // Id 0 is the pulse event sent from consumeVis; returning true marks it handled on both
        // sides.
        if (id == 0) {
            if (level != null && level.isClientSide) {
                relay.receivePulse(value);
                // An identity set guards the upward walk against a cycle in parent links.
                Set<VisRelayEntity> visited = Collections.newSetFromMap(new IdentityHashMap<>());
                visited.add(this);
                for (VisParentRules.Node node = parent(); node instanceof VisRelayEntity relayEntity; node = relayEntity.parent()) {
                    // The walk stops at a relay that is already pulsing or one already visited.
                    if (relayEntity.relay.pulse != 0 || !visited.add(relayEntity)) {
                        break;
                    }
                    relayEntity.relay.receivePulse(value);
                }
            }
            return true;
        }
        return super.triggerEvent(id, value);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // getUpdateTag uses saveWithoutMetadata, so the same fields that are saved also reach
        // clients.
        relay.write(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        relay.read(tag);
        // Any load, from disk or from a client sync, drops the cached parent and forces a
        // re-resolve on the next tick, and VisNetwork is told after each load.
        parent = null;
        refresh = true;
        VisNetwork.invalidate();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public static Consumer<VisRelayEntity> clientBeamTick = tile -> {};
    Object clientBeam;
    int clientBeamAge;
    private boolean clientBeamConnected;

    /**
     * Keys are levels held weakly; each inner map goes from player entity id to a weak reference
     * to the relay chosen for that player.
     */
    private static final Map<ServerLevel, Map<Integer, WeakReference<VisRelayEntity>>> NEARBY_PLAYERS = new WeakHashMap<>();

    /**
     * Null off the server, or when no relay is recorded or the recorded one was collected or
     * became invalid.
     */
    public static VisRelayEntity nearbyRelay(Player player) {
        if (player.level() instanceof ServerLevel server) {
            Map<Integer, WeakReference<VisRelayEntity>> entries = NEARBY_PLAYERS.get(server);
            WeakReference<VisRelayEntity> ref = entries == null ? null : entries.get(player.getId());
            VisRelayEntity relay = ref == null ? null : ref.get();
            return relay == null || !relay.valid() ? null : relay;
        }
        return null;
    }

    private void registerNearbyPlayers(ServerLevel server) {
        Map<Integer, WeakReference<VisRelayEntity>> entries =
                NEARBY_PLAYERS.computeIfAbsent(server, ignored -> new HashMap<>());
        // Prunes entries whose relay is gone or invalid, or whose player is no longer in this
        // level or within that relay's range.
        entries.entrySet().removeIf(entry -> {
            VisRelayEntity tile = entry.getValue().get();
            var player = server.getEntity(entry.getKey());
            return tile == null || !tile.valid() || player == null
                    || !player.getBoundingBox().intersects(new AABB(tile.getBlockPos()).inflate(5.0));
        });
        // Players whose bounding boxes meet the relay's cell inflated by 5 blocks.
        for (Player player : server.getEntitiesOfClass(Player.class, new AABB(worldPosition).inflate(5.0))) {
            VisRelayEntity old = nearbyRelay(player);
            // The closer relay wins, and a tie goes to whichever ticks later; if the old relay's
            // center is at squared distance 9 and this one's is at 4, this one replaces it.
            if (old == null || old.getBlockPos().distToCenterSqr(player.position()) >= worldPosition.distToCenterSqr(player.position())) {
                entries.put(player.getId(), new WeakReference<>(this));
            }
        }
    }
}
