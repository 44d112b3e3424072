/*
 * Registers six tainted mob entity types and an aspect orb entity type, along with a spawn egg and
 * attributes for each tainted mob. A game-bus death handler turns mobs dying with flux taint into
 * their tainted version, or into a thaumic slime for other species. It also drops primal aspect
 * orbs from mobs a player hurt recently. The TYPES map is filled in the static initializer so the
 * registry callbacks, the death handler and other code can all look up a species by name.
 */
package dev.dalmetec.tc4modern;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.entities.ITaintedMob;
import thaumcraft.common.entities.monster.EntityThaumicSlime;
import thaumcraft.common.lib.research.ResearchManager;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class TaintedContent {
    /**
     * Maps species name to entity holder. LinkedHashMap keeps the listed order for registration
     * and for anything iterating the map.
     */
    public static final Map<String, DeferredHolder<EntityType<?>, EntityType<TaintedMob>>> TYPES = new LinkedHashMap<>();
    public static final DeferredHolder<EntityType<?>, EntityType<AspectOrb>> ORB =
            DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("aspect_orb"));

    static {
        // Each holder gets the id taint_<name>. The egg ids and the egg colours below build on
        // this path.
        for (String name : List.of("chicken", "cow", "creeper", "pig", "sheep", "villager"))
            TYPES.put(name, DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("taint_" + name)));
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        // Entity types are registered in the callback because the DeferredHolders can only be read
        // with get() after this runs.
        event.register(Registries.ENTITY_TYPE, helper -> {
            for (var entry : TYPES.entrySet()) {
                float[] size = switch (entry.getKey()) {
                    case "chicken" -> new float[]{0.5F, 0.8F};
                    case "cow", "sheep" -> new float[]{0.9F, 1.3F};
                    case "pig" -> new float[]{0.9F, 0.9F};
                    // Covers creeper and villager with a humanoid-sized 0.6 by 1.8 box.
                    default -> new float[]{0.6F, 1.8F};
                };
                helper.register(entry.getValue().getId(), EntityType.Builder.of(TaintedMob::new, MobCategory.MONSTER)
                        .sized(size[0], size[1]).build(entry.getValue().getId().toString()));
            }
            // A tiny orb with tracking range 6 and updates sent every 3 ticks.
            helper.register(ORB.getId(), EntityType.Builder.of(AspectOrb::new, MobCategory.MISC)
                    .sized(0.125F, 0.125F).clientTrackingRange(6).updateInterval(3)
                    .build(ORB.getId().toString()));
        });
        event.register(Registries.ITEM, helper -> {
            // Egg ids become taint_<name>_spawn_egg. Every egg shares a pale pink base, and the
            // second colour is picked by path, with taint_villager falling to the default.
            for (var t : TYPES.values()) helper.register(
                    AlchemyContent.id(t.getId().getPath() + "_spawn_egg"),
                    new DeferredSpawnEggItem(t, 0xFFC0FF, switch (t.getId().getPath()) {
                        case "taint_chicken" -> 0xC0C0C0;
                        case "taint_cow" -> 0x7E3A3B;
                        case "taint_creeper" -> 0xFF00;
                        case "taint_pig" -> 0xEF99EF;
                        case "taint_sheep" -> 0x808080;
                        default -> 0xFFFF;
                    }, new Item.Properties()));
        });
    }

    @SubscribeEvent
    static void attributes(EntityAttributeCreationEvent event) {
        for (var entry : TYPES.entrySet()) event.put(entry.getValue().get(), TaintedMob.attributes(entry.getKey()).build());
    }

    @EventBusSubscriber(modid = "tc4modern")
    public static final class Death {
        @SubscribeEvent
        static void death(LivingDeathEvent event) {
            LivingEntity original = event.getEntity();
            if (original.level().isClientSide) return;
            // Tainted mobs and players are left out. Every other mob carrying flux taint is
            // converted instead of dying.
            if (!(original instanceof ITaintedMob) && !(original instanceof Player)
                    && original.hasEffect(TC4Modern.FLUX_TAINT)) {
                // Checks are instanceof, so subclasses count as their parent. A mooshroom, for
                // example, extends Cow and becomes a tainted cow.
                String species = original instanceof Creeper ? "creeper" : original instanceof Sheep ? "sheep"
                        : original instanceof Cow ? "cow" : original instanceof Pig ? "pig"
                        : original instanceof Chicken ? "chicken" : original instanceof Villager ? "villager" : null;
                Mob replacement;
                if (species != null) replacement = TYPES.get(species).get().create(original.level());
                else {
                    var slime = new EntityThaumicSlime(TC4Modern.THAUMIC_SLIME.get(), original.level());
                    // Size is 1 + min(maxHP / 10, 6), truncated, so it ranges 1..7. A 15 HP mob
                    // gives 1 + 1.5 = 2.
                    slime.setSlimeSize((int) (1 + Math.min(original.getMaxHealth() / 10, 6)));
                    replacement = slime;
                }
                replacement.moveTo(original.getX(), original.getY(), original.getZ(), original.getYRot(), 0);
                original.level().addFreshEntity(replacement);
                original.discard();
                // Cancelling the death and discarding the original leaves only the replacement,
                // and the return skips orb drops for converted mobs.
                event.setCanceled(true);
                return;
            }
            // Recent player kills drop orbs for some of the mob's primal aspects
            if (original.lastHurtByPlayerTime > 0) {
                var scanned = new AspectList();
                ScanTarget.entity(original).aspects().forEach(
                        (aspect, amount) -> scanned.add(Aspect.getAspect(aspect), amount.intValue()));
                // Compound aspects are broken down into primal amounts before any drops are
                // rolled.
                var aspects = ResearchManager.reduceToPrimals(scanned);
                // Each primal drops one orb on a coin flip, worth 1 to its full amount. A primal
                // amount of 4 gives orbs of 1..4.
                for (var aspect : aspects.getAspects()) if (original.getRandom().nextBoolean())
                    original.level().addFreshEntity(new AspectOrb(original.level(), original.getX(),
                            original.getY(), original.getZ(), aspect, 1 + original.getRandom().nextInt(
                                    aspects.getAmount(aspect))));
            }
        }
    }
}
