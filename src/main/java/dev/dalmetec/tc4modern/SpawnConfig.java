package dev.dalmetec.tc4modern;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Spawning switches, in the common config built by WarpConfig. Each natural spawn the mod adds to
 * biomes names its switch in its biome modifier (ConfiguredSpawnModifier); taint spores and
 * champion mobs read theirs in code. Every switch defaults to on, and reads on until the config
 * has loaded.
 */
public final class SpawnConfig {
    /** Switch name to its config value, in the order they appear in the file. */
    private static final Map<String, ModConfigSpec.BooleanValue> SWITCHES = new LinkedHashMap<>();

    private SpawnConfig() {}

    static void define(ModConfigSpec.Builder builder) {
        builder.push("Monster_Spawning");
        SWITCHES.put("spawn_angry_zombies", builder.comment("Brainy zombies spawn in eerie biomes.")
                .define("spawn_angry_zombies", true));
        SWITCHES.put("spawn_fire_bats", builder.comment("Fire bats spawn in the nether.")
                .define("spawn_fire_bats", true));
        SWITCHES.put("spawn_wisps", builder.comment("Wisps spawn in the nether and eerie biomes.")
                .define("spawn_wisps", true));
        SWITCHES.put("spawn_taintacles", builder.comment("Taintacles spawn in tainted land.")
                .define("spawn_taintacles", true));
        SWITCHES.put("spawn_taint_spores", builder.comment("Mature taint fibres and taint crust release taint spores and swarmers.")
                .define("spawn_taint_spores", true));
        SWITCHES.put("spawn_pechs", builder.comment("Pechs spawn in magical forests and the outer lands.")
                .define("spawn_pechs", true));
        SWITCHES.put("spawn_eldercreatures", builder.comment("Eldritch guardians spawn in eerie biomes.")
                .define("spawn_eldercreatures", true));
        SWITCHES.put("champion_mobs", builder.comment("Ordinary hostile mobs may spawn as stronger champions.")
                .define("champion_mobs", true));
        builder.pop();
    }

    /**
     * Whether the named switch is on. A name with no switch gates nothing and reads on, as does
     * every switch before the config loads.
     */
    public static boolean enabled(String key) {
        ModConfigSpec.BooleanValue value = SWITCHES.get(key);
        return value == null || !WarpConfig.SPEC.isLoaded() || value.get();
    }

    /** Changes a switch in the running game; a name with no switch is refused. */
    public static void set(String key, boolean on) {
        ModConfigSpec.BooleanValue value = SWITCHES.get(key);
        if (value == null) throw new IllegalArgumentException("No spawn switch " + key);
        value.set(on);
    }

    public static boolean champions() {
        return enabled("champion_mobs");
    }

    public static boolean spores() {
        return enabled("spawn_taint_spores");
    }
}
