// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The templates by id; the game's own are put in by the stand-in's vanilla data. */
public class StructureTemplateManager {
    public final Map<ResourceLocation, StructureTemplate> structureRepository = new HashMap<>();

    public StructureTemplateManager() {
        standin.VanillaVillages.addTemplates(this);
    }

    public StructureTemplate getOrCreate(ResourceLocation id) {
        return structureRepository.computeIfAbsent(id, k -> new StructureTemplate());
    }

    public Optional<StructureTemplate> get(ResourceLocation id) {
        return Optional.ofNullable(structureRepository.get(id));
    }

    public void put(ResourceLocation id, StructureTemplate template) {
        structureRepository.put(id, template);
    }

    public void remove(ResourceLocation id) {
        structureRepository.remove(id);
    }
}
