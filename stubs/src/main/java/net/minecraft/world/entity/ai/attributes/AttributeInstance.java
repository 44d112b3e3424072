// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeInstance (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

/** One attribute of one entity: a base value and modifiers by id; the value is recomputed when read. */
public class AttributeInstance {
    public final Holder<Attribute> attribute;
    public final Map<ResourceLocation, AttributeModifier> modifierById = new LinkedHashMap<>();
    public final Map<ResourceLocation, AttributeModifier> permanentModifiers = new LinkedHashMap<>();
    public double baseValue;
    public final Consumer<AttributeInstance> onDirty;

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double baseValue) {
        if (baseValue == this.baseValue) return;
        this.baseValue = baseValue;
        onDirty.accept(this);
    }

    public Set<AttributeModifier> getModifiers() {
        return Set.copyOf(modifierById.values());
    }

    @Nullable
    public AttributeModifier getModifier(ResourceLocation id) {
        return modifierById.get(id);
    }

    public boolean hasModifier(ResourceLocation id) {
        return modifierById.containsKey(id);
    }

    public void addTransientModifier(AttributeModifier modifier) {
        if (modifierById.putIfAbsent(modifier.id(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        onDirty.accept(this);
    }

    /**
     * This stub fires onDirty on every call; Minecraft fires it only when a different modifier
     * object replaces the stored one.
     */
    public void addOrUpdateTransientModifier(AttributeModifier modifier) {
        modifierById.put(modifier.id(), modifier);
        onDirty.accept(this);
    }

    public void addPermanentModifier(AttributeModifier modifier) {
        addTransientModifier(modifier);
        permanentModifiers.put(modifier.id(), modifier);
    }

    public void addOrReplacePermanentModifier(AttributeModifier modifier) {
        removeModifier(modifier.id());
        addPermanentModifier(modifier);
    }

    public void removeModifier(AttributeModifier modifier) {
        removeModifier(modifier.id());
    }

    public boolean removeModifier(ResourceLocation id) {
        AttributeModifier removed = modifierById.remove(id);
        permanentModifiers.remove(id);
        if (removed == null) return false;
        onDirty.accept(this);
        return true;
    }

    public void removeModifiers() {
        modifierById.clear();
        permanentModifiers.clear();
        onDirty.accept(this);
    }

    public Collection<AttributeModifier> getModifiersOrEmpty(AttributeModifier.Operation operation) {
        return modifierById.values().stream().filter(m -> m.operation() == operation).toList();
    }

    /** Base plus added values, then multiplied by the base multipliers and the total multipliers, clamped by the attribute. */
    public double getValue() {
        double base = baseValue;
        for (AttributeModifier m : getModifiersOrEmpty(AttributeModifier.Operation.ADD_VALUE)) base += m.amount();
        double value = base;
        for (AttributeModifier m : getModifiersOrEmpty(AttributeModifier.Operation.ADD_MULTIPLIED_BASE)) value += base * m.amount();
        for (AttributeModifier m : getModifiersOrEmpty(AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)) value *= 1.0 + m.amount();
        return attribute.value().sanitizeValue(value);
    }

    public void replaceFrom(AttributeInstance other) {
        baseValue = other.baseValue;
        modifierById.clear();
        modifierById.putAll(other.modifierById);
        permanentModifiers.clear();
        permanentModifiers.putAll(other.permanentModifiers);
        onDirty.accept(this);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // An unregistered attribute is saved here with an empty id, where Minecraft throws
        // IllegalStateException.
        tag.putString("id", attribute.unwrapKey().map(k -> k.location().toString()).orElse(""));
        tag.putDouble("base", baseValue);
        ListTag list = new ListTag();
        for (AttributeModifier m : permanentModifiers.values()) list.add(m.save());
        if (!list.isEmpty()) tag.put("modifiers", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        baseValue = tag.getDouble("base");
        ListTag list = tag.getList("modifiers", 10);
        for (int i = 0; i < list.size(); i++) {
            AttributeModifier m = AttributeModifier.load(list.getCompound(i));
            modifierById.put(m.id(), m);
            permanentModifiers.put(m.id(), m);
        }
        onDirty.accept(this);
    }
}
