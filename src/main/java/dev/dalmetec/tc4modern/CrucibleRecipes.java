/*
 * Supplies the crucible recipe set: the built-in recipes from ConfigCrucibleRecipes, merged with
 * any recipes registered through TC4Addons.
 */
package dev.dalmetec.tc4modern;

import dev.dalmetec.tc4modern.api.TC4Addons;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import thaumcraft.api.crafting.CrucibleRecipe;
import thaumcraft.common.config.ConfigCrucibleRecipes;

public final class CrucibleRecipes {
    private static Map<String, CrucibleRecipe> recipes;

    private CrucibleRecipes() {
    }

    public static Map<String, CrucibleRecipe> byKey() {
        if (recipes == null) {
            // The built-in map is created on first use and reused afterwards.
            recipes = ConfigCrucibleRecipes.create();
        }
        Map<String, CrucibleRecipe> addon = TC4Addons.crucibleRecipes();
        if (addon.isEmpty()) {
            return recipes;
        }
        // Merging into a copy leaves the cached map untouched; an addon recipe with the same key
        // replaces the built-in one and keeps its position, and new keys are appended.
        LinkedHashMap<String, CrucibleRecipe> all = new LinkedHashMap<>(recipes);
        all.putAll(addon);
        return all;
    }

    public static List<CrucibleRecipe> entries() {
        // Each call rebuilds the merged map and returns an unmodifiable snapshot of its values.
        return List.copyOf(byKey().values());
    }
}
