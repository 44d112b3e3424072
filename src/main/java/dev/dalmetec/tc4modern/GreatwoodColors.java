package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.FoliageColor;

/**
 * Smooths client foliage colour across biome borders by averaging the
 * foliage colour of the 3x3 biome columns around a position.
 */
public final class GreatwoodColors {
    private GreatwoodColors() {}

    /** Averaged foliage colour, or the default colour when no client level or position is available. */
    public static int foliage(BlockAndTintGetter world, BlockPos pos) {
        ClientLevel level = Minecraft.getInstance().level;
        // Colour comes from the client level. The world argument is only null-checked and never
        // sampled.
        if (world == null || pos == null || level == null) return FoliageColor.getDefaultColor();
        int r = 0, g = 0, b = 0;
        for (int z = -1; z <= 1; z++) {
            for (int x = -1; x <= 1; x++) {
                // Samples the nine columns around pos, all at pos's height.
                int color = level.getBiome(pos.offset(x, 0, z)).value().getFoliageColor();
                r += (color >> 16) & 0xFF;
                g += (color >> 8) & 0xFF;
                b += color & 0xFF;
            }
        }
        // Integer division truncates each channel. Reds of 100 in five columns and 50 in four give
        // 700 / 9 = 77. No alpha bits are set.
        return (r / 9) << 16 | (g / 9) << 8 | b / 9;
    }
}
