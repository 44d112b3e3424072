// Stand-in for net.minecraft.util.valueproviders.UniformInt (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.util.valueproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/** An int drawn evenly from {@code min..max}, both included. */
public class UniformInt extends IntProvider {
    /**
     * Decoding skips Minecraft's check that max_inclusive is at least min_inclusive, so a reversed
     * range loads here instead of giving an error; the type string is read and ignored.
     */
    public static final MapCodec<UniformInt> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("type", "minecraft:uniform").forGetter(u -> "minecraft:uniform"),
            Codec.INT.fieldOf("min_inclusive").forGetter(u -> u.minInclusive),
            Codec.INT.fieldOf("max_inclusive").forGetter(u -> u.maxInclusive)
    ).apply(i, (type, min, max) -> new UniformInt(min, max)));

    public int minInclusive;
    public int maxInclusive;

    public UniformInt(int minInclusive, int maxInclusive) {
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
    }

    public static UniformInt of(int minInclusive, int maxInclusive) {
        if (maxInclusive < minInclusive) {
            throw new IllegalArgumentException("Max must be at least min, min_inclusive: " + minInclusive + ", max_inclusive: " + maxInclusive);
        }
        return new UniformInt(minInclusive, maxInclusive);
    }

    @Override
    public int sample(RandomSource random) {
        return Mth.randomBetweenInclusive(random, minInclusive, maxInclusive);
    }

    @Override
    public int getMinValue() {
        return minInclusive;
    }

    @Override
    public int getMaxValue() {
        return maxInclusive;
    }

    @Override
    public String toString() {
        return "[" + minInclusive + "-" + maxInclusive + "]";
    }
}
