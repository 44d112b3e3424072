// Stand-in for net.minecraft.world.level.levelgen.placement.PlacementFilter (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** A modifier that keeps the position or drops it. */
public abstract class PlacementFilter extends PlacementModifier {
    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        return shouldPlace(context, random, pos) ? Stream.of(pos) : Stream.empty();
    }

    public abstract boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos);
}
