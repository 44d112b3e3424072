/*
 * Runs an in-game self-check of infusion stability, started from the client and carried out on the
 * integrated server thread. On the 60th client tick after a player exists, the server scans many
 * stabiliser and pedestal layouts around a spare matrix. It then replays craft cycles against
 * seeded java.util.Random sequences, and finally starts a real traveller boots infusion with the
 * player's wand. After that, every 20 client ticks it checks whether the craft finished and what
 * it left behind. State crosses threads through static fields: failed carries the first exception
 * text, ready and finished gate verification, and placed lists blocks to undo between layouts.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractSkullBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.tiles.infusion.InfusionMatrixLogic;

/**
 * Subscribed only on the client distribution, so tick fires in a physical client and reaches the
 * server through the integrated server's executor.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class InfusionStabilityAudit {
    /**
     * SCAN sits 40 blocks east of the boots rig, so the cleared scan box (x from SCAN−13, i.e.
     * POS+27, to POS+53) never touches the rig's pedestals and jars within five blocks of POS.
     */
    static final BlockPos POS = InfusionAudit.POS;
    static final BlockPos SCAN = POS.east(40);
    /**
     * Counts client ticks with a player present and drives both the one-shot start at 60 and the
     * 20-tick verification cadence.
     */
    static int ticks;
    /**
     * Volatile because the server thread writes these flags and failed while the client thread
     * reads them.
     */
    static volatile boolean ready, finished;
    static volatile String failed;
    /**
     * Game time when the boots craft began; verify measures its timeout from this.
     */
    static long start;
    /**
     * placed lists every position put() set so clear() can undo a layout; ingredients and jars
     * keep the boots rig's component pedestals and essentia jars for verify.
     */
    static final List<BlockPos> placed = new ArrayList<>(), ingredients = new ArrayList<>(),
            jars = new ArrayList<>();

    /**
     * A true condition prints a PASS line; a false one throws, and the server-thread runnables in
     * tick catch it and store its text in failed.
     */
    static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("TC4_STABILITY FAIL " + message);
        System.out.println("TC4_STABILITY PASS " + message);
    }

    /**
     * Only positions recorded by put() are removed, so the matrix set directly at SCAN stays while
     * layouts come and go; flag 2 sends the change to clients without neighbour updates.
     */
    static void clear(ServerLevel l) {
        for (BlockPos at : placed) l.setBlock(at, Blocks.AIR.defaultBlockState(), 2);
        placed.clear();
    }

    /**
     * Crystal clusters and candles get stone placed beneath them first so they have something
     * under them; that stone is recorded too and removed by clear().
     */
    static void put(ServerLevel l, BlockPos at, Block block) {
        if (block instanceof CrystalClusterBlock ||
                block instanceof ThaumicCandleBlock) {
            l.setBlock(at.below(), Blocks.STONE.defaultBlockState(), 2);
            placed.add(at.below());
        }
        l.setBlock(at, block.defaultBlockState(), 2);
        placed.add(at);
    }

    /**
     * With full set, the new pedestal holds a feather; the cast assumes the pedestal block entity
     * exists right after placement.
     */
    static void pedestal(ServerLevel l, BlockPos at, boolean full) {
        put(l, at, InfusionContent.PEDESTAL.get());
        if (full) ((InfusionContent.PedestalEntity) l.getBlockEntity(at)).setItem(new ItemStack(Items.FEATHER));
    }

    /**
     * Rescans via getSurroundings before reading symmetry, and puts the actual value in the
     * message so a failure shows what was computed.
     */
    static void symmetry(InfusionContent.MatrixEntity m, int expected, String message) {
        m.logic.getSurroundings(m);
        check(m.logic.symmetry == expected, message + " = " + m.logic.symmetry);
    }

    /**
     * Clears x and z −13..13 and y −11..6 around SCAN, one block past the limits probed below, so
     * leftovers from earlier runs cannot shift any score.
     */
    static void surroundings(ServerPlayer p) {
        ServerLevel l = p.serverLevel();
        for (int x = -13; x <= 13; x++) for (int z = -13; z <= 13; z++)
            for (int y = -11; y <= 6; y++) l.setBlock(SCAN.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
        // The matrix block entity m is reused by every layout; each symmetry call rescans it.
        l.setBlock(SCAN, InfusionContent.MATRIX.get().defaultBlockState(), 2);
        InfusionContent.MatrixEntity m = (InfusionContent.MatrixEntity) l.getBlockEntity(SCAN);
        symmetry(m, 0, "empty surroundings");

        // Expected scores: one empty unpaired pedestal at (3,−2,0) gives 2, filling it gives 3, an
        // empty mirror at (−3,−2,0) brings it to 1, and filling both gives 0 whatever the items.
        pedestal(l, SCAN.offset(3, -2, 0), false);
        symmetry(m, 2, "unpaired empty pedestal");
        ((InfusionContent.PedestalEntity) l.getBlockEntity(SCAN.offset(3, -2, 0)))
                .setItem(new ItemStack(Items.FEATHER));
        symmetry(m, 3, "unpaired occupied pedestal");
        pedestal(l, SCAN.offset(-3, -2, 0), false);
        symmetry(m, 1, "paired pedestals with one occupied");
        ((InfusionContent.PedestalEntity) l.getBlockEntity(SCAN.offset(-3, -2, 0)))
                .setItem(new ItemStack(Items.COD));
        symmetry(m, 0, "opposite occupied pedestals balance even with different items");
        clear(l);

        // Heights −2 and −3 are not mirror images, so two occupied unpaired pedestals are expected
        // to score 3 each, 6 in all.
        pedestal(l, SCAN.offset(3, -2, 0), true);
        pedestal(l, SCAN.offset(-3, -3, 0), true);
        symmetry(m, 6, "pedestals on different heights are unpaired");
        clear(l);
        // Stacked at (3,−1,0) and (3,−2,0), only the upper, empty one may count: the list holds
        // one entry and the score is 2, the empty-pedestal value rather than 3.
        pedestal(l, SCAN.offset(3, -1, 0), false);
        pedestal(l, SCAN.offset(3, -2, 0), true);
        symmetry(m, 2, "only highest pedestal per column");
        check(m.logic.pedestals.size() == 1, "lower pedestal excluded");
        clear(l);
        // Of these three, only (8,−10,8) is within reach: x 9 is past the horizontal limit and y 0
        // is the matrix's own height, so one occupied pedestal scores 3.
        pedestal(l, SCAN.offset(8, -10, 8), true);
        pedestal(l, SCAN.offset(9, -2, 0), true);
        pedestal(l, SCAN.offset(2, 0, 2), true);
        symmetry(m, 3, "pedestal square radius8 and lower boundary10");
        check(m.logic.pedestals.size() == 1, "outside or level-height pedestals excluded");
        clear(l);

        // Four paired skulls at the corners (±12, ±12) on heights 5 and −10 are expected to change
        // nothing, while twenty paired skulls below give −2; the corner skull must still be
        // accepted by stabilises.
        for (int y : new int[] { 5, -10 }) {
            put(l, SCAN.offset(12, y, 12), Blocks.SKELETON_SKULL);
            put(l, SCAN.offset(-12, y, -12), Blocks.SKELETON_SKULL);
        }
        symmetry(m, 0, "four boundary stabilisers retain original fractional truncation");
        check(m.stabilises(SCAN.offset(12, 5, 12)), "upper corner skull accepted");
        clear(l);

        // Ten skulls each side along x 2..11 at y −2 form twenty mirrored pairs, expected to lower
        // symmetry by 2.
        for (int x = 2; x <= 11; x++) {
            put(l, SCAN.offset(x, -2, 0), Blocks.SKELETON_SKULL);
            put(l, SCAN.offset(-x, -2, 0), Blocks.SKELETON_SKULL);
        }
        symmetry(m, -2, "twenty paired skulls reduce stability by original two points");
        // Removes the same blocks clear() would, iterating a copy of placed, then empties it.
        for (BlockPos at : List.copyOf(placed)) l.setBlock(at, Blocks.AIR.defaultBlockState(), 2);
        placed.clear();

        // Row y 6 lies above the accepted top of 5 and row y −11 below the accepted bottom of −10,
        // so both layouts must score 0.
        for (int x = 2; x <= 11; x++) {
            put(l, SCAN.offset(x, 6, 0), Blocks.SKELETON_SKULL);
            put(l, SCAN.offset(-x, 6, 0), Blocks.SKELETON_SKULL);
        }
        symmetry(m, 0, "above upper boundary excluded");
        clear(l);
        for (int x = 2; x <= 11; x++) {
            put(l, SCAN.offset(x, -11, 0), Blocks.SKELETON_SKULL);
            put(l, SCAN.offset(-x, -11, 0), Blocks.SKELETON_SKULL);
        }
        symmetry(m, 0, "below lower boundary excluded");
        clear(l);
        // A full column of skulls at x=z=0, skipping the matrix's own height, must score 0.
        for (int y = -10; y <= 5; y++) if (y != 0) {
            put(l, SCAN.offset(0, y, 0), Blocks.SKELETON_SKULL);
        }
        symmetry(m, 0, "matrix centre column never stabilises");
        clear(l);

        // Rows at z ±12 on heights 5 and −10 still give −2, so both limits are inclusive; the
        // following row at x ±13 must give 0.
        for (int y : new int[] { 5, -10 }) {
            for (int x = 2; x <= 11; x++) {
                put(l, SCAN.offset(x, y, 12), Blocks.SKELETON_SKULL);
                put(l, SCAN.offset(-x, y, -12), Blocks.SKELETON_SKULL);
            }
            symmetry(m, -2, "inclusive horizontal12 /vertical boundary " + y);
            clear(l);
        }
        for (int z = 2; z <= 11; z++) {
            put(l, SCAN.offset(13, -2, z), Blocks.SKELETON_SKULL);
            put(l, SCAN.offset(-13, -2, -z), Blocks.SKELETON_SKULL);
        }
        symmetry(m, 0, "horizontal13 excluded");
        clear(l);

        // Gathers every registered block of the four stabilising families; the count check expects
        // 16 candles, 7 clusters and one OuterCrystal.CrystalBlock.
        ArrayList<Block> blocks = new ArrayList<>();
        for (Block b : BuiltInRegistries.BLOCK) {
            if (b instanceof AbstractSkullBlock ||
                    b instanceof CrystalClusterBlock ||
                    b instanceof OuterCrystal.CrystalBlock ||
                    b instanceof ThaumicCandleBlock) blocks.add(b);
        }
        check(blocks.stream().filter(ThaumicCandleBlock.class::isInstance).count() == 16L &&
                blocks.stream().filter(CrystalClusterBlock.class::isInstance)
                        .count() == 7L &&
                blocks.stream().filter(OuterCrystal.CrystalBlock.class::isInstance)
                        .count() == 1L, "all16 candle colours, seven clusters and eldritch crystal registered");
        // Each gathered block, laid out in the twenty-pair layout, must be recognised by
        // stabilises and give the same −2 a skull gives.
        for (Block b : blocks) {
            for (int x = 2; x <= 11; x++) {
                put(l, SCAN.offset(x, -2, 0), b);
                put(l, SCAN.offset(-x, -2, 0), b);
            }
            check(m.stabilises(SCAN.offset(2, -2, 0)), "actual block recognised " +
                    BuiltInRegistries.BLOCK.getKey(b));
            symmetry(m, -2, "same original stabilising strength " +
                    BuiltInRegistries.BLOCK.getKey(b));
            clear(l);
        }
        // Ordinary light and decorative blocks and the essentia jar must not be recognised as
        // stabilisers.
        for (Block b : List.of(
                Blocks.TORCH, Blocks.LANTERN, Blocks.GLOWSTONE, Blocks.BOOKSHELF, Blocks.AMETHYST_CLUSTER,
                Blocks.CANDLE, EssentiaDevices.JAR.get())) {
            put(l, SCAN.offset(3, -2, 0), b);
            check(!m.stabilises(SCAN.offset(3, -2, 0)), "non-original stabiliser rejected " +
                    BuiltInRegistries.BLOCK.getKey(b));
            clear(l);
        }

        // Skulls on +x facing candle_0 on −x still give −2, so a pair need not be the same block.
        for (int x = 2; x <= 11; x++) {
            put(l, SCAN.offset(x, -2, 0), Blocks.SKELETON_SKULL);
            put(l, SCAN.offset(-x, -2, 0),
                    BuiltInRegistries.BLOCK.get(AlchemyContent.id("candle_0")));
        }
        symmetry(m, -2, "mixed skull and candle pairs also balance");
        // A preset instability of 7 must survive a rescan: getSurroundings is expected to
        // recompute symmetry only.
        m.logic.instability = 7;
        m.logic.getSurroundings(m);
        check(m.logic.instability == 7, "adding stabilisers rescans symmetry but does not erase already accumulated instability, as original");
        clear(l);
        // Prints how many stabiliser blocks were gathered from the registry.
        System.out.println("TC4_STABILITY STABILISERS " + blocks.size());
    }

    /**
     * Minimal host that drives InfusionMatrixLogic with no matrix block: one pedestal two below
     * location holding leather boots, no pillars or stabilisers, all research complete and no
     * recipe found. The remaining callbacks do nothing. level is the player's real server level,
     * and odds reseeds its random before each cycle so the logic's rolls line up with a reference
     * sequence.
     */
    static final class Probe implements InfusionMatrixLogic.Host {
        final InfusionMatrixLogic logic = new InfusionMatrixLogic();
        final Level world;
        /**
         * 256 blocks east of POS; nothing is placed here, since every host query is answered in
         * code.
         */
        final BlockPos location = POS.east(256);
        int drains;
        boolean available = true;

        Probe(ServerPlayer p) {
            world = p.serverLevel();
        }

        public Level level() {
            return world;
        }

        public BlockPos pos() {
            return location;
        }

        public boolean isPedestal(BlockPos at) {
            return at.equals(pos().below(2));
        }

        public boolean isPillar(BlockPos at) {
            return false;
        }

        public ItemStack pedestalItem(BlockPos at) {
            return isPedestal(at) ? new ItemStack(Items.LEATHER_BOOTS) : ItemStack.EMPTY;
        }

        public void setPedestalItem(BlockPos at, ItemStack stack) {
        }

        public boolean stabilises(BlockPos at) {
            return false;
        }

        /**
         * Counting calls lets odds tell whether a cycle reached the essentia step; available
         * chooses success or starvation.
         */
        public boolean drainEssentia(Aspect aspect) {
            drains++;
            return available;
        }

        public boolean researchComplete(Player p, String key) {
            return true;
        }

        public InfusionMatrixLogic.InfusionRecipeMatch findRecipe(List<ItemStack> c, ItemStack in,
                Player p) {
            return null;
        }

        public void sync() {
        }

        public void sound(String event, float volume, float pitch) {
        }

        public void fxSource(BlockPos from, int id) {
        }

        public void fxZap(double x1, double y1, double z1, double x2, double y2, double z2) {
        }

        public void fxSparkle(BlockPos at) {
        }

        public void fxFinish(BlockPos at) {
        }

        public void fluxGoo(BlockPos at) {
        }

        public void fluxGas(BlockPos at) {
        }

        public void taint(LivingEntity e) {
        }

        public void visExhaust(LivingEntity e) {
        }

        public void warp(Player p, int n, boolean sticky) {
        }

        public void playerCrafted(Player p, ItemStack result) {
        }

    }

    /**
     * Replays single craft cycles against reference java.util.Random sequences to check
     * the instability event roll, the essentia starvation escalation, the missing
     * ingredient escalation and the starvation instability cap.
     */
    static void odds(ServerPlayer p) {
        Probe probe = new Probe(p);
        InfusionMatrixLogic logic = probe.logic;
        logic.recipeInput = new ItemStack(Items.LEATHER_BOOTS);
        logic.recipeIngredients = new ArrayList<>();
        logic.recipeInstability = 1;
        // For each level the reference counts an event when level > 0 and nextInt(500) <= level.
        // At level 5 that is outcomes 0..5, six of 500; at −5 and 0 there is never one. A cycle
        // that makes no drain call is treated as an event.
        for (int level : new int[] { -5, 0, 1, 5, 10, 25 }) {
            int hits = 0, expected = 0;
            for (int seed = 0; seed < 6000; seed++) {
                long value = 4864299L + seed;
                boolean event = level > 0 && new Random(value).nextInt(500) <= level;
                if (event) {
                    expected++;
                }
                logic.instability = level;
                logic.recipeEssentia = new AspectList().add(Aspect.AIR, 1);
                probe.drains = 0;
                // Reseeding the level's random to the same value as the reference makes the
                // cycle's first roll equal the reference's nextInt(500).
                probe.level().random.setSeed(value);
                logic.craftCycle(probe);
                boolean hit = probe.drains == 0;
                checkSilent(hit == event, "original <= probability boundary at level=" + level +
                        " seed=" + seed);
                if (hit) {
                    hits++;
                }
            }
            check(hits == expected, "6000 original-Java-Random seeds at instability=" + level +
                    " events=" + hits);
        }

        // With available false every drain fails. With two aspects, the reference expects one roll
        // of nextInt(100 − 3·recipe) per aspect, each adding 1 on zero. Recipe 8 gives bound 76
        // and recipe 1 gives 97, so instability ends at 0, 1 or 2.
        probe.available = false;
        for (int recipe : new int[] { 1, 3, 8 }) {
            logic.recipeInstability = recipe;
            int increments = 0;
            for (int seed = 0; seed < 3000; seed++) {
                long value = 232055L + seed;
                Random reference = new Random(value);
                int expected = (reference.nextInt(100 - recipe * 3) == 0 ? 1 : 0) +
                        (reference.nextInt(100 - recipe * 3) == 0 ? 1 : 0);
                logic.instability = 0;
                logic.recipeEssentia = new AspectList().add(Aspect.AIR, 1).add(Aspect.WATER, 1);
                probe.level().random.setSeed(value);
                logic.craftCycle(probe);
                checkSilent(logic.instability == expected, "original missing-essentia escalation recipe=" +
                        recipe + " seed=" + seed);
                increments += expected;
            }
            // Per-seed mismatches already threw; this only requires at least one increase across
            // the 3000 seeds so the comparison was not trivially all zero.
            check(increments > 0, "3000 starvation seeds match original 100-3*recipe formula recipe=" +
                    recipe + " increases=" + increments);
        }

        // The feather ingredient cannot be found, since the probe's only pedestal holds the boots.
        // Each cycle must set AIR from 0 to 1 and escalate on nextInt(48) == 0, i.e. 50 − 2·1.
        logic.recipeInstability = 1;
        logic.recipeIngredients = List.of(new ItemStack(Items.FEATHER));
        for (int seed = 0; seed < 3000; seed++) {
            long value = 0xA123L + seed;
            Random r = new Random(value);
            // nextInt(1) always returns 0 but still advances the sequence, which keeps the
            // reference aligned.
            r.nextInt(1); // skip the two rolls made before the escalation roll
            r.nextInt(1);
            int expected = r.nextInt(48) == 0 ? 1 : 0;
            logic.instability = 0;
            logic.recipeEssentia = new AspectList().add(Aspect.AIR, 0);
            probe.level().random.setSeed(value);
            logic.craftCycle(probe);
            checkSilent(logic.instability == expected && logic.recipeEssentia.getAmount(Aspect.AIR) == 1,
                    "original missing ingredient restarts essentia and uses 50-2*recipe");
        }
        // Prints a single summary PASS line; failures inside the loop already threw through
        // checkSilent.
        check(true, "3000 missing ingredient seeds match original essence replenishment/escalation");
        logic.recipeIngredients = new ArrayList<>();

        // Finds the first seed whose first roll misses an event at level 25 (> 25) and whose
        // second would escalate starvation at recipe 1 (bound 97). Starting that cycle at 25 must
        // leave instability at 25.
        long seed = 0;
        while (true) {
            Random r = new Random(seed);
            if (r.nextInt(500) > 25 && r.nextInt(97) == 0) break;
            seed++;
        }
        logic.instability = 25;
        logic.recipeEssentia = new AspectList().add(Aspect.AIR, 1);
        probe.level().random.setSeed(seed);
        logic.craftCycle(probe);
        check(logic.instability == 25, "starvation instability capped at original25");
    }

    /**
     * Prints nothing on success, so the per-seed loops do not emit thousands of PASS lines.
     */
    static void checkSilent(boolean ok, String text) {
        if (!ok) check(false, text);
    }

    /**
     * Applies each instability consequence through the boots rig's matrix, using a husk that is
     * created but never added to the level. Taint must be 120 ticks at amplifier 0 and not
     * ambient. Vis exhaustion must be 2400 ticks, amplifier 0, ambient and with no cures.
     */
    static void consequences(ServerPlayer p) {
        ServerLevel l = p.serverLevel();
        InfusionContent.MatrixEntity m = InfusionAudit.matrix;
        Husk target =
                EntityType.HUSK.create(l);
        m.taint(target);
        MobEffectInstance poison = target.getEffect(TC4Modern.FLUX_TAINT);
        check(poison != null && poison.getDuration() == 120 &&
                poison.getAmplifier() == 0 && !poison.isAmbient(), "original taint120ticks level0");
        m.visExhaust(target);
        MobEffectInstance exhaust = target.getEffect(TC4Modern.VIS_EXHAUST);
        check(exhaust != null && exhaust.getDuration() == 2400 && exhaust.getAmplifier() == 0 &&
                exhaust.isAmbient() && exhaust.getCures().isEmpty(),
                "original vis exhaustion2400ticks level0 and no milk cure");

        // The spot above the first component is refilled with stone before each flux call, so goo
        // and gas are each checked against an occupied block; it is set to air afterwards.
        BlockPos at = InfusionAudit.components.get(0).above();
        l.setBlock(at, Blocks.STONE.defaultBlockState(), 3);
        m.fluxGoo(at);
        boolean goo = l.getBlockState(at).is(TC4Modern.FLUX_GOO.get());
        l.setBlock(at, Blocks.STONE.defaultBlockState(), 3);
        m.fluxGas(at);
        boolean gas = l.getBlockState(at).is(TC4Modern.FLUX_GAS.get());
        l.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        System.out.println("TC4_STABILITY OCCUPIED_FLUX goo=" + goo + " gas=" + gas);
        check(goo && gas, "original instability flux replaces an occupied block above the pedestal");
    }

    /**
     * Reuses the rig prepared by InfusionAudit: it stops any running craft, runs the FX and
     * consequence checks, then discards non-player entities within 20 blocks and resets warp. It
     * also clears the old component blocks before laying out the traveller boots recipe. The craft
     * is started with the player's wand, and verify follows it on later ticks.
     */
    static void boots(ServerPlayer p) {
        InfusionAudit.prepare(p);
        InfusionAudit.matrix.logic.crafting = false;
        InfusionFxAudit.instability(p);
        consequences(p);
        ServerLevel l = p.serverLevel();
        l.getEntitiesOfClass(Entity.class,
                new AABB(POS).inflate(20))
                .stream()
                .filter(e -> !(e instanceof Player))
                .forEach(Entity::discard);
        PlayerWarp.save(p, new WarpState());
        for (BlockPos at : InfusionAudit.components)
            l.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        for (int dx : new int[] { -1, 1 })
            l.setBlock(POS.offset(dx, -2, -4), Blocks.AIR.defaultBlockState(), 3);

        InfusionItemRecipes.Recipe recipe = InfusionItemRecipes.all().stream()
                .filter(r -> r.key().equals("BootsTraveller")).findFirst().orElseThrow();
        // The recipe must have instability 1, 25 each of FLIGHT and TRAVEL, and six components;
        // the layout below relies on exactly six.
        check(recipe.instability() == 1 && recipe.aspects().getAmount(Aspect.FLIGHT) == 25 &&
                recipe.aspects().getAmount(Aspect.TRAVEL) == 25 && recipe.componentStacks().size() == 6,
                "traveller boots recipe exactly original1 /25Volatus /25Iter /six components");
        List<ItemStack> parts = recipe.componentStacks();
        // The offsets form three mirror pairs, (±3,0), (0,±3) and (−3,−3)/(3,3), so by the scan
        // expectations the occupied pedestals add nothing to symmetry.
        int[][] offsets = new int[][] { { -3, 0 }, { 3, 0 }, { 0, -3 }, { 0, 3 }, { -3, -3 }, { 3, 3 } };
        ((InfusionContent.PedestalEntity) l.getBlockEntity(POS.below(2)))
                .setItem(new ItemStack(Items.LEATHER_BOOTS));
        for (int i = 0; i < 6; i++) {
            BlockPos at = POS.offset(offsets[i][0], -2, offsets[i][1]);
            ingredients.add(at);
            l.setBlock(at, InfusionContent.PEDESTAL.get().defaultBlockState(), 3);
            ((InfusionContent.PedestalEntity) l.getBlockEntity(at)).setItem(parts.get(i));
        }
        int n = 0;
        for (Aspect aspect : recipe.aspects().getAspects()) {
            // The first aspect's jar goes to x −2 and any later one to x +2, both at y −2 and z
            // −5, each filled with 25 of its aspect; changed() is called after the state is set.
            BlockPos at = POS.offset(n++ == 0 ? -2 : 2, -2, -5);
            jars.add(at);
            l.setBlock(at, EssentiaDevices.JAR.get().defaultBlockState(), 3);
            ((WardedJarEntity) l.getBlockEntity(at)).state.aspect = aspect;
            ((WardedJarEntity) l.getBlockEntity(at)).state.amount = 25;
            ((WardedJarEntity) l.getBlockEntity(at)).changed();
        }
        InfusionContent.MatrixEntity m = InfusionAudit.matrix;
        m.logic.getSurroundings(m);
        // Requires symmetry below −1 so that symmetry plus the recipe's 1 starts the craft at zero
        // or below.
        check(m.logic.symmetry < -1, "paired original skull stabilisers outweigh boots base instability");

        p.setGameMode(GameType.CREATIVE);
        p.removeAllEffects();
        // orElseThrow fails the phase if the player carries no wand.
        ItemStack wand = p.getInventory().items.stream().filter(WandData::isWand).findFirst().orElseThrow();
        p.setItemInHand(InteractionHand.MAIN_HAND, wand);
        InfusionAudit.click(p, wand);
        // The wand click must start crafting with instability exactly symmetry + 1, e.g. symmetry
        // −2 gives −1, so no other positive term is added.
        check(m.logic.crafting && m.logic.recipeInstability == 1 &&
                m.logic.instability == m.logic.symmetry + 1 && m.logic.instability <= 0,
                "actual wand starts boots at symmetry+recipe, no hidden positive instability");
        // Setting ready only after the craft has started lets tick begin scheduling verify; the
        // player is then moved to a fixed offset from the matrix.
        start = l.getGameTime();
        ready = true;
        p.connection.teleport(POS.getX() + 5, POS.getY() + 2, POS.getZ() - 7, 35, 24);
    }

    /**
     * While the craft runs, only the timeout is checked. Once it stops, the centre must hold
     * traveller boots, every component pedestal must be empty and each jar must read 0. No dropped
     * item near the rig may match a component, while other drops are only printed.
     */
    static void verify(ServerPlayer p) {
        InfusionContent.MatrixEntity m = InfusionAudit.matrix;
        if (m.logic.crafting) {
            // 1400 game ticks after start, about 70 seconds at 20 ticks per second.
            checkSilent(p.level().getGameTime() - start < 1400, "native boots craft timed out");
            return;
        }
        ServerLevel l = p.serverLevel();
        check(((InfusionContent.PedestalEntity) l.getBlockEntity(POS.below(2))).item().is(
                TravellerBoots.item()), "natural server ticks finish traveller boots");
        for (BlockPos at : ingredients)
            check(((InfusionContent.PedestalEntity) l.getBlockEntity(at)).item().isEmpty(),
                    "component consumed " + at);
        for (BlockPos at : jars)
            check(((WardedJarEntity) l.getBlockEntity(at))
                    .state.amount == 0, "exact25essentia drained " + at);
        List<ItemEntity> drops = l.getEntitiesOfClass(
                ItemEntity.class,
                new AABB(POS).inflate(12));
        System.out.println("TC4_STABILITY FIXTURE_OTHER_DROPS " + drops.stream()
                .map(e -> e.getItem().toString()).toList());
        InfusionItemRecipes.Recipe recipe = InfusionItemRecipes.all().stream()
                .filter(r -> r.key().equals("BootsTraveller")).findFirst().orElseThrow();
        check(drops.stream().noneMatch(e -> recipe.componentStacks().stream().anyMatch(ing ->
                InfusionMatrixLogic.sameIngredient(e.getItem(), ing))),
                "stabilised recipe drops no ingredients");
        System.out.println("TC4_STABILITY ALL PASS");
        finished = true;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean reads a JVM system property and is false when it is absent, so
        // ordinary launches do nothing here.
        if (!Boolean.getBoolean("tc4modern.infusionStabilityAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        // Rethrows a server-side failure on the client thread, so the first stored exception ends
        // the run there.
        if (failed != null) throw new IllegalStateException(failed);
        // ticks equals 60 only once, so the three setup phases run a single time and in order on
        // the server thread; if one throws, ready stays false and verify is never scheduled.
        if (ticks == 60)
            server.execute(() -> {
                try {
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    surroundings(p);
                    odds(p);
                    boots(p);
                } catch (Exception ex) {
                    failed = ex.toString();
                    ex.printStackTrace();
                }
            });
        // Tasks are queued every 20 ticks until finished is seen, so one or two more may run after
        // the craft is verified.
        if (ready && !finished && ticks % 20 == 0)
            server.execute(() -> {
                try {
                    verify(server.getPlayerList().getPlayer(id));
                } catch (Exception ex) {
                    failed = ex.toString();
                    ex.printStackTrace();
                }
            });
        // Once verification has passed, LiquidDeathAudit.shot is given the client and an image
        // file name, and then the client is stopped.
        if (finished) {
            LiquidDeathAudit.shot(mc, "infusion-stability-boots.png");
            mc.stop();
        }
    }
}
