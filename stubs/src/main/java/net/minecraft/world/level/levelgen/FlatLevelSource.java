// Stand-in for net.minecraft.world.level.levelgen.FlatLevelSource (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen;

import java.util.stream.Stream;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

/**
 * A flat world: the settings' layers everywhere (the level reads them as its base terrain) and the settings' biome,
 * which the level lets code change per column. Biome features are placed only when the settings ask for them.
 */
public class FlatLevelSource extends ChunkGenerator {
    public static final MapCodec<FlatLevelSource> CODEC = FlatLevelGeneratorSettings.CODEC.fieldOf("settings")
            .xmap(FlatLevelSource::new, FlatLevelSource::settings);

    public final FlatLevelGeneratorSettings settings;

    public FlatLevelSource(FlatLevelGeneratorSettings settings) {
        super(source(settings.getBiome()),
                biome -> settings.decoration ? biome.value().getGenerationSettings() : BiomeGenerationSettings.EMPTY);
        this.settings = settings;
    }

    private static BiomeSource source(Holder<Biome> biome) {
        // For a null biome this stub uses a source with no biomes whose lookups return null; the
        // game always uses a FixedBiomeSource of the settings' biome.
        if (biome != null) return new FixedBiomeSource(biome);
        return new BiomeSource() {
            @Override
            public MapCodec<? extends BiomeSource> codec() {
                return FixedBiomeSource.CODEC;
            }

            @Override
            public Stream<Holder<Biome>> collectPossibleBiomes() {
                return Stream.empty();
            }

            @Override
            public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
                return null;
            }
        };
    }

    public FlatLevelGeneratorSettings settings() {
        return settings;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        if (settings.decoration) super.applyBiomeDecoration(level, chunk, structureManager);
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor level) {
        return level.getMinBuildHeight() + Math.min(level.getHeight(), settings.getLayers().size());
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Ignores the heightmap type: every type gets the top non-air layer, while the game stops
        // at the top layer that is opaque for the given type.
        int top = settings.getLayers().size();
        while (top > 0 && settings.getLayers().get(top - 1).isAir()) top--;
        return level.getMinBuildHeight() + Math.min(top, level.getHeight());
    }

    @Override
    public int getGenDepth() {
        return 384;
    }

    @Override
    public int getSeaLevel() {
        return -63;
    }
}
