package dev.dalmetec.tc4modern;

import com.mojang.datafixers.util.Pair;

import dev.dalmetec.tc4modern.mixin.VillagePoolAccessor;

import java.util.ArrayList;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElementType;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Adds wizard and banker buildings to the vanilla village house pools.
 * Each biome's {@code village/<biome>/houses} pool gets one weighted
 * entry per profession; banker buildings reuse that biome's
 * cartographer house template.
 */
@EventBusSubscriber(modid = "tc4modern")
final class VillagePools {

    /** Pool element type for our village buildings. */
    static final DeferredHolder<StructurePoolElementType<?>,
            StructurePoolElementType<VillagePoolElement>> TYPE =
            DeferredHolder.create(Registries.STRUCTURE_POOL_ELEMENT,
                    AlchemyContent.id("village_building"));

    /**
     * RegisterEvent is posted on the mod bus, so registration sits in its own subscriber while the
     * outer class listens for the server start event on the game bus.
     */
    @EventBusSubscriber(modid = "tc4modern",
            bus = EventBusSubscriber.Bus.MOD)
    static final class Registration {

        @SubscribeEvent
        static void register(RegisterEvent e) {
            // The type only supplies VillagePoolElement's codec; TYPE resolves once this has run.
            e.register(Registries.STRUCTURE_POOL_ELEMENT,
                    h -> h.register(TYPE.getId(),
                            (StructurePoolElementType<VillagePoolElement>)
                                    () -> VillagePoolElement.CODEC));
        }
    }

    /**
     * Template id of the cartographer house that a banker building in
     * the given biome is based on.
     */
    static String bankerHouse(String biome) {
        // Plains and savanna name their cartographer house differently
        // from the other biomes.
        String variant = switch (biome) {
            case "plains", "savanna" -> "_cartographer_1";
            default -> "_cartographer_house_1";
        };
        // For example, "desert" gives minecraft:village/desert/houses/desert_cartographer_house_1
        // and "plains" gives minecraft:village/plains/houses/plains_cartographer_1.
        return "minecraft:village/" + biome + "/houses/" + biome + variant;
    }

    @SubscribeEvent
    static void beforeStart(ServerAboutToStartEvent e) {
        Registry<StructureTemplatePool> pools = e.getServer()
                .registryAccess().registryOrThrow(Registries.TEMPLATE_POOL);
        for (String biome : new String[]{"plains", "desert", "savanna",
                "snowy", "taiga"}) {
            StructureTemplatePool pool =
                    pools.get(ResourceLocation.withDefaultNamespace(
                            "village/" + biome + "/houses"));
            // A biome whose houses pool is absent from the registry is left alone.
            if (pool == null) continue;
            VillagePoolAccessor acc = (VillagePoolAccessor) pool;
            // A pool that already holds one of our elements was handled by an earlier run, so it
            // is skipped to avoid adding the buildings twice.
            boolean done = acc.tc4modern$raw().stream()
                    .anyMatch(p -> p.getFirst() instanceof VillagePoolElement);
            if (done) continue;
            ArrayList<Pair<StructurePoolElement, Integer>> raw =
                    new ArrayList<>(acc.tc4modern$raw());
            // The weighted template list holds one copy of an element
            // per point of weight.
            for (boolean wizard : new boolean[]{true, false}) {
                // Wizard weight 15 and banker weight 25 add 40 template copies to each pool.
                int weight = wizard ? 15 : 25;
                VillagePoolElement el = new VillagePoolElement(wizard,
                        wizard ? Optional.empty()
                                : Optional.of(bankerHouse(biome)),
                        StructureTemplatePool.Projection.RIGID);
                raw.add(Pair.of(el, weight));
                for (int i = 0; i < weight; i++)
                    acc.tc4modern$templates().add(el);
            }
            // The pair list and the expanded template list must stay in step: both get the same
            // two elements.
            acc.tc4modern$raw(raw);
            // Reset the cached maximum size so it gets recomputed.
            acc.tc4modern$maxSize(Integer.MIN_VALUE);
        }
    }
}
