/*
 * Checks that an aura node still has its supporting devices and, if it does not, destroys the node
 * with a blast and scattered flux. validateSupport returns only when the block below is an
 * unpowered NodeStabilizerEntity and the block above is a NodeConverterEntity; every other case
 * falls through to explode. Both methods do nothing on the client.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class NodeExplosion {
    public static void validateSupport(Level level, BlockPos node) {
        if (level.isClientSide) return;
        var stabilizer = node.below();
        if (!level.hasNeighborSignal(stabilizer)
            && level.getBlockEntity(stabilizer) instanceof NodeStabilizerEntity
            && level.getBlockEntity(node.above()) instanceof NodeConverterEntity) {
            return;
        }
        explode(level, node);
    }

    public static void explode(Level level, BlockPos node) {
        if (level.isClientSide) return;
        level.removeBlock(node, false);
        level.explode(null, node.getX() + .5, node.getY() + .5, node.getZ() + .5, 3, Level.ExplosionInteraction.NONE);

        // Makes 50 tries, each at an offset of −7 to 7 per axis (the difference of two nextInt(8)
        // rolls). Only empty positions are filled, with goo below the node's height and gas at or
        // above it, both at amount 9.
        for (var i = 0; i < 50; i++) {
            var x = node.getX() + level.random.nextInt(8) - level.random.nextInt(8);
            var y = node.getY() + level.random.nextInt(8) - level.random.nextInt(8);
            var z = node.getZ() + level.random.nextInt(8) - level.random.nextInt(8);
            var target = new BlockPos(x, y, z);
            if (!level.isEmptyBlock(target)) continue;
            level.setBlock(target, (y < node.getY() ? TC4Modern.FLUX_GOO : TC4Modern.FLUX_GAS).get().defaultBlockState()
                .setValue(FluxBlock.AMOUNT, 9), 3);
        }
    }
}
