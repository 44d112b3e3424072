// Stand-in for net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * The generator of the overworld and the other normal dimensions. The stand-in makes no noise terrain: the level's
 * default flat terrain (grass at y 63) stands in for it; biomes come from the biome source and every chunk is
 * decorated with its biomes' features.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = BiomeSource.CODEC.fieldOf("biome_source")
            .xmap(NoiseBasedChunkGenerator::new, g -> g.biomeSource);

    public NoiseBasedChunkGenerator(BiomeSource biomeSource) {
        super(biomeSource);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor level) {
        return getSeaLevel() + 1;
    }
}
