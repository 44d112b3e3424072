// Stand-in for net.minecraft.data.worldgen.Pools (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.data.worldgen;

import java.util.List;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/** Registers the vanilla template pools the stand-in provides: the empty pool and the village pools. */
public class Pools {
    public static final ResourceKey<StructureTemplatePool> EMPTY = createKey("empty");

    public static ResourceKey<StructureTemplatePool> createKey(String name) {
        return ResourceKey.create(Registries.TEMPLATE_POOL, ResourceLocation.withDefaultNamespace(name));
    }

    public static void bootstrap(BootstrapContext<StructureTemplatePool> context) {
        HolderGetter<StructureTemplatePool> pools = context.lookup(Registries.TEMPLATE_POOL);
        Holder<StructureTemplatePool> empty = pools.getOrThrow(EMPTY);
        context.register(EMPTY, new StructureTemplatePool(empty, List.of()));
        // Each village pool here holds one or two single-template elements, while the game's
        // village pools hold many more pieces; the game's bootstrap also registers pools for its
        // other jigsaw structures, which this one does not.
        for (String kind : standin.VanillaVillages.KINDS) {
            String base = "village/" + kind + "/";
            context.register(createKey(base + "town_centers"), new StructureTemplatePool(empty, List.of(
                    Pair.of(StructurePoolElement.single("minecraft:" + base + "town_centers/" + kind + "_meeting_point_1")
                            .apply(StructureTemplatePool.Projection.RIGID), 1))));
            context.register(createKey(base + "streets"), new StructureTemplatePool(empty, List.of(
                    Pair.of(StructurePoolElement.single("minecraft:" + base + "streets/" + kind + "_street_1")
                            .apply(StructureTemplatePool.Projection.TERRAIN_MATCHING), 1))));
            context.register(createKey(base + "houses"), new StructureTemplatePool(empty, List.of(
                    Pair.of(StructurePoolElement.single("minecraft:" + base + "houses/" + kind + "_small_house_1")
                            .apply(StructureTemplatePool.Projection.RIGID), 4),
                    Pair.of(StructurePoolElement.single("minecraft:" + base + "houses/" + standin.VanillaVillages.cartographer(kind))
                            .apply(StructureTemplatePool.Projection.RIGID), 1))));
        }
    }
}
