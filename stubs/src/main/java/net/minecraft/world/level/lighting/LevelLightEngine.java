// Stand-in for net.minecraft.world.level.lighting.LevelLightEngine (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

/** Light is computed on demand by the level, so there is nothing to update; reads go to the level. */
public class LevelLightEngine {
    public BlockAndTintGetter level;

    public LevelLightEngine(BlockAndTintGetter level) {
        this.level = level;
    }

    public void checkBlock(BlockPos pos) {
    }

    public int runLightUpdates() {
        return 0;
    }

    public boolean hasLightWork() {
        return false;
    }

    public int getRawBrightness(BlockPos pos, int amount) {
        return level.getRawBrightness(pos, amount);
    }

    public int getLightValue(LightLayer layer, BlockPos pos) {
        return level.getBrightness(layer, pos);
    }
}
