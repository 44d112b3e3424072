package dev.dalmetec.tc4modern;

import static dev.dalmetec.tc4modern.NodesJobsTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Launcher.onServerThread;
import static thaumcraft.api.aspects.Aspect.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import thaumcraft.common.entities.monster.EntityTaintSpider;
import thaumcraft.common.entities.monster.EntityTaintSpore;
import thaumcraft.common.entities.monster.EntityThaumicSlime;

/** The taint and warp jobs, played through the started game; each test works at its own spot. */
class TaintJobsTest {
    @BeforeAll
    static void start() {
        Launcher.start(true);
    }

    /** A spot of its own for each test, high in the air, on a 9×9 stone floor. */
    static BlockPos spot(int n) {
        BlockPos at = new BlockPos(-3000 - n * 100, 150, -3000);
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-4, 0, -4), at.offset(4, 0, 4))) {
            Play.set(p.immutable(), Blocks.STONE.defaultBlockState());
        }
        return at.above();
    }

    static int tainted(BlockPos at) {
        return columns(at, 4, TaintBiomes.TAINTED_LAND);
    }

    static void randomTickSpeed(int speed) {
        onServerThread(() -> Play.level().getGameRules().getRule(GameRules.RULE_RANDOMTICKING).set(speed, Launcher.server()));
    }

    /** Takes away the mobs a test made, so that they cannot harm the one player of the shared world later. */
    static void clearMobs(AABB area) {
        onServerThread(() -> Play.level().getEntitiesOfClass(Mob.class, area).forEach(Mob::discard));
    }

    static WarpState warp() {
        return PlayerWarp.load(Play.player());
    }

    /** A crucible emptied with a wand spills its essentia as flux; flux gas rises away. */
    @Test
    void emptiedCrucibleSpillsRisingFlux() {
        BlockPos base = spot(0);
        Play.set(base, TC4Modern.CRUCIBLE.get().defaultBlockState());
        var crucible = (CrucibleEntity) Play.level().getBlockEntity(base);
        onServerThread(() -> crucible.crucible.aspects = vis(FIRE, 40, EARTH, 40));
        Play.hold(wand());
        Play.player().setShiftKeyDown(true);
        Play.useOn(base, Direction.UP);
        Play.player().setShiftKeyDown(false);
        assertEquals(0, crucible.crucible.aspects.visSize(), "crucible emptied");
        assertTrue(flux(base, 2) > 0, "flux spilt");
        Play.set(base.above(), TC4Modern.FLUX_GAS.get().defaultBlockState().setValue(FluxBlock.AMOUNT, 4));
        Play.tick(120);
        assertTrue(count(base.above(20), 17, TC4Modern.FLUX_GAS.get()) > 0, "and rose");
    }

    /** Taint fibres in tainted land creep over the ground around them. */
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
        assertTrue(count(base, 4, TC4Modern.TAINT_FIBRES.get()) > 3, "fibres spread");
    }

    /** A creature that dies under flux taint rises as its tainted kind, others as a thaumic slime; a slain giant taintacle leaves a pearl. */
    @Test
    void taintedCreatures() {
        BlockPos base = spot(2);
        standAndLook(base.south(4), base);
        Cow cow = spawn(EntityType.COW, base);
        var spider = spawn(EntityType.SPIDER, base.east(2));
        onServerThread(() -> List.of(cow, spider).forEach(mob -> {
            mob.addEffect(new MobEffectInstance(TC4Modern.FLUX_TAINT, 600, 0));
            mob.hurt(Play.level().damageSources().magic(), 100);
        }));
        Play.tick(2);
        AABB area = new AABB(base).inflate(4);
        var tainted = Play.level().getEntitiesOfClass(TaintedMob.class, area);
        assertEquals(1, tainted.size(), "one tainted mob");
        assertEquals(TaintedContent.TYPES.get("cow").get(), tainted.get(0).getType(), "the cow's tainted kind");
        assertEquals(1, Play.level().getEntitiesOfClass(EntityThaumicSlime.class, area).size(), "the spider became a slime");
        clearMobs(area);
        // a grown pod on its stalk that a player beside it kills dies without bursting into spiderlings
        standAndLook(base.south(2), base);
        Play.set(base, TC4Modern.TAINT_FIBRES.get().defaultBlockState().setValue(TaintFibresBlock.VARIANT, 4));
        EntityTaintSpore pod = spawn(TC4Modern.TAINT_SPORE.get(), base.above());
        onServerThread(() -> {
            pod.setSporeSize(EntityTaintSpore.MAX_SIZE);
            pod.rooted = true;
            pod.hurt(Play.player().damageSources().playerAttack(Play.player()), 100);
        });
        Play.tick(25);
        assertEquals(0, Play.level().getEntitiesOfClass(EntityTaintSpider.class, area).size(), "a killed pod releases no spiderlings");
        clearMobs(area);
        // in creative mode, so that the giant (a champion one lives longer and strikes) cannot kill the one player of the shared world
        onServerThread(() -> Play.player().setGameMode(GameType.CREATIVE));
        try {
            var giant = spawn(TaintacleContent.GIANT.get(), base);
            for (int i = 0; i < 10 && giant.isAlive(); i++) {
                onServerThread(() -> giant.hurt(Play.player().damageSources().playerAttack(Play.player()), 30));
                Play.tick(11);
            }
            assertEquals(1, Play.level().getEntitiesOfClass(ItemEntity.class, area.inflate(4), e -> e.getItem().is(TaintacleContent.PEARL.get())).size(), "pearl");
        } finally {
            clearMobs(area.inflate(8));
            onServerThread(() -> Play.player().setGameMode(GameType.SURVIVAL));
        }
    }

    /** A thrown bottle of taint gives creatures near the impact flux taint, which hurts them, and taints the ground. */
    @Test
    void thrownBottleTaintsCreaturesAndGround() {
        BlockPos base = spot(3);
        Cow cow = spawn(EntityType.COW, base.north(3));
        standAndLook(base.south(2), base.north(3).below());
        ItemStack bottle = Play.hold(new ItemStack(BottleTaint.ITEM.get(), 2));
        Play.use();
        assertEquals(1, bottle.getCount(), "bottle thrown");
        Play.tick(30);
        assertTrue(cow.hasEffect(TC4Modern.FLUX_TAINT), "cow tainted");
        assertTrue(tainted(base) > 0, "ground tainted at the impact");
        float health = cow.getHealth();
        Play.tick(45);
        assertTrue(cow.getHealth() < health, "flux taint hurts");
        clearMobs(new AABB(base).inflate(8));
    }

    /** An ethereal bloom planted in tainted land restores the land around it. */
    @Test
    void bloomCleansesTaintedLand() {
        BlockPos base = spot(4);
        taintArea(base, 4);
        Play.hold(new ItemStack(EtherealBloom.ITEM.get()));
        Play.useOn(base.below(), Direction.UP);
        assertTrue(is(base, EtherealBloom.BLOCK.get()), "bloom planted");
        Play.tick(400);
        assertTrue(tainted(base) < 81, "land restored");
    }

    /** A flux scrubber powered by the vis network cleans up flux goo around it. */
    @Test
    void scrubberCleansFluxWithNetworkVis() {
        BlockPos base = spot(5);
        putEnergized(base.above(3), vis(AIR, 80));
        Play.hold(new ItemStack(FluxScrubber.BLOCK.get()));
        Play.useOn(base.below(), Direction.UP);
        assertTrue(is(base, FluxScrubber.BLOCK.get()), "scrubber placed");
        Play.set(base.east(3), TC4Modern.FLUX_GOO.get().defaultBlockState().setValue(FluxBlock.AMOUNT, 6));
        Play.tick(300);
        assertEquals(0, flux(base, 5), "flux cleaned");
    }

    /** Research that costs sanity adds sticky and permanent warp; the client learns it and the sanity checker shows it. */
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
        int rendered = SanityChecker.Hud.rendered;
        Play.hold(new ItemStack(SanityChecker.ITEM.get()));
        Play.tick(2);
        assertTrue(SanityChecker.Hud.rendered > rendered, "gauge drawn while the checker is held");
    }

    /** With warp, the periodic roll sets off warp events, which lower the event counter. */
    @Test
    void warpSetsOffEvents() {
        BlockPos base = spot(6);
        standAndLook(base, base.north());
        // in creative mode, so that the mobs some events send cannot kill the one player of the shared world
        onServerThread(() -> {
            Play.player().setGameMode(GameType.CREATIVE);
            Play.player().removeAllEffects();
            PlayerWarp.add(Play.player(), WarpState.Kind.PERMANENT, 2500);
        });
        int counter = warp().counter();
        int events = WarpRuntime.events;
        try {
            for (int i = 0; i < 20 && WarpRuntime.events == events; i++) {
                var player = Play.player();
                // the roll comes every 2000 ticks of the player: wait for the next one
                onServerThread(() -> player.tickCount = 2000 * (player.tickCount / 2000 + 1) - 1);
                Play.tick(1);
            }
            assertTrue(WarpRuntime.events > events, "an event was rolled and applied");
            assertTrue(warp().counter() < counter, "the counter went down");
        } finally {
            clearMobs(Play.player().getBoundingBox().inflate(64));
            onServerThread(() -> {
                Play.player().removeAllEffects();
                Play.player().setGameMode(GameType.SURVIVAL);
                PlayerWarp.save(Play.player(), new WarpState());
            });
        }
    }

    /** Bath salts dissolve into purifying fluid (in a water source, or poured by the spa), which wards its bather; soap washes off temporary warp. */
    @Test
    void bathSaltsSpaAndSoapEaseWarp() {
        BlockPos base = spot(7);
        for (BlockPos p : BlockPos.betweenClosed(base.offset(-2, 0, -2), base.offset(2, 0, 2))) {
            boolean rim = Math.abs(p.getX() - base.getX()) == 2 || Math.abs(p.getZ() - base.getZ()) == 2;
            Play.set(p.immutable(), (rim ? Blocks.STONE : Blocks.WATER).defaultBlockState());
        }
        standAndLook(base.east(3), base);
        // salts let fall into the middle of the pool
        onServerThread(() -> Play.level().addFreshEntity(new ItemEntity(Play.level(),
                base.getX() + 0.5, base.getY() + 1.5, base.getZ() + 0.5, new ItemStack(Hygiene.SALTS.get()), 0, 0, 0)));
        Play.tick(205);
        assertTrue(is(base, PureWater.BLOCK.get()), "salts made purifying fluid");
        onServerThread(() -> Play.player().removeAllEffects());
        standAndLook(base, base.north());
        for (int n = 0; n < 20 && !Play.player().hasEffect(WarpEffects.WARP_WARD); n++) Play.tick(1);
        assertTrue(Play.player().hasEffect(WarpEffects.WARP_WARD), "bather warded: " + Play.level().getBlockState(base) + " at " + Play.player().position());
        assertFalse(is(base, PureWater.BLOCK.get()), "fluid used up");

        BlockPos spa = base.east(3).below();
        Play.set(spa, Hygiene.SPA.get().defaultBlockState());
        standAndLook(spa.east().above(), spa);
        Play.hold(new ItemStack(Items.WATER_BUCKET));
        Play.useOn(spa, Direction.EAST);
        Play.hold(new ItemStack(Hygiene.SALTS.get()));
        Play.useOn(spa, Direction.EAST);
        onServerThread(() -> Play.player().containerMenu.clicked(28, 0, ClickType.QUICK_MOVE, Play.player()));
        Launcher.client().player.closeContainer();
        Play.tick(41);
        assertTrue(is(spa.above(), PureWater.BLOCK.get()), "spa poured purifying fluid");

        Launcher.command("thaumcraft warp Dev set 6 TEMP");
        standAndLook(spa.east().above(), spa.above(9));
        Play.hold(new ItemStack(Hygiene.SOAP.get()));
        holdUseKey(true);
        Play.tick(205);
        holdUseKey(false);
        Play.tick(1);
        assertEquals(0, warp().get(WarpState.Kind.TEMPORARY), "soap washed off temporary warp");
        assertTrue(Play.player().getMainHandItem().isEmpty(), "soap used up");
    }
}
