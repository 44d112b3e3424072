// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeMap (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** An entity's attributes: instances are made from the type's supplier the first time they are asked for. */
public class AttributeMap {
    public final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    public final Set<AttributeInstance> attributesToSync = new HashSet<>();
    public final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    public void onAttributeModified(AttributeInstance instance) {
        if (instance.getAttribute().value().isClientSyncable()) attributesToSync.add(instance);
    }

    public Set<AttributeInstance> getAttributesToSync() {
        return attributesToSync;
    }

    public Collection<AttributeInstance> getSyncableAttributes() {
        return attributes.values().stream().filter(i -> i.getAttribute().value().isClientSyncable()).toList();
    }

    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, a -> supplier.createInstance(this::onAttributeModified, a));
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute) != null || supplier.hasAttribute(attribute);
    }

    public boolean hasModifier(Holder<Attribute> attribute, net.minecraft.resources.ResourceLocation id) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getModifier(id) != null : supplier.hasAttribute(attribute)
                && supplier.getAttributeInstance(attribute).getModifier(id) != null;
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getValue() : supplier.getValue(attribute);
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getBaseValue() : supplier.getBaseValue(attribute);
    }

    public void assignAllValues(AttributeMap other) {
        for (AttributeInstance from : other.attributes.values()) {
            AttributeInstance to = getInstance(from.getAttribute());
            if (to != null) to.replaceFrom(from);
        }
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance instance : attributes.values()) list.add(instance.save());
        return list;
    }

    /**
     * Unknown ids are skipped without any log here; Minecraft logs a warning for an id missing
     * from the attribute registry.
     */
    public void load(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            for (Holder<Attribute> attribute : supplier.instances.keySet()) {
                if (attribute.unwrapKey().map(k -> k.location().toString().equals(tag.getString("id"))).orElse(false)) {
                    AttributeInstance instance = getInstance(attribute);
                    if (instance != null) instance.load(tag);
                }
            }
        }
    }
}
