// Part of the stand-in host (not Minecraft or NeoForge code): the world generation set-up a new server needs.
package standin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * What the game does for world generation when a server starts: the biome modifiers of the datapack are applied to
 * every biome, and each vanilla dimension gets its generator. The overworld's is a {@link NoiseBasedChunkGenerator}
 * (the level's flat default terrain, decorated) over the multi-noise overworld biomes with the TerraBlender regions, so
 * call {@link #generator} after the mod's common setup has registered its regions.
 */
public final class Worldgen {
    private Worldgen() {
    }

    /** Runs every datapack biome modifier on every biome (once per server start). */
    public static void applyBiomeModifiers(RegistryAccess access) {
        List<BiomeModifier> modifiers = new ArrayList<>();
        access.registry(NeoForgeRegistries.Keys.BIOME_MODIFIERS).ifPresent(r -> r.forEach(modifiers::add));
        Registry<Biome> biomes = access.registryOrThrow(Registries.BIOME);
        biomes.holders().forEach(holder -> holder.value().modifiableBiomeInfo().applyBiomeModifiers(holder, modifiers));
    }

    /** The generator of a vanilla dimension (overworld, nether, end), or null for any other. */
    public static ChunkGenerator generator(ResourceKey<Level> dimension, RegistryAccess access) {
        Registry<Biome> biomes = access.registryOrThrow(Registries.BIOME);
        if (dimension.equals(Level.OVERWORLD)) {
            return new NoiseBasedChunkGenerator(MultiNoiseBiomeSource.overworld(biomes));
        }
        if (dimension.equals(Level.NETHER)) {
            return new NoiseBasedChunkGenerator(new FixedBiomeSource(fixed(biomes, Biomes.NETHER_WASTES)));
        }
        if (dimension.equals(Level.END)) {
            return new NoiseBasedChunkGenerator(new FixedBiomeSource(fixed(biomes, Biomes.THE_END)));
        }
        return null;
    }

    private static Holder<Biome> fixed(Registry<Biome> biomes, ResourceKey<Biome> key) {
        return biomes.getHolderOrThrow(key);
    }
}
