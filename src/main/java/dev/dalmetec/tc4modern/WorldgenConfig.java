/*
 * Declares the mod's world generation options in a NeoForge config spec and answers every
 * generation check through static accessors with built-in fallbacks. define fills the static value
 * handles, which are grouped into four TOML sections. Until WarpConfig.SPEC reports loaded, each
 * accessor returns the same default the builder declares instead of reading a handle. Feature
 * switches combine a generate option with its regeneration option through a per-thread
 * REGENERATING flag, so one feature code path serves both first generation and later chunk
 * regeneration.
 */
package dev.dalmetec.tc4modern;

import net.neoforged.neoforge.common.ModConfigSpec;

final class WorldgenConfig {
    /**
     * Generation switches, one per feature family; all seven default to true and stay null until
     * define runs.
     */
    static ModConfigSpec.BooleanValue AURA;
    static ModConfigSpec.BooleanValue STRUCTURES;
    static ModConfigSpec.BooleanValue CINNABAR;
    static ModConfigSpec.BooleanValue AMBER;
    static ModConfigSpec.BooleanValue INFUSED;
    static ModConfigSpec.BooleanValue TREES;
    static ModConfigSpec.BooleanValue TAINT;
    /**
     * Regeneration switches, all defaulting to false; they only matter while REGENERATING is set
     * on the calling thread.
     */
    static ModConfigSpec.BooleanValue REGEN_AURA;
    static ModConfigSpec.BooleanValue REGEN_STRUCTURES;
    static ModConfigSpec.BooleanValue REGEN_CINNABAR;
    static ModConfigSpec.BooleanValue REGEN_AMBER;
    static ModConfigSpec.BooleanValue REGEN_INFUSED;
    static ModConfigSpec.BooleanValue REGEN_TREES;
    static ModConfigSpec.BooleanValue REGEN_TAINT;
    static ModConfigSpec.ConfigValue<String> REGEN_KEY;
    static ModConfigSpec.IntValue NODE_RARITY;
    static ModConfigSpec.IntValue SPECIAL_RARITY;
    static ModConfigSpec.IntValue FOREST_WEIGHT;
    static ModConfigSpec.IntValue TAINT_WEIGHT;

    /**
     * Must run on the builder before the spec is built, because every handle above is assigned
     * here; each push is closed by a pop so later options land in the intended section.
     */
    static void define(ModConfigSpec.Builder b) {
        b.push("World_Generation");
        AURA = b.define("generate_aura_nodes", true);
        STRUCTURES = b.define("generate_structures", true);
        CINNABAR = b.comment("Legacy spelling retained for compatibility with original Thaumcraft configuration.")
                .define("generate_cinnibar_ore", true);
        AMBER = b.define("generate_amber_ore", true);
        INFUSED = b.define("generate_infused_stone", true);
        TREES = b.comment("Natural greatwood, silverwood and cinderpearls; intrinsic biome decoration and planted saplings remain active.")
                .define("generate_trees", true);
        TAINT = b.comment("Allow naturally occurring tainted biomes; existing taint and biome mutation remain active. Restart required.")
                .worldRestart().define("generate_taint", true);
        b.pop();
        b.comment("If a chunk is encountered that skipped TC worldgen, then the game will attempt to regenerate certain world features if they are set to true. CAUTION: Best used for worlds created before you added this mod, and only if you know what you are doing. Backups are advised.")
                .push("World_Regeneration");
        REGEN_KEY = b.comment("This key is used to keep track of which chunk have been generated/regenerated. Changing it will cause the regeneration code to run again, so only change it if you want it to happen. Useful to regen only one world feature at a time.")
                .define("regen_key", "DEFAULT");
        REGEN_AURA = b.define("aura_nodes", false);
        REGEN_STRUCTURES = b.define("structures", false);
        REGEN_CINNABAR = b.define("cinnibar_ore", false);
        REGEN_AMBER = b.define("amber_ore", false);
        REGEN_INFUSED = b.define("infused_stone", false);
        REGEN_TREES = b.define("trees", false);
        REGEN_TAINT = b.comment("Kept from the original configuration; the original never read it, so it does not queue or regenerate anything.")
                .define("taint", false);
        // pop returns the builder, so the next section opens in the same chained call.
        b.pop().push("general");
        NODE_RARITY = b.comment("One wild aura node per N chunks on average; totems use ten times this rarity.")
                .defineInRange("node_rarity", 36, 1, 1_000_000);
        SPECIAL_RARITY = b.comment("One in N nodes may have a special type; modifier chance is one in floor(N/2).")
                .defineInRange("special_node_rarity", 18, 3, 1_000_000);
        b.pop().push("Biomes");
        FOREST_WEIGHT = b.comment("Original relative weight five, adapted to modern TerraBlender regions. Zero disables natural magical forest. Restart required.")
                .worldRestart().defineInRange("magical_forest_biome_weight", 5, 0, 1_000);
        TAINT_WEIGHT = b.comment("TerraBlender region weight of natural Tainted Land (original relative weight two; tc4modern default one, about 0.7% of the world). Zero disables natural tainted land. Restart required.")
                .worldRestart().defineInRange("taint_biome_weight", 1, 0, 1_000);
        b.pop();
    }

