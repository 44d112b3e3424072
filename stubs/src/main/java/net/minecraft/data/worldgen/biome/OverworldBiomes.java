// Stand-in for net.minecraft.data.worldgen.biome.OverworldBiomes (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.data.worldgen.biome;

import net.minecraft.core.HolderGetter;
import net.minecraft.data.worldgen.BiomeDefaultFeatures;
import net.minecraft.world.level.biome.AmbientMoodSettings;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** Builders of the vanilla overworld biomes the stand-in provides (no vanilla decoration features). */
public class OverworldBiomes {
    public static final int NORMAL_WATER_COLOR = 4159204;
    public static final int NORMAL_WATER_FOG_COLOR = 329011;
    public static final int OVERWORLD_FOG_COLOR = 12638463;

    /** The vanilla sky colour for a temperature: bluer when cold, paler when hot. */
    public static int calculateSkyColor(float temperature) {
        float t = Math.max(-1.0F, Math.min(1.0F, temperature / 3.0F));
        float hue = 0.62222224F - t * 0.05F, saturation = 0.5F + t * 0.1F;
        return java.awt.Color.HSBtoRGB(hue, saturation, 1.0F) & 0xFFFFFF;
    }

    public static Biome biome(boolean precipitation, float temperature, float downfall, MobSpawnSettings.Builder spawns,
            BiomeGenerationSettings.PlainBuilder generation) {
        return biome(precipitation, temperature, downfall, NORMAL_WATER_COLOR, NORMAL_WATER_FOG_COLOR, spawns, generation);
    }

    public static Biome biome(boolean precipitation, float temperature, float downfall, int waterColor, int waterFogColor,
            MobSpawnSettings.Builder spawns, BiomeGenerationSettings.PlainBuilder generation) {
        return new Biome.BiomeBuilder().hasPrecipitation(precipitation).temperature(temperature).downfall(downfall)
                .specialEffects(new BiomeSpecialEffects.Builder().waterColor(waterColor).waterFogColor(waterFogColor)
                        .fogColor(OVERWORLD_FOG_COLOR).skyColor(calculateSkyColor(temperature))
                        .ambientMoodSound(AmbientMoodSettings.LEGACY_CAVE_SETTINGS).build())
                .mobSpawnSettings(spawns.build()).generationSettings(generation.build()).build();
    }

    private static MobSpawnSettings.Builder common() {
        MobSpawnSettings.Builder spawns = new MobSpawnSettings.Builder();
        BiomeDefaultFeatures.farmAnimals(spawns);
        BiomeDefaultFeatures.commonSpawns(spawns);
        return spawns;
    }

    /**
     * The sunflowers and iceSpikes flags and both lookups are ignored, and every builder in this
     * stub leaves the generation settings empty; the game's builders add the vanilla features and
     * carvers and vary with such flags.
     */
    public static Biome plains(HolderGetter<PlacedFeature> features, HolderGetter<ConfiguredWorldCarver<?>> carvers,
            boolean sunflowers, boolean cold, boolean iceSpikes) {
        return biome(true, cold ? 0.0F : 0.8F, cold ? 0.5F : 0.4F, common(), new BiomeGenerationSettings.PlainBuilder());
    }

    /**
     * The tall and flower flags are ignored here, unlike the game, whose forests change with them.
     */
    public static Biome forest(HolderGetter<PlacedFeature> features, HolderGetter<ConfiguredWorldCarver<?>> carvers,
            boolean birch, boolean tall, boolean flower) {
        return biome(true, birch ? 0.6F : 0.7F, birch ? 0.6F : 0.8F, common(), new BiomeGenerationSettings.PlainBuilder());
    }

    public static Biome darkForest(HolderGetter<PlacedFeature> features, HolderGetter<ConfiguredWorldCarver<?>> carvers) {
        return biome(true, 0.7F, 0.8F, common(), new BiomeGenerationSettings.PlainBuilder());
    }

    public static Biome taiga(HolderGetter<PlacedFeature> features, HolderGetter<ConfiguredWorldCarver<?>> carvers,
            boolean snowy) {
        return biome(true, snowy ? -0.5F : 0.25F, snowy ? 0.4F : 0.8F, common(), new BiomeGenerationSettings.PlainBuilder());
    }

    public static Biome desert(HolderGetter<PlacedFeature> features, HolderGetter<ConfiguredWorldCarver<?>> carvers) {
        MobSpawnSettings.Builder spawns = new MobSpawnSettings.Builder();
        BiomeDefaultFeatures.commonSpawns(spawns);
        return biome(false, 2.0F, 0.0F, spawns, new BiomeGenerationSettings.PlainBuilder());
    }

    /**
     * The windswept and plateau flags are ignored, unlike the game, where they change the spawns
     * and decoration.
     */
    public static Biome savanna(HolderGetter<PlacedFeature> features, HolderGetter<ConfiguredWorldCarver<?>> carvers,
            boolean windswept, boolean plateau) {
        return biome(false, 2.0F, 0.0F, common(), new BiomeGenerationSettings.PlainBuilder());
    }

    public static Biome jungle(HolderGetter<PlacedFeature> features, HolderGetter<ConfiguredWorldCarver<?>> carvers) {
        return biome(true, 0.95F, 0.9F, common(), new BiomeGenerationSettings.PlainBuilder());
    }

    public static Biome swamp(HolderGetter<PlacedFeature> features, HolderGetter<ConfiguredWorldCarver<?>> carvers) {
        return biome(true, 0.8F, 0.9F, 6388580, 2302743, common(), new BiomeGenerationSettings.PlainBuilder());
    }

    public static Biome cherryGrove(HolderGetter<PlacedFeature> features, HolderGetter<ConfiguredWorldCarver<?>> carvers) {
        return biome(true, 0.5F, 0.8F, 6141935, 6141935, common(), new BiomeGenerationSettings.PlainBuilder());
    }

    /**
     * Nothing spawns here, unlike the game's rivers, which spawn water creatures.
     */
    public static Biome river(HolderGetter<PlacedFeature> features, HolderGetter<ConfiguredWorldCarver<?>> carvers,
            boolean frozen) {
        return biome(true, frozen ? 0.0F : 0.5F, 0.5F, new MobSpawnSettings.Builder(), new BiomeGenerationSettings.PlainBuilder());
    }

    /**
     * The deep flag is ignored and nothing spawns, unlike the game's oceans, which spawn water
     * creatures.
     */
    public static Biome ocean(HolderGetter<PlacedFeature> features, HolderGetter<ConfiguredWorldCarver<?>> carvers,
            boolean deep) {
        return biome(true, 0.5F, 0.5F, new MobSpawnSettings.Builder(), new BiomeGenerationSettings.PlainBuilder());
    }

    public static Biome theVoid(HolderGetter<PlacedFeature> features, HolderGetter<ConfiguredWorldCarver<?>> carvers) {
        return biome(false, 0.5F, 0.5F, new MobSpawnSettings.Builder(), new BiomeGenerationSettings.PlainBuilder());
    }
}
