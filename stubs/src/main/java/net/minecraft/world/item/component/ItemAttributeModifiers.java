// Stand-in for net.minecraft.world.item.component.ItemAttributeModifiers (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item.component;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/** The attribute modifiers an item gives while held or worn in a slot group. */
public class ItemAttributeModifiers {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of(), true);

    public final List<Entry> modifiers;
    public final boolean showInTooltip;

    public ItemAttributeModifiers(List<Entry> modifiers, boolean showInTooltip) {
        this.modifiers = List.copyOf(modifiers);
        this.showInTooltip = showInTooltip;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Entry> modifiers() {
        return modifiers;
    }

    public boolean showInTooltip() {
        return showInTooltip;
    }

    public ItemAttributeModifiers withModifierAdded(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        List<Entry> list = new ArrayList<>();
        for (Entry e : modifiers) {
            if (!e.matches(attribute, modifier.id())) {
                list.add(e);
            }
        }
        list.add(new Entry(attribute, modifier, slot));
        return new ItemAttributeModifiers(list, showInTooltip);
    }

    public void forEach(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        for (Entry e : modifiers) {
            if (e.slot.test(slot)) {
                action.accept(e.attribute, e.modifier);
            }
        }
    }

    public void forEach(EquipmentSlotGroup group, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        for (Entry e : modifiers) {
            if (e.slot == group) {
                action.accept(e.attribute, e.modifier);
            }
        }
    }

    /** {@code base} with every ADD_VALUE modifier of the slot added, as the tooltip computes attack damage. */
    public double compute(double base, EquipmentSlot slot) {
        double value = base;
        for (Entry e : modifiers) {
            // Only ADD_VALUE modifiers are summed in this stub. Minecraft's compute also applies
            // ADD_MULTIPLIED_BASE (amount times base) and ADD_MULTIPLIED_TOTAL (amount times the
            // running value). For example, with base 1, a +3 ADD_VALUE and a 0.5
            // ADD_MULTIPLIED_BASE, this stub gives 4 and Minecraft gives 4.5.
            if (e.slot.test(slot) && e.modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
                value += e.modifier.amount();
            }
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemAttributeModifiers m && m.modifiers.equals(modifiers) && m.showInTooltip == showInTooltip;
    }

    @Override
    public int hashCode() {
        return modifiers.hashCode();
    }

    public static class Entry {
        public final Holder<Attribute> attribute;
        public final AttributeModifier modifier;
        public final EquipmentSlotGroup slot;

        public Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
            this.attribute = attribute;
            this.modifier = modifier;
            this.slot = slot;
        }

        public Holder<Attribute> attribute() {
            return attribute;
        }

        public AttributeModifier modifier() {
            return modifier;
        }

        public EquipmentSlotGroup slot() {
            return slot;
        }

        public boolean matches(Holder<Attribute> attribute, net.minecraft.resources.ResourceLocation id) {
            return attribute.equals(this.attribute) && modifier.id().equals(id);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Entry e && e.attribute.equals(attribute) && e.modifier.equals(modifier) && e.slot == slot;
        }

        @Override
        public int hashCode() {
            return attribute.hashCode() * 31 + modifier.hashCode();
        }
    }

    public static class Builder {
        public final List<Entry> entries = new ArrayList<>();

        public Builder add(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
            entries.add(new Entry(attribute, modifier, slot));
            return this;
        }

        public ItemAttributeModifiers build() {
            return new ItemAttributeModifiers(entries, true);
        }
    }
}
