/*
 * Registers the research options in two config sections. The accessors return the stored values
 * once WarpConfig.SPEC is loaded, and fixed defaults before that: cheat sheet off, difficulty 0,
 * cap 100. purchaseMode uses the difficulty to decide whether research is bought with points, and
 * snapshot returns a knowledge tag with the active rules attached.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.ModConfigSpec;

import thaumcraft.api.research.ResearchItem;

/** TC4 research rules. */
final class ResearchConfig {
    static ModConfigSpec.IntValue DIFFICULTY;
    static ModConfigSpec.IntValue ASPECT_CAP;
    static ModConfigSpec.BooleanValue CHEAT_SHEET;

    /**
     * Assigns the three value fields, which stay null until this runs.
     */
    static void define(ModConfigSpec.Builder builder) {
        builder.push("general");
        CHEAT_SHEET = builder.comment(
                "Enables a version of the Thauminomicon in creative mode that grants you all the research when you first use it.")
                .define("allow_cheat_sheet", false);
        builder.pop();
        builder.push("Research");
        DIFFICULTY = builder.comment(
                "0 = normal; -1 = easy (buy research with aspect points); 1 = hard (solve research notes at the table).")
                .defineInRange("research_difficulty", 0, -1, 1);
        ASPECT_CAP = builder.comment("Per-aspect point pool at which scanning awards diminish. This is a soft cap, not a maximum.")
                .defineInRange("aspect_total_cap", 100, 1, Short.MAX_VALUE);
        builder.pop();
    }

    static boolean cheatSheet() { return WarpConfig.SPEC.isLoaded() && CHEAT_SHEET.get(); }
    static int difficulty() { return WarpConfig.SPEC.isLoaded() ? DIFFICULTY.get() : 0; }
    static int aspectCap() { return WarpConfig.SPEC.isLoaded() ? ASPECT_CAP.get() : 100; }

    /**
     * && binds tighter than ||, so research with tags is bought on easy (-1) always, on normal (0)
     * only when secondary, and on hard (1) never; null or empty tags never qualify.
     */
    static boolean purchaseMode(ResearchItem research, int difficulty) {
        return research.tags != null && research.tags.size() > 0 &&
                (difficulty == -1 || difficulty == 0 && research.isSecondary());
    }

    /**
     * Works on a copy, so the caller's tag is left unchanged.
     */
    static CompoundTag snapshot(CompoundTag knowledge) {
        CompoundTag result = knowledge.copy();
        CompoundTag rules = new CompoundTag();
        rules.putInt("researchDifficulty", difficulty());
        rules.putInt("aspectTotalCap", aspectCap());
        result.put("Rules", rules);
        return result;
    }
}
