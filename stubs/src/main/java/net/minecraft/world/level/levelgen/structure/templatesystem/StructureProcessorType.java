// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft registers many more processor types; this stub registers only the rule processor.
 */
public interface StructureProcessorType<P extends StructureProcessor> {
    StructureProcessorType<RuleProcessor> RULE = register("rule", RuleProcessor.CODEC);

    MapCodec<P> codec();

    private static <P extends StructureProcessor> StructureProcessorType<P> register(String name, MapCodec<P> codec) {
        return Registry.register(BuiltInRegistries.STRUCTURE_PROCESSOR, ResourceLocation.withDefaultNamespace(name), () -> codec);
    }
}
