// Stand-in for net.minecraft.world.level.biome.OverworldBiomeBuilder (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.biome;

import java.util.function.Consumer;

import com.mojang.datafixers.util.Pair;

import net.minecraft.resources.ResourceKey;

/**
 * The stand-in's vanilla overworld layout: five temperature bands by five humidity bands, each split in two by
 * weirdness, over the whole continentalness and erosion range at the surface (depth 0) and underground (depth 1).
 */
public class OverworldBiomeBuilder {
    public final Climate.Parameter FULL_RANGE = Climate.Parameter.span(-1.0F, 1.0F);
    public final Climate.Parameter[] temperatures = {
            Climate.Parameter.span(-1.0F, -0.45F), Climate.Parameter.span(-0.45F, -0.15F), Climate.Parameter.span(-0.15F, 0.2F),
            Climate.Parameter.span(0.2F, 0.55F), Climate.Parameter.span(0.55F, 1.0F)};
    public final Climate.Parameter[] humidities = {
            Climate.Parameter.span(-1.0F, -0.35F), Climate.Parameter.span(-0.35F, -0.1F), Climate.Parameter.span(-0.1F, 0.1F),
            Climate.Parameter.span(0.1F, 0.3F), Climate.Parameter.span(0.3F, 1.0F)};
    public final Climate.Parameter[] weirdnesses = {Climate.Parameter.span(-1.0F, 0.0F), Climate.Parameter.span(0.0F, 1.0F)};
    /** [temperature][humidity][weirdness half]. */
    public final ResourceKey<Biome>[][][] biomes = table();

    @SuppressWarnings("unchecked")
    private static ResourceKey<Biome>[][][] table() {
        ResourceKey<Biome> P = Biomes.PLAINS, F = Biomes.FOREST, T = Biomes.TAIGA, S = Biomes.SNOWY_PLAINS,
                B = Biomes.BIRCH_FOREST, D = Biomes.DARK_FOREST, J = Biomes.JUNGLE, V = Biomes.SAVANNA,
                E = Biomes.DESERT, W = Biomes.SWAMP, C = Biomes.CHERRY_GROVE;
        return new ResourceKey[][][] {
                {{S, S}, {S, S}, {S, T}, {T, T}, {T, T}},
                {{P, P}, {P, P}, {F, T}, {T, T}, {T, T}},
                {{P, C}, {P, P}, {F, F}, {B, F}, {D, W}},
                {{V, V}, {P, P}, {F, F}, {J, F}, {J, W}},
                {{E, E}, {E, E}, {E, V}, {V, V}, {V, J}}};
    }

    /**
     * Gives exactly 100 entries, one per depth, temperature, humidity and weirdness cell, each
     * over the whole continentalness and erosion range; the game's builder also lays out oceans,
     * coasts, rivers, peaks and cave biomes by those values.
     */
    public void addBiomes(Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper) {
        for (Climate.Parameter depth : new Climate.Parameter[] {Climate.Parameter.point(0.0F), Climate.Parameter.point(1.0F)}) {
            for (int t = 0; t < temperatures.length; t++) {
                for (int h = 0; h < humidities.length; h++) {
                    for (int w = 0; w < weirdnesses.length; w++) {
                        mapper.accept(Pair.of(new Climate.ParameterPoint(temperatures[t], humidities[h], FULL_RANGE,
                                FULL_RANGE, depth, weirdnesses[w], 0L), biomes[t][h][w]));
                    }
                }
            }
        }
    }
}
