// Stand-in for net.minecraft.world.level.ExplosionDamageCalculator (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level;

/** Adjusts what an explosion breaks and whom it hurts; the stand-in's explosions use the game's defaults. */
public class ExplosionDamageCalculator {
}
