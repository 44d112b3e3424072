// Stand-in for net.minecraft.data.worldgen.Structures (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.data.worldgen;

import java.util.Optional;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

/** Registers the vanilla structures the stand-in provides: the five villages (jigsaw, depth 6, within 80 blocks, in the biomes of their has_structure tags). */
public class Structures {
    public static void bootstrap(BootstrapContext<Structure> context) {
        HolderGetter<StructureTemplatePool> pools = context.lookup(Registries.TEMPLATE_POOL);
        HolderGetter<Biome> biomes = context.lookup(Registries.BIOME);
        for (String kind : standin.VanillaVillages.KINDS) {
            JigsawStructure village = new JigsawStructure(pools.getOrThrow(Pools.createKey("village/" + kind + "/town_centers")), 6,
                    80, Optional.of(Heightmap.Types.WORLD_SURFACE_WG), 0);
            village.biomes = biomes.getOrThrow(TagKey.create(Registries.BIOME,
                    ResourceLocation.withDefaultNamespace("has_structure/village_" + kind)));
            context.register(ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("village_" + kind)), village);
        }
    }
}
