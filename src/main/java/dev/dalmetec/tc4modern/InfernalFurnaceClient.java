/*
 * Plays the client-side effect of one smelt: five lava particles spawned one block out from pos
 * toward the outlet, each thrown outward along the outlet axis with sideways jitter, and each
 * paired with a soft lava pop at the block center.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

// Client-only: lava splash particles and pop sounds at the furnace outlet.
public final class InfernalFurnaceClient {
    private InfernalFurnaceClient() {}

    public static void smelt(Level level, BlockPos pos, Direction outlet) {
        RandomSource random = level.random;
        int fx = outlet.getStepX();
        int fz = outlet.getStepZ();
        for (int a = 0; a < 5; a++) {
            // The difference of two floats times 0.3 keeps the jitter within ±0.3 of the center,
            // before fx or fz shifts it one block toward the outlet.
            double x = pos.getX() + 0.5F + (random.nextFloat() - random.nextFloat()) * 0.3f + fx;
            double y = pos.getY() + 0.3F;
            double z = pos.getZ() + 0.5F + (random.nextFloat() - random.nextFloat()) * 0.3f + fz;
            Particle particle = Minecraft.getInstance().particleEngine.createParticle(ParticleTypes.LAVA, x, y, z, 0.0d, 0.0d, 0.0d);
            float up = 0.2f * random.nextFloat();
            // On the outlet axis the speed is the step times a 0–1 float, so it always points
            // outward; on the other axis it is ±0.5. Both are scaled by 0.15, so an east outlet
            // gives an x speed of up to 0.15.
            float mx = fx == 0 ? (random.nextFloat() - random.nextFloat()) * 0.5f : fx * random.nextFloat();
            float mz = fz == 0 ? (random.nextFloat() - random.nextFloat()) * 0.5f : fz * random.nextFloat();
            // createParticle can return null, in which case only the sound plays for that
            // iteration.
            if (particle != null) particle.setParticleSpeed(0.15f * mx, up, 0.15f * mz);
            // Volume is 0.1–0.2 and pitch 0.9–1.05, and the final false plays the sound without
            // distance delay.
            level.playLocalSound(pos.getX() + 0.5f, pos.getY() + 0.5f, pos.getZ() + 0.5f, SoundEvents.LAVA_POP, SoundSource.BLOCKS, 0.1f + random.nextFloat() * 0.1f, 0.9f + random.nextFloat() * 0.15f, false);
        }
    }
}
