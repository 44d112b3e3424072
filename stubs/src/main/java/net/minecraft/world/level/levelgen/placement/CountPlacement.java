// Stand-in for net.minecraft.world.level.levelgen.placement.CountPlacement (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** Repeats the position {@code count} times (a constant count in the stand-in). */
public class CountPlacement extends PlacementModifier {
    public static final MapCodec<CountPlacement> CODEC = Codec.intRange(0, 256).fieldOf("count")
            .xmap(CountPlacement::new, p -> p.count);
    public final int count;

    public CountPlacement(int count) {
        this.count = count;
    }

    public static CountPlacement of(int count) {
        return new CountPlacement(count);
    }

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        return IntStream.range(0, count).mapToObj(i -> pos);
    }

    @Override
    public PlacementModifierType<?> type() {
        return PlacementModifierType.COUNT;
    }
}
