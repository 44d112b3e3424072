/*
 * Declares and registers the four outer boss entity types, then gives each of them its default
 * attributes. The holders refer to the types only by id, so get() works only after the register
 * handler has run. Both handlers run on the mod event bus.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class OuterBossContent {
    public static final DeferredHolder<EntityType<?>, EntityType<EldritchGolem>> GOLEM =
            DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("eldritch_golem"));
    public static final DeferredHolder<EntityType<?>, EntityType<EldritchWarden>> WARDEN =
            DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("eldritch_warden"));
    public static final DeferredHolder<EntityType<?>, EntityType<CultistPortal>> PORTAL =
            DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("cultist_portal"));
    public static final DeferredHolder<EntityType<?>, EntityType<CultistLeader>> LEADER =
            DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("cultist_leader"));

    @SubscribeEvent
    static void register(RegisterEvent e) {
        // Registers each type under its holder's id. sized gives width then height, eyeHeight
        // overrides the default eye position, and clientTrackingRange(10) sets how many chunks
        // away clients still receive the entity. Only the portal and the golem are fire immune.
        e.register(Registries.ENTITY_TYPE, h -> {
            h.register(PORTAL.getId(), EntityType.Builder.of(CultistPortal::new, MobCategory.MONSTER)
                    .sized(1.5f, 3).fireImmune().clientTrackingRange(10).build(PORTAL.getId().toString()));
            h.register(LEADER.getId(), EntityType.Builder.of(CultistLeader::new, MobCategory.MONSTER)
                    .sized(0.75f, 2.25f).clientTrackingRange(10).build(LEADER.getId().toString()));
            h.register(WARDEN.getId(), EntityType.Builder.of(EldritchWarden::new, MobCategory.MONSTER)
                    .sized(1.5f, 3.5f).eyeHeight(3.1f).clientTrackingRange(10).build(WARDEN.getId().toString()));
            h.register(GOLEM.getId(), EntityType.Builder.of(EldritchGolem::new, MobCategory.MONSTER)
                    .sized(1.75f, 3.5f).eyeHeight(3).fireImmune().clientTrackingRange(10).build(GOLEM.getId().toString()));
        });
    }

    @SubscribeEvent
    static void attributes(EntityAttributeCreationEvent e) {
        // put only accepts living entity types, so every registered type needs an attribute set
        // built here before any of them can be spawned.
        e.put(PORTAL.get(), CultistPortal.attributes().build());
        e.put(LEADER.get(), CultistLeader.attributes().build());
        e.put(WARDEN.get(), EldritchWarden.attributes().build());
        e.put(GOLEM.get(), EldritchGolem.attributes().build());
    }
}
