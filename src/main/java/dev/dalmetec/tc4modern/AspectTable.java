/*
 * Resolves the aspect amounts for an item stack or object id, as a map from aspect tag to amount.
 * The string lookup tries, in order: tags registered through TC4Addons; id rewrites for deepslate
 * variants and taint blocks; a few fixed entries; and finally ConfigAspects. The stack lookup uses
 * the item's registry id and falls back to OreTagBridge when that yields an empty map.
 */
package dev.dalmetec.tc4modern;

import dev.dalmetec.tc4modern.api.TC4Addons;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.config.ConfigAspects;

public final class AspectTable {
    private AspectTable() {}

    public static Map<String, Integer> get(ItemStack stack) {
        Map<String, Integer> direct = get(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        // OreTagBridge is asked only when the id lookup returns an empty map.
        return direct.isEmpty() ? OreTagBridge.get(stack) : direct;
    }

    public static Map<String, Integer> get(String objectId) {
        AspectList addon = TC4Addons.objectTag(objectId);
        // An addon entry overrides everything below it, including the fixed entries. It is matched
        // on the unrewritten id, and the LinkedHashMap keeps the AspectList's order.
        if (addon != null) {
            LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
            for (Aspect aspect : addon.getAspects()) map.put(aspect.getTag(), addon.getAmount(aspect));
            return map;
        }
        // Deepslate variants share the entries of their plain counterparts. For example,
        // "tc4modern:deepslate_cinnabar_ore" becomes "tc4modern:cinnabar_ore".
        if (objectId.startsWith("tc4modern:deepslate_") &&
                (objectId.endsWith("_infused_stone") || objectId.endsWith("cinnabar_ore"))) {
            objectId = "tc4modern:" + objectId.substring("tc4modern:deepslate_".length());
        }
        // taint and taint_fibres return here, before the switch below, so the variant rewrite
        // applies only to the four ids it lists.
        if (objectId.equals("tc4modern:taint")) return Map.of("arbor", 1, "vitium", 3);
        if (objectId.equals("tc4modern:taint_fibres")) return Map.of("victus", 1, "vitium", 2);
        // Taint blocks are looked up under their legacy id with a variant suffix
        objectId = switch (objectId) {
            case "tc4modern:taint_soil" -> "tc4modern:taint#variant=1";
            case "tc4modern:taint_grass" -> "tc4modern:taint_fibres#variant=1";
            case "tc4modern:taint_plant" -> "tc4modern:taint_fibres#variant=2";
            case "tc4modern:taint_spore" -> "tc4modern:taint_fibres#variant=3";
            default -> objectId;
        };
        // The fixed entries are Map.of results, which throw if a caller tries to modify them.
        if (objectId.equals("tc4modern:obsidian_totem")) return Map.of("terra", 4, "tenebrae", 2, "alienis", 2);
        if (objectId.equals("tc4modern:primal_ring_aer")) return Map.of("praecantatio", 5);
        if (objectId.equals("tc4modern:advanced_alchemical_furnace")) return Map.of("praecantatio", 8, "aqua", 8, "fabrico", 8);
        if (objectId.equals("tc4modern:coin")) return Map.of("metallum", 1);
        if (objectId.equals("tc4modern:candle_0")) return Map.of("lux", 2, "corpus", 1, "praecantatio", 1);
        if (objectId.equals("tc4modern:primordial_pearl")) return Map.of("aer", 16, "terra", 16, "ignis", 16, "aqua", 16, "ordo", 16, "perditio", 16);
        if (objectId.equals("tc4modern:eldritch_eye")) return Map.of("alienis", 5, "auram", 3, "praecantatio", 3, "sensus", 3, "spiritus", 3);
        if (objectId.equals("tc4modern:zombie_brain")) return Map.of("corpus", 2, "cognitio", 4, "exanimis", 2);
        // Every other id, possibly rewritten above, is passed on to ConfigAspects.
        return ConfigAspects.get(objectId);
    }
}
