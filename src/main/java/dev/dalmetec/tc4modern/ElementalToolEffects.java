/*
 * Spawns sparkles in and around a block, and only on the client. The packed RGB color is split
 * into 0-1 channels; for example, 0xFF8000 gives 1, about 0.5 and 0. Each particle jitters each
 * channel by up to ±0.2 and clamps it, and is placed at random in the block grown by 0.1 on every
 * side. Each particle rises at up to 0.02, and FociFx.particleCount adjusts the requested count.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

final class ElementalToolEffects {
    static void sparkle(Level level, BlockPos pos, int color, int count) {
        // On the server, the method returns with no effect.
        if (!level.isClientSide) return;
        RandomSource random = level.random;
        float red = (color >> 16 & 255) / 255f, green = (color >> 8 & 255) / 255f, blue = (color & 255) / 255f;
        for (int i = 0; i < FociFx.particleCount(count); i++) {
            FociFx.generic(pos.getX() - 0.1f + random.nextFloat() * 1.2f,
                    pos.getY() - 0.1f + random.nextFloat() * 1.2f,
                    pos.getZ() - 0.1f + random.nextFloat() * 1.2f, 0, random.nextFloat() * 0.02, 0,
                    Mth.clamp(red - 0.2f + random.nextFloat() * 0.4f, 0, 1),
                    Mth.clamp(green - 0.2f + random.nextFloat() * 0.4f, 0, 1),
                    Mth.clamp(blue - 0.2f + random.nextFloat() * 0.4f, 0, 1),
                    0.9f, false, 112, 9, 1, 5 + random.nextInt(8), random.nextInt(10), 0.7f + random.nextFloat() * 0.4f);
        }
    }
}
