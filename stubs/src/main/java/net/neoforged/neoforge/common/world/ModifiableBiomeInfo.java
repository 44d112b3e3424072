// Stand-in for net.neoforged.neoforge.common.world.ModifiableBiomeInfo (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.common.world;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.biome.MobSpawnSettings;

import org.jetbrains.annotations.Nullable;

/** A biome's settings as loaded and, once the biome modifiers have run, as modified. */
public class ModifiableBiomeInfo {
    public final BiomeInfo originalBiomeInfo;
    @Nullable
    public BiomeInfo modifiedBiomeInfo;

    public ModifiableBiomeInfo(BiomeInfo originalBiomeInfo) {
        this.originalBiomeInfo = originalBiomeInfo;
    }

    /** The modified settings if the modifiers have run, else the original ones. */
    public BiomeInfo get() {
        return modifiedBiomeInfo == null ? originalBiomeInfo : modifiedBiomeInfo;
    }

    public BiomeInfo getOriginalBiomeInfo() {
        return originalBiomeInfo;
    }

    @Nullable
    public BiomeInfo getModifiedBiomeInfo() {
        return modifiedBiomeInfo;
    }

    /** Runs every modifier on a copy of the original settings, phase by phase, and keeps the result. */
    public void applyBiomeModifiers(Holder<Biome> biome, List<BiomeModifier> modifiers) {
        // NeoForge's version also takes a RegistryAccess and throws if the modifiers were already
        // applied. This stub takes no RegistryAccess and, on each call, rebuilds from the original
        // settings, replacing any earlier result.
        BiomeInfo.Builder builder = BiomeInfo.Builder.copyOf(originalBiomeInfo);
        for (BiomeModifier.Phase phase : BiomeModifier.Phase.values()) {
            for (BiomeModifier modifier : modifiers) modifier.modify(biome, phase, builder);
        }
        modifiedBiomeInfo = builder.build();
    }

    public static class BiomeInfo {
        /**
         * NeoForge's BiomeInfo also carries the biome's climate settings. This stub keeps only
         * effects, generation settings and spawn settings, so modifiers here have no climate
         * settings to change.
         */
        public final BiomeSpecialEffects effects;
        public final BiomeGenerationSettings generationSettings;
        public final MobSpawnSettings mobSpawnSettings;

        public BiomeInfo(BiomeSpecialEffects effects, BiomeGenerationSettings generationSettings,
                MobSpawnSettings mobSpawnSettings) {
            this.effects = effects;
            this.generationSettings = generationSettings;
            this.mobSpawnSettings = mobSpawnSettings;
        }

        public BiomeSpecialEffects effects() {
            return effects;
        }

        public BiomeGenerationSettings generationSettings() {
            return generationSettings;
        }

        public MobSpawnSettings mobSpawnSettings() {
            return mobSpawnSettings;
        }

        public static class Builder {
            public BiomeSpecialEffects effects;
            public final BiomeGenerationSettingsBuilder generationSettings;
            public final MobSpawnSettingsBuilder mobSpawnSettings;

            public Builder(BiomeSpecialEffects effects, BiomeGenerationSettingsBuilder generationSettings,
                    MobSpawnSettingsBuilder mobSpawnSettings) {
                this.effects = effects;
                this.generationSettings = generationSettings;
                this.mobSpawnSettings = mobSpawnSettings;
            }

            public static Builder copyOf(BiomeInfo original) {
                return new Builder(original.effects, new BiomeGenerationSettingsBuilder(original.generationSettings),
                        new MobSpawnSettingsBuilder(original.mobSpawnSettings));
            }

            public BiomeSpecialEffects getSpecialEffects() {
                return effects;
            }

            public BiomeGenerationSettingsBuilder getGenerationSettings() {
                return generationSettings;
            }

            public MobSpawnSettingsBuilder getMobSpawnSettings() {
                return mobSpawnSettings;
            }

            public BiomeInfo build() {
                return new BiomeInfo(effects, generationSettings.build(), mobSpawnSettings.build());
            }
        }
    }
}
