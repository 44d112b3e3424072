/*
 * Runs only when the tc4modern.reservoirAuditOnly system property is true, counting client ticks
 * once a player exists. At tick 100 setup runs on the integrated server thread, rebuilds the area
 * around BASE and makes checks 1 to 8. At tick 200 a second server task makes checks 9 to 12,
 * after the reservoir has had time to pull from the alembic. Ticks 215 to 235 run on the client:
 * renderer and item-model checks, a world screenshot, the inventory screen and its screenshot,
 * then a summary line and shutdown. Every result goes through check, which writes failures into
 * the shared failed field.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.util.Mth;

import thaumcraft.api.aspects.Aspect;

/**
 * Client-side audit of the essentia reservoir: builds a test area on the
 * integrated server, checks placement, capacity, suction, comparator output,
 * save/load, the recipe, wand turning, draining and the flux spill, then takes
 * screenshots of the world and the inventory.
 */
@net.neoforged.fml.common.EventBusSubscriber(modid = "tc4modern", value = net.neoforged.api.distmarker.Dist.CLIENT)
public final class ReservoirAudit {
    /**
     * Test area origin. RES is one block up and two south of it, so the alembic under RES sits at
     * BASE plus two in z.
     */
    static final net.minecraft.core.BlockPos BASE = new net.minecraft.core.BlockPos(800, 121, -90);
    static final net.minecraft.core.BlockPos RES = BASE.offset(0, 1, 2);  // above the alembic
    static final net.minecraft.core.BlockPos SHOW1 = BASE.offset(-2, 0, 2);
    static final net.minecraft.core.BlockPos SHOW2 = BASE.offset(2, 0, 2);
    static final net.minecraft.core.BlockPos BOOM = BASE.offset(6, 0, 6);
    static int ticks;
    /**
     * Holds the last failed label or exception text and stays null while everything passes. It is
     * volatile because server-thread tasks write it and the client tick reads it at tick 235.
     */
    static volatile String failed;

    /**
     * A later failure overwrites an earlier one, so the summary names only the most recent one;
     * every result is still printed.
     */
    static void check(boolean ok, String label) {
        if (!ok) failed = label;
        System.out.println("TC4_RESERVOIR " + (ok ? "PASS " : "FAIL ") + label);
    }

    /**
     * Returns null when there is no block entity at p, and throws ClassCastException for a block
     * entity of another type.
     */
    static EssentiaReservoir.ReservoirEntity at(net.minecraft.world.level.Level l, net.minecraft.core.BlockPos p) {
        return (EssentiaReservoir.ReservoirEntity) l.getBlockEntity(p);
    }

