// Stand-in for net.minecraft.util.random.Weight (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.util.random;

import com.mojang.serialization.Codec;

public class Weight {
    public static final Codec<Weight> CODEC = Codec.INT.xmap(Weight::of, Weight::asInt);
    public final int value;

    public Weight(int value) {
        this.value = value;
    }

    /**
     * Accepts any int, negative too; Minecraft's Weight.of throws on a negative weight.
     */
    public static Weight of(int value) {
        return new Weight(value);
    }

    public int asInt() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Weight w && w.value == value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
