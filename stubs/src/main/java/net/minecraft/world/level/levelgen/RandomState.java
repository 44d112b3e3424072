// Stand-in for net.minecraft.world.level.levelgen.RandomState (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** The seeded noise state of a level's generator; here only the climate sampler. */
public class RandomState {
    public Climate.Sampler sampler;

    public RandomState(long seed) {
        this.sampler = new Climate.Sampler(seed);
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
