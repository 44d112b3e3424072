// Stand-in for net.minecraft.world.entity.ai.attributes.Attribute (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    public final double defaultValue;
    public boolean syncable;
    public final String descriptionId;

    public Attribute(String descriptionId, double defaultValue) {
        this.defaultValue = defaultValue;
        this.descriptionId = descriptionId;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public boolean isClientSyncable() {
        return syncable;
    }

    public Attribute setSyncable(boolean syncable) {
        this.syncable = syncable;
        return this;
    }

    public double sanitizeValue(double value) {
        return value;
    }

    public String getDescriptionId() {
        return descriptionId;
    }
}
