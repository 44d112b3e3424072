// Stand-in for net.minecraft.world.effect.MobEffectCategory (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL;
}
