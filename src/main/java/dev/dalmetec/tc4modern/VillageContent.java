/*
 * Declares and registers two custom villager kinds, wizard and banker. For each it registers a
 * point-of-interest type for its job-site block, a profession tied to that POI, and an entity
 * type, and gives the entity types villager attributes. The holders bind to entries registered
 * under the same ids in RegisterEvent, so their get() works only after registration. villager()
 * makes a vanilla villager carrying one of the two professions for structure spawning.
 */
package dev.dalmetec.tc4modern;

import com.google.common.collect.ImmutableSet;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class VillageContent {
    public static final DeferredHolder<EntityType<?>, EntityType<ThaumcraftVillager>> WIZARD = DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("wizard"));
    public static final DeferredHolder<EntityType<?>, EntityType<ThaumcraftVillager>> BANKER = DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("banker"));
    public static final DeferredHolder<VillagerProfession, VillagerProfession> WIZARD_PROFESSION = DeferredHolder.create(Registries.VILLAGER_PROFESSION, AlchemyContent.id("wizard"));
    public static final DeferredHolder<VillagerProfession, VillagerProfession> BANKER_PROFESSION = DeferredHolder.create(Registries.VILLAGER_PROFESSION, AlchemyContent.id("banker"));
    /**
     * Used both as the registered POI location and in the profession predicates, so both sides
     * share one id.
     */
    public static final ResourceKey<PoiType> WIZARD_POI = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, AlchemyContent.id("wizard"));
    public static final ResourceKey<PoiType> BANKER_POI = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, AlchemyContent.id("banker"));

    static Block jobSite(boolean wizard) {
        return wizard ? TC4Modern.CRUCIBLE.get() : HungryChest.BLOCK.get();
    }

    @SubscribeEvent
    static void register(RegisterEvent e) {
        e.register(Registries.POINT_OF_INTEREST_TYPE, h -> {
            for (boolean wizard : new boolean[] {true, false}) {
                // Every state of the job-site block counts, whatever its properties; one ticket
                // lets one villager claim a block, with a valid range of 1.
                h.register((wizard ? WIZARD_POI : BANKER_POI).location(), new PoiType(ImmutableSet.copyOf(jobSite(wizard).getStateDefinition().getPossibleStates()), 1, 1));
            }
        });
        e.register(Registries.VILLAGER_PROFESSION, h -> {
            for (boolean wizard : new boolean[] {true, false}) {
                var poi = wizard ? WIZARD_POI : BANKER_POI;
                // Held and acquirable job sites test the same POI key; the empty sets mean no
                // requested items and no secondary POI blocks.
                h.register(AlchemyContent.id(wizard ? "wizard" : "banker"), new VillagerProfession(
                                wizard ? "wizard" : "banker",
                                p -> p.is(poi), p -> p.is(poi), ImmutableSet.of(), ImmutableSet.of(),
                                wizard ? SoundEvents.VILLAGER_WORK_CLERIC : SoundEvents.VILLAGER_WORK_CARTOGRAPHER));
            }
        });
        e.register(Registries.ENTITY_TYPE, h -> {
            for (var type : List.of(WIZARD, BANKER)) {
                // Sized like a vanilla villager, 0.6 by 1.95 with eyes at 1.62.
                h.register(type.getId(), EntityType.Builder.of(ThaumcraftVillager::new, MobCategory.MISC)
                        .sized(.6F, 1.95F).eyeHeight(1.62F).clientTrackingRange(10)
                        .build(type.getId().toString()));
            }
        });
    }

    @SubscribeEvent
    static void attributes(EntityAttributeCreationEvent e) {
        // Living entity types need an attribute set before they can spawn; the vanilla villager
        // set is reused.
        e.put((EntityType) WIZARD.get(), Villager.createAttributes().build());
        e.put((EntityType) BANKER.get(), Villager.createAttributes().build());
    }

    /**
     * Creates a vanilla Villager, not a ThaumcraftVillager, and changes only the profession in its
     * data; returns null when creation fails.
     */
    static Villager villager(Level level, boolean wizard) {
        var villager = EntityType.VILLAGER.create(level);
        if (villager != null) villager.setVillagerData(villager.getVillagerData().setProfession((wizard ? WIZARD_PROFESSION : BANKER_PROFESSION).get()));
        return villager;
    }
}
