// Stand-in for net.neoforged.neoforge.common.world.BiomeModifiers (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.common.world;

import java.util.List;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** NeoForge's built-in biome modifiers: nothing, add features, add spawns. */
public class BiomeModifiers {
    public static boolean registered;

    /** Registers the built-in modifier types (once). */
    public static void bootstrap() {
        if (registered) return;
        registered = true;
        // This stub registers only these three modifier types. NeoForge also ships others, such as
        // neoforge:remove_features and neoforge:remove_spawns, so JSON that uses them will not
        // decode here.
        register("none", NoneBiomeModifier.CODEC);
        register("add_features", AddFeaturesBiomeModifier.CODEC);
        register("add_spawns", AddSpawnsBiomeModifier.CODEC);
    }

    private static void register(String name, MapCodec<? extends BiomeModifier> codec) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("neoforge", name);
        if (!NeoForgeRegistries.BIOME_MODIFIER_SERIALIZERS.containsKey(id)) {
            Registry.register(NeoForgeRegistries.BIOME_MODIFIER_SERIALIZERS, id, codec);
        }
    }

    public static class NoneBiomeModifier implements BiomeModifier {
        public static final NoneBiomeModifier INSTANCE = new NoneBiomeModifier();
        public static final MapCodec<NoneBiomeModifier> CODEC = MapCodec.unit(() -> INSTANCE);

        @Override
        public void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder) {
        }

        @Override
        public MapCodec<? extends BiomeModifier> codec() {
            return CODEC;
        }
    }

    /** Adds placed features to the listed biomes in one generation step. */
    public record AddFeaturesBiomeModifier(HolderSet<Biome> biomes, HolderSet<PlacedFeature> features,
            GenerationStep.Decoration step) implements BiomeModifier {
        public static final MapCodec<AddFeaturesBiomeModifier> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Biome.LIST_CODEC.fieldOf("biomes").forGetter(AddFeaturesBiomeModifier::biomes),
                net.minecraft.core.RegistryCodecs.homogeneousList(net.minecraft.core.registries.Registries.PLACED_FEATURE,
                        PlacedFeature.DIRECT_CODEC).fieldOf("features").forGetter(AddFeaturesBiomeModifier::features),
                com.mojang.serialization.Codec.STRING.xmap(
                        s -> GenerationStep.Decoration.valueOf(s.toUpperCase(java.util.Locale.ROOT)),
                        GenerationStep.Decoration::getName).fieldOf("step").forGetter(AddFeaturesBiomeModifier::step)
        ).apply(i, AddFeaturesBiomeModifier::new));

        @Override
        public void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder) {
            if (phase == Phase.ADD && biomes.contains(biome)) {
                for (Holder<PlacedFeature> feature : features) builder.getGenerationSettings().addFeature(step, feature);
            }
        }

        @Override
        public MapCodec<? extends BiomeModifier> codec() {
            return CODEC;
        }
    }

    /** Adds mob spawns to the listed biomes, each in its entity type's category. */
    public record AddSpawnsBiomeModifier(HolderSet<Biome> biomes, List<MobSpawnSettings.SpawnerData> spawners)
            implements BiomeModifier {
        public static final MapCodec<AddSpawnsBiomeModifier> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Biome.LIST_CODEC.fieldOf("biomes").forGetter(AddSpawnsBiomeModifier::biomes),
                com.mojang.serialization.Codec.withAlternative(MobSpawnSettings.SpawnerData.CODEC.listOf(),
                        MobSpawnSettings.SpawnerData.CODEC, List::of).fieldOf("spawners").forGetter(AddSpawnsBiomeModifier::spawners)
        ).apply(i, AddSpawnsBiomeModifier::new));

        @Override
        public void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder) {
            if (phase == Phase.ADD && biomes.contains(biome)) {
                for (MobSpawnSettings.SpawnerData data : spawners) {
                    builder.getMobSpawnSettings().addSpawn(data.type.getCategory(), data);
                }
            }
        }

        @Override
        public MapCodec<? extends BiomeModifier> codec() {
            return CODEC;
        }
    }
}
