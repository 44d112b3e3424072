package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.nodes.NodeModifier;
import thaumcraft.api.nodes.NodeType;
import thaumcraft.common.tiles.NodeConverterState;

/**
 * The node converter, set directly above an aura node that stands on a node stabilizer. Powered,
 * it charges the node for 1000 ticks, drawing on its aspects, and then turns it into an energized
 * node; unpowered, it lets an energized node run down and turns it back into an empty aura node.
 * NodeConverterState holds the countdown and phases; this entity is its view of the world.
 */
public final class NodeConverterEntity extends BlockEntity {
    /** Block event id that shows the conversion burst on clients. */
    static final int CONVERSION_EVENT = 1;
    /** Ticks between two points a charging converter draws from the node. */
    private static final int DRAIN_INTERVAL = 20;
    /** Ticks between two looks for a new arrangement while idle. */
    private static final int IDLE_CHECK = 20;

    public final NodeConverterState converter = new NodeConverterState();
    private final Host host = new Host();

    public NodeConverterEntity(BlockPos pos, BlockState state) {
        super(TC4Modern.NODE_CONVERTER_ENTITY.get(), pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, NodeConverterEntity tile) {
        boolean powered = level.hasNeighborSignal(pos);
        if (level.isClientSide) {
            // The count is only synced with status changes, so the client runs the same count
            // itself for the pistons and the glow.
            tile.converter.count = NodeDeviceVisuals.converterCount(tile.converter.count, tile.converter.status, powered);
            if (tile.converter.status == 1 && powered) {
                NodeClientEffects.converter(level, pos, level.getBlockEntity(pos.below(2)) instanceof NodeStabilizerEntity);
            }
            return;
        }
        tile.converter.tick(tile.host);
        if (tile.converter.status == 0 && level.getGameTime() % IDLE_CHECK == 0) tile.converter.checkStatus(tile.host);
    }

    /** Looks at the node, the stabilizer and the signal again after a neighbour changed. */
    void neighbourChanged() {
        // An energized node keeps its countdown; losing its support is handled where the support
        // is removed.
        if (level != null && !level.isClientSide && converter.status != 2) converter.checkStatus(host);
    }

    void changed() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    public boolean triggerEvent(int id, int data) {
        if (id != CONVERSION_EVENT) return super.triggerEvent(id, data);
        NodeBlockEffects.destroyed(level, worldPosition.below());
        return true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        converter.write(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        converter.read(tag);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** The converter's surroundings: the node right below, the stabilizer under that. */
    private final class Host implements NodeConverterState.Host {
        private BlockPos node() {
            return worldPosition.below();
        }

        @Override
        public boolean powered() {
            return level.hasNeighborSignal(worldPosition);
        }

        /** A stabilizer under the node that is not switched off by a signal. */
        @Override
        public boolean hasStabilizer() {
            BlockPos stabilizer = node().below();
            return level.getBlockEntity(stabilizer) instanceof NodeStabilizerEntity && !level.hasNeighborSignal(stabilizer);
        }

        @Override
        public boolean ordinaryNode() {
            return level.getBlockState(node()).is(TC4Modern.AURA_NODE.get()) && level.getBlockEntity(node()) instanceof AuraNodeEntity;
        }

        @Override
        public boolean energizedNode() {
            return level.getBlockEntity(node()) instanceof EnergizedNodeEntity;
        }

        /** Replaces the aura node by an energized one with the same base aspects, type and modifier. */
        @Override
        public void energize() {
            if (!(level.getBlockEntity(node()) instanceof AuraNodeEntity aura)) return;
            AspectList base = aura.reservoir.aspectsBase.copy();
            NodeType type = aura.nodeType;
            NodeModifier modifier = aura.reservoir.modifier;
            String id = aura.nodeId;
            level.setBlock(node(), TC4Modern.ENERGIZED_NODE.get().defaultBlockState(), Block.UPDATE_ALL);
            if (level.getBlockEntity(node()) instanceof EnergizedNodeEntity energized) {
                energized.auraBase.add(base);
                energized.nodeType = type;
                energized.modifier = modifier;
                energized.nodeId = id;
                energized.changed();
            }
        }

        /** Puts an aura node back, with the energized node's base and no aspects left in it. */
        @Override
        public void revertAndEmpty() {
            if (!(level.getBlockEntity(node()) instanceof EnergizedNodeEntity energized)) return;
            AspectList base = energized.auraBase.copy();
            NodeType type = energized.nodeType;
            NodeModifier modifier = energized.modifier;
            String id = energized.nodeId;
            level.setBlock(node(), TC4Modern.AURA_NODE.get().defaultBlockState(), Block.UPDATE_ALL);
            if (level.getBlockEntity(node()) instanceof AuraNodeEntity aura) {
                aura.reservoir.aspectsBase = base;
                aura.reservoir.aspects = new AspectList();
                aura.reservoir.modifier = modifier;
                aura.nodeType = type;
                aura.nodeId = id;
                aura.changed();
            }
        }

        /** Every DRAIN_INTERVAL ticks of charging, one point of a random aspect the node still holds. */
        @Override
        public void drainRandomAspect(int count) {
            if (count % DRAIN_INTERVAL != 0 || !(level.getBlockEntity(node()) instanceof AuraNodeEntity aura)) return;
            List<Aspect> held = new ArrayList<>();
            for (Aspect aspect : aura.reservoir.aspects.getAspects()) {
                if (aura.reservoir.aspects.getAmount(aspect) > 0) held.add(aspect);
            }
            if (held.isEmpty()) return;
            if (aura.reservoir.takeFromContainer(held.get(level.random.nextInt(held.size())), 1)) aura.changed();
        }

        @Override
        public void explodeNode() {
            NodeExplosion.explode(level, node());
        }

        @Override
        public void changed() {
            NodeConverterEntity.this.changed();
        }

        @Override
        public void conversionEvent() {
            level.blockEvent(worldPosition, getBlockState().getBlock(), CONVERSION_EVENT, 0);
        }
    }
}
