// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeModifier (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** A modifier identified by its id: two modifiers with the same id are the same modifier. */
public class AttributeModifier {
    public final ResourceLocation id;
    public final double amount;
    public final Operation operation;

    public AttributeModifier(ResourceLocation id, double amount, Operation operation) {
        this.id = id;
        this.amount = amount;
        this.operation = operation;
    }

    public ResourceLocation id() {
        return id;
    }

    public double amount() {
        return amount;
    }

    public Operation operation() {
        return operation;
    }

    public boolean is(ResourceLocation id) {
        return this.id.equals(id);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        tag.putDouble("amount", amount);
        tag.putString("operation", operation.getSerializedName());
        return tag;
    }

    /**
     * A tag with an unknown operation name loads as ADD_VALUE here; Minecraft's load returns null
     * for a tag that doesn't decode.
     */
    public static AttributeModifier load(CompoundTag tag) {
        return new AttributeModifier(ResourceLocation.parse(tag.getString("id")), tag.getDouble("amount"),
                Operation.byName(tag.getString("operation")));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeModifier m && id.equals(m.id) && amount == m.amount && operation == m.operation;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, amount, operation);
    }

    @Override
    public String toString() {
        return "AttributeModifier[id=" + id + ", amount=" + amount + ", operation=" + operation + "]";
    }

    public enum Operation {
        ADD_VALUE("add_value"), ADD_MULTIPLIED_BASE("add_multiplied_base"), ADD_MULTIPLIED_TOTAL("add_multiplied_total");

        public final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getSerializedName() {
            return name;
        }

        public int id() {
            return ordinal();
        }

        public static Operation byName(String name) {
            for (Operation o : values()) if (o.name.equals(name)) return o;
            return ADD_VALUE;
        }
    }
}
