// Stand-in for net.minecraft.data.worldgen.biome.BiomeData (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.data.worldgen.biome;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** Registers the vanilla biomes of {@link Biomes} (the game ships them in its own datapack). */
public class BiomeData {
    /**
     * Registers only these sixteen biomes, unlike the game, which registers every vanilla biome.
     */
    public static void bootstrap(BootstrapContext<Biome> context) {
        HolderGetter<PlacedFeature> f = context.lookup(Registries.PLACED_FEATURE);
        HolderGetter<ConfiguredWorldCarver<?>> c = context.lookup(Registries.CONFIGURED_CARVER);
        context.register(Biomes.THE_VOID, OverworldBiomes.theVoid(f, c));
        context.register(Biomes.PLAINS, OverworldBiomes.plains(f, c, false, false, false));
        context.register(Biomes.SNOWY_PLAINS, OverworldBiomes.plains(f, c, false, true, false));
        context.register(Biomes.DESERT, OverworldBiomes.desert(f, c));
        context.register(Biomes.SWAMP, OverworldBiomes.swamp(f, c));
        context.register(Biomes.FOREST, OverworldBiomes.forest(f, c, false, false, false));
        context.register(Biomes.BIRCH_FOREST, OverworldBiomes.forest(f, c, true, false, false));
        context.register(Biomes.DARK_FOREST, OverworldBiomes.darkForest(f, c));
        context.register(Biomes.TAIGA, OverworldBiomes.taiga(f, c, false));
        context.register(Biomes.SAVANNA, OverworldBiomes.savanna(f, c, false, false));
        context.register(Biomes.JUNGLE, OverworldBiomes.jungle(f, c));
        context.register(Biomes.CHERRY_GROVE, OverworldBiomes.cherryGrove(f, c));
        context.register(Biomes.RIVER, OverworldBiomes.river(f, c, false));
        context.register(Biomes.OCEAN, OverworldBiomes.ocean(f, c, false));
        // This nether spawns only zombified piglins and takes the overworld fog and a
        // temperature-derived sky colour, unlike the game's nether wastes, which add other mobs
        // and set colours of their own.
        MobSpawnSettings.Builder nether = new MobSpawnSettings.Builder();
        nether.addSpawn(MobCategory.MONSTER, new MobSpawnSettings.SpawnerData(EntityType.ZOMBIFIED_PIGLIN, 100, 4, 4));
        context.register(Biomes.NETHER_WASTES, OverworldBiomes.biome(false, 2.0F, 0.0F, nether, new BiomeGenerationSettings.PlainBuilder()));
        // This End likewise takes the overworld fog and sky colours, where the game's End biome
        // sets its own.
        MobSpawnSettings.Builder end = new MobSpawnSettings.Builder();
        end.addSpawn(MobCategory.MONSTER, new MobSpawnSettings.SpawnerData(EntityType.ENDERMAN, 10, 4, 4));
        context.register(Biomes.THE_END, OverworldBiomes.biome(false, 0.5F, 0.5F, end, new BiomeGenerationSettings.PlainBuilder()));
    }
}
