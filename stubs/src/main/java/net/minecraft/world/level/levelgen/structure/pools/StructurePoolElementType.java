// Stand-in for net.minecraft.world.level.levelgen.structure.pools.StructurePoolElementType (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft also registers list, feature and legacy element types; this stub has only these two.
 */
public interface StructurePoolElementType<P extends StructurePoolElement> {
    StructurePoolElementType<SinglePoolElement> SINGLE = register("single_pool_element", SinglePoolElement.CODEC);
    StructurePoolElementType<EmptyPoolElement> EMPTY = register("empty_pool_element", EmptyPoolElement.CODEC);

    MapCodec<P> codec();

    static <P extends StructurePoolElement> StructurePoolElementType<P> register(String name, MapCodec<P> codec) {
        return Registry.register(BuiltInRegistries.STRUCTURE_POOL_ELEMENT, ResourceLocation.withDefaultNamespace(name), () -> codec);
    }
}
