/*
 * Sets up the magical forest biome. At common setup it registers a TerraBlender overworld region
 * that swaps vanilla forest for this biome, but only when the configured weight is positive.
 * During data generation it writes the biome's datapack entry. The bootstrap builds the biome on
 * top of vanilla forest generation settings, with its own colours and mob spawns.
 */
package dev.dalmetec.tc4modern;

import com.mojang.datafixers.util.Pair;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BiomeDefaultFeatures;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.data.worldgen.biome.OverworldBiomes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.AmbientMoodSettings;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.data.DatapackBuiltinEntriesProvider;
import net.neoforged.neoforge.data.event.GatherDataEvent;

import terrablender.api.Region;
import terrablender.api.RegionType;
import terrablender.api.Regions;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class MagicalForestContent {
    /**
     * This key is used by the region's replacement, by the data bootstrap and by the client colour
     * check.
     */
    public static final ResourceKey<Biome> BIOME = ResourceKey.create(Registries.BIOME,
            AlchemyContent.id("magical_forest"));

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            // With a weight of zero or less no region is registered, so this code never places the
            // biome in the world.
            if (WorldgenConfig.forestWeight() > 0) Regions.register(new ForestRegion());
        });
    }

    private static final class ForestRegion extends Region {
        ForestRegion() {
            // The weight is read from config again when the region is built.
            super(AlchemyContent.id("magical_forest"), RegionType.OVERWORLD,
                    WorldgenConfig.forestWeight());
        }

        @Override
        public void addBiomes(Registry<Biome> registry,
                              Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper) {
            // Copies the vanilla overworld climate layout, with every FOREST entry pointing at the
            // magical forest instead.
            this.addModifiedVanillaOverworldBiomes(mapper,
                    builder -> builder.replaceBiome(Biomes.FOREST, BIOME));
        }
    }

    @SubscribeEvent
    public static void data(GatherDataEvent event) {
        RegistrySetBuilder builder = new RegistrySetBuilder()
                .add(Registries.BIOME, MagicalForestContent::bootstrap);
        // The provider runs only when server data is being generated, and writes entries under the
        // tc4modern namespace.
        event.getGenerator().addProvider(event.includeServer(),
                new DatapackBuiltinEntriesProvider(event.getGenerator().getPackOutput(),
                        event.getLookupProvider(), builder, Set.of("tc4modern")));
    }

    private static void bootstrap(BootstrapContext<Biome> context) {
        // The vanilla forest is built only to borrow its sky colour and generation settings. All
        // its other properties are replaced below.
        Biome base = OverworldBiomes.forest(context.lookup(Registries.PLACED_FEATURE),
                context.lookup(Registries.CONFIGURED_CARVER), false, false, false);
        BiomeSpecialEffects effects = new BiomeSpecialEffects.Builder()
                .fogColor(0xC0D8FF)
                .skyColor(base.getSpecialEffects().getSkyColor())
                .waterColor(0x77EE)
                .waterFogColor(0x050533)
                .grassColorOverride(0x55FF81)
                .foliageColorOverride(0x66FFC5)
                .ambientMoodSound(AmbientMoodSettings.LEGACY_CAVE_SETTINGS)
                .build();
        // Starts from the standard farm animals and common monsters. It adds wolves and horses at
        // weight 2 in groups of 1 to 3, and witches and endermen at weight 3, one at a time.
        MobSpawnSettings.Builder mobs = new MobSpawnSettings.Builder();
        BiomeDefaultFeatures.farmAnimals(mobs);
        BiomeDefaultFeatures.commonSpawns(mobs);
        mobs.addSpawn(MobCategory.CREATURE, new MobSpawnSettings.SpawnerData(EntityType.WOLF, 2, 1, 3));
        mobs.addSpawn(MobCategory.CREATURE, new MobSpawnSettings.SpawnerData(EntityType.HORSE, 2, 1, 3));
        mobs.addSpawn(MobCategory.MONSTER, new MobSpawnSettings.SpawnerData(EntityType.WITCH, 3, 1, 1));
        mobs.addSpawn(MobCategory.MONSTER, new MobSpawnSettings.SpawnerData(EntityType.ENDERMAN, 3, 1, 1));
        // The biome has rain, a temperature of 0.7 and a downfall of 0.6.
        context.register(BIOME, new Biome.BiomeBuilder()
                .hasPrecipitation(true).temperature(0.7F).downfall(0.6F)
                .specialEffects(effects)
                .mobSpawnSettings(mobs.build())
                .generationSettings(base.getGenerationSettings())
                .build());
    }
}
