package dev.dalmetec.tc4modern;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * Registers the pech, its hex blast, its trade menu, the focus its wand carries and the ancient
 * coin it drops. On the mod bus, where the registration and attribute events fire.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class PechContent {
    private PechContent() {
    }

    /**
     * Holders created from their ids; each resolves once register() below has added an object
     * under the same id.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PechEntity>> PECH =
            DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("pech"));
    public static final DeferredHolder<EntityType<?>, EntityType<PechBlast>> BLAST =
            DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("pech_blast"));
    public static final DeferredHolder<MenuType<?>, MenuType<PechMenu>> MENU =
            DeferredHolder.create(Registries.MENU, AlchemyContent.id("pech"));
    public static final DeferredItem<Item> FOCUS = DeferredItem.createItem(AlchemyContent.id("focus_pech"));
    public static final DeferredItem<Item> COIN = DeferredItem.createItem(AlchemyContent.id("coin"));

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            // The audit expects the pech's eyes at 1.188 blocks.
            helper.register(PECH.getId(), EntityType.Builder.of(PechEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.4F).eyeHeight(1.188F).clientTrackingRange(8).build(PECH.getId().toString()));
            helper.register(BLAST.getId(), EntityType.Builder.<PechBlast>of(PechBlast::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F).clientTrackingRange(4).updateInterval(10).build(BLAST.getId().toString()));
        });
        // The client reads the pech's entity id from the buffer the server writes when it opens
        // the menu, so both sides trade with the same pech.
        event.register(Registries.MENU, helper -> helper.register(MENU.getId(), IMenuTypeExtension.create(
                (id, inventory, buffer) -> new PechMenu(id, inventory,
                        inventory.player.level().getEntity(buffer.readInt()) instanceof PechEntity pech ? pech : null))));
        event.register(Registries.ITEM, helper -> {
            helper.register(FOCUS.getId(), new Focus());
            helper.register(COIN.getId(), new Item(new Item.Properties()));
            helper.register(AlchemyContent.id("pech_spawn_egg"),
                    new DeferredSpawnEggItem(PECH, 0x154A17, 0x0E3D0B, new Item.Properties()));
        });
    }

    @SubscribeEvent
    static void attributes(EntityAttributeCreationEvent event) {
        event.put(PECH.get(), PechEntity.attributes().build());
    }

    /** Natural spawns follow PechEntity.canSpawn: magical ground, monster rules, few pechs near. */
    @SubscribeEvent
    static void spawns(RegisterSpawnPlacementsEvent event) {
        event.register(PECH.get(), SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                PechEntity::canSpawn, RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * The pech's focus. On a player's wand it casts the same hex blast a pech casts, one level
     * stronger per potency upgrade.
     */
    public static final class Focus extends FociContent.Focus {
        private static final AspectList COST = new AspectList().add(Aspect.ENTROPY, 5).add(Aspect.EARTH, 5).add(Aspect.WATER, 5);

        @Override
        public AspectList getVisCost(ItemStack focus) {
            return COST;
        }

        @Override
        public int getActivationCooldown(ItemStack focus) {
            return 250;
        }

        @Override
        public String getSortingHelperBase() {
            return "PE";
        }

        @Override
        public int getFocusColor(ItemStack focus) {
            return 0x154A17;
        }

        @Override
        public boolean onFocusRightClick(ItemStack wand, Level level, Player player) {
            // The blast is cast only on the server; the swing below runs on both sides.
            if (!level.isClientSide && FociContent.consumeAllVis(wand, player, getVisCost(wand), true)) {
                PechBlast blast = new PechBlast(level, player, 1 + FociContent.getFocusPotency(wand), 0, false);
                blast.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 1.5F, 1.0F);
                level.addFreshEntity(blast);
                level.playSound(null, player.blockPosition(), PechEntity.sound("ice"), SoundSource.PLAYERS,
                        0.4F, 1.0F + level.random.nextFloat() * 0.1F);
            }
            player.swing(InteractionHand.MAIN_HAND);
            return true;
        }
    }
}
