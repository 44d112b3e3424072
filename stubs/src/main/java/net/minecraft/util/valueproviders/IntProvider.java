// Stand-in for net.minecraft.util.valueproviders.IntProvider (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.util.valueproviders;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.util.RandomSource;

/** An int drawn at random from some distribution (a constant, a uniform range...). */
public abstract class IntProvider {
    /** A plain number for a constant, or {@code {"type": "uniform", "min_inclusive": a, "max_inclusive": b}}. */
    public static final Codec<IntProvider> CODEC = Codec.lazyInitialized(() -> Codec.either(Codec.INT, UniformInt.CODEC.codec()).xmap(
            e -> e.map(ConstantInt::of, u -> (IntProvider) u),
            p -> p instanceof ConstantInt c ? Either.left(c.getValue()) : Either.right((UniformInt) p)));
    public static final Codec<IntProvider> NON_NEGATIVE_CODEC = codec(0, Integer.MAX_VALUE);
    public static final Codec<IntProvider> POSITIVE_CODEC = codec(1, Integer.MAX_VALUE);

    public static Codec<IntProvider> codec(int min, int max) {
        return CODEC.validate(p -> p.getMinValue() >= min && p.getMaxValue() <= max ? DataResult.success(p)
                : DataResult.error(() -> "Value provider too low or high: [" + p.getMinValue() + "-" + p.getMaxValue() + "]"));
    }

    public abstract int sample(RandomSource random);

    public abstract int getMinValue();

    public abstract int getMaxValue();
}
