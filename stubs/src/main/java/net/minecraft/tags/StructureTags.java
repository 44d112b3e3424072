// Stand-in for net.minecraft.tags.StructureTags (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Vanilla structure tag keys; members come from the datapack's tag files. */
public class StructureTags {
    public static final TagKey<Structure> VILLAGE = create("village");
    public static final TagKey<Structure> MINESHAFT = create("mineshaft");
    public static final TagKey<Structure> ON_TREASURE_MAPS = create("on_treasure_maps");

    public static TagKey<Structure> create(String name) {
        return TagKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(name));
    }
}