    /**
     * Every accessor checks this before calling get on a handle and falls back to a literal
     * default otherwise.
     */
    private static boolean loaded() {
        return WarpConfig.SPEC.isLoaded();
    }

    // While set, a feature also needs its regeneration switch to be enabled.
    static final ThreadLocal<Boolean> REGENERATING = ThreadLocal.withInitial(() -> false);

    /**
     * Both halves must hold: the generate switch (assumed true without a loaded config) and, only
     * during regeneration, the regenerate switch. For example, regenerating with
     * generate_amber_ore true but amber_ore false yields false, and regenerating before the config
     * loads always yields false.
     */
    private static boolean gate(ModConfigSpec.BooleanValue generate, ModConfigSpec.BooleanValue regenerate) {
        return (!loaded() || generate.get()) && (!REGENERATING.get() || (loaded() && regenerate.get()));
    }

    static boolean aura() {
        return gate(AURA, REGEN_AURA);
    }

    static boolean structures() {
        return gate(STRUCTURES, REGEN_STRUCTURES);
    }

    static boolean cinnabar() {
        return gate(CINNABAR, REGEN_CINNABAR);
    }

    static boolean amber() {
        return gate(AMBER, REGEN_AMBER);
    }

    static boolean infused() {
        return gate(INFUSED, REGEN_INFUSED);
    }

    static boolean trees() {
        return gate(TREES, REGEN_TREES);
    }

    /**
     * The fallback equals the declared default, so an unloaded config reads as an unchanged key.
     */
    static String regenKey() {
        return loaded() ? REGEN_KEY.get() : "DEFAULT";
    }

    /**
     * Taint is left out, so turning on only the taint regeneration option still reports false
     * here.
     */
    static boolean anyRegen() {
        return loaded() && (REGEN_AMBER.get() || REGEN_AURA.get() || REGEN_CINNABAR.get()
                || REGEN_INFUSED.get() || REGEN_STRUCTURES.get() || REGEN_TREES.get());
    }

    /**
     * Unlike the other feature switches, taint bypasses gate, so REGENERATING has no effect on it.
     */
    static boolean taint() {
        return !loaded() || TAINT.get();
    }

    /**
     * The fallbacks here and in the next three accessors repeat the defaults given to
     * defineInRange, so results match whether or not the config has loaded.
     */
    static int nodeRarity() {
        return loaded() ? NODE_RARITY.get() : 36;
    }

    static int specialRarity() {
        return loaded() ? SPECIAL_RARITY.get() : 18;
    }

    static int forestWeight() {
        return loaded() ? FOREST_WEIGHT.get() : 5;
    }

    static int taintWeight() {
        return loaded() ? TAINT_WEIGHT.get() : 1;
    }
}
