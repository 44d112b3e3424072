// Stand-in for net.minecraft.world.level.biome.BiomeSpecialEffects (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.biome;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** A biome's colours (and mood sound), as its JSON's {@code effects} object gives them. */
public class BiomeSpecialEffects {
    /**
     * Reads only the four colours, the foliage and grass overrides and mood_sound. The public
     * codec also reads fields such as grass_color_modifier, particle, ambient_sound,
     * additions_sound and music, which are ignored here and not kept.
     */
    public static final Codec<BiomeSpecialEffects> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("fog_color").forGetter(e -> e.fogColor),
            Codec.INT.fieldOf("water_color").forGetter(e -> e.waterColor),
            Codec.INT.fieldOf("water_fog_color").forGetter(e -> e.waterFogColor),
            Codec.INT.fieldOf("sky_color").forGetter(e -> e.skyColor),
            Codec.INT.optionalFieldOf("foliage_color").forGetter(e -> e.foliageColorOverride),
            Codec.INT.optionalFieldOf("grass_color").forGetter(e -> e.grassColorOverride),
            AmbientMoodSettings.CODEC.optionalFieldOf("mood_sound").forGetter(e -> e.ambientMoodSettings)
    ).apply(i, BiomeSpecialEffects::new));

    public final int fogColor;
    public final int waterColor;
    public final int waterFogColor;
    public final int skyColor;
    public final Optional<Integer> foliageColorOverride;
    public final Optional<Integer> grassColorOverride;
    public final Optional<AmbientMoodSettings> ambientMoodSettings;

    public BiomeSpecialEffects(int fogColor, int waterColor, int waterFogColor, int skyColor,
            Optional<Integer> foliageColorOverride, Optional<Integer> grassColorOverride,
            Optional<AmbientMoodSettings> ambientMoodSettings) {
        this.fogColor = fogColor;
        this.waterColor = waterColor;
        this.waterFogColor = waterFogColor;
        this.skyColor = skyColor;
        this.foliageColorOverride = foliageColorOverride;
        this.grassColorOverride = grassColorOverride;
        this.ambientMoodSettings = ambientMoodSettings;
    }

    public int getFogColor() {
        return fogColor;
    }

    public int getSkyColor() {
        return skyColor;
    }

    public int getWaterColor() {
        return waterColor;
    }

    public int getWaterFogColor() {
        return waterFogColor;
    }

    public Optional<Integer> getFoliageColorOverride() {
        return foliageColorOverride;
    }

    public Optional<Integer> getGrassColorOverride() {
        return grassColorOverride;
    }

    public Optional<AmbientMoodSettings> getAmbientMoodSettings() {
        return ambientMoodSettings;
    }

    public static class Builder {
        public Optional<Integer> fogColor = Optional.empty();
        public Optional<Integer> waterColor = Optional.empty();
        public Optional<Integer> waterFogColor = Optional.empty();
        public Optional<Integer> skyColor = Optional.empty();
        public Optional<Integer> foliageColorOverride = Optional.empty();
        public Optional<Integer> grassColorOverride = Optional.empty();
        public Optional<AmbientMoodSettings> ambientMoodSettings = Optional.empty();

        public Builder fogColor(int color) {
            fogColor = Optional.of(color);
            return this;
        }

        public Builder waterColor(int color) {
            waterColor = Optional.of(color);
            return this;
        }

        public Builder waterFogColor(int color) {
            waterFogColor = Optional.of(color);
            return this;
        }

        public Builder skyColor(int color) {
            skyColor = Optional.of(color);
            return this;
        }

        public Builder foliageColorOverride(int color) {
            foliageColorOverride = Optional.of(color);
            return this;
        }

        public Builder grassColorOverride(int color) {
            grassColorOverride = Optional.of(color);
            return this;
        }

        public Builder ambientMoodSound(AmbientMoodSettings settings) {
            ambientMoodSettings = Optional.of(settings);
            return this;
        }

        public BiomeSpecialEffects build() {
            return new BiomeSpecialEffects(
                    fogColor.orElseThrow(() -> new IllegalStateException("Missing 'fog' color.")),
                    waterColor.orElseThrow(() -> new IllegalStateException("Missing 'water' color.")),
                    waterFogColor.orElseThrow(() -> new IllegalStateException("Missing 'water fog' color.")),
                    skyColor.orElseThrow(() -> new IllegalStateException("Missing 'sky' color.")),
                    foliageColorOverride, grassColorOverride, ambientMoodSettings);
        }
    }
}
