/*
 * Defines the biome taint options in the general section and reads them through accessors that
 * fall back to the defaults, rate 200 and flux taint allowed, while WarpConfig.SPEC reports not
 * loaded.
 */
package dev.dalmetec.tc4modern;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Biome taint configuration. */
final class TaintConfig {
    static ModConfigSpec.IntValue SPREAD;
    static ModConfigSpec.BooleanValue FROM_FLUX;

    static void define(ModConfigSpec.Builder builder) {
        builder.push("general");
        SPREAD = builder.comment("Original biome spread rate: one in N*5 per eligible update with at least two adjacent taint blocks. Zero stops biome spread, while taint inside existing biomes remains active.")
                .defineInRange("biome_taint_spread", 200, 0, 1_000_000);
        FROM_FLUX = builder.comment("Allow concentrated flux goo to create taint, as in original Thaumcraft. Does not disable existing taint or ordinary flux decay.")
                .define("biome_taint_from_flux", true);
        builder.pop();
    }

    static int spreadRate() {
        // SPREAD and FROM_FLUX are read only once that spec is loaded, so calls made before
        // loading never touch these fields.
        return WarpConfig.SPEC.isLoaded() ? SPREAD.get() : 200;
    }

    static boolean fromFlux() {
        return !WarpConfig.SPEC.isLoaded() || FROM_FLUX.get();
    }
}
