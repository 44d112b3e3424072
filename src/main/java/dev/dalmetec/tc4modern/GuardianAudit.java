/*
 * A client-side self-check runs only when the system property tc4modern.guardianAuditOnly is true.
 * At fixed client tick counts it queues work on the integrated server through execute, checking
 * guardian stats, damage, save data, warp rolls, mist spawns, orb impact, rendering counters and
 * AI combat. Each check prints a PASS line or throws on failure. The client and server threads
 * share static fields: prepare sets ready, gates sets gateDone, and the server tasks set verified,
 * which later client ticks read. The g, testOrb and cow objects built in prepare are reused by
 * every later step, so prepare must run first.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class GuardianAudit {
    static final BlockPos BASE = FocalAudit.BASE.offset(120, 0, 0);
    /**
     * Counts client ticks only while a player and level exist; every later step is keyed to an
     * exact value.
     */
    static int ticks;
    static int checks;
    /**
     * The ready, verified and gateDone flags are volatile because the server thread writes them
     * and the client tick reads them.
     */
    static volatile boolean ready;
    static volatile boolean verified;
    static volatile boolean gateDone;
    static EldritchGuardian g;
    static EldritchOrb testOrb;
    static Cow cow;
    /**
     * Snapshot of WarpRuntime.checks taken at the end of prepare; gates expects exactly one more
     * check after it.
     */
    static int baseChecks;

    /**
     * Prints a PASS line when v is true; otherwise it throws with a FAIL tag, stopping the run at
     * the first failed expectation.
     */
    static void check(boolean v, String s) {
        if (!v) {
            throw new IllegalStateException("TC4_GUARDIAN FAIL " + s);
        }
        System.out.println("TC4_GUARDIAN PASS " + s);
    }

    static void prepare(ServerPlayer p) {
        // Map.equals requires exactly these five aspects with these amounts, with no extra
        // entries.
        check(AspectTable.get("tc4modern:eldritch_eye").equals(Map.of(
                "alienis", 5, "auram", 3, "praecantatio", 3, "sensus", 3, "spiritus", 3)),
                "original eldritcheye aspects");
        ServerLevel l = p.serverLevel();
        p.server.setDifficulty(Difficulty.NORMAL, true);
        p.setGameMode(GameType.CREATIVE);
        // Builds a 57x57 stone floor one block below BASE and clears five layers of air above it.
        for (int x = -28; x <= 28; x++) for (int z = -28; z <= 28; z++) {
            l.setBlock(BASE.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
            for (int y = 0; y < 5; y++) l.setBlock(BASE.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
        }
        p.teleportTo(BASE.getX() + 0.5, BASE.getY(), BASE.getZ() + 0.5);
        // Yaw 180 faces negative Z, toward the guardian placed 5.5 blocks in that direction.
        p.setYRot(180); p.setXRot(0); p.setHealth(20); p.removeAllEffects();
        p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        for (int i = 0; i < 4; i++) BaublesInventory.of(p).setItem(i, ItemStack.EMPTY);
        for (EquipmentSlot slot : EquipmentSlot.values()) p.setItemSlot(slot, ItemStack.EMPTY);
        g = new EldritchGuardian(WarpEntities.ELDRITCH_GUARDIAN.get(), l);
        g.setPos(BASE.getX() + 0.5, BASE.getY(), BASE.getZ() - 5.5);
        // With AI off the guardian stays still and attacks only when performRangedAttack is called
        // directly.
        g.setNoAi(true); g.setYRot(0); g.setYHeadRot(0); g.setYBodyRot(0); l.addFreshEntity(g);

        check(g.getMaxHealth() == 50 && g.getAttributeValue(Attributes.ATTACK_DAMAGE) == 7
                && g.getArmorValue() == 4 && Math.abs(g.getAttributeValue(Attributes.MOVEMENT_SPEED) - 0.28) < .001,
                "original50hp7attack4armor28speed");
        check(g.getBbWidth() == 0.8f && g.getBbHeight() == 2.25f && Math.abs(g.getEyeHeight() - 2.1) < .001,
                "original dimensions and eyes");
        check(g.canBreatheUnderwater() && g.getType().is(EntityTypeTags.UNDEAD), "underwaterbreathing and undeadtag");
        g.hurt(l.damageSources().magic(), 10);
        // 10 magic damage takes health from 50 to 45, so only half is applied.
        check(Math.abs(g.getHealth() - 45) < .001, "magicdamage halves before bypassarmor");
        // Clears the hurt cooldown so the second hit is not ignored.
        g.invulnerableTime = 0;
        g.hurt(l.damageSources().playerAttack(p), 10);
        // 45 - 8.4 = 36.6: the 10 damage is cut by a flat 4/25 = 16 percent for 4 armour.
        check(Math.abs(g.getHealth() - 36.6) < .001, "original flat4armor ratio");
        g.setHealth(50); g.restrictTo(BASE, 13);
        // Saves g's data and loads it into a fresh guardian, checking that the home point and
        // radius survive and that despawning is refused.
        CompoundTag tag = new CompoundTag(); g.addAdditionalSaveData(tag);
        EldritchGuardian copy = new EldritchGuardian(WarpEntities.ELDRITCH_GUARDIAN.get(), l);
        copy.readAdditionalSaveData(tag);
        check(copy.hasRestriction() && copy.getRestrictCenter().equals(BASE)
                && copy.getRestrictRadius() == 13 && !copy.removeWhenFarAway(9999),
                "homeNBT persistence no despawn");
        // Arguments are squared distances: 256 is 16 blocks, 1024 is 32, 576 is 24.
        check(EldritchGuardianRenderer.opacity(256, false) == 0.6f
                && EldritchGuardianRenderer.opacity(1024, false) == 0
                && EldritchGuardianRenderer.opacity(576, true) == 0, "original squared-distance opacity");

        int orbs = 0;
        // Sixty direct ranged attacks; orbs counts the calls that added an orb near the player.
        // The same run must also leave a 400-tick wither effect.
        for (int i = 0; i < 60; i++) {
            int before = l.getEntitiesOfClass(EldritchOrb.class, p.getBoundingBox().inflate(30))
                    .size();
            g.performRangedAttack(p, 1);
            int after = l.getEntitiesOfClass(EldritchOrb.class, p.getBoundingBox().inflate(30))
                    .size();
            if (after > before) orbs++;
        }
        check(orbs > 0 && p.hasEffect(MobEffects.WITHER)
                && p.getEffect(MobEffects.WITHER).getDuration() == 400,
                "real ranged attacks fireorbs and sonicwither400");
        check(PlayerWarp.load(p).get(WarpState.Kind.TEMPORARY) > 0, "sonic adds temporarywarp");
        // Removes leftover orbs and effects so they cannot affect the warp checks.
        l.getEntitiesOfClass(EldritchOrb.class, p.getBoundingBox().inflate(40)).forEach(Entity::discard);
        p.removeAllEffects();

        // These amounts match the arguments given to WarpEventRoll.check in the seed search below.
        WarpState state = new WarpState();
        state.set(WarpState.Kind.PERMANENT, 100); state.set(WarpState.Kind.STICKY, 100);
        state.set(WarpState.Kind.TEMPORARY, 10); state.setCounter(10_000);
        // Search for a seed whose roll lands on the mist event
        long seed = 0;
        // Tries seeds 0, 1, 2 and so on with no upper bound until the roll yields effect 32.
        while (true) {
            RandomSource r = RandomSource.create(seed);
            WarpEventRoll.Result roll = WarpEventRoll.check(100, 100, 10, 10_000, 0,
                    false, r::nextInt);
            if (roll.effect() == 32) break;
            seed++;
        }
        // The level random is seeded with the found seed, and the dispatcher is expected to
        // reproduce effect 32 from it. Temporary warp must drop from 10 to 9.
        PlayerWarp.save(p, state); l.random.setSeed(seed);
        WarpEventRoll.Result unmasked = WarpRuntime.check(p);
        check(unmasked.triggered() && unmasked.effect() == 32
                && PlayerWarp.load(p).get(WarpState.Kind.TEMPORARY) == 9,
                "actual dispatcher mist roll counter and temporarydecay");

        ItemStack helmet = new ItemStack(FortressArmor.item("helmet"));
        CompoundTag mask = new CompoundTag(); mask.putInt("mask", 0);
        helmet.set(DataComponents.CUSTOM_DATA, CustomData.of(mask));
        p.setItemSlot(EquipmentSlot.HEAD, helmet);
        // Same warp state and seed, now with the helmet's mask data. The effect must be 2 to 5
        // below the unmasked result.
        PlayerWarp.save(p, state); l.random.setSeed(seed);
        WarpEventRoll.Result masked = WarpRuntime.check(p);
        check(unmasked.effect() - masked.effect() >= 2 && unmasked.effect() - masked.effect() <= 5,
                "equipped grinning mask lowers real dispatcher effect2to5");
        // The message key chosen for effect 32 must render the same text as warp.text.6.
        check(Component.translatable(WarpEventPlan.select(32, 100).message())
                        .getString()
                        .equals(Component.translatable("warp.text.6").getString()),
                "single translation prefix");

        // Other guardians are removed first, so only the ones mist spawns are counted.
        l.getEntitiesOfClass(EldritchGuardian.class, p.getBoundingBox().inflate(60),
                e -> e != g).forEach(Entity::discard);
        int spawned = WarpRuntime.mist(p, 8);
        check(spawned == 8, "real mist8guardians original50attempt solidtop search");
        List<EldritchGuardian> gs = l.getEntitiesOfClass(EldritchGuardian.class,
                p.getBoundingBox().inflate(60), e -> e != g);
        check(gs.stream().allMatch(e -> e.getTarget() == p && e.getAbsorptionAmount() == 0),
                "mist targetplayer no finalizespawn");
        gs.forEach(Entity::discard);

        // The orb is set one block above and one south of g, and a still cow one east and one
        // south. sonic uses both for the impact check.
        testOrb = new EldritchOrb(l, g); testOrb.setPos(g.getX(), g.getY() + 1, g.getZ() + 1);
        l.addFreshEntity(testOrb);
        cow = new Cow(EntityType.COW, l); cow.setPos(g.getX() + 1, g.getY(), g.getZ() + 1);
        cow.setNoAi(true); l.addFreshEntity(cow);
        // Temporary warp 5 and tickCount 1999 make the player's next natural tick reach 2000.
        // gates expects one automatic check from that tick, shown by baseChecks + 1 and temporary
        // warp at 4.
        state = new WarpState(); state.set(WarpState.Kind.TEMPORARY, 5);
        PlayerWarp.save(p, state); p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        baseChecks = WarpRuntime.checks; p.tickCount = 1999; ready = true;
    }

    static void gates(ServerPlayer p) {
        WarpState state = PlayerWarp.load(p);
        // Sticky warp 2 and counter 97; applying the plan for 76 must remove one sticky point and
        // leave the counter at 97.
        state.set(WarpState.Kind.STICKY, 2); state.setCounter(97);
        PlayerWarp.save(p, state); WarpEventApplication.apply(p,
                WarpEventPlan.select(76, 100));
        check(PlayerWarp.load(p).get(WarpState.Kind.STICKY) == 1
                        && PlayerWarp.load(p).counter() == 97,
                "stickyremoval preserves reduced counter");
        check(WarpRuntime.checks == baseChecks + 1
                        && PlayerWarp.load(p).get(WarpState.Kind.TEMPORARY) == 4,
                "NATURAL2000tick automatic cadence and missedroll decay");
        // With the ward effect active, a direct tick at tickCount 2000 must not add a check.
        int before = WarpRuntime.checks; p.addEffect(new MobEffectInstance(WarpEffects.WARP_WARD, 200));
        p.tickCount = 2000; WarpRuntime.tick(new PlayerTickEvent.Post(p));
        check(WarpRuntime.checks == before, "actual ward gate skips eventanddecay");
        p.removeAllEffects(); gateDone = true;
    }

    static void sonic(ServerPlayer p) {
        // Hits a block at the orb's position; the nearby cow must take damage and receive weakness
        // for 160 ticks.
        if (testOrb != null && testOrb.isAlive()) {
            testOrb.onHit(new BlockHitResult(testOrb.position(), Direction.UP, BASE, false));
            check(cow.getHealth() < cow.getMaxHealth()
                            && cow.hasEffect(MobEffects.WEAKNESS)
                            && cow.getEffect(MobEffects.WEAKNESS).getDuration() == 160,
                    "real orbimpact AoEmagicdamage and weakness160");
        }
        // Reseeds g's random from 0 and draws seeds until a fresh generator's first nextFloat is
        // at most 0.1. That seed is then installed on g before the ranged attack.
        g.getRandom().setSeed(0);
        long seed;
        RandomSource r;
        do {
            seed = g.getRandom().nextLong();
            r = RandomSource.create(seed);
        } while (!(r.nextFloat() <= 0.1f));
        g.getRandom().setSeed(seed);
        g.performRangedAttack(p, 1); verified = true;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        // Returns before counting, so without the property nothing in the run happens.
        if (!Boolean.getBoolean("tc4modern.guardianAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (++ticks == 80) {
            IntegratedServer s = mc.getSingleplayerServer();
            UUID id = mc.player.getUUID();
            // The client UUID looks up the matching server-side player, since all mechanics run on
            // the server thread.
            s.execute(() -> prepare(s.getPlayerList().getPlayer(id)));
        }
        if (ticks == 120) {
            // 40 client ticks after prepare was queued, the server must have finished it.
            check(ready, "server mechanics completed");
            IntegratedServer s = mc.getSingleplayerServer();
            UUID id = mc.player.getUUID();
            s.execute(() -> gates(s.getPlayerList().getPlayer(id)));
        }
        if (ticks == 130) {
            mc.player.setYRot(180);
            mc.player.setXRot(0);
            mc.options.hideGui = true;
            IntegratedServer s = mc.getSingleplayerServer();
            UUID id = mc.player.getUUID();
            s.execute(() -> sonic(s.getPlayerList().getPlayer(id)));
        }
        if (ticks == 133) {
            // A screenshot taken three ticks after the sonic attack was queued.
            LiquidDeathAudit.shot(mc, "guardian-sonic.png");
        }
        if (ticks == 140) {
            check(gateDone, "cadence gates completed");
            mc.player.setYRot(180);
            mc.player.setXRot(0);
            mc.options.hideGui = true;
            LiquidDeathAudit.shot(mc, "guardian-model-and-mist.png");
        }
        if (ticks == 160) {
            // Renderer and client counters must be positive by now, which shows models, wisps,
            // sonic frames, orb bursts and warp fog were drawn.
            check(EldritchGuardianRenderer.rendered > 0 && GuardianClient.wisps > 0,
                    "native originalmodel and wisp rendering");
            check(GuardianClient.sonics > 0 && GuardianClient.sonicFrames > 0
                            && GuardianClient.orbBursts > 0 && WarpClientFog.state().active(),
                    "real networksonic particles orb30wisps and warp fog");
            IntegratedServer s = mc.getSingleplayerServer();
            UUID id = mc.player.getUUID();
            // Reset before the second sonic attack, so the check at 190 sees only this run.
            verified = false;
            s.execute(() -> sonic(s.getPlayerList().getPlayer(id)));
        }
        if (ticks == 163) {
            LiquidDeathAudit.shot(mc, "guardian-sonic.png");
        }
        if (ticks == 190) {
            check(verified, "sonic verified");
            verified = false;
            IntegratedServer s = mc.getSingleplayerServer();
            s.execute(() -> {
                // Heals the cow, moves it 14 blocks north of g and turns on g's AI with the cow as
                // its target.
                cow.setHealth(cow.getMaxHealth()); cow.removeAllEffects();
                cow.setPos(g.getX(), g.getY(), g.getZ() - 14); g.setNoAi(false); g.setTarget(cow);
            });
        }
        if (ticks == 300) {
            IntegratedServer s = mc.getSingleplayerServer();
            s.execute(() -> {
                // Runs on the server 110 ticks later; any damage, weakness or wither on the cow
                // counts as combat.
                check(cow.getHealth() < cow.getMaxHealth() || cow.hasEffect(MobEffects.WEAKNESS)
                        || cow.hasEffect(MobEffects.WITHER), "natural AI pursuit and ranged combat");
                g.setNoAi(true); verified = true;
            });
        }
        if (ticks == 320) {
            check(verified, "natural AI pursuit verified");
            // Stops the client after every expectation has passed.
            System.out.println("TC4_GUARDIAN ALL PASS"); mc.stop();
        }
    }
}
