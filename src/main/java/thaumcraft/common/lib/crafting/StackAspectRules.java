package thaumcraft.common.lib.crafting;

import java.util.Map;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * Aspects a stack gains from what it carries rather than from what it is made of: the parts of a
 * wand, the effects of a potion and the enchantments on an item. Each rule raises an aspect to at
 * least a given amount (AspectList.merge), so rules that name the same aspect do not stack.
 * StackAspectBridge applies these for the effects and enchantments that existed from the start
 * and adds its own rules for newer ones.
 */
public final class StackAspectRules {
    /** The aspect each classic potion effect stands for, by effect id. */
    private static final Map<String, Aspect> EFFECTS = Map.ofEntries(
            Map.entry("minecraft:speed", Aspect.MOTION),
            Map.entry("minecraft:slowness", Aspect.TRAP),
            Map.entry("minecraft:haste", Aspect.MINE),
            Map.entry("minecraft:mining_fatigue", Aspect.TRAP),
            Map.entry("minecraft:strength", Aspect.WEAPON),
            Map.entry("minecraft:instant_health", Aspect.HEAL),
            Map.entry("minecraft:instant_damage", Aspect.DEATH),
            Map.entry("minecraft:jump_boost", Aspect.FLIGHT),
            Map.entry("minecraft:nausea", Aspect.POISON),
            Map.entry("minecraft:regeneration", Aspect.HEAL),
            Map.entry("minecraft:resistance", Aspect.ARMOR),
            Map.entry("minecraft:fire_resistance", Aspect.ARMOR),
            Map.entry("minecraft:water_breathing", Aspect.AIR),
            Map.entry("minecraft:invisibility", Aspect.SENSES),
            Map.entry("minecraft:blindness", Aspect.DARKNESS),
            Map.entry("minecraft:night_vision", Aspect.SENSES),
            Map.entry("minecraft:hunger", Aspect.HUNGER),
            Map.entry("minecraft:weakness", Aspect.DEATH),
            Map.entry("minecraft:poison", Aspect.POISON),
            Map.entry("minecraft:saturation", Aspect.HUNGER));

    /** The aspect each classic enchantment stands for, by enchantment id. */
    private static final Map<String, Aspect> ENCHANTMENTS = Map.ofEntries(
            Map.entry("minecraft:protection", Aspect.ARMOR),
            Map.entry("minecraft:fire_protection", Aspect.FIRE),
            Map.entry("minecraft:feather_falling", Aspect.FLIGHT),
            Map.entry("minecraft:blast_protection", Aspect.ARMOR),
            Map.entry("minecraft:projectile_protection", Aspect.ARMOR),
            Map.entry("minecraft:respiration", Aspect.AIR),
            Map.entry("minecraft:aqua_affinity", Aspect.WATER),
            Map.entry("minecraft:thorns", Aspect.WEAPON),
            Map.entry("minecraft:sharpness", Aspect.WEAPON),
            Map.entry("minecraft:smite", Aspect.UNDEAD),
            Map.entry("minecraft:bane_of_arthropods", Aspect.BEAST),
            Map.entry("minecraft:knockback", Aspect.AIR),
            Map.entry("minecraft:fire_aspect", Aspect.FIRE),
            Map.entry("minecraft:looting", Aspect.GREED),
            Map.entry("minecraft:efficiency", Aspect.TOOL),
            Map.entry("minecraft:silk_touch", Aspect.EXCHANGE),
            Map.entry("minecraft:unbreaking", Aspect.EARTH),
            Map.entry("minecraft:fortune", Aspect.GREED),
            Map.entry("minecraft:power", Aspect.WEAPON),
            Map.entry("minecraft:punch", Aspect.AIR),
            Map.entry("minecraft:flame", Aspect.FIRE),
            Map.entry("minecraft:infinity", Aspect.VOID),
            Map.entry("minecraft:luck_of_the_sea", Aspect.GREED),
            Map.entry("minecraft:lure", Aspect.TRAP),
            Map.entry("tc4modern:haste", Aspect.MOTION),
            Map.entry("tc4modern:repair", Aspect.CRAFT));

    private StackAspectRules() {
    }

    /** A wand holds magic worth at least half of what its rod and caps cost to make. */
    public static void wand(AspectList tags, int rodCraftCost, int capCraftCost) {
        tags.merge(Aspect.MAGIC, (rodCraftCost + capCraftCost) / 2);
    }

    /**
     * A potion effect, with the zero-based amplifier the game stores. Any effect makes the stack
     * magical, 2 per level; a classic effect also adds its own aspect, 3 per level.
     */
    public static void effect(AspectList tags, String effectId, int amplifier) {
        int level = Math.max(0, amplifier) + 1;
        tags.merge(Aspect.MAGIC, level * 2);
        Aspect aspect = EFFECTS.get(effectId);
        if (aspect != null) tags.merge(aspect, level * 3);
    }

    /** A classic enchantment adds its aspect, one per level; others add nothing here. */
    public static void enchantment(AspectList tags, String enchantmentId, int level) {
        Aspect aspect = ENCHANTMENTS.get(enchantmentId);
        if (aspect != null) tags.merge(aspect, level);
    }
}
