// Stand-in for net.minecraft.data.worldgen.StructureSets (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.data.worldgen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;

/** Registers the vanilla structure sets the stand-in provides: the villages (one per 34-chunk region, 8 apart). */
public class StructureSets {
    /**
     * Registers only the villages set, while the game's bootstrap also registers its other
     * structure sets, such as strongholds and mineshafts.
     */
    public static void bootstrap(BootstrapContext<StructureSet> context) {
        HolderGetter<Structure> structures = context.lookup(Registries.STRUCTURE);
        List<StructureSet.StructureSelectionEntry> villages = new ArrayList<>();
        for (String kind : standin.VanillaVillages.KINDS) {
            villages.add(StructureSet.entry(structures.getOrThrow(ResourceKey.create(Registries.STRUCTURE,
                    ResourceLocation.withDefaultNamespace("village_" + kind))), 1));
        }
        context.register(ResourceKey.create(Registries.STRUCTURE_SET, ResourceLocation.withDefaultNamespace("villages")),
                new StructureSet(villages, new RandomSpreadStructurePlacement(34, 8, RandomSpreadType.LINEAR, 10387312)));
    }
}
