/*
 * Registers the bath content (bath salts, Sanity Soap, a tallow block, and the Arcane Spa block
 * with its block entity and menu) and binds fluid and item capabilities for the custom buckets and
 * the spa. The holders are created up front with fixed ids, and the mod-bus handlers later supply
 * the actual instances under those ids. The soap drives a timed use: onUseTick forces release near
 * the end of the use, and releaseUsing consumes one soap, plays client visuals, then on the server
 * rolls to remove one sticky warp and clears all temporary warp. Both client callbacks are public,
 * reassignable no-op lambdas by default.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Baths and salts: wash sticky warp away (better when Warded or in pure water). */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class Hygiene {

    /** Client soap visuals. */
    public static java.util.function.BiConsumer<net.minecraft.world.entity.player.Player, Boolean>
            soapEffects = (p, finished) -> {};

    /** Client pure-water bubble particles. */
    public static java.util.function.BiConsumer<net.minecraft.world.level.Level,
            net.minecraft.core.BlockPos> pureBubbles = (l, p) -> {};

    /**
     * Only binds the id; get() resolves once register has supplied the item below.
     */
    public static final DeferredHolder<Item, Item> SALTS = DeferredHolder.create(
        Registries.ITEM, AlchemyContent.id("bath_salts"));

    /** Sanity Soap — hold use for a 10 s bath. */
    public static final DeferredHolder<Item, Item> SOAP = DeferredHolder.create(
        Registries.ITEM, AlchemyContent.id("sanity_soap"));

    /** Tallow block. */
    public static final DeferredHolder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.Block>
        TALLOW = DeferredHolder.create(net.minecraft.core.registries.Registries.BLOCK,
            AlchemyContent.id("tallow_block"));

    /** Arcane Spa: fluid tank plus inventory. */
    public static final DeferredHolder<net.minecraft.world.level.block.Block, SpaBlock> SPA =
        DeferredHolder.create(net.minecraft.core.registries.Registries.BLOCK,
            AlchemyContent.id("arcane_spa"));
    /**
     * Block, block entity type and menu all use the id arcane_spa, which does not clash because
     * each lives in a different registry.
     */
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>,
            net.minecraft.world.level.block.entity.BlockEntityType<SpaEntity>> SPA_ENTITY =
        DeferredHolder.create(net.minecraft.core.registries.Registries.BLOCK_ENTITY_TYPE,
            AlchemyContent.id("arcane_spa"));
    public static final DeferredHolder<net.minecraft.world.inventory.MenuType<?>,
            net.minecraft.world.inventory.MenuType<SpaMenu>> SPA_MENU =
        DeferredHolder.create(net.minecraft.core.registries.Registries.MENU,
            AlchemyContent.id("arcane_spa"));

    /**
     * Each event.register call only runs its consumer when the event is for that registry, so the
     * SPA.get() and TALLOW.get() calls in the item and block-entity consumers depend on the block
     * registry being processed first.
     */
    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(net.minecraft.core.registries.Registries.BLOCK, h -> {
            // requiresCorrectToolForDrops means breaking the spa without the proper tool yields no
            // drop.
            h.register(SPA.getId(), new SpaBlock(
                net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .strength(3.0f, TC4SoundTypes.res(25.0f))
                    .sound(net.minecraft.world.level.block.SoundType.STONE).requiresCorrectToolForDrops()));
            h.register(TALLOW.getId(), new net.minecraft.world.level.block.Block(
                net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .strength(2.0f, TC4SoundTypes.res(10.0f))
                    .sound(net.minecraft.world.level.block.SoundType.STONE).requiresCorrectToolForDrops()));
        });
        event.register(Registries.ITEM, h -> {
            h.register(SALTS.getId(), new Item(new Item.Properties()) {
                // Dropped salts despawn quickly.
                @Override
                public int getEntityLifespan(ItemStack s, net.minecraft.world.level.Level l) {
                    // Ticks at 20 per second; far shorter than the vanilla default of 6000 ticks
                    // for dropped items.
                    return 200; // 10 s
                }
            });
            h.register(SOAP.getId(), new Soap());
            // Block items wrap the already-registered block instances, so they place the same
            // block the holder returns.
            h.register(SPA.getId(), new net.minecraft.world.item.BlockItem(SPA.get(), new Item.Properties()));
            h.register(TALLOW.getId(), new net.minecraft.world.item.BlockItem(TALLOW.get(), new Item.Properties()));
        });
        // Arcane Spa block-entity + its menu.
        event.register(net.minecraft.core.registries.Registries.BLOCK_ENTITY_TYPE,
            h -> h.register(SPA_ENTITY.getId(),
                net.minecraft.world.level.block.entity.BlockEntityType.Builder
                    .of(SpaEntity::new, SPA.get()).build(null)));
        // VANILLA_SET keeps the menu type enabled without any extra feature flag.
        event.register(net.minecraft.core.registries.Registries.MENU,
            h -> h.register(SPA_MENU.getId(), new net.minecraft.world.inventory.MenuType<>(
                SpaMenu::new, net.minecraft.world.flag.FeatureFlags.VANILLA_SET)));
    }

    /**
     * Our pure-water/liquid-death buckets act as plain fluid buckets by capability
     * (so the Arcane Spa tank fills/drains with them).
     */
    @SubscribeEvent
    static void capabilities(net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent event) {
        // Each bucket gets its own provider lambda capturing that bucket, so one loop covers both
        // fluids.
        for (var bucket : java.util.List.of(PureWater.BUCKET.get(), LiquidDeath.BUCKET.get())) {
            event.registerItem(
                net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.ITEM,
                (stack, ctx) -> new net.neoforged.neoforge.fluids.capability
                        .wrappers.FluidBucketWrapper(stack) {
                    @Override
                    public net.neoforged.neoforge.fluids.FluidStack getFluid() {
                        // Reports a full 1000 mB only while the stack is still this bucket; once
                        // draining swaps the container, it reports EMPTY. The identity check on
                        // bucket picks pure water versus liquid death.
                        return container.is(bucket)
                            ? new net.neoforged.neoforge.fluids.FluidStack(
                                  bucket == PureWater.BUCKET.get()
                                      ? PureWater.FLUID.get() : LiquidDeath.FLUID.get(), 1000)
                            : net.neoforged.neoforge.fluids.FluidStack.EMPTY;
                    }
                }, bucket);
        }

        // Fluid access to the Arcane Spa from all sides except the top; item access from all sides.
        event.registerBlockEntity(
            net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.BLOCK,
            SPA_ENTITY.get(), (be, side) -> side == Direction.UP ? null : be.tank);
        // SidedInvWrapper needs a concrete side, so a sideless (null) query is treated as a query
        // from below.
        event.registerBlockEntity(
            net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK,
            SPA_ENTITY.get(), (be, side) -> new net.neoforged.neoforge.items.wrapper
                .SidedInvWrapper(be, side == null ? Direction.DOWN : side));
    }

    /**
     * Sanity Soap — hold USE for a 10 s "lather". When the bath completes the
     * soap is spent, temporary warp is cleared, and you roll to shake one sticky
     * warp off (better when Warded or standing in pure water).
     */
    public static final class Soap extends Item {
        /**
         * No stack-size or durability settings, so soap stacks like a plain item and each
         * completed bath uses one.
         */
        Soap() { super(new Item.Properties()); }
        /**
         * onUseTick receives remaining counting down from this 200, and both hooks below hardcode
         * the same 200, so the three values must change together.
         */
        @Override public int getUseDuration(ItemStack s, net.minecraft.world.entity.LivingEntity e) { return 200; }
        @Override public net.minecraft.world.item.UseAnim getUseAnimation(ItemStack s) {
            // BLOCK shows the shield-raising pose while lathering.
            return net.minecraft.world.item.UseAnim.BLOCK;
        }

        @Override
        public net.minecraft.world.InteractionResultHolder<ItemStack> use(
                net.minecraft.world.level.Level level,
                net.minecraft.world.entity.player.Player player,
                net.minecraft.world.InteractionHand hand) {
            // Starting the use is what makes onUseTick and releaseUsing run; consume reports
            // success while leaving the stack unchanged.
            player.startUsingItem(hand);
            return net.minecraft.world.InteractionResultHolder.consume(player.getItemInHand(hand));
        }

        @Override
        public void onUseTick(net.minecraft.world.level.Level level,
                net.minecraft.world.entity.LivingEntity entity,
                ItemStack stack, int remaining) {
            if (!(entity instanceof net.minecraft.world.entity.player.Player player)) return;
            // Example: remaining 4 gives passed 196, which exceeds 195 and forces release, so the
            // bath ends before the duration expires.
            int passed = 200 - remaining;
            // Conclude a few ticks before the use duration runs out.
            if (passed > 195) player.releaseUsingItem();                 // bath done
            // Runs on every client tick of the use with finished set to false, including the tick
            // that triggers release.
            if (level.isClientSide) soapEffects.accept(player, false); // client effects
        }

        @Override
        public void releaseUsing(ItemStack stack, net.minecraft.world.level.Level level,
                net.minecraft.world.entity.LivingEntity entity, int remaining) {
            if (!(entity instanceof net.minecraft.world.entity.player.Player player)) return;
            // Letting go early, for example with remaining 10 (passed 190), returns here with
            // nothing consumed and no effect.
            if (200 - remaining <= 195) return;     // not a completed soak
            // Shrinks on both sides; the client then shows its finished visuals and stops, while
            // the server continues to apply the warp changes.
            stack.shrink(1);
            if (level.isClientSide) { soapEffects.accept(player, true); return; }
            // Shake off sticky warp and clear temporary warp. Better when Warded or
            // standing in pure water.
            float chance = 0.33f;
            // Base chance 0.33; Warded gives 0.58, and Warded while standing in pure water gives
            // 0.83.
            if (player.hasEffect(WarpEffects.WARP_WARD)) chance += 0.25f;
            // Checks the block at the player's feet position, so standing in a pure-water source
            // or flow counts.
            if (level.getBlockState(player.blockPosition()).is(PureWater.BLOCK.get())) chance += 0.25f;
            // A single roll per bath, and the positive check keeps sticky warp from going below
            // zero here.
            if (level.random.nextFloat() < chance
                    && PlayerWarp.load(player).get(WarpState.Kind.STICKY) > 0)
                PlayerWarp.add(player, WarpState.Kind.STICKY, -1);
            // Reloads after the possible sticky change; subtracting the full amount zeroes
            // temporary warp regardless of the roll.
            int temp = PlayerWarp.load(player).get(WarpState.Kind.TEMPORARY);
            if (temp > 0) PlayerWarp.add(player, WarpState.Kind.TEMPORARY, -temp);
        }
    }
}
