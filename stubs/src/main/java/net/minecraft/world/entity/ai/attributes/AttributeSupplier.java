// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeSupplier (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Holder;

/** The attributes an entity type has, with their base values. */
public class AttributeSupplier {
    public final Map<Holder<Attribute>, AttributeInstance> instances;

    public AttributeSupplier(Map<Holder<Attribute>, AttributeInstance> instances) {
        this.instances = instances;
    }

    public AttributeInstance getAttributeInstance(Holder<Attribute> attribute) {
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute.getRegisteredName());
        return instance;
    }

    public double getValue(Holder<Attribute> attribute) {
        return getAttributeInstance(attribute).getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        return getAttributeInstance(attribute).getBaseValue();
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return instances.containsKey(attribute);
    }

    /** A fresh instance with this supplier's base value, or null if the type doesn't have the attribute. */
    @Nullable
    public AttributeInstance createInstance(Consumer<AttributeInstance> onDirty, Holder<Attribute> attribute) {
        AttributeInstance template = instances.get(attribute);
        if (template == null) return null;
        AttributeInstance instance = new AttributeInstance(attribute, onDirty);
        // Only the base value and the modifier map are copied here, and onDirty is not called;
        // Minecraft copies through replaceFrom, which also copies the permanent modifiers and
        // fires onDirty.
        instance.baseValue = template.getBaseValue();
        instance.modifierById.putAll(template.modifierById);
        return instance;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public final Map<Holder<Attribute>, AttributeInstance> builder = new LinkedHashMap<>();
        public boolean instanceFrozen;

        public Builder() {
        }

        public Builder(AttributeSupplier supplier) {
            builder.putAll(supplier.instances);
        }

        private AttributeInstance create(Holder<Attribute> attribute) {
            AttributeInstance instance = new AttributeInstance(attribute, i -> {
                if (instanceFrozen) throw new UnsupportedOperationException("Tried to change value for default attribute instance: " + attribute.getRegisteredName());
            });
            builder.put(attribute, instance);
            return instance;
        }

        public Builder add(Holder<Attribute> attribute) {
            create(attribute);
            return this;
        }

        public Builder add(Holder<Attribute> attribute, double value) {
            create(attribute).setBaseValue(value);
            return this;
        }

        public boolean hasAttribute(Holder<Attribute> attribute) {
            return builder.containsKey(attribute);
        }

        public AttributeSupplier build() {
            instanceFrozen = true;
            return new AttributeSupplier(new LinkedHashMap<>(builder));
        }
    }
}
