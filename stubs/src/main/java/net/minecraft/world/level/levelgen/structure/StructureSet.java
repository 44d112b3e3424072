// Stand-in for net.minecraft.world.level.levelgen.structure.StructureSet (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Structures that share one placement grid; in a chunk of the grid one of them (by weight) is tried. */
public class StructureSet {
    public final List<StructureSelectionEntry> structures;
    public final StructurePlacement placement;

    public StructureSet(List<StructureSelectionEntry> structures, StructurePlacement placement) {
        this.structures = List.copyOf(structures);
        this.placement = placement;
    }

    public List<StructureSelectionEntry> structures() {
        return structures;
    }

    public StructurePlacement placement() {
        return placement;
    }

    public static StructureSelectionEntry entry(Holder<Structure> structure, int weight) {
        return new StructureSelectionEntry(structure, weight);
    }

    public static class StructureSelectionEntry {
        public final Holder<Structure> structure;
        public final int weight;

        public StructureSelectionEntry(Holder<Structure> structure, int weight) {
            this.structure = structure;
            this.weight = weight;
        }

        public Holder<Structure> structure() {
            return structure;
        }

        public int weight() {
            return weight;
        }
    }
}
