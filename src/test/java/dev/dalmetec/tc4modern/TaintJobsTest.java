package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.entities.monster.EntityThaumicSlime;

/** The taint and warp jobs (TW1–TW8), played through the started game; each test works at its own spot. */
class TaintJobsTest {
    @BeforeAll
    static void start() {
        Launcher.start(true);
    }

    /** A spot high in the air, far from the other tests' spots, with a 9×9 stone floor under it. */
    static BlockPos spot(int n) {
        BlockPos floor = new BlockPos(-3000 - n * 100, 150, -3000);
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                Play.set(floor.offset(x, 0, z), Blocks.STONE.defaultBlockState());
            }
        }
        return floor.above();
    }

    /** Turns the biome of every column within r of the spot into tainted land, as spreading taint leaves it. */
    static void taintArea(BlockPos at, int r) {
        Launcher.onServerThread(() -> {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    TaintBiomes.spread(Play.level(), at.offset(x, 0, z));
                }
            }
        });
    }

    static int taintedColumns(BlockPos at, int r) {
        int n = 0;
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                n += TaintBiomes.isTainted(Play.level(), at.offset(x, 0, z)) ? 1 : 0;
            }
        }
        return n;
    }

    static int count(BlockPos at, int r, Block block) {
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-r, -r, -r), at.offset(r, r, r))) {
            n += Play.level().getBlockState(p).is(block) ? 1 : 0;
        }
        return n;
    }

    static void randomTickSpeed(int speed) {
        Launcher.onServerThread(() -> Play.level().getGameRules().getRule(GameRules.RULE_RANDOMTICKING).set(speed, Launcher.server()));
    }

    static <T extends Mob> T spawn(EntityType<T> type, BlockPos at) {
        return Launcher.onServerThread(() -> {
            T mob = type.create(Play.level());
            mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
            Play.level().addFreshEntity(mob);
            return mob;
        });
    }

    /** Takes away the mobs a test made, so that they cannot harm the one player of the shared world later. */
    static void clearMobs(AABB area) {
        Launcher.onServerThread(() -> Play.level().getEntitiesOfClass(Mob.class, area).forEach(Mob::discard));
    }

    /** TW1: a crucible emptied with a wand spills its essentia as flux; the gas rises away and thins. */
    @Test
    void emptiedCrucibleSpillsRisingFlux() {
        BlockPos base = spot(0);
        Play.set(base, TC4Modern.CRUCIBLE.get().defaultBlockState());
        var crucible = (CrucibleEntity) Play.level().getBlockEntity(base);
        Launcher.onServerThread(() -> crucible.crucible.aspects = new AspectList().add(Aspect.FIRE, 40).add(Aspect.EARTH, 40));
        Play.hold(NodesJobsTest.wand());
        Play.player().setShiftKeyDown(true);
        Play.useOn(base, Direction.UP);
        Play.player().setShiftKeyDown(false);
        assertEquals(0, crucible.crucible.aspects.visSize(), "crucible emptied");
        int gas = count(base, 2, TC4Modern.FLUX_GAS.get());
        int goo = count(base, 2, TC4Modern.FLUX_GOO.get());
        assertTrue(gas + goo > 0, "flux spilt");
        Play.set(base.above(), Blocks.AIR.defaultBlockState());
        Play.set(base.above(), TC4Modern.FLUX_GAS.get().defaultBlockState().setValue(FluxBlock.AMOUNT, 4));
        Play.tick(120);
        assertFalse(Play.level().getBlockState(base.above()).is(TC4Modern.FLUX_GAS.get()), "gas left its cell");
        int risen = 0;
        for (int y = 3; y < 40; y++) {
            risen += count(base.above(y), 0, TC4Modern.FLUX_GAS.get());
        }
        assertTrue(risen > 0, "gas rose");
    }

    /** TW2: taint fibres in tainted land creep over the ground around them. */
    @Test
    void fibresSpreadOverTaintedLand() {
        BlockPos base = spot(1);
        taintArea(base, 4);
        Play.set(base, TC4Modern.TAINT_FIBRES.get().defaultBlockState());
        assertTrue(Play.level().getBlockState(base).getValue(TaintFibresBlock.FACES.get(Direction.DOWN)), "fibres cling to the floor");
        randomTickSpeed(1000);
        try {
            Play.tick(200);
        } finally {
            randomTickSpeed(3);
        }
        int fibres = count(base, 4, TC4Modern.TAINT_FIBRES.get());
        assertTrue(fibres > 3, "fibres spread: " + fibres);
    }

    /** TW3: a creature that dies under flux taint rises as its tainted kind; others become a thaumic slime. */
    @Test
    void creaturesDyingOfTaintTurnTainted() {
        BlockPos base = spot(2);
        NodesJobsTest.standAndLook(base.south(4), base);
        Cow cow = spawn(EntityType.COW, base);
        var spider = spawn(EntityType.SPIDER, base.east(2));
        Launcher.onServerThread(() -> {
            for (LivingEntity mob : new LivingEntity[] {cow, spider}) {
                mob.addEffect(new MobEffectInstance(TC4Modern.FLUX_TAINT, 600, 0));
                mob.hurt(Play.level().damageSources().magic(), 100);
            }
        });
        Play.tick(2);
        AABB area = new AABB(base).inflate(4);
        var tainted = Play.level().getEntitiesOfClass(TaintedMob.class, area);
        assertEquals(1, tainted.size(), "one tainted mob");
        assertEquals(TaintedContent.TYPES.get("cow").get(), tainted.get(0).getType(), "the cow's tainted kind");
        assertEquals(1, Play.level().getEntitiesOfClass(EntityThaumicSlime.class, area).size(), "the spider became a slime");
        assertTrue(Play.level().getEntitiesOfClass(Cow.class, area).isEmpty(), "the cow is gone");
        clearMobs(area);
    }

    /** TW4: a thrown bottle of taint gives creatures near the impact flux taint, which hurts them, and taints the ground. */
    @Test
    void thrownBottleTaintsCreaturesAndGround() {
        BlockPos base = spot(3);
        Cow cow = spawn(EntityType.COW, base.north(3));
        NodesJobsTest.standAndLook(base.south(2), base.north(3).below());
        ItemStack bottle = Play.hold(new ItemStack(BottleTaint.ITEM.get(), 2));
        Play.use();
        assertEquals(1, bottle.getCount(), "bottle thrown");
        Play.tick(30);
        assertTrue(cow.hasEffect(TC4Modern.FLUX_TAINT), "cow tainted");
        assertTrue(taintedColumns(base, 4) > 0, "ground tainted at the impact");
        float health = cow.getHealth();
        Play.tick(45);
        assertTrue(cow.getHealth() < health, "flux taint hurts");
        clearMobs(new AABB(base).inflate(8));
    }

    /** TW5: an ethereal bloom planted in tainted land restores the land around it. */
    @Test
    void bloomCleansesTaintedLand() {
        BlockPos base = spot(4);
        taintArea(base, 4);
        int before = taintedColumns(base, 4);
        Play.hold(new ItemStack(EtherealBloom.ITEM.get()));
        Play.useOn(base.below(), Direction.UP);
        assertTrue(Play.level().getBlockState(base).is(EtherealBloom.BLOCK.get()), "bloom planted");
        Play.tick(400);
        assertTrue(taintedColumns(base, 4) < before, "land restored: " + taintedColumns(base, 4) + " of " + before);
    }

    /** TW5: a flux scrubber powered by the vis network cleans up flux goo around it. */
    @Test
    void scrubberCleansFluxWithNetworkVis() {
        BlockPos base = spot(5);
        NodesJobsTest.putEnergized(base.above(3), new AspectList().add(Aspect.AIR, 80));
        Play.hold(new ItemStack(FluxScrubber.BLOCK.get()));
        Play.useOn(base.below(), Direction.UP);
        assertTrue(Play.level().getBlockState(base).is(FluxScrubber.BLOCK.get()), "scrubber placed");
        BlockPos goo = base.east(3);
        Play.set(goo.below(), Blocks.OBSIDIAN.defaultBlockState());
        Play.set(goo, TC4Modern.FLUX_GOO.get().defaultBlockState().setValue(FluxBlock.AMOUNT, 6));
        Play.tick(300);
        assertEquals(0, count(base, 5, TC4Modern.FLUX_GOO.get()) + count(base, 5, TC4Modern.FLUX_GAS.get()), "flux cleaned");
    }

    static WarpState warp() {
        return PlayerWarp.load(Play.player());
    }

    /** TW6: research that costs sanity adds sticky and permanent warp; the client learns it and the sanity checker shows it. */
    @Test
    void researchWarpReachesTheSanityChecker() {
        Launcher.command("thaumcraft research Dev reset");
        WarpState before = warp();
        Launcher.command("thaumcraft research Dev BOTTLETAINT");
        WarpState after = warp();
        assertTrue(after.get(WarpState.Kind.STICKY) > before.get(WarpState.Kind.STICKY), "sticky warp gained");
        assertTrue(after.get(WarpState.Kind.PERMANENT) > before.get(WarpState.Kind.PERMANENT), "permanent warp gained");
        Play.tick(1);
        WarpState client = PlayerWarp.load(Launcher.client().player);
        assertEquals(after.get(WarpState.Kind.STICKY), client.get(WarpState.Kind.STICKY), "client knows the sticky warp");
        assertEquals(after.get(WarpState.Kind.PERMANENT), client.get(WarpState.Kind.PERMANENT), "client knows the permanent warp");
        int rendered = SanityChecker.Hud.rendered;
        Play.hold(new ItemStack(SanityChecker.ITEM.get()));
        Play.tick(2);
        assertTrue(SanityChecker.Hud.rendered > rendered, "gauge drawn while the checker is held");
    }

    /** TW7: with warp, the periodic roll sets off warp events that lower the event counter and reach the player. */
    @Test
    void warpSetsOffEvents() {
        BlockPos base = spot(6);
        NodesJobsTest.standAndLook(base, base.north());
        // in creative mode, so that the mobs some events send cannot kill the one player of the shared world
        Launcher.onServerThread(() -> {
            Play.player().setGameMode(GameType.CREATIVE);
            Play.player().removeAllEffects();
            PlayerWarp.add(Play.player(), WarpState.Kind.PERMANENT, 2500);
        });
        int counter = warp().counter();
        int events = WarpRuntime.events;
        int chat = Launcher.client().player.standinChat.size();
        boolean seen = false;
        try {
            for (int i = 1; i <= 20 && !seen; i++) {
                var player = Play.player();
                // the roll comes every 2000 ticks of the player: wait for the next one
                Launcher.onServerThread(() -> player.tickCount = 2000 * (player.tickCount / 2000 + 1) - 1);
                Play.tick(1);
                seen = WarpRuntime.events > events && (Launcher.client().player.standinChat.size() > chat
                        || !Play.player().getActiveEffects().isEmpty());
            }
        } finally {
            Launcher.onServerThread(() -> {
                Play.level().getEntitiesOfClass(Mob.class, Play.player().getBoundingBox().inflate(64)).forEach(Mob::discard);
                Play.player().removeAllEffects();
                Play.player().setGameMode(GameType.SURVIVAL);
                PlayerWarp.save(Play.player(), new WarpState());
            });
        }
        assertTrue(WarpRuntime.events > events, "an event was rolled");
        assertTrue(warp().counter() < counter, "the counter went down");
        assertTrue(seen, "an event reached the player");
    }

    /** TW8: bath salts dissolve in a water source into purifying fluid, which wards its bather; soap washes temporary warp off. */
    @Test
    void bathSaltsAndSoapEaseWarp() {
        BlockPos base = spot(7);
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                boolean rim = Math.abs(x) == 2 || Math.abs(z) == 2;
                Play.set(base.offset(x, 0, z), (rim ? Blocks.STONE : Blocks.WATER).defaultBlockState());
            }
        }
        NodesJobsTest.standAndLook(base.east(3), base);
        // salts let fall into the middle of the pool
        Launcher.onServerThread(() -> Play.level().addFreshEntity(new ItemEntity(Play.level(),
                base.getX() + 0.5, base.getY() + 1.5, base.getZ() + 0.5, new ItemStack(Hygiene.SALTS.get()), 0, 0, 0)));
        Play.tick(205);
        assertTrue(Play.level().getBlockState(base).is(PureWater.BLOCK.get()), "salts made purifying fluid");
        Launcher.onServerThread(() -> Play.player().removeAllEffects());
        NodesJobsTest.standAndLook(base, base.north());
        Play.tick(2);
        assertTrue(Play.player().hasEffect(WarpEffects.WARP_WARD), "bather warded");
        assertFalse(Play.level().getBlockState(base).is(PureWater.BLOCK.get()), "fluid used up");

        Launcher.command("thaumcraft warp Dev set 6 TEMP");
        assertEquals(6, warp().get(WarpState.Kind.TEMPORARY));
        Play.hold(new ItemStack(Hygiene.SOAP.get()));
        NodesJobsTest.holdUseKey(true);
        Play.tick(205);
        NodesJobsTest.holdUseKey(false);
        Play.tick(1);
        assertEquals(0, warp().get(WarpState.Kind.TEMPORARY), "soap washed off temporary warp");
        assertTrue(Play.player().getMainHandItem().isEmpty(), "soap used up");
    }
}
