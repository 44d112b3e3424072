/*
 * Maps a numeric slot to a mob effect holder, for code that stores effects by number. Slots 1 to
 * 23 give vanilla effects and 31 to 39 give this mod's effects.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

final class BasicsPotionSlots {
    /**
     * Slots 0, 24 to 30 and anything below 1 or above 39 return null, so every caller must handle
     * a null holder. Numbers are fixed per effect, so renumbering a case changes which effect an
     * existing stored slot resolves to.
     */
    static Holder<MobEffect> pick(int slot) {
        return switch (slot) {
            case 1 -> MobEffects.MOVEMENT_SPEED;
            case 2 -> MobEffects.MOVEMENT_SLOWDOWN;
            case 3 -> MobEffects.DIG_SPEED;
            case 4 -> MobEffects.DIG_SLOWDOWN;
            case 5 -> MobEffects.DAMAGE_BOOST;
            case 6 -> MobEffects.HEAL;
            case 7 -> MobEffects.HARM;
            case 8 -> MobEffects.JUMP;
            case 9 -> MobEffects.CONFUSION;
            case 10 -> MobEffects.REGENERATION;
            case 11 -> MobEffects.DAMAGE_RESISTANCE;
            case 12 -> MobEffects.FIRE_RESISTANCE;
            case 13 -> MobEffects.WATER_BREATHING;
            case 14 -> MobEffects.INVISIBILITY;
            case 15 -> MobEffects.BLINDNESS;
            case 16 -> MobEffects.NIGHT_VISION;
            case 17 -> MobEffects.HUNGER;
            case 18 -> MobEffects.WEAKNESS;
            case 19 -> MobEffects.POISON;
            case 20 -> MobEffects.WITHER;
            case 21 -> MobEffects.HEALTH_BOOST;
            case 22 -> MobEffects.ABSORPTION;
            case 23 -> MobEffects.SATURATION;
            case 31 -> TC4Modern.FLUX_TAINT;
            case 32 -> TC4Modern.VIS_EXHAUST;
            case 33 -> WarpEffects.INFECTIOUS_VIS_EXHAUST;
            case 34 -> WarpEffects.UNNATURAL_HUNGER;
            case 35 -> WarpEffects.WARP_WARD;
            case 36 -> WarpEffects.DEATH_GAZE;
            case 37 -> WarpEffects.BLURRED_VISION;
            case 38 -> WarpEffects.SUN_SCORNED;
            case 39 -> WarpEffects.THAUMARHIA;
            default -> null;
        };
    }
}
