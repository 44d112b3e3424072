/*
 * Translates the ore-dictionary names in ConfigOreAspects entries into item tag ids, then uses
 * those tags to test whether two stacks share a category and to look up a stack's aspect amounts.
 * modern either picks a fixed tag or rewrites a known prefix into a c: tag path, and it throws for
 * anything else, so every entry's legacyTag must be resolvable.
 */
package dev.dalmetec.tc4modern;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.common.config.ConfigOreAspects;

/**
 * Maps Thaumcraft ore-dictionary names onto modern item tags.
 */
final class OreTagBridge {
    private OreTagBridge() {}

    static ResourceLocation modern(String legacy) {
        String fixed = switch (legacy) {
            case "stone" -> "c:stones";
            case "cobblestone" -> "c:cobblestones";
            case "logWood" -> "minecraft:logs";
            case "plankWood" -> "minecraft:planks";
            case "slabWood" -> "minecraft:wooden_slabs";
            case "stairWood" -> "minecraft:wooden_stairs";
            case "stickWood" -> "c:rods/wooden";
            case "treeSapling" -> "minecraft:saplings";
            case "treeLeaves" -> "minecraft:leaves";
            case "glowstone" -> "c:storage_blocks/glowstone";
            default -> null;
        };
        // Otherwise it strips a known prefix and snake_cases the rest, e.g. gemCertusQuartz →
        // CertusQuartz → Certus_Quartz → c:gems/certus_quartz. No key is a prefix of another, so
        // Map.of's unspecified order does not change the result.
        if (fixed != null) return ResourceLocation.parse(fixed);
        for (var prefix : Map.of("ore", "ores", "gem", "gems", "nugget", "nuggets", "ingot", "ingots",
                "dust", "dusts", "dye", "dyes").entrySet())
            if (legacy.startsWith(prefix.getKey())) {
                String name = legacy.substring(prefix.getKey().length()).replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
                return ResourceLocation.parse("c:" + prefix.getValue() + '/' + name);
            }
        throw new IllegalArgumentException("Unknown original ore category: " + legacy);
    }

    private static TagKey<Item> tag(ResourceLocation id) {
        return TagKey.create(Registries.ITEM, id);
    }

    /**
     * True if both non-empty stacks are in the same entry's tag; an entry whose legacyTag is
     * unknown throws from modern.
     */
    static boolean equivalent(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return false;
        for (var record : ConfigOreAspects.ENTRIES) {
            TagKey<Item> category = tag(modern(record.legacyTag()));
            if (a.is(category) && b.is(category)) return true;
        }
        return false;
    }

    static Map<String, Integer> get(ItemStack stack) {
        Map<String, Integer> result = Map.of();
        // Later matching entries replace earlier ones.
        for (var record : ConfigOreAspects.ENTRIES) {
            // Entries naming a required ingot are skipped unless the c:ingots/<name> tag exists
            // and holds at least one item.
            if (!record.requiredIngot().isEmpty()
                    && !BuiltInRegistries.ITEM.getTag(tag(ResourceLocation.parse("c:ingots/" + record.requiredIngot()))).map(set -> set.size() > 0).orElse(false))
                continue;
            if (!stack.is(tag(modern(record.legacyTag())))) continue;
            // A fresh map is made for each match, so the last matching entry wins outright instead
            // of merging; with no match the immutable empty map is returned.
            result = new LinkedHashMap<>();
            for (Aspect aspect : record.aspects().getAspects())
                result.put(aspect.getTag(), record.aspects().getAmount(aspect));
        }
        return result;
    }
}
