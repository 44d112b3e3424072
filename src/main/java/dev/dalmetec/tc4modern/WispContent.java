/*
 * Registers the wisp monster type, its live and death sounds and its spawn egg, then gives it
 * attributes and a spawn rule through mod-bus events. The holders are created up front and only
 * bound when register handles the matching registry. The attribute and spawn handlers call
 * WISP.get(), so they rely on the entity type being registered before their events fire.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Wisp monster registration and spawn rules. */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class WispContent {
    /**
     * Starts unbound; register fills it under the same id, and the spawn egg and later handlers
     * resolve it through this holder.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Wisp>> WISP =
            DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("wisp"));

    public static final DeferredHolder<SoundEvent, SoundEvent> LIVE = sound("wisplive");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEAD = sound("wispdead");

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String path) {
        return DeferredHolder.create(Registries.SOUND_EVENT, AlchemyContent.id(path));
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        // The type's build name is the full id string, and its hitbox is a 0.9-block cube.
        event.register(Registries.ENTITY_TYPE, helper -> helper.register(WISP.getId(),
                EntityType.Builder.of(Wisp::new, MobCategory.MONSTER)
                        .sized(0.9F, 0.9F)
                        .build(WISP.getId().toString())));
        event.register(Registries.SOUND_EVENT, helper -> {
            // Each sound is registered under its holder's own id, so the holder id and sound id
            // always match.
            for (var holder : List.of(LIVE, DEAD)) {
                helper.register(holder.getId(), SoundEvent.createVariableRangeEvent(holder.getId()));
            }
        });
        // The egg is given the holder rather than the type, so it can be built while the entity
        // type is still unbound.
        event.register(Registries.ITEM, helper -> helper.register(AlchemyContent.id("wisp_spawn_egg"),
                new DeferredSpawnEggItem(WISP, 0xFFC0FF, 0xFFFFFF, new Item.Properties())));
    }

    @SubscribeEvent
    static void attributes(EntityAttributeCreationEvent event) {
        event.put(WISP.get(), Wisp.attributes().build());
    }

    /**
     * Sky light (0–15) is compared with a roll of 0–31, so full sky light 15 passes only on rolls
     * 15–31, which is about half the time. Block light is compared with a roll of 0–7, so light 7
     * passes one time in eight and light 8 or more never passes. REPLACE overrides any placement
     * already registered for the type.
     */
    @SubscribeEvent
    static void spawns(RegisterSpawnPlacementsEvent event) {
        // Spawn only in air where sky and block light are randomly low enough, and only
        // while fewer than eight wisps are within 16 blocks.
        event.register(WISP.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (type, level, reason, pos, random) ->
                        level.getDifficulty() != Difficulty.PEACEFUL
                                && level.getBlockState(pos).isAir()
                                && level.getBrightness(LightLayer.SKY, pos) <= random.nextInt(32)
                                && level.getMaxLocalRawBrightness(pos) <= random.nextInt(8)
                                && level.getLevel()
                                .getEntitiesOfClass(Wisp.class, new AABB(pos).inflate(16))
                                .size() < 8,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }
}
