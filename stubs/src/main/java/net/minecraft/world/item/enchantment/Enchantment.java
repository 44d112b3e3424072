// Stand-in for net.minecraft.world.item.enchantment.Enchantment (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.item.ItemStack;
import standin.EnchantmentData;

import java.util.List;
import java.util.Set;

/**
 * A data-driven enchantment (read from the datapack's {@code enchantment/} JSON, vanilla ones built in). Item and
 * exclusive sets are kept as the JSON names them: item or enchantment ids and {@code #tag} references.
 */
public class Enchantment {
    public static final int MAX_LEVEL = 255;

    public final Component description;
    public final EnchantmentDefinition definition;
    public final List<String> exclusiveSet;
    public final Set<DataComponentType<?>> effects;

    /**
     * The effects are kept here only as component keys, with no effect values. Minecraft's record
     * holds a component map whose entries carry the effects themselves.
     */
    public Enchantment(Component description, EnchantmentDefinition definition, List<String> exclusiveSet,
            Set<DataComponentType<?>> effects) {
        this.description = description;
        this.definition = definition;
        this.exclusiveSet = List.copyOf(exclusiveSet);
        this.effects = Set.copyOf(effects);
    }

    public Component description() {
        return description;
    }

    public EnchantmentDefinition definition() {
        return definition;
    }

    public int getMaxLevel() {
        return definition.maxLevel;
    }

    public int getMinLevel() {
        return 1;
    }

    public int getWeight() {
        return definition.weight;
    }

    public int getAnvilCost() {
        return definition.anvilCost;
    }

    public int getMinCost(int level) {
        return definition.minCost.calculate(level);
    }

    public int getMaxCost(int level) {
        return definition.maxCost.calculate(level);
    }

    /** Whether the item is in the enchantment's supported items (anvil and infusion rule). */
    public boolean canEnchant(ItemStack stack) {
        return isSupportedItem(stack);
    }

    public boolean isSupportedItem(ItemStack stack) {
        return EnchantmentData.matchesItem(definition.supportedItems, stack);
    }

    public boolean isPrimaryItem(ItemStack stack) {
        return isSupportedItem(stack)
                && (definition.primaryItems == null || EnchantmentData.matchesItem(definition.primaryItems, stack));
    }

    public boolean matchingSlot(EquipmentSlot slot) {
        for (EquipmentSlotGroup group : definition.slots) {
            if (group.test(slot)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasEffect(DataComponentType<?> component) {
        return effects.contains(component);
    }

    /** True unless the two differ and either lists the other in its exclusive set. */
    public static boolean areCompatible(Holder<Enchantment> first, Holder<Enchantment> second) {
        return !first.equals(second)
                && !EnchantmentData.inSet(first.value().exclusiveSet, second)
                && !EnchantmentData.inSet(second.value().exclusiveSet, first);
    }

    /** The name with its roman level (omitted for single-level enchantments), grey, or red for curses. */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        MutableComponent name = enchantment.value().description.copy();
        boolean curse = enchantment.is(TagKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace("curse")));
        name.withStyle(curse ? ChatFormatting.RED : ChatFormatting.GRAY);
        if (level != 1 || enchantment.value().getMaxLevel() != 1) {
            name.append(" ").append(Component.translatable("enchantment.level." + level));
        }
        return name;
    }

    @Override
    public String toString() {
        return "Enchantment " + description.getString();
    }

    /** Enchanting cost at a level: base plus a step per level above the first. */
    public static class Cost {
        public final int base;
        public final int perLevelAboveFirst;

        public Cost(int base, int perLevelAboveFirst) {
            this.base = base;
            this.perLevelAboveFirst = perLevelAboveFirst;
        }

        public int calculate(int level) {
            return base + perLevelAboveFirst * (level - 1);
        }
    }

    public static Cost constantCost(int cost) {
        return new Cost(cost, 0);
    }

    public static Cost dynamicCost(int base, int perLevelAboveFirst) {
        return new Cost(base, perLevelAboveFirst);
    }

    public static class EnchantmentDefinition {
        public final List<String> supportedItems;
        public final List<String> primaryItems;
        public final int weight;
        public final int maxLevel;
        public final Cost minCost;
        public final Cost maxCost;
        public final int anvilCost;
        public final List<EquipmentSlotGroup> slots;

        public EnchantmentDefinition(List<String> supportedItems, List<String> primaryItems, int weight, int maxLevel,
                Cost minCost, Cost maxCost, int anvilCost, List<EquipmentSlotGroup> slots) {
            this.supportedItems = List.copyOf(supportedItems);
            this.primaryItems = primaryItems == null ? null : List.copyOf(primaryItems);
            this.weight = weight;
            this.maxLevel = maxLevel;
            this.minCost = minCost;
            this.maxCost = maxCost;
            this.anvilCost = anvilCost;
            this.slots = List.copyOf(slots);
        }
    }
}
