// Stand-in for net.minecraft.world.entity.ai.attributes.RangedAttribute (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    public final double minValue;
    public final double maxValue;

    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
        super(descriptionId, defaultValue);
        this.minValue = min;
        this.maxValue = max;
        if (min > max) throw new IllegalArgumentException("Minimum value cannot be bigger than maximum value!");
        if (defaultValue < min || defaultValue > max) {
            throw new IllegalArgumentException("Default value cannot be outside the range " + min + ".." + max);
        }
    }

    /**
     * The game's RangedAttribute does not override this; there setSyncable is declared on
     * Attribute only and returns Attribute.
     */
    @Override
    public RangedAttribute setSyncable(boolean syncable) {
        super.setSyncable(syncable);
        return this;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    @Override
    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value));
    }
}
