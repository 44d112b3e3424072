/*
 * Declares three shield settings under the Runic_Shielding section and returns them through
 * getters that fall back to fixed numbers while WarpConfig.SPEC is unloaded. define must run on
 * the builder before the config loads for SPEED, DELAY and COST to exist.
 */
package dev.dalmetec.tc4modern;

import net.neoforged.neoforge.common.ModConfigSpec;

final class RunicConfig {
    static ModConfigSpec.IntValue SPEED, DELAY, COST;

    static void define(ModConfigSpec.Builder builder) {
        builder.push("Runic_Shielding");
        SPEED = builder.comment("Milliseconds between shield recharge points, before charged-ring reductions of 500ms each. Original minimum 500.")
                .defineInRange("runic_recharge_speed", 2000, 500, 1_000_000);
        DELAY = builder.comment("Game ticks before recharge resumes after shielding is exhausted. Original minimum zero.")
                .defineInRange("runic_recharge_delay", 80, 0, 1_000_000);
        COST = builder.comment("Air and Earth centivis cost per recharge point: 50 equals 0.5 vis of each. Original minimum zero.")
                .defineInRange("runic_cost", 50, 0, 1_000_000);
        builder.pop();
    }

    /**
     * Each fallback equals its declared default, so reads before loading behave like an unedited
     * config.
     */
    static int speed() { return WarpConfig.SPEC.isLoaded() ? SPEED.get() : 2000; }
    static int delay() { return WarpConfig.SPEC.isLoaded() ? DELAY.get() : 80; }
    static int cost() { return WarpConfig.SPEC.isLoaded() ? COST.get() : 50; }
}
