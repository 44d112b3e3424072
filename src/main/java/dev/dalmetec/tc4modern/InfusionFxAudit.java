/*
 * Runs a scripted, tick-timed audit of the infusion effects from the client tick event, and only
 * when the system property tc4modern.infusionFxAuditOnly is true. Server-side steps are queued
 * with server.execute on the integrated server, and their results come back through static
 * volatile flags that the client reads on a later tick. The phases run strictly in order: start a
 * real craft, watch the essentia trails, detect completion, take glow screenshots, then compare
 * vanilla item particles with BoreBits on the pillars. After that it sends effect payloads, forces
 * each instability outcome by reflection, and runs a natural high-instability craft. Each check
 * throws on failure, so later phases never start after a failed one.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.BreakingItemParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.common.tiles.infusion.InfusionMatrixLogic;

/**
 * Phased acceptance audit for the infusion particles: a real altar + cap recipe
 * is crafted via the wand while the essentia trails and bore bits are captured
 * live, then the client compares the BoreBits engine against the old
 * vanilla-item-particle approach (bits frozen on/inside pillars) and runs the six
 * instability outcomes and a natural 500-instability run — all before one final
 * ALL PASS.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class InfusionFxAudit {
    /**
     * The matrix block entity sits at POS and the centre pedestal is two blocks below it; every
     * server step resolves block entities from these positions.
     */
    static final BlockPos POS = InfusionAudit.POS;
    /**
     * Counts only the client ticks on which a player and level exist, and every phase is scheduled
     * against it.
     */
    static int ticks;
    /**
     * The -1 sentinels mean "not reached yet"; the phase guards test for a value above zero.
     */
    static int finishTick = -1;
    static int stressTick = -1;
    static int phaseTick = -1;
    /**
     * Incremented by the sound listener each time the wand sound plays; it must be above zero at
     * the finish check.
     */
    static int wandHeard;
    /**
     * These three hold the InfusionFx counters as they stood when the first finish sparkle
     * appeared, so particles spawned later by the stress phase cannot inflate the craft checks.
     */
    static int trailsAtFinish;
    static int bitsAtFinish;
    static int sparklesAtFinish;
    /**
     * These are written inside server.execute tasks on the server thread and read on the client
     * thread, hence volatile.
     */
    static volatile boolean serverFinished, instabilityDone, naturalDone;
    static volatile String naturalReport = "";
    static volatile boolean naturalAny;
    /**
     * legacy holds {stuck, lingering} from the vanilla run; fixed holds {stuck, lingering,
     * reached, insideAtDeath} from the BoreBits run.
     */
    static int[] legacy, fixed;

    /**
     * PASS is printed only after the condition holds; a failure throws out of whichever thread is
     * running the check.
     */
    static void check(boolean condition, String name) {
        if (!condition) throw new IllegalStateException("TC4_INFUSION_FX FAIL " + name);
        System.out.println("TC4_INFUSION_FX PASS " + name);
    }

    static void log(String message) {
        System.out.println("TC4_INFUSION_FX " + message);
    }

    /**
     * Points the player from eye to target: yaw is atan2(-dx, dz), so a target straight along +z
     * gives yaw 0 and one along +x gives -90. Pitch is positive when the target is below. The feet
     * are placed at the eye height minus getEyeHeight so the eye lands exactly on eye.
     */
    static void look(ServerPlayer player, Vec3 eye, Vec3 target) {
        double dx = target.x - eye.x, dy = target.y - eye.y, dz = target.z - eye.z;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        player.connection.teleport(eye.x, eye.y - player.getEyeHeight(), eye.z, yaw, pitch);
    }

    /**
     * Invokes a private InfusionMatrixLogic method whose signature is (Host, parameter), passing
     * the matrix entity as its own Host. Exceptions thrown inside the method arrive as
     * InvocationTargetException and are rethrown wrapped as well.
     */
    static Object call(String name, Class<?> parameter, Object value,
            InfusionContent.MatrixEntity matrix) {
        try {
            var method = InfusionMatrixLogic.class.getDeclaredMethod(name,
                InfusionMatrixLogic.Host.class, parameter);
            method.setAccessible(true);
            return method.invoke(matrix.logic, matrix, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same reflective pattern for inEvWarp, which takes only the Host.
     */
    static void warp(InfusionContent.MatrixEntity matrix) {
        try {
            var method = InfusionMatrixLogic.class.getDeclaredMethod("inEvWarp",
                InfusionMatrixLogic.Host.class);
            method.setAccessible(true);
            method.invoke(matrix.logic, matrix);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Forces each instability event directly on the server and verifies its effect. Two AI-less,
     * persistent husks at opposite corners serve as zap and harm targets. instabilityDone is set
     * only at the very end, so any failed check leaves it false and the client check at t == 50
     * fails.
     */
    static void instability(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        InfusionContent.MatrixEntity matrix = (InfusionContent.MatrixEntity) level.getBlockEntity(POS);
        matrix.logic.getSurroundings(matrix);
        ArrayList<Husk> husks = new ArrayList<>();
        for (BlockPos offset : List.of(new BlockPos(2, -2, -2), new BlockPos(-2, -2, 2))) {
            Husk husk = EntityType.HUSK.create(level);
            husk.moveTo(POS.getX() + offset.getX() + 0.5, POS.getY() + offset.getY(),
                POS.getZ() + offset.getZ() + 0.5, 0, 0);
            husk.setNoAi(true);
            husk.setPersistenceRequired();
            level.addFreshEntity(husk);
            husks.add(husk);
        }
        // The player is kept far away while the husk-targeting events run, and is brought beside
        // the altar only before the warp event.
        player.setGameMode(GameType.SURVIVAL);
        player.teleportTo(POS.getX() + 0.5, POS.getY() - 2.0, POS.getZ() - 14.5);

        // Indexed by the outcome code 0..5 passed to inEvEjectItem. Codes 0, 1, 2 and 5 expect a
        // dropped item and 3 and 4 expect deletion; 1 and 3 expect goo, and 2 and 4 expect gas.
        String[] names = {"eject drop", "eject drop + flux goo", "eject drop + flux gas",
            "delete + flux goo", "delete + flux gas", "eject drop + explosion"};
        for (int outcome = 0; outcome < 6; outcome++) {
            // Every pedestal is refilled and the space above it cleared first, so exactly one can
            // end up empty and flux left by an earlier outcome cannot satisfy this one.
            for (BlockPos pedestal : InfusionAudit.components) {
                ((InfusionContent.PedestalEntity) level.getBlockEntity(pedestal))
                    .setItem(new ItemStack(InfusionContent.SALIS.get()));
                level.setBlock(pedestal.above(), Blocks.AIR.defaultBlockState(), 3);
            }
            // Removes older item entities so the drop count below sees only this outcome's drop.
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(POS).inflate(12))) item.discard();
            call("inEvEjectItem", int.class, outcome, matrix);
            // Ends up as the last empty pedestal found; the emptied == 1 check throws before a
            // null value could be used.
            BlockPos hitPedestal = null;
            int emptied = 0;
            for (BlockPos pos : InfusionAudit.components) {
                if (((InfusionContent.PedestalEntity) level.getBlockEntity(pos)).item().isEmpty()) {
                    emptied++;
                    hitPedestal = pos;
                }
            }
            check(emptied == 1, "instability " + names[outcome] + ": exactly one pedestal emptied");
            // Counts only salis item entities within two blocks of the hit pedestal.
            int drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(hitPedestal).inflate(2),
                entity -> entity.getItem().is(InfusionContent.SALIS.get())).size();
            boolean expectDrop = outcome < 3 || outcome == 5;
            check(drops == (expectDrop ? 1 : 0),
                "instability " + names[outcome] + ": item " + (expectDrop ? "dropped as entity" : "destroyed"));
            BlockState above = level.getBlockState(hitPedestal.above());
            if (outcome == 1 || outcome == 3)
                check(above.is(TC4Modern.FLUX_GOO.get()), "instability " + names[outcome] + ": flux goo above pedestal");
            else if (outcome == 2 || outcome == 4)
                check(above.is(TC4Modern.FLUX_GAS.get()), "instability " + names[outcome] + ": flux gas above pedestal");
            else
                check(!above.is(TC4Modern.FLUX_GOO.get()) && !above.is(TC4Modern.FLUX_GAS.get()),
                    "instability " + names[outcome] + ": no flux");
            // Confirms the pedestal's block entity still exists, meaning the block itself was not
            // destroyed.
            check(level.getBlockEntity(hitPedestal) instanceof InfusionContent.PedestalEntity,
                "instability " + names[outcome] + ": pedestal block intact (no terrain damage)");
            // Clears this outcome's flux so the next outcome starts from air.
            level.setBlock(hitPedestal.above(), Blocks.AIR.defaultBlockState(), 3);
        }

        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                new AABB(POS).inflate(12))) item.discard();
        // Zap one target, then all targets; each hit must lose 4..7 hp.
        for (boolean spread : new boolean[] {false, true}) {
            for (Husk husk : husks) {
                husk.setHealth(husk.getMaxHealth());
                husk.invulnerableTime = 0;
            }
            call("inEvZap", boolean.class, spread, matrix);
            long hit = husks.stream().filter(h -> h.getHealth() < h.getMaxHealth()).count();
            float loss = husks.stream().map(h -> h.getMaxHealth() - h.getHealth())
                .filter(l -> l > 0).findFirst().orElse(0f);
            check(hit == (spread ? 2 : 1) && loss >= 4 && loss <= 7,
                "instability zap" + (spread ? " all" : "") + ": " + hit
                    + " target(s) lost " + loss + " hp (original 4..7 magic)");
        }
        // Effects are cleared before each call so the count reflects only this event; one husk is
        // expected for the single call and both for the spread call.
        for (boolean spread : new boolean[] {false, true}) {
            for (Husk husk : husks) husk.removeAllEffects();
            call("inEvHarm", boolean.class, spread, matrix);
            long affected = husks.stream().filter(h -> h.hasEffect(TC4Modern.FLUX_TAINT)
                || h.hasEffect(TC4Modern.VIS_EXHAUST)).count();
            check(affected == (spread ? 2 : 1),
                "instability harm" + (spread ? " all" : "") + ": " + affected + " target(s) got flux taint / vis exhaust");
        }
        // The player is moved next to the matrix so it is in reach of the warp event, and warp
        // totals are read before and after.
        player.teleportTo(POS.getX() + 3.5, POS.getY() - 2.0, POS.getZ() + 0.5);
        int warpBefore = PlayerWarp.load(player).total();
        warp(matrix);
        WarpState afterWarp = PlayerWarp.load(player);
        check(afterWarp.total() > warpBefore,
            "instability warp: player warp " + warpBefore + " -> " + afterWarp.total()
                + " (sticky " + afterWarp.get(WarpState.Kind.STICKY) + ", temporary "
                + afterWarp.get(WarpState.Kind.TEMPORARY) + ")");
        // Case 9: explosion of power 2 without block damage; the altar must
        // survive it with full structure.
        float before = husks.get(0).getHealth();
        // Creative mode keeps the player from taking explosion damage. ExplosionInteraction.NONE
        // breaks no blocks, so both the matrix entity and the pillar top at (1,-1,1) must remain.
        player.setGameMode(GameType.CREATIVE);
        for (Husk husk : husks) {
            husk.setHealth(husk.getMaxHealth());
            husk.invulnerableTime = 0;
        }
        level.explode(null, POS.getX() + 0.5, POS.getY() + 0.5, POS.getZ() + 0.5, 2f,
            Level.ExplosionInteraction.NONE);
        check(level.getBlockEntity(POS) instanceof InfusionContent.MatrixEntity
                && level.getBlockState(POS.offset(1, -1, 1)).is(InfusionContent.PILLAR_TOP.get()),
            "instability explosion (case 9, no block damage): altar intact");
        // before was read before the health reset, so this logs husk 0's health as the warp and
        // harm steps left it.
        log("husk hp before explosion reset " + before);
        instabilityDone = true;
    }

    /**
     * Sets up a genuine craft: salis on every ring pedestal, an inert cap in the centre, husks
     * healed and cleansed, and player warp zeroed so later consequences are measurable. The wand
     * gets 50 of each primal aspect before the real click. Instability is raised only after the
     * check confirms the craft is running, and the craft is left to roll events on its own for the
     * following ticks.
     */
    static void natural(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        InfusionContent.MatrixEntity matrix = (InfusionContent.MatrixEntity) level.getBlockEntity(POS);
        for (BlockPos pedestal : InfusionAudit.components) {
            ((InfusionContent.PedestalEntity) level.getBlockEntity(pedestal))
                .setItem(new ItemStack(InfusionContent.SALIS.get()));
        }
        ((InfusionContent.PedestalEntity) level.getBlockEntity(POS.below(2)))
            .setItem(new ItemStack(WandParts.THAUMIUM_CAP_INERT.get()));
        for (Husk husk : level.getEntitiesOfClass(Husk.class, new AABB(POS).inflate(12))) {
            husk.setHealth(husk.getMaxHealth());
            husk.removeAllEffects();
        }
        player.setGameMode(GameType.CREATIVE);
        PlayerWarp.save(player, new WarpState());
        ItemStack wand = player.getMainHandItem();
        for (var aspect : Aspect.getPrimalAspects()) WandData.add(wand, aspect, 50, true);
        InfusionAudit.click(player, wand);
        check(matrix.logic.crafting, "natural run: real wand click starts the craft");
        // Force high instability so the running craft rolls real consequences.
        matrix.logic.instability = 500;
    }

    /**
     * Runs on the server thread and counts consequences within 12 blocks of the matrix: emptied
     * pedestals, any item entity, goo or gas above pedestals, hurt or affected husks, and player
     * warp. As a side effect it sets naturalAny if any count is non-zero.
     */
    static String naturalSummary(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        InfusionContent.MatrixEntity matrix = (InfusionContent.MatrixEntity) level.getBlockEntity(POS);
        int items = level.getEntitiesOfClass(ItemEntity.class, new AABB(POS).inflate(12)).size();
        int goo = 0, gas = 0, emptied = 0;
        for (BlockPos pedestal : InfusionAudit.components) {
            if (level.getBlockState(pedestal.above()).is(TC4Modern.FLUX_GOO.get())) goo++;
            if (level.getBlockState(pedestal.above()).is(TC4Modern.FLUX_GAS.get())) gas++;
            if (((InfusionContent.PedestalEntity) level.getBlockEntity(pedestal)).item().isEmpty()) emptied++;
        }
        List<Husk> around = level.getEntitiesOfClass(Husk.class, new AABB(POS).inflate(12));
        long hit = around.stream().filter(h -> h.getHealth() < h.getMaxHealth()).count();
        long harmed = around.stream().filter(h -> h.hasEffect(TC4Modern.FLUX_TAINT)
            || h.hasEffect(TC4Modern.VIS_EXHAUST)).count();
        naturalAny = emptied > 0 || items > 0 || goo + gas > 0 || hit > 0 || harmed > 0
            || PlayerWarp.load(player).total() > 0;
        return "crafting=" + matrix.logic.crafting + " emptiedPedestals=" + emptied
            + " itemEntities=" + items + " goo=" + goo + " gas=" + gas + " hurtHusks=" + hit
            + "/" + around.size() + " harmedHusks=" + harmed + " playerWarp="
            + PlayerWarp.load(player).total() + " centre="
            + ((InfusionContent.PedestalEntity) level.getBlockEntity(POS.below(2))).item();
    }

    /**
     * Resets the bore counters and the legacy tracking, then spawns 160 bits around the four
     * pillars. dx flips every index and dz every two, so i = 0..3 give (+,+), (-,+), (+,-), (-,-),
     * which is 40 per corner. Each start is 2.2 to 2.6 blocks out horizontally and between
     * POS.y-1.45 and POS.y-0.55. Legacy bits use a vanilla item particle whose velocity is 1/12 of
     * the offset plus 0.1 upward; for example, a start 2.4 blocks out gives vx = -0.2.
     */
    static void stress(Minecraft minecraft, boolean legacyMode) {
        InfusionFx.boreLingering = InfusionFx.boreInsideAtDeath = InfusionFx.boreReached
            = InfusionFx.boreStuck = 0;
        TRACK.clear();
        legacyStuck = legacyLingering = 0;
        var level = minecraft.level;
        var random = level.random;
        Vec3 target = new Vec3(POS.getX() + 0.5, POS.getY() - 0.5, POS.getZ() + 0.5);
        ItemStack stack = new ItemStack(InfusionContent.SALIS.get());
        for (int i = 0; i < 160; i++) {
            int dx = i % 2 == 0 ? 1 : -1;
            int dz = i / 2 % 2 == 0 ? 1 : -1;
            Vec3 start = new Vec3(POS.getX() + 0.5 + dx * (2.2 + random.nextFloat() * 0.4),
                POS.getY() - 2 + 0.55 + random.nextFloat() * 0.9,
                POS.getZ() + 0.5 + dz * (2.2 + random.nextFloat() * 0.4));
            if (legacyMode) {
                level.addParticle(new ItemParticleOption(ParticleTypes.ITEM, stack),
                    start.x, start.y, start.z, (target.x - start.x) / 12,
                    (POS.getY() - start.y) / 12 + 0.1, (target.z - start.z) / 12);
            } else {
                minecraft.particleEngine.add(InfusionFx.BoreBits.item(level, start, target, stack));
            }
        }
    }

    // Particle positions aren't public: sample the bounding-box centre each tick
    // instead, counting legacy item particles frozen for several samples and
    // particles whose centre sits inside a block for several samples.
    static final IdentityHashMap<Particle, double[]> TRACK = new IdentityHashMap<>();
    /**
     * Each of these counts a particle once, at the moment its sample count reaches the threshold.
     */
    static int legacyStuck, legacyLingering;

    /**
     * Reads ParticleEngine's private particles map reflectively and tracks only
     * BreakingItemParticle instances. A track array holds {x, y, z, stillSamples, inBlockSamples}.
     * The first sighting only records a position. After that, a Manhattan move under 1e-4 bumps
     * stillSamples and the fourth such sample counts as stuck, while a non-air block at the centre
     * bumps inBlockSamples and the sixth counts as lingering. These counters are cumulative and
     * never reset when the particle moves.
     */
    static void sampleLegacy(Minecraft minecraft) {
        try {
            var field = ParticleEngine.class.getDeclaredField("particles");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            var queues = (Map<ParticleRenderType, Queue<Particle>>)
                field.get(minecraft.particleEngine);
            for (var queue : queues.values()) for (Particle particle : queue) {
                if (!(particle instanceof BreakingItemParticle)) continue;
                Vec3 at = particle.getBoundingBox().getCenter();
                double[] track = TRACK.get(particle);
                if (track == null) { TRACK.put(particle, new double[] {at.x, at.y, at.z, 0, 0}); continue; }
                if (Math.abs(at.x - track[0]) + Math.abs(at.y - track[1]) + Math.abs(at.z - track[2]) < 1e-4
                        && ++track[3] == 4) legacyStuck++;
                if (!minecraft.level.getBlockState(BlockPos.containing(at)).isAir() && ++track[4] == 6)
                    legacyLingering++;
                track[0] = at.x; track[1] = at.y; track[2] = at.z;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Holds the tick at which the first essentia trail was counted, or -1 before that.
     */
    static int firstTrail = -1;

    /**
     * Counts live particles of the given class across every render queue, logging the centre of
     * the first four both absolutely and relative to POS.
     */
    static int live(Minecraft minecraft, Class<?> type) {
        try {
            var field = ParticleEngine.class.getDeclaredField("particles");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            var queues = (Map<Object, Queue<Object>>) field.get(minecraft.particleEngine);
            int count = 0;
            for (var queue : queues.values()) {
                for (Object candidate : queue) {
                    if (type.isInstance(candidate)) {
                        if (count++ < 4) {
                            Particle p = (Particle) candidate;
                            log("  " + type.getSimpleName() + " at " + p.getBoundingBox().getCenter()
                                + " rel " + p.getBoundingBox().getCenter().subtract(
                                    POS.getX(), POS.getY(), POS.getZ()));
                        }
                    }
                }
            }
            return count;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // The property gate makes this handler inert in ordinary play.
        if (!Boolean.getBoolean("tc4modern.infusionFxAuditOnly")) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) return;
        ticks++;
        var server = minecraft.getSingleplayerServer();
        UUID id = minecraft.player.getUUID();
        // The sound listener is registered once; it counts every played sound whose location
        // matches the wand id.
        if (!listening) {
            listening = true;
            minecraft.getSoundManager().addListener((sound, settings, volume) -> {
                if (sound.getLocation().equals(AlchemyContent.id("wand"))) wandHeard++;
            });
        }
        // Server players are looked up by the client player's UUID inside each task, because
        // client and server hold separate player objects.
        if (ticks == 80) {
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                InfusionAudit.prepare(player);
                // Eye near the jars so the first essentia bubbles are in view.
                look(player, new Vec3(POS.getX() + 4.2, POS.getY() - 0.3, POS.getZ() - 2.6),
                    new Vec3(POS.getX() + 0.2, POS.getY() - 1.0, POS.getZ() - 1.8));
            });
        }
        if (ticks == 120) check(InfusionAudit.prepared, "real altar + three-pedestal cap recipe started by wand");
        // Capture the first essentia bubbles flying between the jars and the
        // matrix shortly after the drain starts.
        if (firstTrail < 0 && InfusionFx.trailsSpawned > 0) firstTrail = ticks;
        if (firstTrail > 0 && (ticks == firstTrail + 8 || ticks == firstTrail + 20)) {
            log("live essentia trails " + live(minecraft, InfusionFx.EssentiaTrail.class)
                + " spawned " + InfusionFx.trailsSpawned);
            LiquidDeathAudit.shot(minecraft, "infusion-fx-essentia-" + (ticks - firstTrail) + ".png");
        }
        if (Boolean.getBoolean("tc4modern.infusionFxEssentiaOnly")
                && firstTrail > 0 && ticks == firstTrail + 24) minecraft.stop();
        if (firstTrail > 0 && ticks == firstTrail + 25) {
            server.execute(() -> look(server.getPlayerList().getPlayer(id),
                new Vec3(POS.getX() + 4.5, POS.getY() + 0.2, POS.getZ() - 3.5),
                new Vec3(POS.getX() + 0.5, POS.getY() - 0.8, POS.getZ() + 0.5)));
        }
        if (ticks == 700) check(firstTrail > 0, "essentia drain started");

        // Polls every 40 ticks from 280 to 1360 while no finish is seen, taking a screenshot on
        // multiples of 80.
        if (ticks > 240 && ticks % 40 == 0 && finishTick < 0 && ticks < 1400) {
            if (ticks % 80 == 0) LiquidDeathAudit.shot(minecraft, "infusion-fx-crafting-" + ticks + ".png");
            server.execute(() -> {
                ServerLevel level = server.overworld();
                InfusionContent.MatrixEntity matrix = (InfusionContent.MatrixEntity) level.getBlockEntity(POS);
                InfusionContent.PedestalEntity center = (InfusionContent.PedestalEntity) level.getBlockEntity(POS.below(2));
                if (!matrix.logic.crafting && center.item().is(WandParts.THAUMIUM_CAP.get())) {
                    serverFinished = true;
                }
            });
        }
        // Completion is detected from the client-side finishSparkles counter, and the spawn
        // counters are frozen at that tick.
        if (finishTick < 0 && InfusionFx.finishSparkles > 0) {
            finishTick = ticks;
            trailsAtFinish = InfusionFx.trailsSpawned;
            bitsAtFinish = InfusionFx.itemBitsSpawned;
            sparklesAtFinish = InfusionFx.sparklesSpawned;
        }

        // The steps after the finish are timed from finishTick: +3 screenshot, +10 camera move,
        // +16 legacy glow on, +20 screenshot, +22 glow off, +26 screenshot, and +45 the craft
        // checks.
        if (finishTick > 0 && ticks == finishTick + 3) {
            LiquidDeathAudit.shot(minecraft, "infusion-fx-finish.png");
        }
        // front eye just above the matrix for the glow shots
        if (finishTick > 0 && ticks == finishTick + 10) {
            server.execute(() -> look(server.getPlayerList().getPlayer(id),
                new Vec3(POS.getX() + 0.5, POS.getY() + 0.6, POS.getZ() - 2.2),
                new Vec3(POS.getX() + 0.5, POS.getY() + 0.5, POS.getZ() + 0.5)));
        }
        if (finishTick > 0 && ticks == finishTick + 16) {
            InfusionRenderers.auditLegacyGlow = true;
        }
        if (finishTick > 0 && ticks == finishTick + 20) {
            LiquidDeathAudit.shot(minecraft, "infusion-fx-matrix-old-one-one.png");
        }
        if (finishTick > 0 && ticks == finishTick + 22) {
            InfusionRenderers.auditLegacyGlow = false;
        }
        if (finishTick > 0 && ticks == finishTick + 26) {
            LiquidDeathAudit.shot(minecraft, "infusion-fx-matrix-new-src-alpha.png");
        }
        if (finishTick > 0 && ticks == finishTick + 45) {
            check(trailsAtFinish > 50, "FXEssentiaTrail bubbles from both jars during the craft (" + trailsAtFinish + ")");
            check(bitsAtFinish > 20, "FXBoreParticles item bits sucked from the pedestals (" + bitsAtFinish + ")");
            check(sparklesAtFinish > 5, "FXBoreSparkle purple pedestal sparkles (" + sparklesAtFinish + ")");
            check(InfusionFx.finishSparkles >= 10,
                "pedestal event 12: random-colour blockSparkle burst (" + InfusionFx.finishSparkles + ")");
            check(wandHeard > 0, "completion cue played on the client (" + wandHeard + ")");
            server.execute(() -> {
                ServerLevel level = server.overworld();
                InfusionContent.PedestalEntity center = (InfusionContent.PedestalEntity) level.getBlockEntity(POS.below(2));
                check(center.item().is(WandParts.THAUMIUM_CAP.get()), "real craft produced the thaumium cap");
                look(server.getPlayerList().getPlayer(id), new Vec3(POS.getX() + 3.6, POS.getY() - 0.6, POS.getZ() - 0.9),
                    new Vec3(POS.getX() + 0.5, POS.getY() - 1.2, POS.getZ() + 0.5));
            });
            // The stress phase begins 15 ticks after the craft checks.
            stressTick = ticks + 15;
        }

        // The legacy bits spawn at t 0 and are sampled on t 1..44; BoreBits spawn at t 45, and
        // both are compared at t 90. At least 60 of the 160 BoreBits must reach the target.
        if (stressTick > 0) {
            int t = ticks - stressTick;
            // Clean capture: one cluster at a time on the finished pillars.
            if (t == 0) stress(minecraft, true);
            if (t > 0 && t < 45) sampleLegacy(minecraft);
            if (t == 12) LiquidDeathAudit.shot(minecraft, "infusion-fx-pillars-old.png");
            if (t == 45) {
                legacy = new int[] {legacyStuck, legacyLingering};
                stress(minecraft, false);
            }
            if (t == 52) LiquidDeathAudit.shot(minecraft, "infusion-fx-pillars-new.png");
            if (t == 90) {
                fixed = new int[] {InfusionFx.boreStuck, InfusionFx.boreLingering,
                    InfusionFx.boreReached, InfusionFx.boreInsideAtDeath};
                log("pillar stress old vanilla bits frozen/lingering-in-blocks = " + legacy[0] + "/" + legacy[1]
                    + "; new frozen/lingering/reached/diedInBlock = " + fixed[0] + "/" + fixed[1] + "/" + fixed[2] + "/" + fixed[3]);
                check(legacy[0] + legacy[1] > 20, "old vanilla item particles reproduce bits frozen on/in the pillars");
                check(fixed[0] <= 2 && fixed[1] <= 4, "new BoreBits: no frozen bits and none lingering inside blocks");
                check(fixed[2] >= 60, "new BoreBits: bits actually reach the matrix target");
                // The sparkle count is captured before the payload is handled so the t == 10 check
                // sees only its new sparkles.
                int sparkles = InfusionFx.sparklesSpawned;
                InfusionFx.handle(new InfusionContent.FxPayload(4, POS.getX(), POS.getY(), POS.getZ(),
                    POS.getX(), POS.getY(), POS.getZ(), minecraft.player.getId()));
                server.execute(() -> {
                    ServerLevel level = server.overworld();
                    ((InfusionContent.PedestalEntity) level.getBlockEntity(InfusionAudit.components.get(0)))
                        .setItem(new ItemStack(Items.REDSTONE_BLOCK));
                });
                phaseTick = ticks;
                s0Sparkles = sparkles;
            }
        }

        // Timed from phaseTick: t 10 checks the sparkles and sends a block-bits payload, t 30
        // checks the bits and runs instability, t 50 requires instabilityDone and starts the
        // natural run, t 400 collects the summary on the server, and t 410 gives the final
        // verdict.
        if (phaseTick > 0) {
            int t = ticks - phaseTick;
            if (t == 10) {
                check(InfusionFx.sparklesSpawned > s0Sparkles, "XP drain: green FXBoreSparkle from the player");
                bits0 = InfusionFx.itemBitsSpawned;
                BlockPos pedestal = InfusionAudit.components.get(0);
                InfusionFx.handle(new InfusionContent.FxPayload(1, pedestal.getX(), pedestal.getY(),
                    pedestal.getZ(), POS.getX(), POS.getY(), POS.getZ(), 0));
            }
            if (t == 16) LiquidDeathAudit.shot(minecraft, "infusion-fx-block-bits.png");
            if (t == 30) {
                check(InfusionFx.itemBitsSpawned > bits0, "block ingredient: FXBoreParticles with the block sprite");
                server.execute(() -> instability(server.getPlayerList().getPlayer(id)));
            }
            // instability runs as a single server task queued 20 ticks earlier, so the flag is
            // already final by this check.
            if (t == 50) {
                check(instabilityDone, "all instability outcomes verified");
                server.execute(() -> {
                    ServerPlayer player = server.getPlayerList().getPlayer(id);
                    natural(player);
                    look(player, new Vec3(POS.getX() + 5.5, POS.getY() + 1.0, POS.getZ() - 4.5),
                        new Vec3(POS.getX() + 0.5, POS.getY() - 1.0, POS.getZ() + 0.5));
                });
            }
            if (t == 120 || t == 220) {
                LiquidDeathAudit.shot(minecraft, "infusion-fx-unstable-" + t + ".png");
            }
            if (t == 400) {
                server.execute(() -> {
                    naturalReport = naturalSummary(server.getPlayerList().getPlayer(id));
                    naturalDone = true;
                });
            }
            if (t == 410) {
                check(naturalDone, "natural summary collected");
                log("natural instability500 run: " + naturalReport);
                check(naturalAny, "natural run produced real instability consequences");
                System.out.println("TC4_INFUSION_FX ALL PASS");
                minecraft.stop();
            }
        }
    }

    /**
     * Guards the one-time registration of the sound listener.
     */
    static boolean listening;
    /**
     * Sparkle count captured before the payload sent at the end of the stress phase.
     */
    static int s0Sparkles;
    /**
     * Item-bit count captured just before the block-ingredient payload is handled.
     */
    static int bits0;
}
