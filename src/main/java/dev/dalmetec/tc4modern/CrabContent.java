/*
 * Declares registry holders for the two mob types and three sounds, then fills them when
 * RegisterEvent fires on the mod bus. Each holder only names an id, and register() supplies the
 * object under that same id, so get() is valid only after registration. Spawn egg items are
 * derived from the two entity holders, and attributes() gives each mob type its attribute set.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class CrabContent {
    /**
     * Creates a reference by id only; the entity type itself is supplied in register().
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EldritchCrab>> CRAB =
        DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("eldritch_crab"));
    public static final DeferredHolder<EntityType<?>, EntityType<InhabitedZombie>> ZOMBIE =
        DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("inhabited_zombie"));
    public static final DeferredHolder<SoundEvent, SoundEvent> TALK = sound("crabtalk");
        public static final DeferredHolder<SoundEvent, SoundEvent> CLAW = sound("crabclaw");
        public static final DeferredHolder<SoundEvent, SoundEvent> DEATH = sound("crabdeath");

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return DeferredHolder.create(Registries.SOUND_EVENT, AlchemyContent.id(name));
    }

    @SubscribeEvent
    static void register(RegisterEvent e) {
        e.register(Registries.ENTITY_TYPE, h -> {
            // Hitboxes: the crab is .8 wide and .6 tall, and the zombie is .6 by 1.95.
            h.register(CRAB.getId(), EntityType.Builder.of(EldritchCrab::new, MobCategory.MONSTER).sized(.8f, .6f).build(CRAB.getId().toString()));
            h.register(ZOMBIE.getId(), EntityType.Builder.of(InhabitedZombie::new, MobCategory.MONSTER).sized(.6f, 1.95f).build(ZOMBIE.getId().toString()));
        });
        e.register(Registries.SOUND_EVENT, h -> {
            // Variable-range sounds take their hearing distance from the volume they are played
            // with.
            for (var s : List.of(TALK, CLAW, DEATH)) h.register(s.getId(), SoundEvent.createVariableRangeEvent(s.getId()));
        });
        e.register(Registries.ITEM, h -> {
            // Each egg id is the entity path plus _spawn_egg, for example eldritch_crab_spawn_egg,
            // which is the name CrabAudit looks up.
            for (var t : List.of(CRAB, ZOMBIE))
                h.register(AlchemyContent.id(t.getId().getPath() + "_spawn_egg"),
                    new DeferredSpawnEggItem((Supplier) t, t == CrabContent.CRAB ? 0x555555 : 0x557755, 0x550000, new Item.Properties()));
        });
    }

    @SubscribeEvent
    static void attributes(EntityAttributeCreationEvent e) {
        // Every living entity type needs an attribute set registered here, or it cannot be
        // created.
        e.put(CRAB.get(), EldritchCrab.attributes().build());
        e.put(ZOMBIE.get(), InhabitedZombie.attributes().build());
    }
}
