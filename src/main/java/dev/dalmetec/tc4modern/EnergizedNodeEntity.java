/*
 * Block entity serving as a vis source. On a server level it joins VisNetwork on load and leaves
 * on removal or chunk unload, answering network queries for position, range, children and vis
 * consumption through EnergizedNodeState. The static tick runs server-side only, advancing the
 * energy state from the aura base, type and modifier, and calling changed to save and sync to
 * clients. Type and modifier persist as ordinal bytes, and any load invalidates the network.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.nodes.NodeModifier;
import thaumcraft.api.nodes.NodeType;
import thaumcraft.api.visnet.VisNearbyRules;
import thaumcraft.api.visnet.VisParentRules;
import thaumcraft.common.tiles.EnergizedNodeState;

/** Standalone energized node: a vis source in the vis network. */
public final class EnergizedNodeEntity extends BlockEntity implements VisParentRules.Node {
	/** Node energy model. */
	public final EnergizedNodeState energy = new EnergizedNodeState();
	/**
	 * Base aspects fed to the energy tick and read by the renderer; saved alongside the energy
	 * data.
	 */
	public final AspectList auraBase = new AspectList();
	public NodeType nodeType = NodeType.NORMAL;
	/**
	 * May be null; saved as -1 in that case.
	 */
	public NodeModifier modifier;
	public String nodeId = "blank";

	public EnergizedNodeEntity(BlockPos pos, BlockState state) {
		super(TC4Modern.ENERGIZED_NODE_ENTITY.get(), pos, state);
	}

	@Override
	public void onLoad() {
		super.onLoad();
		// Only server copies join the network; client copies never register.
		if (level instanceof ServerLevel server) VisNetwork.register(server, this);
	}

	@Override
	public void setRemoved() {
		if (level instanceof ServerLevel server) VisNetwork.unregister(server, this);
		super.setRemoved();
	}

	@Override
	public void onChunkUnloaded() {
		if (level instanceof ServerLevel server) VisNetwork.unregister(server, this);
		super.onChunkUnloaded();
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
		return energy.getRange();
	}

	@Override
	public boolean loaded() {
		// True only when a level is set and the chunk at this position is present.
		return level != null && level.hasChunkAt(worldPosition);
	}

	@Override
	public boolean valid() {
		// Also requires the level to still hold this exact instance at the position, so a replaced
		// block entity stops counting.
		return !isRemoved() && loaded() && level.getBlockEntity(worldPosition) == this;
	}

	@Override
	public int attunement() {
		return -1;
	}

	@Override
	public Iterable<VisNearbyRules.Node> children() {
		return level instanceof ServerLevel server ? VisNetwork.children(server, this) : List.of();
	}

	@Override
	public int consumeVis(Aspect aspect, int amount) {
		// A node that is no longer valid supplies nothing; otherwise the energy state decides how
		// much is given.
		return valid() ? energy.consumeVis(aspect, amount) : 0;
	}

	public void changed() {
		setChanged();
		// Flag 3 updates neighbours and sends the change to clients, which then receive the update
		// packet below.
		if (level != null)
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
	}

	public static void tick(Level level, BlockPos pos, BlockState state, EnergizedNodeEntity node) {
		if (!(level instanceof ServerLevel)) return;
		// Adapts the level's random source to java.util.Random for the shared state tick.
		Random random = new Random() {
			@Override
			public int nextInt(int bound) {
				return level.random.nextInt(bound);
			}
		};
		node.energy.tick(node.auraBase, node.nodeType, node.modifier, random, node::changed);
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.putString("nodeId", nodeId);
		tag.putByte("type", (byte) nodeType.ordinal());
		// Null modifier is stored as -1.
		tag.putByte("modifier", modifier == null ? (byte) -1 : (byte) modifier.ordinal());
		energy.writeVisBase(tag);
		auraBase.writeToNBT(tag);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		nodeId = tag.getString("nodeId");
		// A missing key reads as 0, giving ordinal 0 for both type and modifier; out-of-range
		// bytes, including -1, fall back to NORMAL and null.
		int type = tag.getByte("type"), mod = tag.getByte("modifier");
		nodeType = type >= 0 && type < NodeType.values().length ? NodeType.values()[type] : NodeType.NORMAL;
		modifier = mod >= 0 && mod < NodeModifier.values().length ? NodeModifier.values()[mod] : null;
		energy.readVisBase(tag);
		auraBase.readFromNBT(tag);
		// Loaded data may change this node's range or links, so the network's cached structure is
		// dropped.
		VisNetwork.invalidate();
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Clients get the full saved data, including aura and type, which the renderer needs.
		return saveWithoutMetadata(registries);
	}

	@Override
	public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
		return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
	}
}