    /**
     * Simulates the player using a fresh reservoir item on the given face of block on, so the
     * reservoir lands in the neighbouring block on that side. The stack is put in the main hand
     * first so the use context refers to it.
     */
    static void place(net.minecraft.server.level.ServerPlayer p, net.minecraft.core.BlockPos on,
                      net.minecraft.core.Direction face) {
        var stack = new net.minecraft.world.item.ItemStack(EssentiaReservoir.ITEM.get());
        p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, stack);
        stack.useOn(new net.minecraft.world.item.context.UseOnContext(p,
            net.minecraft.world.InteractionHand.MAIN_HAND,
            new net.minecraft.world.phys.BlockHitResult(
                net.minecraft.world.phys.Vec3.atCenterOf(on), face, on, false)));
    }

    static void setup(net.minecraft.server.level.ServerPlayer p) {
        var l = p.server.overworld();
        if (p.level() != p.server.overworld()) {
            p.teleportTo(p.server.overworld(), BASE.getX(), BASE.getY(), BASE.getZ(), 0, 0);
        }
        p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        p.getInventory().clearContent();
        // pin noon so the screenshots don't depend on the time of day.
        l.setDayTime(6000);
        l.getEntitiesOfClass(net.minecraft.world.entity.Entity.class,
            new net.minecraft.world.phys.AABB(BASE).inflate(16))
            .stream().filter(e -> !(e instanceof net.minecraft.world.entity.player.Player)).forEach(net.minecraft.world.entity.Entity::discard);
        // Rebuilds a 17 by 15 by 7 box around BASE (x -8..8, z -4..10, y -1..5): smooth stone at y
        // -1 as the floor and air above. Flag 3 updates neighbours and sends the change to
        // clients.
        for (int x = -8; x <= 8; x++)
            for (int z = -4; z <= 10; z++)
                for (int y = -1; y < 6; y++)
                    l.setBlock(BASE.offset(x, y, z),
                        (y == -1 ? net.minecraft.world.level.block.Blocks.SMOOTH_STONE
                                 : net.minecraft.world.level.block.Blocks.AIR).defaultBlockState(), 3);

        // an alembic holding 20 ignis; the reservoir goes on top of it.
        l.setBlock(RES.below(), EssentiaDevices.ALEMBIC.get().defaultBlockState(), 3);
        var alembic = (AlembicEntity) l.getBlockEntity(RES.below());
        alembic.state.aspect = Aspect.FIRE;
        alembic.state.amount = 20;
        alembic.setChanged();

        // 1. placed on the alembic -> faces down.
        place(p, RES.below(), net.minecraft.core.Direction.UP);
        var r = at(l, RES);
        check(r != null && r.facing == net.minecraft.core.Direction.DOWN,
            "placed on the alembic it faces down " + (r == null ? null : r.facing));

        // 2. holds up to 256 essentia of any mix of aspects.
        r.addToContainer(Aspect.WATER, 30);
        r.addToContainer(Aspect.MAGIC, 10);
        // addToContainer returns what did not fit. After 30 water and 10 magic the reservoir holds
        // 40, so only 216 of the 300 air fit and 84 come back, leaving exactly 256.
        check(r.essentia.visSize() == 40 && r.addToContainer(Aspect.AIR, 300) == 84
                && r.essentia.visSize() == 256,
            "holds 256 essentia of any mix");

        // 3. suction 24, connectable only on the side it faces.
        r.essentia = new thaumcraft.api.aspects.AspectList().add(Aspect.WATER, 30);
        // The contents were just replaced with 30 water alone, and facing is DOWN, so only DOWN
        // should connect. The comparator check below expects floor(30/256*14)+1 = floor(1.64)+1 =
        // 2.
        check(r.getSuctionAmount(net.minecraft.core.Direction.DOWN) == 24
                && r.getMinimumSuction() == 24 && r.isConnectable(net.minecraft.core.Direction.DOWN)
                && !r.isConnectable(net.minecraft.core.Direction.UP),
            "suction 24 on its one connectable face");
        // 4. comparator
        check(l.getBlockState(RES).getAnalogOutputSignal(l, RES)
                == Mth.floor(30f / 256 * 14) + 1,
            "comparator output");
        // 5. NBT round trip
        var copy = new EssentiaReservoir.ReservoirEntity(RES, l.getBlockState(RES));
        // Saves the live entity with the level's registry access and loads it into a detached copy
        // at the same position. Only the serialized data can carry essentia and facing across.
        copy.loadWithComponents(r.saveWithoutMetadata(l.registryAccess()), l.registryAccess());
        check(copy.essentia.getAmount(Aspect.WATER) == 30 && copy.facing == net.minecraft.core.Direction.DOWN,
            "save/load keeps essentia and facing");

        // 6. the infusion recipe has instability 6 and matches its own components.
        l.setBlock(RES.above(3), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
        // orElseThrow raises if the recipe is missing. The exception leaves setup and is caught by
        // the tick task, which stores it in failed.
        var recipe = InfusionItemRecipes.all().stream()
            .filter(x -> x.key().equals("EssentiaReservoir")).findFirst().orElseThrow();
        // match must return the very same recipe object for its own components, its central item
        // and a research set holding ESSENTIARESERVOIR.
        check(recipe.instability() == 6 && InfusionItemRecipes.match(recipe.componentStacks(),
                new net.minecraft.world.item.ItemStack(recipe.central().get()),
                java.util.Set.of("ESSENTIARESERVOIR")) == recipe,
            "original infusion EssentiaReservoir");
        check(BasicsBookRecipes.researchIcon("ESSENTIARESERVOIR") != null, "research icon");

        // 7. two filled reservoirs for the screenshot.
        place(p, SHOW1.below(), net.minecraft.core.Direction.UP);
        var s1 = at(l, SHOW1);
        s1.addToContainer(Aspect.LIFE, 200);
        place(p, SHOW2.below(), net.minecraft.core.Direction.UP);
        var s2 = at(l, SHOW2);
        s2.addToContainer(Aspect.ENERGY, 60);
        s2.addToContainer(Aspect.ELDRITCH, 60);

        // 8. a filled reservoir to break later, the item in the hotbar and a
        // dropped stack for the renderer shots.
        place(p, BOOM.below(), net.minecraft.core.Direction.UP);
        at(l, BOOM).addToContainer(Aspect.POISON, 200);
        p.getInventory().setItem(0, new net.minecraft.world.item.ItemStack(EssentiaReservoir.ITEM.get()));

        // A floating stack half a block into BASE for the dropped-item render. It has zero motion
        // and no gravity, and it can never be picked up, so the creative player cannot collect it.
        var ent = new net.minecraft.world.entity.item.ItemEntity(l,
            BASE.getX() + 0.5, BASE.getY() + 0.4, BASE.getZ() + 0.5,
            new net.minecraft.world.item.ItemStack(EssentiaReservoir.ITEM.get()));
        ent.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        ent.setNoGravity(true);
        ent.setNeverPickUp();
        l.addFreshEntity(ent);

        // Places the view 2.5 blocks north of BASE at yaw 0, facing south toward the reservoirs,
        // pitched 15 degrees down.
        p.connection.teleport(BASE.getX() + 0.5, BASE.getY() + 1.2, BASE.getZ() - 2.5, 0, 15);
        p.containerMenu.broadcastChanges();
    }

    @net.neoforged.bus.api.SubscribeEvent
    static void tick(net.neoforged.neoforge.client.event.ClientTickEvent.Post e) {
        if (!Boolean.getBoolean("tc4modern.reservoirAuditOnly")) return;
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return;
        ticks++;
        // The tasks below need the integrated server. The server player is looked up by UUID
        // inside each task because the client player is a different object.
        var s = mc.getSingleplayerServer();
        var id = mc.player.getUUID();

        // execute queues the lambda onto the server thread. Any RuntimeException from setup, such
        // as a failed cast or a missing recipe, becomes the failed text instead of escaping.
        if (ticks == 100) s.execute(() -> {
            try { setup(s.getPlayerList().getPlayer(id)); }
            catch (RuntimeException ex) { failed = String.valueOf(ex); ex.printStackTrace(); }
        });

        // Runs 100 ticks after setup. The alembic started with 20 ignis, so the check wants at
        // least 15 in the reservoir and at most 5 left behind.
        if (ticks == 200) s.execute(() -> {
            var p = s.getPlayerList().getPlayer(id);
            var l = p.serverLevel();
            var r = at(l, RES);

            // 9. the reservoir has pulled ignis out of the alembic below.
            var alembic = (AlembicEntity) l.getBlockEntity(RES.below());
            check(r.essentia.getAmount(Aspect.FIRE) >= 15 && alembic.state.amount <= 5,
                "pulls essentia from the alembic below, 1 per 5 ticks: ignis="
                    + r.essentia.getAmount(Aspect.FIRE) + " left=" + alembic.state.amount);

            // 10. the wand turns it to the opposite of the clicked face.
            var wand = WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood"));
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, wand);
            var hit = new net.minecraft.world.phys.BlockHitResult(
                net.minecraft.world.phys.Vec3.atCenterOf(RES),
                net.minecraft.core.Direction.NORTH, RES, false);
            // Clicking the NORTH face should turn the reservoir to SOUTH, and the same hit with
            // shift held should turn it to NORTH. Shift is released right after so later steps see
            // a standing player.
            l.getBlockState(RES).useItemOn(wand, l, p, net.minecraft.world.InteractionHand.MAIN_HAND, hit);
            check(r.facing == net.minecraft.core.Direction.SOUTH,
                "wand turns it to the opposite of the clicked side " + r.facing);
            // sneaking turns it to the clicked face itself.
            p.setShiftKeyDown(true);
            l.getBlockState(RES).useItemOn(wand, l, p, net.minecraft.world.InteractionHand.MAIN_HAND, hit);
            p.setShiftKeyDown(false);
            check(r.facing == net.minecraft.core.Direction.NORTH,
                "sneaking wand turns it to the clicked side " + r.facing);

            // 11. an essentia source: an infusion-style drain takes from it.
            int before = r.essentia.getAmount(Aspect.WATER);
            // The drain is called on the alembic below with a request of 8, yet the check expects
            // exactly one water to leave the reservoir.
            var drainer = l.getBlockEntity(RES.below());
            check(EssentiaSources.drain(drainer, Aspect.WATER, 8)
                    && r.essentia.getAmount(Aspect.WATER) == before - 1,
                "acts as an essentia source for infusion-style drains");

            // 12. breaking a filled reservoir spills flux goo and flux gas around it.
            l.destroyBlock(BOOM, false);
            int flux = 0;
            for (var pos : net.minecraft.core.BlockPos.betweenClosed(
                    BOOM.offset(-5, -5, -5), BOOM.offset(5, 5, 5))) {
                if (l.getBlockState(pos).is(TC4Modern.FLUX_GOO.get())
                        || l.getBlockState(pos).is(TC4Modern.FLUX_GAS.get())) flux++;
            }
            check(flux >= 1, "breaking a full reservoir spills flux goo/gas: " + flux);
        });

        // rendered is a counter kept by the reservoir client renderer, and it must be above zero
        // once the world has been drawn.
        if (ticks == 215) {
            check(EssentiaReservoirClient.rendered > 0, "reservoir renderer drew " + EssentiaReservoirClient.rendered);

            var m = mc.getItemRenderer().getModel(
                new net.minecraft.world.item.ItemStack(EssentiaReservoir.ITEM.get()),
                mc.level, mc.player, 0);
            check(m != mc.getModelManager().getMissingModel(), "item model");

            LiquidDeathAudit.shot(mc, "reservoir-world.png");
        }
        // 13. open the inventory so the hotbar item renders in the GUI shot.
        if (ticks == 220) mc.setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(mc.player));
        // Fifteen ticks after the inventory opens, takes the shot, closes the screen, prints the
        // summary from failed and stops the client.
        if (ticks == 235) {
            LiquidDeathAudit.shot(mc, "reservoir-inventory.png");
            mc.setScreen(null);
            System.out.println(failed == null ? "TC4_RESERVOIR ALL PASS"
                : "TC4_RESERVOIR FAILED " + failed);
            mc.stop();
        }
    }
}
