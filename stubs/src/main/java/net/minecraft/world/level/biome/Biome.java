// Stand-in for net.minecraft.world.level.biome.Biome (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.biome;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

/** A biome as its datapack JSON gives it: climate, colours, spawns and decoration features. */
public class Biome {
    /**
     * Reads no temperature_modifier, unlike Minecraft's climate settings, so a frozen modifier in
     * the biome JSON is ignored.
     */
    public static final Codec<Biome> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.fieldOf("has_precipitation").forGetter(b -> b.hasPrecipitation),
            Codec.FLOAT.fieldOf("temperature").forGetter(b -> b.temperature),
            Codec.FLOAT.fieldOf("downfall").forGetter(b -> b.downfall),
            BiomeSpecialEffects.CODEC.fieldOf("effects").forGetter(b -> b.specialEffects),
            BiomeGenerationSettings.MAP_CODEC.forGetter(b -> b.generationSettings),
            MobSpawnSettings.MAP_CODEC.forGetter(b -> b.mobSettings)
    ).apply(i, Biome::new));
    public static final Codec<Holder<Biome>> CODEC = RegistryFileCodec.create(Registries.BIOME, DIRECT_CODEC);
    public static final Codec<HolderSet<Biome>> LIST_CODEC = RegistryCodecs.homogeneousList(Registries.BIOME, DIRECT_CODEC);

    public final boolean hasPrecipitation;
    public final float temperature;
    public final float downfall;
    public final BiomeSpecialEffects specialEffects;
    public final BiomeGenerationSettings generationSettings;
    public final MobSpawnSettings mobSettings;
    /** NeoForge: the settings above, and what the biome modifiers made of them. */
    public final ModifiableBiomeInfo modifiableBiomeInfo;

    public Biome(boolean hasPrecipitation, float temperature, float downfall, BiomeSpecialEffects specialEffects,
            BiomeGenerationSettings generationSettings, MobSpawnSettings mobSettings) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
        this.downfall = downfall;
        this.specialEffects = specialEffects;
        this.generationSettings = generationSettings;
        this.mobSettings = mobSettings;
        this.modifiableBiomeInfo = new ModifiableBiomeInfo(new ModifiableBiomeInfo.BiomeInfo(specialEffects,
                generationSettings, mobSettings));
    }

    public ModifiableBiomeInfo modifiableBiomeInfo() {
        return modifiableBiomeInfo;
    }

    public MobSpawnSettings getMobSettings() {
        return modifiableBiomeInfo.get().mobSpawnSettings();
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return modifiableBiomeInfo.get().generationSettings();
    }

    public BiomeSpecialEffects getSpecialEffects() {
        return modifiableBiomeInfo.get().effects();
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    public float getBaseTemperature() {
        return temperature;
    }

    public float getDownfall() {
        return downfall;
    }

    /** The temperature at a position: the base temperature, colder above y 80. */
    public float getTemperature(BlockPos pos) {
        // Has no position noise term, unlike Minecraft; at y 110 with base 0.8 this gives 0.8 - 30
        // * 0.05 / 30 = 0.75.
        return pos.getY() > 80 ? temperature - (pos.getY() - 80) * 0.05F / 30.0F : temperature;
    }

    public boolean warmEnoughToRain(BlockPos pos) {
        return getTemperature(pos) >= 0.15F;
    }

    public boolean coldEnoughToSnow(BlockPos pos) {
        return !warmEnoughToRain(pos);
    }

    public Precipitation getPrecipitationAt(BlockPos pos) {
        if (!hasPrecipitation) return Precipitation.NONE;
        return coldEnoughToSnow(pos) ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public int getSkyColor() {
        return getSpecialEffects().getSkyColor();
    }

    public int getFogColor() {
        return getSpecialEffects().getFogColor();
    }

    public int getWaterColor() {
        return getSpecialEffects().getWaterColor();
    }

    public int getWaterFogColor() {
        return getSpecialEffects().getWaterFogColor();
    }

    /** The grass colour: the biome's override, else a colour from its temperature and downfall. */
    public int getGrassColor(double x, double z) {
        Optional<Integer> override = getSpecialEffects().getGrassColorOverride();
        // Blends fixed colours and ignores x and z, unlike Minecraft, which looks the colour up in
        // the grass colormap and applies the biome's grass colour modifier.
        return override.isPresent() ? override.get() : climateColor(0x91BD59, 0xBFB755, 0x80B497);
    }

    public int getFoliageColor() {
        Optional<Integer> override = getSpecialEffects().getFoliageColorOverride();
        // Blends fixed colours, unlike Minecraft, which reads the foliage colormap.
        return override.isPresent() ? override.get() : climateColor(0x77AB2F, 0xAEA42A, 0x60A17B);
    }

    /** Blends a temperate, a dry and a cold colour by this biome's clamped temperature and downfall. */
    private int climateColor(int temperate, int dry, int cold) {
        double t = Math.max(0.0, Math.min(1.0, temperature));
        double d = Math.max(0.0, Math.min(1.0, downfall)) * t;
        int out = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            double a = (temperate >> shift) & 255, b = (dry >> shift) & 255, c = (cold >> shift) & 255;
            double warm = b + (a - b) * d;
            double v = c + (warm - c) * t;
            out |= ((int) Math.round(v) & 255) << shift;
        }
        return out;
    }

    public enum Precipitation {
        NONE, RAIN, SNOW;
    }

    public static class BiomeBuilder {
        public boolean hasPrecipitation = true;
        public Float temperature;
        public Float downfall;
        public BiomeSpecialEffects specialEffects;
        public MobSpawnSettings mobSpawnSettings;
        public BiomeGenerationSettings generationSettings;

        public BiomeBuilder hasPrecipitation(boolean hasPrecipitation) {
            this.hasPrecipitation = hasPrecipitation;
            return this;
        }

        public BiomeBuilder temperature(float temperature) {
            this.temperature = temperature;
            return this;
        }

        public BiomeBuilder downfall(float downfall) {
            this.downfall = downfall;
            return this;
        }

        public BiomeBuilder specialEffects(BiomeSpecialEffects effects) {
            this.specialEffects = effects;
            return this;
        }

        public BiomeBuilder mobSpawnSettings(MobSpawnSettings settings) {
            this.mobSpawnSettings = settings;
            return this;
        }

        public BiomeBuilder generationSettings(BiomeGenerationSettings settings) {
            this.generationSettings = settings;
            return this;
        }

        public Biome build() {
            if (temperature == null || downfall == null || specialEffects == null || mobSpawnSettings == null
                    || generationSettings == null) {
                throw new IllegalStateException("You are missing parameters to build a proper biome");
            }
            return new Biome(hasPrecipitation, temperature, downfall, specialEffects, generationSettings, mobSpawnSettings);
        }
    }
}
