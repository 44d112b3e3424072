// Stand-in for net.minecraft.util.valueproviders.ConstantInt (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/** Always the same int. */
public class ConstantInt extends IntProvider {
    public static final ConstantInt ZERO = new ConstantInt(0);

    /**
     * Final in Minecraft but writable here; writing ZERO's value changes every of(0) result.
     */
    public int value;

    public ConstantInt(int value) {
        this.value = value;
    }

    public static ConstantInt of(int value) {
        return value == 0 ? ZERO : new ConstantInt(value);
    }

    public int getValue() {
        return value;
    }

    @Override
    public int sample(RandomSource random) {
        return value;
    }

    @Override
    public int getMinValue() {
        return value;
    }

    @Override
    public int getMaxValue() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
