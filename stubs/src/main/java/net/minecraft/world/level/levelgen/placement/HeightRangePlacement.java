// Stand-in for net.minecraft.world.level.levelgen.placement.HeightRangePlacement (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** Moves the position to a uniformly random height between min and max (absolute block heights in the stand-in). */
public class HeightRangePlacement extends PlacementModifier {
    /**
     * Minecraft's codec reads a single height provider under "height"; these two plain int fields
     * are this stub's own form and hold absolute heights.
     */
    public static final MapCodec<HeightRangePlacement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("min_inclusive").forGetter(p -> p.minInclusive),
            Codec.INT.fieldOf("max_inclusive").forGetter(p -> p.maxInclusive)
    ).apply(i, HeightRangePlacement::new));
    public final int minInclusive;
    public final int maxInclusive;

    public HeightRangePlacement(int minInclusive, int maxInclusive) {
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
    }

    public static HeightRangePlacement uniform(int minInclusive, int maxInclusive) {
        return new HeightRangePlacement(minInclusive, maxInclusive);
    }

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        int y = minInclusive + random.nextInt(Math.max(1, maxInclusive - minInclusive + 1));
        return Stream.of(new BlockPos(pos.getX(), y, pos.getZ()));
    }

    @Override
    public PlacementModifierType<?> type() {
        return PlacementModifierType.HEIGHT_RANGE;
    }
}
