// Stand-in for net.minecraft.world.level.chunk.ChunkGenerator (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Makes a dimension's chunks. In the stand-in the level supplies the base terrain itself; the generator gives the
 * biome source and decorates each chunk with the placed features of its biomes, step by step, as the game does.
 */
public abstract class ChunkGenerator {
    public static final Codec<ChunkGenerator> CODEC = BuiltInRegistries.CHUNK_GENERATOR.byNameCodec()
            .dispatch(ChunkGenerator::codec, c -> c);

    public final BiomeSource biomeSource;
    public final Function<Holder<Biome>, BiomeGenerationSettings> generationSettingsGetter;
    public List<FeatureSorter.StepFeatureData> featuresPerStep;

    public ChunkGenerator(BiomeSource biomeSource) {
        this(biomeSource, biome -> biome.value().getGenerationSettings());
    }

    public ChunkGenerator(BiomeSource biomeSource, Function<Holder<Biome>, BiomeGenerationSettings> generationSettingsGetter) {
        this.biomeSource = biomeSource;
        this.generationSettingsGetter = generationSettingsGetter;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public BiomeGenerationSettings getBiomeGenerationSettings(Holder<Biome> biome) {
        return generationSettingsGetter.apply(biome);
    }

    /** Every possible biome's features, one ordered list per step (built once). */
    public List<FeatureSorter.StepFeatureData> featuresPerStep() {
        if (featuresPerStep == null) {
            featuresPerStep = FeatureSorter.buildFeaturesPerStep(List.copyOf(biomeSource.possibleBiomes()),
                    biome -> getBiomeGenerationSettings(biome).features(), true);
        }
        return featuresPerStep;
    }

    /**
     * Places, step by step, the features of the biomes found in the chunk, each with its own seeded random
     * (decoration seed from the world seed and chunk corner, then the feature's index and step).
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        ChunkPos pos = chunk.getPos();
        BlockPos origin = new BlockPos(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ());
        Set<Holder<Biome>> biomes = new LinkedHashSet<>();
        int qy = QuartPos.fromBlock(level.getSeaLevel());
        for (int dx = 0; dx < 4; dx++) {
            for (int dz = 0; dz < 4; dz++) {
                Holder<Biome> biome = chunk.getNoiseBiome(QuartPos.fromBlock(pos.getMinBlockX()) + dx, qy,
                        QuartPos.fromBlock(pos.getMinBlockZ()) + dz);
                if (biome != null) biomes.add(biome);
            }
        }
        WorldgenRandom random = new WorldgenRandom(new XoroshiroRandomSource(pos.toLong() ^ level.getSeed()));
        long decorationSeed = random.setDecorationSeed(level.getSeed(), origin.getX(), origin.getZ());
        List<FeatureSorter.StepFeatureData> steps = featuresPerStep();
        for (int step = 0; step < Math.min(steps.size(), GenerationStep.Decoration.values().length); step++) {
            FeatureSorter.StepFeatureData data = steps.get(step);
            TreeSet<Integer> indices = new TreeSet<>();
            for (Holder<Biome> biome : biomes) {
                List<? extends net.minecraft.core.HolderSet<PlacedFeature>> lists = getBiomeGenerationSettings(biome).features();
                if (step >= lists.size()) continue;
                lists.get(step).stream().forEach(f -> {
                    int index = data.indexMapping().applyAsInt(f.value());
                    if (index >= 0) indices.add(index);
                });
            }
            for (int index : indices) {
                PlacedFeature feature = data.features().get(index);
                random.setFeatureSeed(decorationSeed, index, step);
                try {
                    feature.placeWithBiomeCheck(level, this, random, origin);
                } catch (RuntimeException e) {
                    throw new RuntimeException("Feature placement failed: " + feature, e);
                }
            }
        }
    }

    public int getSeaLevel() {
        return 63;
    }

    public int getMinY() {
        return -64;
    }

    public int getGenDepth() {
        return 384;
    }

    public int getSpawnHeight(LevelHeightAccessor level) {
        return 64;
    }

    /** The height of a column in a freshly generated world (the level's base terrain top plus one). */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return getSeaLevel() + 1;
    }

    public List<String> getDebugHudText() {
        return new ArrayList<>();
    }
}
