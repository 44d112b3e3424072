/*
 * Scripted check of essentia tubes that runs on the client tick only when the
 * tc4modern.tubeAuditOnly system property is true. A tick counter sets the schedule: at tick 40 a
 * task on the integrated server clears an area near BASE, checks arcane recipe lookup and builds
 * the test setups. Tasks at ticks 140, 170, 260, 300 and 380 read tube, valve, buffer and jar
 * state and report through check. Screenshots are taken at 150, 175 and 320, and tick 400 prints a
 * summary and stops the client. Server work goes through srv.execute, and stage and lastDest carry
 * measured values from one scheduled task to a later one.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.common.tiles.essentia.TubeState;
import thaumcraft.common.tiles.essentia.TubeVariants;

/**
 * Essentia tube audit in a client session, run only when the
 * tc4modern.tubeAuditOnly property is set: valve recipe gating, valve
 * open/close on redstone, flow into a labeled jar, plain/restricted/filter
 * suction, the one-way tube and buffer chokes.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class TubeAudit {
    /**
     * All test blocks are placed at offsets from this corner through at().
     */
    static final BlockPos BASE = new BlockPos(-100, 120, -100);
    static int ticks;
    static int failures;

    /**
     * Prints one TC4_TUBES PASS or FAIL line to stdout; each failure raises the count reported at
     * tick 400.
     */
    static void check(final boolean ok, final String what) {
        if (!ok) {
            failures++;
        }
        System.out.println("TC4_TUBES " + (ok ? "PASS " : "FAIL ") + what);
    }

    static void set(final ServerLevel level, final BlockPos pos, final net.minecraft.world.level.block.Block block) {
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
    }

    static WardedJarEntity jar(final ServerLevel level, final BlockPos pos, final Aspect contents, final int amount, final Aspect filter) {
        set(level, pos, EssentiaDevices.JAR.get());
        // The cast requires the JAR block to create a WardedJarEntity at that position.
        final WardedJarEntity jar = (WardedJarEntity) level.getBlockEntity(pos);
        jar.state.aspect = contents;
        jar.state.amount = amount;
        jar.state.aspectFilter = filter;
        // Called after all three state fields are written, so the jar sees the complete new state.
        jar.changed();
        return jar;
    }

    static int amount(final ServerLevel level, final BlockPos pos) {
        // Reads the jar's current essentia amount; the block at pos must still be a warded jar.
        return ((WardedJarEntity) level.getBlockEntity(pos)).state.amount;
    }

    static EssentiaTubeEntity tube(final ServerLevel level, final BlockPos pos) {
        return (EssentiaTubeEntity) level.getBlockEntity(pos);
    }

    static BlockPos at(final int x, final int y, final int z) {
        return BASE.offset(x, y, z);
    }

    /**
     * Set to 1 once setup finishes, then replaced at tick 140 by the one-way tube's suction while
     * it faces SOUTH; tick 260 requires it to be positive.
     */
    static volatile int stage;
    /**
     * Snapshot of the destination jar's amount, taken at 170 and again at 300, for comparison by
     * the later checks.
     */
    static volatile int lastDest;

    @SubscribeEvent
    static void tick(final ClientTickEvent.Post event) {
        // Boolean.getBoolean is true only when the property is set to "true"; otherwise the
        // handler does nothing and ticks never advance.
        if (!Boolean.getBoolean("tc4modern.tubeAuditOnly")) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        // Ticks are counted only while a player and level exist, so the schedule starts once the
        // world is loaded.
        if (mc.player == null || mc.level == null) {
            return;
        }
        ticks++;
        // The audit needs the integrated server; each block of work is posted with execute so it
        // runs on the server thread.
        final IntegratedServer srv = mc.getSingleplayerServer();
        final java.util.UUID id = mc.player.getUUID();
        if (ticks == 40) {
            srv.execute(() -> {
                final ServerLevel level = srv.getPlayerList().getPlayer(id).serverLevel();
                level.setDayTime(6000L);
                for (int x = -2; x <= 16; x++) {
                    for (int z = -3; z <= 10; z++) {
                        for (int y = -1; y < 4; y++) {
                            // Flag 2 sends the change to clients without neighbor updates; y -1
                            // becomes a stone floor and y 0 to 3 is cleared to air.
                            level.setBlock(at(x, y, z),
                                    y < 0 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
                        }
                    }
                }
                // -- arcane recipes for the tube variants --
                check(ArcaneRecipes.entries().stream().anyMatch(e ->
                                e.output().is(EssentiaTubes.VALVE.get().asItem()))
                        && ArcaneRecipes.entries().stream().anyMatch(e ->
                        e.output().is(EssentiaTubes.BUFFER.get().asItem())),
                        "arcane recipes registered");
                java.util.ArrayList<net.minecraft.world.item.ItemStack> grid =
                        new java.util.ArrayList<>(java.util.Collections.nCopies(9, net.minecraft.world.item.ItemStack.EMPTY));
                // Index 4 is the centre of the 3x3 grid and index 0 the top-left, so the shapeless
                // valve recipe must match regardless of slot.
                grid.set(4, new net.minecraft.world.item.ItemStack(EssentiaTubes.TUBE.get()));
                grid.set(0, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.LEVER));
                ArcaneRecipes.Entry found = ArcaneRecipes.find(grid, java.util.Set.of("TUBES"));
                check(found != null && found.output().is(EssentiaTubes.VALVE.get().asItem()),
                        "shapeless tube + lever anywhere -> essentia valve");
                // The same grid with no research keys must find no recipe.
                check(ArcaneRecipes.find(grid, java.util.Set.of()) == null,
                        "valve recipe gated by TUBES");
                // --- A: jar -> valve -> tube chain drains into a labeled jar ---
                jar(level, at(0, 0, 0), Aspect.FIRE, 64, null);
                set(level, at(0, 1, 0), EssentiaTubes.TUBE.get());
                set(level, at(1, 1, 0), EssentiaTubes.TUBE.get());
                set(level, at(2, 1, 0), EssentiaTubes.VALVE.get());
                set(level, at(3, 1, 0), EssentiaTubes.TUBE.get());
                set(level, at(4, 1, 0), EssentiaTubes.TUBE.get());
                // Set after placement, so it overrides whatever facing the valve received when
                // placed.
                tube(level, at(2, 1, 0)).state.facing = Direction.UP;
                // Empty FIRE-labeled destination under the last tube of the chain; the source jar
                // holds 64 FIRE under the first tube.
                jar(level, at(4, 0, 0), null, 0, Aspect.FIRE);
                // --- B: plain 63 / restricted 32 / filter per aspect ---
                jar(level, at(6, 0, 4), null, 0, Aspect.FIRE);
                set(level, at(6, 1, 4), EssentiaTubes.TUBE.get());
                // Same jar setup as the plain-tube case, so the only difference is the RESTRICT
                // tube; expected 32 instead of 63.
                jar(level, at(8, 0, 4), null, 0, Aspect.FIRE);
                set(level, at(8, 1, 4), EssentiaTubes.RESTRICT.get());
                // An unlabeled empty jar; the FIRE filter above it is expected to report suction
                // 31 of type FIRE.
                jar(level, at(10, 0, 4), null, 0, null);
                set(level, at(10, 1, 4), EssentiaTubes.FILTER.get());
                ((TubeVariants.Filter) tube(level, at(10, 1, 4)).state).aspectFilter = Aspect.FIRE;
                // The jar is labeled WATER but the filter is set to FIRE, so zero suction is
                // expected.
                jar(level, at(12, 0, 4), null, 0, Aspect.WATER);
                set(level, at(12, 1, 4), EssentiaTubes.FILTER.get());
                ((TubeVariants.Filter) tube(level, at(12, 1, 4)).state).aspectFilter = Aspect.FIRE;
                // --- C: one-way tube above a labeled jar ---
                jar(level, at(14, 0, 4), null, 0, Aspect.FIRE);
                set(level, at(14, 1, 4), EssentiaTubes.TUBE.get());
                set(level, at(14, 1, 5), EssentiaTubes.ONEWAY.get());
                set(level, at(14, 1, 6), EssentiaTubes.TUBE.get());
                // SOUTH points from the one-way tube toward the tail tube at z 6, away from the
                // tube above the jar at z 4.
                tube(level, at(14, 1, 5)).state.facing = Direction.SOUTH;
                // --- buffer next to a tube ---
                set(level, at(0, 1, 8), EssentiaTubes.TUBE.get());
                set(level, at(1, 1, 8), EssentiaTubes.BUFFER.get());
                // creative flight and a camera position over the setup
                final net.minecraft.server.level.ServerPlayer p = srv.getPlayerList().getPlayer(id);
                p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
                // Places the camera above the setups at x+7.5, y+3.5, z-2 with yaw 0 and pitch 45,
                // looking south and down over them.
                p.connection.teleport(BASE.getX() + 7.5, BASE.getY() + 3.5, BASE.getZ() - 2, 0.0F, 45.0F);
                stage = 1;
            });
        }
        // --- after 100 ticks of open-valve operation ---
        if (ticks == 140) {
            srv.execute(() -> {
                final ServerLevel level = srv.overworld();
                // By tick 140 the valve has been open about 100 ticks, so any positive amount in
                // the destination shows flow.
                check(amount(level, at(4, 0, 0)) > 0, "open valve: essentia flows into the labeled jar ("
                        + amount(level, at(4, 0, 0)) + ")");
                check(tube(level, at(6, 1, 4)).state.suction == 63,
                        "plain tube above a labeled jar: suction 63 (" + tube(level, at(6, 1, 4)).state.suction + ")");
                check(tube(level, at(8, 1, 4)).state.suction == 32,
                        "restricted tube halves it: 32 (" + tube(level, at(8, 1, 4)).state.suction + ")");
                final TubeState filter = tube(level, at(10, 1, 4)).state;
                check(filter.suction == 31 && filter.suctionType == Aspect.FIRE,
                        "filter over an empty unlabeled jar asks for its own aspect ("
                                + filter.suction + " " + filter.suctionType + ")");
                check(tube(level, at(12, 1, 4)).state.suction == 0,
                        "filter refuses suction for another aspect ("
                                + tube(level, at(12, 1, 4)).state.suction + ")");
                // record the one-way tube's suction facing SOUTH, then turn it NORTH
                final int southVal = tube(level, at(14, 1, 5)).state.suction;
                System.out.println("TC4_TUBES oneway facing SOUTH suction " + southVal
                        + ", tail tube " + tube(level, at(14, 1, 6)).state.suction);
                // The suction is recorded before reversing the tube; tick 260 expects it to have
                // fallen to 0.
                tube(level, at(14, 1, 5)).state.facing = Direction.NORTH;
                stage = southVal;
                // The redstone block sits directly north of the valve at (2,1,0); tick 170 expects
                // the valve closed with zero suction.
                level.setBlock(at(2, 1, -1), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
                // put 1 AIR essentia in the tube next to the buffer
                final EssentiaTubeEntity bench = tube(level, at(0, 1, 8));
                bench.state.essentiaType = Aspect.AIR;
                // Seeds the tube beside the buffer with one AIR so tick 170 can check that the
                // buffer took it.
                bench.state.essentiaAmount = 1;
            });
        }
        if (ticks == 150) LiquidDeathAudit.shot(mc, "tubes-variants.png");
        if (ticks == 152) {
            // Moves the camera close to the valve chain for the valve screenshots at ticks 175 and
            // 320.
            srv.execute(() -> srv.getPlayerList().getPlayer(id).connection.teleport(
                    BASE.getX() + 2.5, BASE.getY() + 1.6, BASE.getZ() - 1.4, 0.0F, 20.0F));
        }
        if (ticks == 175) {
            LiquidDeathAudit.shot(mc, "tubes-valve-closed.png");
        }
        if (ticks == 320) {
            LiquidDeathAudit.shot(mc, "tubes-valve-open.png");
        }
        // -- valve closed by redstone; buffer checks --
        if (ticks == 170) {
            srv.execute(() -> {
                final ServerLevel level = srv.overworld();
                // Destination amount at closing time; tick 260 allows at most one more unit.
                lastDest = amount(level, at(4, 0, 0));
                final TubeVariants.Valve v = (TubeVariants.Valve) tube(level, at(2, 1, 0)).state;
                check(!v.allowFlow && v.suction == 0, "redstone closes the valve and drops its suction");
                // the buffer pulled the tube's essentia into its own store
                final EssentiaBufferEntity buffer = (EssentiaBufferEntity) level.getBlockEntity(at(1, 1, 8));
                check(buffer.state.aspects.getAmount(Aspect.AIR) == 1,
                        "buffer pulled the essentia from the tube (" + buffer.state.aspects.visSize() + ")");
                // choke the WEST side: no suction there, EAST keeps 1
                buffer.state.chokedSides[Direction.WEST.get3DDataValue()] = 2;
                check(buffer.getSuctionAmount(Direction.WEST) == 0
                        && buffer.getSuctionAmount(Direction.EAST) == 1,
                        "buffer choke 2: no suction on that side, 1 elsewhere without bellows");
            });
        }
        if (ticks == 260) {
            srv.execute(() -> {
                final ServerLevel level = srv.overworld();
                // The +1 allows one unit of essentia already in transit when the valve closed.
                check(amount(level, at(4, 0, 0)) <= lastDest + 1,
                        "closed valve stops the flow (" + lastDest + " -> "
                                + amount(level, at(4, 0, 0)) + ")");
                // facing NORTH, the one-way tube's suction should have decayed to 0
                final int oneway = tube(level, at(14, 1, 5)).state.suction;
                System.out.println("TC4_TUBES oneway facing NORTH suction after decay " + oneway);
                check(stage > 0 && oneway == 0,
                        "directional tube passes suction one way only (" + stage + " vs " + oneway + ")");
                // Removing the redstone block is the power-off edge that tick 300 expects to
                // reopen the valve.
                level.setBlock(at(2, 1, -1), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            });
        }
        if (ticks == 300) {
            srv.execute(() -> {
                final ServerLevel level = srv.overworld();
                final TubeVariants.Valve v = (TubeVariants.Valve) tube(level, at(2, 1, 0)).state;
                check(v.allowFlow, "power edge off reopens the valve");
                // New baseline taken after reopening; tick 380 requires the amount to grow past
                // it.
                lastDest = amount(level, at(4, 0, 0));
            });
        }
        if (ticks == 380) {
            srv.execute(() -> {
                final ServerLevel level = srv.overworld();
                check(amount(level, at(4, 0, 0)) > lastDest, "flow resumes after reopening ("
                        + lastDest + " -> " + amount(level, at(4, 0, 0)) + ")");
            });
        }
        if (ticks == 400) {
            System.out.println("TC4_TUBES " + (failures == 0 ? "ALL PASS" : "FAILURES " + failures));
            // Stops the client after the summary, ending the session.
            mc.stop();
        }
    }
}
