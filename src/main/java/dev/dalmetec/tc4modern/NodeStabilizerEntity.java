package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.api.nodes.NodeModifier;
import thaumcraft.api.nodes.NodeType;

/**
 * Tile entity for the Aura Node stabilizer. Holds a smoothed count used by the
 * renderer and its lock tier (1 normal, 2 advanced). The count is updated
 * client-side from the node above and the redstone signal.
 */
public final class NodeStabilizerEntity extends BlockEntity {
    /**
     * The renderer divides this by 37, so values above 37 push the bubble alpha past its intended
     * range.
     */
    public int count; // smoothed 0..37

    public NodeStabilizerEntity(BlockPos pos, BlockState state) {
        super(TC4Modern.NODE_STABILIZER_ENTITY.get(), pos, state);
    }

    /** Stabilizer tier: 2 for the advanced block, otherwise 1. */
    public int lock() {
        return getBlockState().is((Block) TC4Modern.NODE_STABILIZER_ADV.get()) ? 2 : 1;
    }

    /** An UNSTABLE node may become NORMAL, and a FADING node may turn PALE, with
     *  chances that grow with the lock. Returns whether anything changed. */
    static boolean stabilize(AuraNodeEntity node, RandomSource rand) {
        // Uses the node's own reservoir lock, not this tile's lock().
        int lock = node.reservoir.lock;
        if (lock == 0) return false; // lock 0: no stabilization
        boolean changed = false;
        // Lock 1 gives 1/2 × 1/10000. Lock 2 gives 1/2 × 1/5000. Once lock is 233 or more, 10000 /
        // lock is at most 42, so nextInt can never return 42. A negative lock makes nextInt throw.
        if (node.nodeType == NodeType.UNSTABLE
                && rand.nextBoolean()
                && rand.nextInt(10000 / lock) == 42) {
            node.nodeType = NodeType.NORMAL;
            changed = true;
        }
        // This check is independent of the one above, so both can change in one call. Lock 1 gives
        // 1/12500. From lock 179 up, the bound is at most 69 and this never fires.
        if (node.reservoir.modifier == NodeModifier.FADING
                && rand.nextInt(12500 / lock) == 69) {
            node.reservoir.modifier = NodeModifier.PALE;
            changed = true;
        }
        return changed;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, NodeStabilizerEntity tile) {
        // count is only visual, so the server returns at once. The top row is skipped because
        // pos.above() would be outside the build height.
        if (!level.isClientSide || pos.getY() >= level.getMaxBuildHeight() - 1) return;
        BlockState above = level.getBlockState(pos.above());
        tile.count = NodeDeviceVisuals.stabilizerCount(tile.count,
                above.is((Block) TC4Modern.AURA_NODE.get()) || above.is((Block) TC4Modern.ENERGIZED_NODE.get()),
                level.hasNeighborSignal(pos));
    }
}
