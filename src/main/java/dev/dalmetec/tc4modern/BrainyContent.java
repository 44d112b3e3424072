/*
 * Registers the two brainy zombie entity types, their spawn eggs, spawn placement rules and
 * attribute sets on the mod event bus. Both types use the BrainyZombie constructor and a base size
 * of 0.6 by 1.8. The entity tells them apart by comparing its own type with GIANT. The holders are
 * created up front and only filled by the registry event. The get() calls in the spawn-placement
 * and attribute handlers therefore rely on that registration having run first.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class BrainyContent {
    /**
     * These holders only name the registry entries. They resolve once register adds a type under
     * the same id, and each id appears once.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BrainyZombie>> NORMAL =
            DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("brainy_zombie"));
    public static final DeferredHolder<EntityType<?>, EntityType<BrainyZombie>> GIANT =
            DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("giant_brainy_zombie"));

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, registry -> {
            for (DeferredHolder<EntityType<?>, EntityType<BrainyZombie>> holder : List.of(NORMAL, GIANT)) {
                // The type is built with its own id string. Both holders go through the same
                // builder, so the two types differ only in id.
                registry.register(holder.getId(), EntityType.Builder.of(BrainyZombie::new, MobCategory.MONSTER)
                        .sized(0.6f, 1.8f).build(holder.getId().toString()));
            }
        });
        event.register(Registries.ITEM, registry -> {
            for (DeferredHolder<EntityType<?>, EntityType<BrainyZombie>> holder : List.of(NORMAL, GIANT)) {
                // Each egg id is the entity path plus _spawn_egg, for example
                // giant_brainy_zombie_spawn_egg. Both eggs share the primary colour 0xFFC0FF, and
                // the giant's egg gets the darker secondary 0x4000 instead of 0x8000.
                registry.register(AlchemyContent.id(holder.getId().getPath() + "_spawn_egg"),
                        new DeferredSpawnEggItem(holder, 0xFFC0FF,
                                holder == GIANT ? 0x4000 : 0x8000, new Item.Properties()));
            }
        });
    }

    @SubscribeEvent
    static void spawns(RegisterSpawnPlacementsEvent event) {
        for (DeferredHolder<EntityType<?>, EntityType<BrainyZombie>> holder : List.of(NORMAL, GIANT)) {
            // REPLACE discards any placement rule already registered for the type. Spawning then
            // goes through BrainyZombie.canSpawn on solid ground below the non-leaf
            // motion-blocking height.
            event.register(holder.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    BrainyZombie::canSpawn, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        }
        // The same spawn check and placement also replace the rules for CrabContent.ZOMBIE and
        // WarpEntities.ELDRITCH_GUARDIAN.
        event.register(CrabContent.ZOMBIE.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BrainyZombie::canSpawn,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(WarpEntities.ELDRITCH_GUARDIAN.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BrainyZombie::canSpawn,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    @SubscribeEvent
    static void attributes(EntityAttributeCreationEvent event) {
        // The flag selects the giant's 60 health and 7 attack damage over the normal type's 25 and
        // 5.
        event.put(NORMAL.get(), BrainyZombie.attributes(false).build());
        event.put(GIANT.get(), BrainyZombie.attributes(true).build());
    }
}
