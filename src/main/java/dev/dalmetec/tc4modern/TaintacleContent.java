/*
 * Declares and registers the tentacle content: three tentacle entity types, the tentacle sound,
 * the primordial pearl and a spawn egg for each type. The holders are created by ID up front and
 * filled from the RegisterEvent handler, and other classes call get() on them. Attributes and the
 * natural spawn rule are attached to the same types in separate mod-bus events.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class TaintacleContent {
    public static final DeferredHolder<EntityType<?>, EntityType<Taintacle>> NORMAL = ref("taintacle");
    public static final DeferredHolder<EntityType<?>, EntityType<Taintacle>> SMALL = ref("taintacle_small");
    public static final DeferredHolder<EntityType<?>, EntityType<Taintacle>> GIANT = ref("taintacle_giant");
    /**
     * Both holders are created from their IDs here and filled by the register handler.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TENTACLE = DeferredHolder.create(Registries.SOUND_EVENT, AlchemyContent.id("tentacle"));
    public static final DeferredHolder<Item, Item> PEARL = DeferredHolder.create(Registries.ITEM, AlchemyContent.id("primordial_pearl"));
    private static DeferredHolder<EntityType<?>, EntityType<Taintacle>> ref(String id) {
        return DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id(id));
    }

    @SubscribeEvent static void register(RegisterEvent event) {
        // The sound's event ID is the same as its registry ID, with variable range.
        event.register(Registries.SOUND_EVENT, helper -> helper.register(TENTACLE.getId(), SoundEvent.createVariableRangeEvent(TENTACLE.getId())));
        event.register(Registries.ENTITY_TYPE, helper -> {
            // The heights 3, 1 and 6 are the dimensions the audit checks and the values the
            // renderer branches on.
            helper.register(NORMAL.getId(), EntityType.Builder.of(Taintacle::new, MobCategory.MONSTER).sized(.66F, 3).build(NORMAL.getId().toString()));
            helper.register(SMALL.getId(), EntityType.Builder.of(Taintacle::new, MobCategory.MONSTER).sized(.22F, 1).build(SMALL.getId().toString()));
            helper.register(GIANT.getId(), EntityType.Builder.of(Taintacle::new, MobCategory.MONSTER).sized(1.1F, 6).build(GIANT.getId().toString()));
        });
        event.register(Registries.ITEM, helper -> {
            helper.register(PEARL.getId(), new PrimordialPearl());
            for (var holder : List.of(NORMAL, SMALL, GIANT))
                helper.register(AlchemyContent.id(holder.getId().getPath() + "_spawn_egg"), new DeferredSpawnEggItem(holder,
                    0xFFC0FF, holder == SMALL ? 0x800090 : holder == GIANT ? 0x808080 : 0x800080, new Item.Properties()));
        });
    }
    @SubscribeEvent static void attributes(EntityAttributeCreationEvent event) {
        // The first value is max health, giving 50, 8 and 125 for normal, small and giant.
        event.put(NORMAL.get(), Taintacle.attributes(50, 7).build());
        event.put(SMALL.get(), Taintacle.attributes(8, 2).build());
        event.put(GIANT.get(), Taintacle.attributes(125, 9).build());
    }
    // Spawns only on bare taint fibres or variant-1 taint in the tainted biome, with no other tentacle nearby.
    @SubscribeEvent static void spawns(RegisterSpawnPlacementsEvent event) {
        // Only the normal type gets a placement rule. REPLACE swaps out any existing predicate
        // rather than combining with it.
        event.register(NORMAL.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (type, level, reason, pos, random) -> {
            BlockState state = level.getBlockState(pos);
            BlockState ground = level.getBlockState(pos.below());
            // The fibres variant is read from the spawn block itself, while the taint variant is
            // read from the block below it.
            boolean support = state.is(TC4Modern.TAINT_FIBRES.get()) && state.getValue(TaintFibresBlock.VARIANT) == 0
                || ground.is(TC4Modern.TAINT.get()) && ground.getValue(TaintBlock.VARIANT) == 1;
            // The crowding check looks 24 blocks out horizontally and 8 vertically. The usual
            // monster spawn rules must still pass as well.
            return support && level.getBiome(pos).is(TaintBiomes.TAINTED_LAND)
                && level.getLevel().getEntitiesOfClass(Taintacle.class, new AABB(pos).inflate(24, 8, 24)).isEmpty()
                && Monster.checkMonsterSpawnRules(type, level, reason, pos, random);
        }, RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }
}
