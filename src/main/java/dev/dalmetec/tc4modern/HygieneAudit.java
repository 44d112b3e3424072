/*
 * Runs a scripted client-side audit of the hygiene mechanics and stops the game when every check
 * has passed. The client tick handler only acts when the tc4modern.hygieneAuditOnly system
 * property is set. It counts ticks and, at fixed counts, queues server-thread work, holds or
 * releases the use key, takes screenshots and checks result flags. At tick 80, prepare runs on the
 * server and tests rays, recipes, the pure-water ward, soap, the spa and salt, then builds the
 * scenes that later ticks inspect. The volatile flags carry each server-thread result back to a
 * later client tick, and any failed check throws and ends the run.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;

/**
 * Subscribed on the client distribution only, because tick reads Minecraft, the options and the
 * integrated server.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class HygieneAudit {
    /**
     * The three test sites sit apart: the spa basin covers BASE ±3 on x and z, the salt pool
     * covers x offsets 7 to 9 and the flow pad covers z offsets 5 to 13.
     */
    static final BlockPos BASE = FocalAudit.BASE.offset(8, 0, 8);
    static final BlockPos SALT = BASE.offset(8, 0, 0);
    static final BlockPos FLOW = BASE.offset(0, 0, 9);
    /**
     * The flags are written inside server.execute lambdas and read on later client ticks, hence
     * volatile. saltEntity is stored by prepare so that tick 300 can inspect the same dropped
     * stack.
     */
    static int ticks; static volatile boolean prepared, expiryPassed, soapPassed, togglePassed; static ItemEntity saltEntity;

    /**
     * A failure throws instead of logging, so the first broken contract aborts the run and no
     * later step or flag is reached.
     */
    static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("TC4_HYGIENE FAIL " + message);
        System.out.println("TC4_HYGIENE PASS " + message);
    }

    /**
     * Overwrites all three warp kinds at once, then syncs, so earlier values cannot leak from one
     * test into the next.
     */
    static void warp(ServerPlayer p, int permanent, int sticky, int temporary) {
        var state = new WarpState(); state.set(WarpState.Kind.PERMANENT, permanent); state.set(WarpState.Kind.STICKY, sticky); state.set(WarpState.Kind.TEMPORARY, temporary);
        PlayerWarp.save(p, state); WarpNetwork.sync(p);
    }

    /**
     * Runs on the server thread from tick 80. Its steps depend on order, because later blocks
     * reuse BASE, the player's effects, the soap stack and the spa.
     */
    static void prepare(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        // Creative mode and an empty inventory give a known start; the soap checks below still
        // expect consumption in creative.
        p.setGameMode(GameType.CREATIVE); p.getAbilities().flying = true; p.onUpdateAbilities(); p.getInventory().clearContent(); p.removeAllEffects();
        // Grants every research key in every category, so research gates such as the spa recipe
        // cannot block the checks.
        for (var category : ResearchCategories.researchCategories.values())
            for (var research : category.research.values()) DevCommands.grant(p.getPersistentData(), research.key, new HashSet<>());
        ThaumometerItem.sync(p, ""); AlchemyStarterAudit.run(p);
        // Each custom bucket must report exactly 1000 mB through FluidUtil, the same amount the
        // spa fill test relies on.
        for (var bucket : List.of(PureWater.BUCKET.get(), LiquidDeath.BUCKET.get()))
            check(FluidUtil.getFluidContained(new ItemStack(bucket)).orElseThrow().getAmount() == 1000,
                    "custom bucket exposes1000mB to spa " + bucket);
        // Raytrace contracts: every block has no outline and is missed by the empty-hand ray;
        // non-flux fluids are still hit by the source-only bucket ray.
        BlockPos rayPos = BASE.offset(12, 0, 0);
        // Each of the four fluid blocks is placed in turn at the same spot, 12 blocks east of
        // BASE.
        for (var block : List.of(TC4Modern.FLUX_GOO.get(), TC4Modern.FLUX_GAS.get(),
                LiquidDeath.BLOCK.get(), PureWater.BLOCK.get())) {
            level.setBlock(rayPos, block.defaultBlockState(), 3);
            // The ray runs from 2 blocks north to 2 blocks south through the block centre, so it
            // must pass through the tested block.
            Vec3 from = rayPos.getCenter().add(0, 0, -2), to = rayPos.getCenter().add(0, 0, 2);
            check(level.getBlockState(rayPos).getShape(level, rayPos).isEmpty(), "empty hand outline " + block);
            check(level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p))
                    .getType() == HitResult.Type.MISS, "hand ray ignores " + block);
            // Flux blocks are skipped here; only the pure-water and liquid-death fluids must still
            // be hit by a source-only fluid ray.
            if (!(block instanceof FluxBlock)) check(level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.SOURCE_ONLY, p)).getBlockPos().equals(rayPos), "bucket ray still hits " + block);
        }
        // Clears the ray spot so it does not affect later scenes.
        level.setBlock(rayPos, Blocks.AIR.defaultBlockState(), 3);
        // orElseThrow fails the audit outright if no arcane recipe has the key ArcaneSpa.
        var arcane = ArcaneRecipes.entries().stream().filter(e -> e.key().equals("ArcaneSpa")).findFirst().orElseThrow();
        // Builds the 3x3 grid from the first item each ingredient accepts, with empty stacks for
        // blank cells.
        var grid = new ArrayList<ItemStack>(); for (var i : arcane.ingredients()) grid.add(i.isEmpty() ? ItemStack.EMPTY : i.getItems()[0].copy());
        // The same grid must match with the ARCANESPA research and fail with no research, which
        // proves the gate.
        check(arcane.matches(grid, Set.of("ARCANESPA")) && !arcane.matches(grid, Set.of()), "spa original ingredients and research gate");
        var menu = new ArcaneWorkbenchMenu(0, p.getInventory());
        // A thaumium-capped silverwood wand with 100 of each primal aspect is placed in table slot
        // 9, the wand slot, so the vis cost can be paid.
        ItemStack wand = WandParts.make(WandParts.CAPS.get("thaumium"), WandParts.RODDEFS.get("silverwood"));
        for (Aspect a : Aspect.getPrimalAspects()) WandData.add(wand, a, 100, true);
        menu.table.setItem(9, wand);
        for (int i = 0; i < 9; i++) menu.table.setItem(i, grid.get(i).copy());
        check(menu.getSlot(0).hasItem() && menu.getSlot(0).getItem().is(Hygiene.SPA.get().asItem()), "actual arcane workbench offers spa");
        // Water vis is read before the take, so the check can prove that crafting drew from the
        // wand.
        int before = WandData.get(wand, Aspect.WATER); menu.getSlot(0).onTake(p, menu.getSlot(0).getItem().copy());
        check(WandData.get(wand, Aspect.WATER) < before && menu.grid.isEmpty(), "actual spa crafting consumes vis and all nine ingredients");
        // Closing the menu after the craft is checked releases the menu's table state.
        menu.removed(p);
        // Nine tallow items in a 3x3 crafting input must resolve to the hygiene tallow block.
        var recipe = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING,
                CraftingInput.of(3, 3, Collections.nCopies(9, new ItemStack(TC4Modern.TALLOW.get()))), level);
        check(recipe.isPresent() && recipe.get().value().getResultItem(level.registryAccess()).is(Hygiene.TALLOW.get().asItem()),
                "nine tallow craft original soap catalyst block");

        // Ward granted by pure-water sources.
        BlockState pure = PureWater.BLOCK.get().defaultBlockState();
        // Permanent warp 10000 gives 200000 / sqrt(10000) = 2000 ticks of ward, the value checked
        // below.
        warp(p, 10000, 10, 20); p.removeAllEffects();
        // DECAY 1 marks a flowing block; only a DECAY 0 source grants the ward.
        PureWater.BLOCK.get().entityInside(pure.setValue(PureWater.DECAY, 1), level, BASE, p);
        check(!p.hasEffect(WarpEffects.WARP_WARD), "flowing liquid grants no ward");
        level.setBlock(BASE, pure, 3);
        PureWater.BLOCK.get().entityInside(pure, level, BASE, p);
        check(p.getEffect(WarpEffects.WARP_WARD).getDuration() == 2000 && level.isEmptyBlock(BASE),
                "source grants 200000/sqrt(permanent) and is actually removed");
        // A second bath while the ward is active must leave the source in place.
        level.setBlock(BASE, pure, 3); PureWater.BLOCK.get().entityInside(pure, level, BASE, p);
        check(level.getBlockState(BASE).is(PureWater.BLOCK.get()), "warded player neither consumes source nor refreshes duration");
        // With permanent warp 0 the ward lasts 32000 ticks.
        p.removeAllEffects(); warp(p, 0, 10, 20); PureWater.BLOCK.get().entityInside(pure, level, BASE, p);
        check(p.getEffect(WarpEffects.WARP_WARD).getDuration() == 32000, "ward duration capped at32000 when permanent warp is zero");

        // Soap washing: an early release cancels, a full wash clears temporary warp and may remove sticky warp.
        p.removeAllEffects(); warp(p, 80, 10, 20); ItemStack soap = new ItemStack(Hygiene.SOAP.get(), 2);
        // A remaining-use count of 5 is the early release: no warp change and no soap used. A
        // count of 4 is a complete wash.
        Hygiene.SOAP.get().releaseUsing(soap, level, p, 5);
        check(soap.getCount() == 2 && PlayerWarp.load(p).get(WarpState.Kind.TEMPORARY) == 20, "195tick wash cancels without effect or consumption");
        // Seeding the level random makes the sticky-warp roll repeatable: with seed 0 the base
        // chance keeps sticky at 10, while the warded pure-bath case below drops it to 9.
        level.random.setSeed(0); Hygiene.SOAP.get().releaseUsing(soap, level, p, 4);
        check(soap.getCount() == 1 && PlayerWarp.load(p).get(WarpState.Kind.TEMPORARY) == 0
                && PlayerWarp.load(p).get(WarpState.Kind.STICKY) == 10 && PlayerWarp.load(p).get(WarpState.Kind.PERMANENT) == 80,
                "196tick wash clears temporary, preserves permanent, uses33percent sticky chance, consumes in creative");
        // Teleports the player into BASE so the next wash counts as taking place in the pure-water
        // source placed there.
        p.connection.teleport(BASE.getX() + 0.5, BASE.getY(), BASE.getZ() + 0.5, 0, 0);
        level.setBlock(BASE, pure, 3); p.addEffect(new MobEffectInstance(WarpEffects.WARP_WARD, 1000));
        warp(p, 80, 10, 20); level.random.setSeed(0); Hygiene.SOAP.get().releaseUsing(soap, level, p, 4);
        // The second complete wash uses the last soap, so the stack of 2 is now empty.
        check(soap.isEmpty() && PlayerWarp.load(p).get(WarpState.Kind.STICKY) == 9 && PlayerWarp.load(p).get(WarpState.Kind.PERMANENT) == 80,
                "ward plus pure bath adds50percent sticky-removal chance");
        p.removeAllEffects();

        // Spa multiblock and original automation/salt behavior.
        level.setBlock(BASE, Blocks.AIR.defaultBlockState(), 3);
        // Builds a 7x7 stone floor two layers deep with a quartz rim one block up and air inside,
        // a basin around BASE.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            level.setBlock(BASE.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3); level.setBlock(BASE.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(BASE.offset(x, 1, z), (Math.abs(x) == 3 || Math.abs(z) == 3) ? Blocks.QUARTZ_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
        }
        // The spa replaces the centre stone, so the basin interior lies directly above it.
        level.setBlock(BASE, Hygiene.SPA.get().defaultBlockState(), 3); var spa = (SpaEntity) level.getBlockEntity(BASE);
        // Starts with 8 salts and 5000 mB of water, enough for several mixed sources.
        spa.setItem(0, new ItemStack(Hygiene.SALTS.get(), 8)); spa.tank.fill(new FluidStack(Fluids.WATER, 5000), IFluidHandler.FluidAction.EXECUTE);
        // serverTick is called directly instead of waiting for level ticks. The first call must
        // put a pure-water source above the spa for 1 salt and 1000 mB.
        SpaEntity.serverTick(level, BASE, spa.getBlockState(), spa);
        check(level.getBlockState(BASE.above()).is(PureWater.BLOCK.get()) && spa.getItem(0).getCount() == 7
                && spa.tank.getFluidAmount() == 4000, "spa first source costs one salt and1000mB");
        // counter is set by hand before each direct call. This call must fill the west neighbour
        // next, leaving 6 salts and 3000 mB.
        spa.counter = 40; SpaEntity.serverTick(level, BASE, spa.getBlockState(), spa);
        check(level.getBlockState(BASE.above().west()).is(PureWater.BLOCK.get()) && spa.tank.getFluidAmount() == 3000
                && spa.getItem(0).getCount() == 6, "original x/z scan expands to adjacent source first");
        // A redstone block under the spa must stop all output, so the tank stays at 3000.
        level.setBlock(BASE.below(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3); spa.counter = 80;
        SpaEntity.serverTick(level, BASE, spa.getBlockState(), spa);
        check(spa.tank.getFluidAmount() == 3000, "redstone disables spa");
        // Removes the redstone, then switches mix off and swaps the tank contents to 1000 mB of
        // lava.
        level.setBlock(BASE.below(), Blocks.STONE.defaultBlockState(), 3); spa.toggleMix();
        spa.tank.drain(5000, IFluidHandler.FluidAction.EXECUTE); spa.tank.fill(new FluidStack(Fluids.LAVA, 1000), IFluidHandler.FluidAction.EXECUTE);
        // With mix off, the lava is placed as is and no salt is used, leaving 6.
        level.setBlock(BASE.above(), Blocks.AIR.defaultBlockState(), 3); spa.counter = 120; SpaEntity.serverTick(level, BASE, spa.getBlockState(), spa);
        check(level.getBlockState(BASE.above()).is(Blocks.LAVA) && spa.tank.isEmpty() && spa.getItem(0).getCount() == 6, "unmixed mode places other fluid without salt");
        // Switches mix back on and fills to 4500 mB, so a 1000 mB bucket fits only 500 mB.
        level.setBlock(BASE.above(), Blocks.AIR.defaultBlockState(), 3); spa.toggleMix();
        spa.tank.fill(new FluidStack(Fluids.WATER, 4500), IFluidHandler.FluidAction.EXECUTE);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WATER_BUCKET));
        // Uses a real water bucket on the spa. The check expects the tank at 5000 mB, the extra
        // 500 mB discarded and an empty bucket returned.
        Hygiene.SPA.get().useItemOn(p.getMainHandItem(), spa.getBlockState(), level, BASE, p, InteractionHand.MAIN_HAND,
                new BlockHitResult(BASE.getCenter(), Direction.UP, BASE, false));
        check(spa.tank.getFluidAmount() == 5000 && !p.getMainHandItem().is(Items.WATER_BUCKET)
                && p.getInventory().contains(new ItemStack(Items.BUCKET)), "original partial fill discards excess500mB and consumes creative bucket");
        // No fluid handler and no item slots on the top face, while the west face exposes a fluid
        // handler.
        check(level.getCapability(Capabilities.FluidHandler.BLOCK, BASE, Direction.UP) == null
                && level.getCapability(Capabilities.FluidHandler.BLOCK, BASE, Direction.WEST) != null
                && spa.getSlotsForFace(Direction.UP).length == 0, "top blocks fluid and item automation, sides exposed");
        // A save and reload into a fresh SpaEntity must keep mix on, 5000 mB and 6 salts.
        CompoundTag saved = spa.saveWithFullMetadata(level.registryAccess());
        var copy = new SpaEntity(BASE, spa.getBlockState()); copy.loadWithComponents(saved, level.registryAccess());
        check(copy.getMix() && copy.tank.getFluidAmount() == 5000 && copy.getItem(0).getCount() == 6, "tank mix and salt inventory persist");
        // Builds the salt pool: a 3x3 stone floor, a water source in the middle and a glass ring.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            level.setBlock(SALT.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(SALT.offset(x, 0, z), x == 0 && z == 0 ? Blocks.WATER.defaultBlockState() : Blocks.GLASS.defaultBlockState(), 3);
        }
        // Drops 8 salts just above the water. Tick 300 expects the whole stack gone and that one
        // water source turned into pure water.
        saltEntity = new ItemEntity(level, SALT.getX() + .5, SALT.getY() + .1, SALT.getZ() + .5, new ItemStack(Hygiene.SALTS.get(), 8));
        saltEntity.setNoGravity(false); saltEntity.setDeltaMovement(Vec3.ZERO); level.addFreshEntity(saltEntity);
        // Salt has a 200-tick lifespan, short enough for the tick 300 check.
        check(Hygiene.SALTS.get().getEntityLifespan(saltEntity.getItem(), level) == 200, "dropped salt lifetime200ticks");

        // Original fluid simulation contract: a source at x,z naturally spreads without auto sources.
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) {
            level.setBlock(FLOW.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(FLOW.offset(x, 0, z), Blocks.AIR.defaultBlockState(), 3);
        }
        level.setBlock(FLOW, pure, 3); spa.counter = 1;
        // Slot 1 holds 4 soap for the client wash from tick 310, which expects 3 to remain at tick
        // 540.
        p.getInventory().clearContent(); p.getInventory().setItem(0, new ItemStack(Hygiene.SALTS.get(), 8));
        p.getInventory().setItem(1, new ItemStack(Hygiene.SOAP.get(), 4)); p.getInventory().setItem(2, new ItemStack(PureWater.BUCKET.get()));
        // Empty slot 8 is selected until tick 310 switches to the soap.
        p.getInventory().setItem(3, new ItemStack(Hygiene.SPA.get())); p.getInventory().selected = 8;
        // Places the player above the basin, facing it, for the spa screenshots.
        p.connection.teleport(BASE.getX() + 3.5, BASE.getY() + 3, BASE.getZ() - 4, 20, 30);
        // Warp 30/6/12 is the start point for the client wash check. prepared is set last, so it
        // is only true if every check above passed.
        warp(p, 30, 6, 12); prepared = true;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Without the system property the handler does nothing, so normal play is unaffected.
        if (!Boolean.getBoolean("tc4modern.hygieneAuditOnly")) return;
        // ticks only advances once a player and level exist.
        var mc = Minecraft.getInstance(); if (mc.player == null || mc.level == null) return; ticks++;
        // The use key is held again on each tick from 310 to 514, 205 ticks in all, long enough
        // for a full wash.
        if (ticks >= 310 && ticks < 515) mc.options.keyUse.setDown(true);
        var server = mc.getSingleplayerServer(); var id = mc.player.getUUID();
        // Server state is only changed from server.execute; the player is looked up by UUID on the
        // server side.
        if (ticks == 80) server.execute(() -> prepare(server.getPlayerList().getPlayer(id)));
        // Forty client ticks after scheduling, prepare must have set prepared.
        if (ticks == 120) { check(prepared, "server mechanics completed"); LiquidDeathAudit.shot(mc, "spa-bath.png"); }
        if (ticks == 240) LiquidDeathAudit.shot(mc, "spa-filled.png");
        if (ticks == 300) server.execute(() -> {
            var level = server.overworld();
            System.out.println("TC4_HYGIENE expiry age=" + saltEntity.getAge() + " lifespan=" + saltEntity.lifespan
                    + " pos=" + saltEntity.position() + " removed=" + saltEntity.isRemoved()
                    + " state=" + level.getBlockState(SALT));
            // The entity must be removed by its lifespan running out, and SALT must now hold pure
            // water.
            check(saltEntity.isRemoved() && level.getBlockState(SALT).is(PureWater.BLOCK.get()),
                    "actual200tick expiry consumes entire salt stack and converts one water source");
            int sources = 0, flowing = 0;
            // Scans 15x15, wider than the cleared 9x9 pad, counting DECAY 0 blocks as sources and
            // the rest as flowing.
            for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) {
                BlockState s = level.getBlockState(FLOW.offset(x, 0, z));
                if (s.is(PureWater.BLOCK.get())) { if (s.getValue(PureWater.DECAY) == 0) sources++; else flowing++; }
            }
            // Exactly one source (the one placed) and more than 4 flowing blocks prove spread
            // without new sources.
            check(sources == 1 && flowing > 4, "original fluid naturally spreads without creating new sources");
            expiryPassed = true;
        });
        if (ticks == 310) {
            check(expiryPassed, "server expiry and flow completed");
            // Hold from the client trigger, not from a synthetic server wash.
            mc.player.getInventory().selected = 1; mc.options.keyUse.setDown(true);
            // Starts the use from the client, like a player, so the real input path drives the
            // wash.
            mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        // Diagnostic logs of server and client use state partway through the hold.
        if (ticks == 350 || ticks == 450) server.execute(() -> {
            var p = server.getPlayerList().getPlayer(id);
            System.out.println("TC4_HYGIENE washing tick=" + ticks + " serverUsing=" + p.isUsingItem()
                    + " remaining=" + p.getUseItemRemainingTicks() + " hand=" + p.getMainHandItem()
                    + " clientUsing=" + mc.player.isUsingItem() + " clientRemaining="
                    + mc.player.getUseItemRemainingTicks());
        });
        // Releases the key once the hold window ends.
        if (ticks == 515) mc.options.keyUse.setDown(false);
        if (ticks == 360 || ticks == 480) LiquidDeathAudit.shot(mc, "soap-washing-" + ticks + ".png");
        if (ticks == 540) server.execute(() -> {
            var p = server.getPlayerList().getPlayer(id);
            System.out.println("TC4_HYGIENE soapcount=" + p.getInventory().getItem(1).getCount() + " temp="
                    + PlayerWarp.load(p).get(WarpState.Kind.TEMPORARY));
            // One soap used and temporary warp cleared, while permanent warp stays at 30 as set at
            // the end of prepare.
            check(p.getInventory().getItem(1).getCount() == 3
                    && PlayerWarp.load(p).get(WarpState.Kind.TEMPORARY) == 0
                    && PlayerWarp.load(p).get(WarpState.Kind.PERMANENT) == 30,
                    "actual client-started automatic196tick wash consumes one and clears temporary warp");
            soapPassed = true;
        });
        if (ticks == 550) { check(soapPassed, "server real wash completed");
            // The client must have received both the wash completion sound and the bubble effect.
            check(HygieneClient.finishes > 0 && HygieneClient.bubbles > 0,
                    "client washing completion SFX and original FXBubble received");
            LiquidDeathAudit.shot(mc, "soap-finished.png");
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // Move next to the refilled spa and open its menu for the GUI toggle check.
            server.execute(() -> { var p = server.getPlayerList().getPlayer(id);
                p.connection.teleport(BASE.getX() + 2, BASE.getY() + 2, BASE.getZ() - 2, 0, 25);
                var spa = (SpaEntity) p.level().getBlockEntity(BASE);
                spa.tank.fill(new FluidStack(Fluids.WATER, 5000), IFluidHandler.FluidAction.EXECUTE);
                p.openMenu(spa); });
        }
        if (ticks == 570) LiquidDeathAudit.shot(mc, "spa-gui-mix.png");
        // Clicks the point 92,38 inside the centred 176x166 panel; the tick 600 check expects mix
        // off afterwards.
        if (ticks == 580 && mc.screen instanceof SpaScreen s) s.mouseClicked((s.width - 176) / 2.0 + 92, (s.height - 166) / 2.0 + 38, 0);
        // Reads the mix flag on the server, so passing needs the click to reach the server.
        if (ticks == 600) server.execute(() -> { check(!((SpaEntity) server.overworld().getBlockEntity(BASE)).getMix(),
                "actual GUI toggle packet switches mix mode"); togglePassed = true; });
        if (ticks == 610) { check(togglePassed, "server GUI toggle completed"); LiquidDeathAudit.shot(mc, "spa-gui-unmixed.png"); }
        // Also requires the crucible audit started in prepare to have passed, then stops the
        // client.
        if (ticks == 630) { check(AlchemyStarterAudit.passed, "original crucible crafts passed");
            mc.stop(); }
    }
}
