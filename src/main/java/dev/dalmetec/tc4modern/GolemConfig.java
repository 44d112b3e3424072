/*
 * Defines the golem search interval, the ignore time for items with no destination, and chest
 * animation behaviour in a "general" section of a NeoForge config builder. Each getter falls back
 * to the built-in default (5 ticks, 10,000 ms, true) while WarpConfig.SPEC is not loaded, so
 * callers see the same values before and after loading.
 */
package dev.dalmetec.tc4modern;

import net.neoforged.neoforge.common.ModConfigSpec;

final class GolemConfig {
    static ModConfigSpec.IntValue DELAY, IGNORE_DELAY;
    static ModConfigSpec.BooleanValue CHEST_INTERACT;

    static void define(ModConfigSpec.Builder builder) {
        builder.push("general");
        // Accepts 1 to 1,000,000 ticks; the 1,000 minimum on the ignore time keeps items from
        // being retried almost immediately.
        DELAY = builder.comment("Original interval in ticks for golem searches and home item transfers.")
                .defineInRange("golem_delay", 5, 1, 1_000_000);
        IGNORE_DELAY = builder.comment("Original milliseconds for ignoring an item with no valid destination.")
                .defineInRange("golem_ignore_delay", 10_000, 1_000, Integer.MAX_VALUE);
        CHEST_INTERACT = builder.comment("If set to true golems will attempt to play the chest opening animations and sounds whenever they interact with them.")
                .define("golem_chest_interact", true);
        builder.pop();
    }

    static int delay() { return WarpConfig.SPEC.isLoaded() ? DELAY.get() : 5; }
    static boolean chestInteract() {
        return !WarpConfig.SPEC.isLoaded() || CHEST_INTERACT.get();
    }
    static int ignoreDelay() { return WarpConfig.SPEC.isLoaded() ? IGNORE_DELAY.get() : 10_000; }
}
