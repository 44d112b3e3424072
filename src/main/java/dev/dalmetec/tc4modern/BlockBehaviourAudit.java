/*
 * Drives a scripted single-player client through a block test, one client tick at a time, when the
 * tc4modern.blockBehaviourAuditOnly system property is set. The tick handler is a state machine
 * over static fields. After a setup step run on the integrated server, it places each Case at
 * TARGET and digs it through the client game mode, sampling particles and collecting sounds from a
 * sound-manager listener. It then checks the sound prefix, particle sprite, destroy burst and drop
 * count. A walk phase lays a strip of each WALK block and pushes the player along it to check
 * footstep sounds. World edits go through server.execute on the server thread while particle reads
 * happen on the client; results build up in report, which is written to block-behaviour.txt before
 * the client stops.
 */
package dev.dalmetec.tc4modern;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Digs every case block and walks on a few blocks, checking the sounds played,
 * the sprites of the digging particles, the destroy burst and the drops.
 * Results go to stdout and block-behaviour.txt, then the game stops.
 * `-Dtc4modern.blockBehaviourAuditOnly`.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class BlockBehaviourAudit {

    /** block, tool, expected sound-event prefix, expected particle sprite, whether it drops,
     *  whether a destroy burst is expected, and the block state variant to place. */
    record Case(String block, String tool, String sound, String sprite, boolean drops, boolean particles,
                java.util.function.Function<BlockState, BlockState> variant) {
        /**
         * Shorthand for the common case: a destroy burst is expected and the default block state
         * is placed unchanged.
         */
        Case(String block, String tool, String sound, String sprite, boolean drops) {
            this(block, tool, sound, sprite, drops, true, s -> s);
        }
    }

    /**
     * Order matters because the dig phase walks this list by index, and the broken-block
     * screenshot picks index 6, the crucible dug with an iron pickaxe. A block repeated with a
     * different tool, or none, checks the drop rule, where drops false means the break must yield
     * nothing.
     */
    static final List<Case> CASES = List.of(
            new Case("warded_jar", "", "tc4modern:jar", "jar_side", true, false, s -> s),
            new Case("brain_jar", "", "tc4modern:jar", "jar_side", true, false, s -> s),
            new Case("air_crystal_cluster", "", "tc4modern:crystal", "crystal", true),
            new Case("mirror", "", "tc4modern:jar", "mirrorframe", true),
            new Case("taint", "", "tc4modern:gore", "taint_crust", false),
            new Case("taint", "", "tc4modern:gore", "fleshblock", true, true,
                    s -> s.setValue(TaintBlock.VARIANT, 2)),
            new Case("crucible", "iron_pickaxe", "minecraft:block.metal", "metalbase", true),
            new Case("crucible", "", "minecraft:block.metal", "metalbase", false),
            new Case("essentia_tube", "iron_pickaxe", "minecraft:block.metal", "pipe_1", true),
            new Case("arcane_lamp", "iron_pickaxe", "minecraft:block.metal", "lamp_side", true),
            new Case("vis_relay", "iron_pickaxe", "minecraft:block.metal", "metalbase", true),
            new Case("node_stabilizer", "iron_pickaxe", "minecraft:block.stone", "pedestal_top", true),
            new Case("research_table", "iron_axe", "minecraft:block.wood", "woodplain", true),
            new Case("deconstructor", "iron_axe", "minecraft:block.wood", "woodplain", true),
            new Case("bellows", "iron_axe", "minecraft:block.wood", "woodplain", true),
            new Case("thaumium_block", "iron_pickaxe", "minecraft:block.stone", "thaumiumblock", true),
            new Case("arcane_stone", "iron_pickaxe", "minecraft:block.stone", "pedestal_top", true),
            new Case("amber_block", "iron_pickaxe", "minecraft:block.stone", "amberblock", true),
            new Case("amber_block", "", "minecraft:block.stone", "amberblock", false),
            new Case("cinnabar_ore", "iron_pickaxe", "minecraft:block.stone", "cinnibar", true),
            new Case("cinnabar_ore", "stone_pickaxe", "minecraft:block.stone", "cinnibar", false),
            new Case("air_infused_stone", "iron_pickaxe", "minecraft:block.stone", "infusedorestone", true),
            new Case("arcane_spa", "iron_pickaxe", "minecraft:block.stone", "spa_side", true),
            new Case("tallow_block", "iron_pickaxe", "minecraft:block.stone", "tallowblock", true)
    );

    /** Blocks walked on in the walk phase. */
    static final String[] WALK = {"warded_jar", "taint", "thaumium_block"};

    /**
     * During digging the player stands at BASE, and TARGET sits two blocks toward +Z at the same
     * height, on the stone floor laid one block below BASE; the teleport's yaw 0 and pitch 50 look
     * down toward it.
     */
    static final BlockPos BASE = new BlockPos(-40, 120, -40);
    static final BlockPos TARGET = BASE.offset(0, 0, 2);

    /**
     * index is the current case (-1 before the first). phase runs 0 wait, 1 dig, 2 after break, 3
     * checked. phaseTick is the tick a phase or walk step began. walk stays -1 until every case is
     * done and then indexes WALK.
     */
    static int ticks, index = -1, phase, phaseTick, digTicks, walk = -1;
    static int failures;
    /**
     * Holds each sound id with its volume/pitch. The listener fills it, and it is cleared at each
     * case and at each walk step.
     */
    static final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds the sprite names seen in this case; being a set, it removes duplicates so the
     * one-sprite check can rely on size.
     */
    static final Set<String> sprites = new TreeSet<>();
    /**
     * Identity sets, so particles match by instance. old holds those alive before the case
     * started; seen holds those alive at the break or already counted after it.
     */
    static final Set<Object> old = Collections.newSetFromMap(new IdentityHashMap<>()),
            seen = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * breakTick stays -1 until the block breaks, and that gates burst counting in sampleParticles;
     * burstNew counts particles first seen after the break.
     */
    static int breakTick = -1, burstNew;
    /**
     * Written by a task on the server thread and read on the client tick, hence volatile; -1 means
     * the count has not arrived yet, which fails a drops-expected check.
     */
    static volatile int drops = -1;
    static boolean listening;

    /**
     * Used only for air_infused_stone: the sparkle count before digging and whether it rose during
     * the dig. burst is burstNew frozen three ticks after the break.
     */
    static int sparkles0;
    static boolean sparkleSeen;
    static int burst;

    /**
     * Each failure adds to the total printed at the end.
     */
    static void check(boolean ok, String what) {
        if (!ok) failures++;
        log((ok ? "PASS " : "FAIL ") + what);
    }

    static final List<String> report = new ArrayList<>();

    /**
     * Stdout lines get the TC4_BLOCKS prefix, while report keeps the bare text for
     * block-behaviour.txt.
     */
    static void log(String s) {
        System.out.println("TC4_BLOCKS " + s);
        report.add(s);
    }

    /**
     * Looks up the registered block by AlchemyContent.id of the case name, then applies the case's
     * variant, e.g. the second taint case sets VARIANT to 2.
     */
    static BlockState state(Case c) {
        return c.variant.apply(BuiltInRegistries.BLOCK.get(AlchemyContent.id(c.block)).defaultBlockState());
    }

    /** Records the sprites of terrain particles that are new near TARGET, and counts
     *  the ones first seen after the break as the destroy burst. */
    static void sampleParticles(Minecraft mc) {
        // Reads ParticleEngine's private particles map by reflection and walks every queue in full
        // on each call.
        try {
            Field field = ParticleEngine.class.getDeclaredField("particles");
            field.setAccessible(true);
            var map = (Map<?, Queue<Particle>>) field.get(mc.particleEngine);
            Field sprite = TextureSheetParticle.class.getDeclaredField("sprite");
            sprite.setAccessible(true);
            // A particle counts only if it is a TerrainParticle missing from the pre-case snapshot
            // and centred within 2 blocks of the target's centre.
            for (var queue : map.values())
                for (var p : queue)
                    if (p instanceof TerrainParticle tp && !old.contains(tp)
                            && tp.getBoundingBox().getCenter().distanceTo(TARGET.getCenter()) < 2.0) {
                        // After the break, Set.add returns true only for a particle not seen
                        // before, so each is counted once across ticks. Before the break,
                        // particles only add sprites.
                        if (breakTick >= 0 && seen.add(tp))
                            burstNew++;
                        var sp = (TextureAtlasSprite) sprite.get(tp);
                        // Stores the sprite path with blocks/ removed, the form the case sprite
                        // names use; e.g. blocks/jar_side becomes jar_side.
                        sprites.add(sp.contents().name().getPath().replace("blocks/", ""));
                    }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Captures every live particle before a case starts, so sampleParticles ignores leftovers from
     * the previous case.
     */
    static void snapshot(net.minecraft.client.Minecraft mc) {
        old.clear();
        try {
            Field field = ParticleEngine.class.getDeclaredField("particles");
            field.setAccessible(true);
            var map = (Map<?, Queue<Object>>) field.get(mc.particleEngine);
            for (var queue : map.values())
                old.addAll(queue);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds everything alive at the moment of breaking to seen without clearing it, so only
     * particles spawned later raise burstNew.
     */
    static void snapshotSeenNow(net.minecraft.client.Minecraft mc) {
        try {
            Field field = ParticleEngine.class.getDeclaredField("particles");
            field.setAccessible(true);
            var map = (Map<?, Queue<Object>>) field.get(mc.particleEngine);
            for (var queue : map.values())
                seen.addAll(queue);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Counts live terrain particles across all queues of the same reflected map.
     */
    static int terrainCount(net.minecraft.client.Minecraft mc) {
        try {
            Field field = ParticleEngine.class.getDeclaredField("particles");
            field.setAccessible(true);
            var map = (Map<?, Queue<Object>>) field.get(mc.particleEngine);
            int n = 0;
            for (var queue : map.values())
                for (var p : queue)
                    if (p instanceof TerrainParticle)
                        n++;
            return n;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Counts live FociFx.Sparkle particles, which are compared against sparkles0 to detect a
     * sparkle during the dig.
     */
    static int sparkleCount(net.minecraft.client.Minecraft mc) {
        try {
            Field field = ParticleEngine.class.getDeclaredField("particles");
            field.setAccessible(true);
            var map = (Map<?, Queue<Object>>) field.get(mc.particleEngine);
            int n = 0;
            for (var queue : map.values())
                for (var p : queue)
                    if (p instanceof FociFx.Sparkle)
                        n++;
            return n;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Runs only when the system property is true; otherwise each tick returns at once.
        if (!Boolean.getBoolean("tc4modern.blockBehaviourAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        // Nothing happens, and ticks does not advance, until a player and a level exist.
        if (mc.player == null || mc.level == null) return;
        ticks++;
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();

        // The sound listener is added once and stays for the whole run.
        if (!listening) {
            listening = true;
            mc.getSoundManager().addListener((sound, sources, delay) -> {
                // Near the target means within 3 blocks of its centre on both X and Z: TARGET x is
                // -40, so the centre is -39.5 and x must lie strictly between -42.5 and -36.5.
                // During the walk every sound is kept.
                if (Math.abs(sound.getX() - (TARGET.getX() + 0.5)) < 3 && Math.abs(sound.getZ() - (TARGET.getZ() + 0.5)) < 3
                        || walk >= 0)
                    heard.add(sound.getLocation() + "@"
                            + String.format(java.util.Locale.ROOT, "%.2f/%.2f", sound.getVolume(), sound.getPitch()));
            });
        }

        // One-time setup on the server thread. It sets peaceful mode and a fixed day time, and
        // clears a 9 by 17 area four blocks high above a stone floor. It then makes the player a
        // survival player with no flight, effects or items, standing at BASE.
        if (ticks == 40) {
            server.execute(() -> {
                var p = server.getPlayerList().getPlayer(id);
                ServerLevel level = p.serverLevel();
                level.getServer().setDifficulty(net.minecraft.world.Difficulty.PEACEFUL, true);
                level.setDayTime(6000);
                for (int x = -4; x <= 4; x++)
                    for (int z = -4; z <= 12; z++)
                        for (int y = -1; y < 4; y++)
                            level.setBlock(BASE.offset(x, y, z),
                                    y < 0 ? net.minecraft.world.level.block.Blocks.STONE.defaultBlockState()
                                            : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
                p.getAbilities().flying = false;
                p.onUpdateAbilities();
                p.getInventory().clearContent();
                p.removeAllEffects();
                p.connection.teleport(BASE.getX() + 0.5, BASE.getY(), BASE.getZ() + 0.5, 0, 50);
            });
        }
        // The 30 ticks after setup is queued give the server time to run it before the first case.
        if (ticks < 70) return;

        /* -------- dig phase -------- */
        if (index < CASES.size() && walk < 0) {
            // A case in progress is stepped here. Before the first case, or once a case reaches
            // phase 3, control falls through to advance index.
            if (index >= 0 && phase != 3) {
                Case c = CASES.get(index);
                // Phase 0 waits six ticks after the case was queued, so the server can place the
                // block and tool, then starts digging the top face.
                if (phase == 0 && ticks - phaseTick == 6) {
                    heard.clear();
                    mc.gameMode.startDestroyBlock(TARGET, Direction.UP);
                    phase = 1;
                    digTicks = 0;
                    // baseline sparkle count before digging
                    if (c.block.equals("air_infused_stone"))
                        sparkles0 = sparkleCount(mc);
                } else if (phase == 1) {
                    // Each dig tick samples particles before deciding whether to keep digging. The
                    // 400-tick cap ends a dig that never breaks the block, and that case then
                    // fails the broke check.
                    digTicks++;
                    sampleParticles(mc);
                    terrainCount(mc);
                    if (!mc.level.getBlockState(TARGET).isAir() && digTicks <= 400) {
                        // keep digging, with hit particles and a swing like the player
                        mc.gameMode.continueDestroyBlock(TARGET, Direction.UP);
                        mc.particleEngine.addBlockHitEffects(TARGET,
                                new net.minecraft.world.phys.BlockHitResult(TARGET.getCenter(), Direction.UP, TARGET, false));
                        mc.player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                    }
                    if (c.block.equals("air_infused_stone") && sparkleCount(mc) > sparkles0)
                        sparkleSeen = true;
                    // Either exit moves to phase 2 and restarts phaseTick, so every later timing
                    // in this case counts from the break.
                    if (mc.level.getBlockState(TARGET).isAir() || digTicks > 400) {
                        // particles alive at the break don't count toward the destroy burst
                        snapshotSeenNow(mc);
                        breakTick = ticks;
                        phase = 2;
                        phaseTick = ticks;
                    }
                } else if (phase == 2) {
                    // Sampling continues after the break, so sprites and burstNew keep growing
                    // over the next ticks.
                    sampleParticles(mc);
                    // Takes a screenshot four ticks after the break, for jar cases and for the
                    // iron-pickaxe crucible at index 6.
                    if (ticks - phaseTick == 4 && (c.block.contains("jar") || (c.block.equals("crucible") && index == 6)))
                        LiquidDeathAudit.shot(mc, "blocks-broken-" + c.block + ".png");
                    // The burst count is frozen three ticks after the break; later particles still
                    // add sprites but not burst.
                    if (ticks - phaseTick == 3) {
                        burst = burstNew;
                    }
                    // drops: item entities near the block plus non-tool items in the inventory
                    if (ticks - phaseTick == 12)
                        server.execute(() -> {
                            var level = server.overworld();
                            var player = server.getPlayerList().getPlayer(id);
                            int inv = 0;
                            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                                var stack = player.getInventory().getItem(i);
                                // TieredItem excludes the tool in slot 0, so only picked-up items
                                // add their stack counts.
                                if (!stack.isEmpty() && !(stack.getItem() instanceof net.minecraft.world.item.TieredItem))
                                    inv += stack.getCount();
                            }
                            // Each item entity within the target box grown by 3 counts once,
                            // whatever its stack size. The task runs four client ticks before the
                            // read at tick 16, and if it has not run by then, drops is still -1.
                            drops = level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                                    new net.minecraft.world.phys.AABB(TARGET).inflate(3)).size() + inv;
                        });
                    if (ticks - phaseTick == 16) {
                        boolean broken = mc.level.getBlockState(TARGET).isAir();
                        // A sorted copy of heard with duplicates removed, used for the log line;
                        // the checks below still scan the full list.
                        var seen = new TreeSet<String>();
                        for (String h : heard)
                            seen.add(h);
                        String tag = c.block + (c.tool.isEmpty() ? " by hand" : " with " + c.tool);
                        log(tag + ": dig " + digTicks + " ticks, sounds " + seen + ", sprites " + sprites
                                + ", drops " + drops);
                        check(broken, tag + " broke");
                        // A prefix match, so minecraft:block.metal accepts e.g.
                        // minecraft:block.metal.break followed by its @volume/pitch suffix.
                        check(heard.stream().anyMatch(s -> s.startsWith(c.sound)),
                                tag + " plays " + c.sound);
                        check(heard.stream().noneMatch(s -> s.startsWith("minecraft:block.glass")) || c.sound.contains("glass"),
                                tag + " no stray glass sound");
                        // Passes only if the expected sprite is the single name sampled; any
                        // second name fails the case.
                        check(sprites.contains(c.sprite) && sprites.size() == 1,
                                tag + " digging particles use original " + c.sprite);
                        // A burst of 8 or more passes, while cases with particles false require
                        // fewer than 4.
                        if (c.particles)
                            check(burst >= 8, tag + " destroy burst (" + burst + " particles)");
                        else // jars spawn no destroy burst
                            check(burst < 4, tag + " BlockJar.addDestroyEffects: no destroy burst (" + burst + ")");
                        // drops values of -1 and 0 both count as nothing dropped.
                        check((drops > 0) == c.drops, tag + (c.drops ? " drops" : " drops nothing (needs proper tool)"));
                        if (c.block.equals("air_infused_stone"))
                            check(sparkleSeen, "air infused stone hit sparkle");
                        // Phase 3 makes the next tick advance to the next case.
                        phase = 3;
                    }
                }
                return;
            }
            // Advancing resets every per-case buffer and retakes the particle snapshot before the
            // server places the next block.
            index++;
            phase = 0;
            phaseTick = ticks;
            // After the last case, the walk phase starts at step 0.
            if (index >= CASES.size()) {
                walk = 0;
                phaseTick = ticks;
                return;
            }
            Case c = CASES.get(index);
            heard.clear();
            sprites.clear();
            drops = -1;
            breakTick = -1;
            burstNew = 0;
            seen.clear();
            snapshot(mc);
            server.execute(() -> {
                var p = server.getPlayerList().getPlayer(id);
                ServerLevel level = p.serverLevel();
                // fresh baseline: clear every item near the target
                level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                        new net.minecraft.world.phys.AABB(TARGET).inflate(4)).forEach(net.minecraft.world.entity.Entity::discard);
                // The stone under the target is relaid for each case, and both blocks use full
                // updates so neighbours and the client see them.
                level.setBlock(TARGET.below(), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(TARGET, state(c), Block.UPDATE_ALL);
                p.getInventory().clearContent();
                // Tool ids use the minecraft namespace. An empty tool leaves slot 0 empty for a
                // hand dig, and selecting slot 0 makes it the held item.
                p.getInventory().setItem(0, c.tool.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY
                        : new net.minecraft.world.item.ItemStack(
                                BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.withDefaultNamespace(c.tool))));
                p.getInventory().selected = 0;
                // Pushes the inventory change to the client before the dig starts.
                p.inventoryMenu.broadcastChanges();
                p.connection.teleport(BASE.getX() + 0.5, BASE.getY(), BASE.getZ() + 0.5, 0, 50);
            });
            return;
        }

        /* -------- walk phase -------- */
        if (walk >= 0) {
            // t counts ticks since this walk step began, and each step ends at t 40.
            int t = ticks - phaseTick;
            if (walk < WALK.length) {
                String name = WALK[walk];
                // Lays an 11-block strip from BASE toward +Z with three blocks of air above each
                // block, then stands the player on its first block facing along it.
                if (t == 1)
                    server.execute(() -> {
                        var p = server.getPlayerList().getPlayer(id);
                        ServerLevel level = p.serverLevel();
                        var block = BuiltInRegistries.BLOCK.get(AlchemyContent.id(name)).defaultBlockState();
                        for (int z = 0; z <= 10; z++) {
                            level.setBlock(BASE.offset(0, 0, z), block, Block.UPDATE_ALL);
                            for (int y = 1; y < 4; y++)
                                level.setBlock(BASE.offset(0, y, z),
                                        net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                        }
                        p.getInventory().clearContent();
                        p.connection.teleport(BASE.getX() + 0.5, BASE.getY() + 1, BASE.getZ() + 0.5, 0, 30);
                    });
                // Sounds before t 10 are dropped, so the check covers only the 30 ticks of
                // walking.
                if (t == 10)
                    heard.clear();
                // Sets horizontal speed to 0.22 blocks per tick toward +Z on every tick while
                // keeping vertical motion, about 6.6 blocks over 30 ticks, inside the 11-block
                // strip.
                if (t >= 10 && t < 40)
                    mc.player.setDeltaMovement(0, mc.player.getDeltaMovement().y, 0.22);
                if (t == 22)
                    LiquidDeathAudit.shot(mc, "blocks-walk-" + name + ".png");
                if (t == 40) {
                    // Ambient sounds are excluded, and at least two steps starting with the
                    // expected prefix must be heard.
                    var steps = heard.stream().filter(s -> !s.contains("ambient")).toList();
                    String expected = name.equals("warded_jar") ? "tc4modern:jar"
                            : name.equals("taint") ? "tc4modern:gore" : "minecraft:block.stone.step";
                    log("walk on " + name + ": " + new TreeSet<>(steps));
                    check(steps.stream().filter(s -> s.startsWith(expected)).count() >= 2,
                            "walking on " + name + " plays " + expected + " steps");
                    walk++;
                    phaseTick = ticks;
                }
                return;
            }
            // Five ticks after the last walk step, the script prints the total, writes the report
            // to block-behaviour.txt in the working directory and stops the client.
            if (t == 5) {
                System.out.println("TC4_BLOCKS " + (failures == 0 ? "ALL PASS" : "FAILURES " + failures));
                try {
                    java.nio.file.Files.write(java.nio.file.Path.of("block-behaviour.txt"), report);
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
                mc.stop();
            }
        }
    }
}
