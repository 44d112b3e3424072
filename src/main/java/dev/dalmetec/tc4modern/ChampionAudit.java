/*
 * Runs an in-game audit of champion mobs, loot bags and void items on the integrated server,
 * driven by client ticks and gated by the system property tc4modern.championAuditOnly. At tick
 * 100, tick hands setup to the server thread. Setup builds an arena, spawns a row of thirteen
 * champion zombies and checks their stats, on-hit behaviours, spawn rates, drops and items,
 * stopping at the first failed check. Later fixed ticks check regrowth and client particles, stage
 * scenes, take screenshots through LiquidDeathAudit.shot, print a summary and stop the client. The
 * static fields carry state between the client thread and the server-thread lambdas.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Registered on the client event bus only, so tick runs on the client; work that touches server
 * entities is passed to the integrated server with server.execute.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class ChampionAudit {
    /**
     * Origin of the arena: setup lays the floor one block below it, and the champion row stands on
     * its Z line, with all other spawn and camera positions given as offsets from it.
     */
    static final BlockPos BASE = new BlockPos(640, 121, -90);

    /**
     * Client tick count since the audit started; tick sets it back to 101 while it waits for
     * setup, so all later timed steps count from when that wait ends.
     */
    static int ticks;
    /**
     * Message of the latest failed check or setup exception, or null while everything has passed.
     * It is written on the server thread and read on the client thread, hence volatile.
     */
    static volatile String failed;
    /**
     * Set only after setup returns without throwing; tick's hold relies on it before it reads row.
     */
    static volatile boolean prepared;
    /**
     * Index i holds the zombie made into champion type i, so indices match Champions.NAMES; the
     * timed checks read row[5] and row[7] after setup.
     */
    static Zombie[] row = new Zombie[13];
    /**
     * Health that setup gives row[7] just before the wait, used as the baseline for the undying
     * regeneration check at tick 190.
     */
    static float undyingStart;

    /**
     * Prints PASS or FAIL for each assertion. A failure stores the message and throws, so setup
     * stops at its first failure, while ticks 200 and 270 catch the exception and continue.
     */
    static void check(final boolean ok, final String what) {
        if (!ok) {
            failed = what;
            System.out.println("TC4_CHAMPION FAIL " + what);
            throw new IllegalStateException("TC4_CHAMPION FAIL " + what);
        } else {
            System.out.println("TC4_CHAMPION PASS " + what);
        }
    }

    /**
     * Spawns a zombie with no AI, at BASE height, that won't despawn. Champions.MOD is set to -1
     * before the entity enters the level; the zombies in the spawn-sampling loop skip that step. A
     * champion index of 0 or more applies that type; a negative one leaves a plain zombie.
     */
    static Zombie zombie(final ServerPlayer player, final double x, final double z, final int champion) {
        final var level = player.serverLevel();
        final var zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(x, BASE.getY(), z, 180.0f, 0.0f);
        zombie.setNoAi(true);
        zombie.setPersistenceRequired();
        zombie.getAttribute(Champions.MOD).setBaseValue(-1.0);
        level.addFreshEntity(zombie);
        if (champion >= 0) Champions.make(zombie, champion, true);
        return zombie;
    }

    /** Clears invulnerability frames so every hit lands. */
    static void hit(final LivingEntity victim, final LivingEntity attacker, final float amount) {
        victim.invulnerableTime = 0;
        victim.hurt(victim.damageSources().mobAttack(attacker), amount);
    }

    /**
     * Runs on the server thread. Every check throws on failure, so the steps run in order and the
     * row, the baselines for tick 190 and the worn void items are ready only if all earlier checks
     * passed.
     */
    static void setup(final ServerPlayer p) {
        p.setInvulnerable(false);
        final var l = p.server.overworld();
        // Moves the player to the overworld first, because the arena is built there.
        if (p.level() != p.server.overworld()) {
            p.teleportTo(p.server.overworld(), BASE.getX() + 0.5, BASE.getY(), BASE.getZ() - 6, 0.0f, 10.0f);
        }
        p.setGameMode(GameType.CREATIVE);
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        p.getInventory().clearContent();
        l.setDayTime(13000L);
        // Turns off natural mob spawning so that no stray mobs enter the arena.
        l.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, l.getServer());
        // Removes every non-player entity within 40 blocks, so that later counts of spiders, bags,
        // orbs and items see only what the audit creates.
        l.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(40.0)).stream()
                .filter(e -> !(e instanceof Player)).forEach(Entity::discard);
        // Clears a 33 by 25 box seven blocks high, with a deepslate floor at y-1 and air above it.
        // Flag 3 updates neighbours and sends the change to clients.
        for (int x = -16; x <= 16; x++)
            for (int z = -12; z <= 12; z++)
                for (int y = -1; y < 6; y++)
                    l.setBlock(BASE.offset(x, y, z),
                            (y == -1 ? Blocks.POLISHED_DEEPSLATE : Blocks.AIR).defaultBlockState(), 3);
        p.connection.teleport(BASE.getX() + 0.5, BASE.getY() + 1.5, BASE.getZ() - 7, 0.0f, 12.0f);

        // Lays the row out two blocks apart, from x = BASE.x - 11.5 for i = 0 to BASE.x + 12.5 for
        // i = 12.
        for (int i = 0; i < 13; i++)
            row[i] = zombie(p, BASE.getX() - 12 + i * 2 + 0.5, BASE.getZ() + 0.5, i);
        for (int i = 0; i < 13; i++) {
            final var z = row[i];
            check(Champions.type(z) == i, "modifier " + Champions.NAMES[i] + " stored");
            // Zombie base health of 20 plus 30 gives 50, and the spawned health must be at least
            // 45.
            check(Math.abs(z.getMaxHealth() - 50.0f) < 1.0e-4 && z.getHealth() >= 45.0f,
                    "+30 health " + Champions.NAMES[i] + " hp=" + z.getHealth() + "/" + z.getMaxHealth());
            final double dmg = z.getAttributeValue(Attributes.ATTACK_DAMAGE);
            // The zombie base attack of 3 becomes 9 after x3; type 3 also gets x4, giving 36.
            check(Math.abs(dmg - (i == 3 ? 36 : 9)) < 1.0e-4,
                    "attack x3" + (i == 3 ? " and mighty x4" : "") + " = " + dmg);
            check(z.hasCustomName() && z.getCustomName().getString().endsWith(z.getType().getDescription().getString()),
                    "localized champion name " + (z.hasCustomName() ? z.getCustomName().getString() : null));
        }
        // Compares bold (index 0) with spined (index 1), whose speed the audit treats as the base
        // speed.
        check(Math.abs(row[0].getAttributeValue(Attributes.MOVEMENT_SPEED)
                - row[1].getAttributeValue(Attributes.MOVEMENT_SPEED) * 1.3) < 1.0e-6,
                "bold +30% base speed");
        // The warded champion's shield is 10, half the zombie base health of 20.
        check(Math.abs(row[5].getAbsorptionAmount() - 10.0f) < 1.0e-4,
                "warded shield = half base health (10)");

        // creepers always become bold champions, whatever type is requested
        final var creeper = EntityType.CREEPER.create(l);
        creeper.moveTo(BASE.getX() + 14, BASE.getY(), BASE.getZ() + 5);
        creeper.setNoAi(true);
        creeper.getAttribute(Champions.MOD).setBaseValue(-1.0);
        l.addFreshEntity(creeper);
        Champions.make(creeper, 7, true);
        check(Champions.type(creeper) == 0, "creeper champions are always bold");
        creeper.discard();

        // the champion modifier survives save/load
        final var copy = EntityType.ZOMBIE.create(l);
        final var tag = new net.minecraft.nbt.CompoundTag();
        row[9].saveWithoutId(tag);
        copy.load(tag);
        check(Champions.type(copy) == 9 && Math.abs(copy.getMaxHealth() - 50.0f) < 1.0e-4,
                "champion survives save/load");

        // defense and offense behaviors, server side
        final var punch = zombie(p, BASE.getX() + 0.5, BASE.getZ() + 6.5, -1);
        final float before = punch.getHealth();
        hit(row[1], punch, 4.0f);
        check(punch.getHealth() < before, "spined reflects 1-3 thorns damage to the attacker "
                + before + "->" + punch.getHealth());
        // Refills punch so that thorns damage from the spined test doesn't carry over into the
        // later hits.
        punch.setHealth(punch.getMaxHealth());

        // the armored champion takes 19/25 of the damage a plain zombie takes from the same hit
        final var plain = zombie(p, BASE.getX() + 3.5, BASE.getZ() + 6.5, -1);
        // Both targets start at 100 health, so a 10-point hit is never cut short by the remaining
        // health. The plain zombie gets a base of 100; the armored champion gets 70, which its +30
        // raises to 100.
        plain.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
        plain.setHealth(100.0f);
        row[2].getAttribute(Attributes.MAX_HEALTH).setBaseValue(70.0);
        row[2].setHealth(100.0f);
        final float a0 = row[2].getHealth();
        final float plainBefore = plain.getHealth();
        hit(row[2], punch, 10.0f);
        hit(plain, punch, 10.0f);
        final float armoredLoss = a0 - row[2].getHealth();
        final float plainLoss = plainBefore - plain.getHealth();
        // An expected ratio of 19/25 = 0.76, with a tolerance of 0.02 for rounding.
        check(Math.abs(armoredLoss / plainLoss - 0.76f) < 0.02,
                "armored takes 19/25 of non-bypassing damage " + armoredLoss + " vs " + plainLoss);

        // infested spawns taint spiderlings on about 40% of hits
        int spiders = 0;
        // Health is refilled before every hit, so all 40 hits land on a living champion.
        for (int i = 0; i < 40; i++) {
            row[12].setHealth(row[12].getMaxHealth());
            hit(row[12], punch, 1.0f);
        }
        spiders = l.getEntitiesOfClass(thaumcraft.common.entities.monster.EntityTaintSpider.class,
                new AABB(row[12].blockPosition()).inflate(4.0)).size();
        // At 40% of 40 hits about 16 spiders are expected; the range 8 to 28 allows for chance.
        check(spiders >= 8 && spiders <= 28, "infested spawns taint spiderlings ~40% " + spiders + "/40");
        l.getEntitiesOfClass(thaumcraft.common.entities.monster.EntityTaintSpider.class,
                new AABB(BASE).inflate(30.0)).forEach(Entity::discard);

        // high-health target for the on-hit effect tests
        final var target = EntityType.PIG.create(l);
        target.moveTo(BASE.getX() - 3.5, BASE.getY(), BASE.getZ() + 6.5);
        target.setNoAi(true);
        l.addFreshEntity(target);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        target.setHealth(1000.0f);

        // grim, fiery, sickly and venomous effects each land about 40% of the time
        int wither = 0, fire = 0, hunger = 0, poison = 0;
        // Effects and fire are cleared each round, so each counter shows whether that round's hit
        // applied its effect. About 24 of 60 are expected, and the bounds are 10 and 40, both
        // exclusive.
        for (int i = 0; i < 60; i++) {
            target.removeAllEffects();
            target.clearFire();
            hit(target, row[4], 1.0f);
            if (target.hasEffect(MobEffects.WITHER)) wither++;
            hit(target, row[8], 1.0f);
            if (target.isOnFire()) fire++;
            hit(target, row[9], 1.0f);
            if (target.hasEffect(MobEffects.HUNGER)) hunger++;
            hit(target, row[10], 1.0f);
            if (target.hasEffect(MobEffects.POISON)) poison++;
        }
        check(wither > 10 && wither < 40, "grim withers ~40% " + wither + "/60");
        check(fire > 10 && fire < 40, "fiery ignites ~40% " + fire + "/60");
        check(hunger > 10 && hunger < 40, "sickly hungers ~40% " + hunger + "/60");
        check(poison > 10 && poison < 40, "venomous poisons ~40% " + poison + "/60");

        // vampiric heals max(2, dmg/2): hitting a victim restores at least 2
        row[11].setHealth(20.0f);
        hit(target, row[11], 1.0f);
        check(row[11].getHealth() >= 22.0f,
                "vampiric heals max(2,dmg/2) on hit " + row[11].getHealth());

        // warp champion adds temporary warp to a survival player on hit; the gain is removed afterwards
        l.getServer().setDifficulty(net.minecraft.world.Difficulty.NORMAL, true);
        final int warpBefore = PlayerWarp.load(p).get(WarpState.Kind.TEMPORARY);
        p.setGameMode(GameType.SURVIVAL);
        p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, 4));
        int landed = 0;
        for (int i = 0; i < 40; i++) {
            p.invulnerableTime = 0;
            p.setHealth(p.getMaxHealth());
            if (p.hurt(p.damageSources().mobAttack(row[6]), 1.0f)) landed++;
        }
        // Diagnostic line with the conditions the warp hits depend on.
        System.out.println("TC4_CHAMPION debug warp hits landed=" + landed
                + " difficulty=" + l.getDifficulty()
                + " mode=" + p.gameMode.getGameModeForPlayer()
                + " invul=" + p.getAbilities().invulnerable
                + " warded=" + row[6].isAlive());
        final int warpGain = PlayerWarp.load(p).get(WarpState.Kind.TEMPORARY) - warpBefore;
        check(warpGain > 0,
                "warp champion adds temporary warp to players +" + warpGain);
        // Takes the measured gain back off and saves the state, so the audit leaves the player's
        // warp as it found it.
        final var warpState = PlayerWarp.load(p);
        warpState.add(WarpState.Kind.TEMPORARY, -warpGain);
        PlayerWarp.save(p, warpState);
        p.setGameMode(GameType.CREATIVE);
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        p.removeAllEffects();

        // reset undying health and the warded shield; their regrowth is checked later
        row[7].setHealth(10.0f);
        undyingStart = 10.0f;
        row[5].setAbsorptionAmount(0.0f);

        // natural spawn sampling on normal difficulty
        l.getServer().setDifficulty(net.minecraft.world.Difficulty.NORMAL, true);
        int champs = 0, cows = 0;
        // Each of the 1500 rounds spawns a fresh zombie and a fresh cow, reads their champion type
        // straight after addFreshEntity, then discards both. About 15 zombie champions are
        // expected at 1%, and the check allows 3 to 35.
        for (int i = 0; i < 1500; i++) {
            final var z = EntityType.ZOMBIE.create(l);
            z.moveTo(BASE.getX() + 10, BASE.getY() - 30, BASE.getZ() + 10);
            z.setNoAi(true);
            l.addFreshEntity(z);
            if (Champions.type(z) >= 0) champs++;
            z.discard();
            // cows are not whitelisted and never become champions
            final var c = EntityType.COW.create(l);
            c.moveTo(BASE.getX() + 10, BASE.getY() - 30, BASE.getZ() + 10);
            l.addFreshEntity(c);
            if (Champions.type(c) >= 0) cows++;
            c.discard();
        }
        check(champs >= 3 && champs <= 35, "natural zombie champions about 1% on normal: " + champs + "/1500");
        check(cows == 0, "non-whitelisted mobs never become champions");

        // player kill: one loot bag, bonus XP
        final var victim = row[3];
        victim.setLastHurtByPlayer(p);
        victim.invulnerableTime = 0;
        victim.hurt(l.damageSources().playerAttack(p), 1000.0f);
        // Counts only item entities that match one of the loot bag items, within 3 blocks of the
        // body.
        final var bags = l.getEntitiesOfClass(ItemEntity.class,
                new AABB(victim.blockPosition()).inflate(3.0),
                e -> LootBags.ITEMS.stream().anyMatch(h -> e.getItem().is(h.get())));
        check(!victim.isAlive() && bags.size() == 1, "player-killed champion drops one loot bag");
        check(!l.getEntitiesOfClass(ExperienceOrb.class, new AABB(victim.blockPosition()).inflate(3.0)).isEmpty(),
                "and bonus experience");
        bags.forEach(Entity::discard);

        // each bag is consumed on use and gives at least 8 stacks
        for (int r = 0; r < 3; r++) {
            p.getInventory().clearContent();
            final var bag = new ItemStack(LootBags.ITEMS.get(r).get());
            p.setItemInHand(InteractionHand.MAIN_HAND, bag);
            bag.use(l, p, InteractionHand.MAIN_HAND);
            int n = 0;
            for (int s = 0; s < p.getInventory().getContainerSize(); s++)
                if (!p.getInventory().getItem(s).isEmpty()) n++;
            final int ground = l.getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(3.0)).size();
            check(p.getMainHandItem().isEmpty() && (n + ground) >= 8,
                    "loot bag " + r + " consumed and gave " + (n + ground) + " stacks (8..12 rolls)");
            l.getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(3.0)).forEach(Entity::discard);
        }

        // self-repair: a damaged void sword and a worn void helmet tick back toward full
        p.getInventory().clearContent();
        // An unknown id yields an empty stack, so the isEmpty checks double as a registration
        // test.
        final var sword = new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id("void_sword")));
        final var helm = new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id("void_helmet")));
        check(!sword.isEmpty() && !helm.isEmpty(), "void sword and helmet registered");
        sword.setDamageValue(10);
        helm.setDamageValue(10);
        // The sword stays in hotbar slot 0 and the helmet on the head until tick 190, when both
        // must show damage below 10.
        p.getInventory().setItem(0, sword);
        p.setItemSlot(EquipmentSlot.HEAD, helm);

        // VoidMetal and VoidSeed crucible recipes present
        final long count = CrucibleRecipes.byKey().entrySet().stream()
                .filter(e -> e.getKey().equals("VoidMetal") || e.getKey().equals("VoidSeed")).count();
        check(count == 2L, "VoidSeed and VoidMetal crucible recipes present");

        // void weapon weakens the target
        sword.hurtEnemy(target, p);
        check(target.hasEffect(MobEffects.WEAKNESS), "void weapon weakens the target");
    }

    @SubscribeEvent
    static void tick(final ClientTickEvent.Post event) {
        // Does nothing unless the JVM was started with this system property set to true.
        if (!Boolean.getBoolean("tc4modern.championAuditOnly")) return;
        final var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        ticks++;
        // Respawns a player who loaded in dead, so that setup at tick 100 has a live player.
        if (ticks == 10 && mc.player.isDeadOrDying()) mc.player.respawn();
        final var server = mc.getSingleplayerServer();
        final UUID id = mc.player.getUUID();

        // The tick counter is held at 101 until setup has failed, or has finished and row[7] has
        // ticked at least 80 times, so the timed steps below count from then. prepared is tested
        // first, so row[7] is never read before setup has filled the row.
        if (ticks > 100 && failed == null && (!prepared || row[7].tickCount < 80)) {
            ticks = 101;
            return;
        }
        // setup runs on the server thread with the player found by UUID. A check failure has
        // already set failed, so the catch records only other exceptions.
        if (ticks == 100) server.execute(() -> {
            try {
                setup(server.getPlayerList().getPlayer(id));
                prepared = true;
            } catch (final RuntimeException ex) {
                if (failed == null) failed = String.valueOf(ex);
                ex.printStackTrace();
            }
        });

        // regeneration and self-repair after 90 ticks
        if (ticks == 190) server.execute(() -> {
            final var p = server.getPlayerList().getPlayer(id);
            check(row[7].getHealth() >= undyingStart + 3.0f,
                    "undying regenerates 1 hp per second " + row[7].getHealth());
            check(row[5].getAbsorptionAmount() >= 2.0f,
                    "warded shield regrows 1 per 25 ticks " + row[5].getAbsorptionAmount());
            check(p.getInventory().getItem(0).getDamageValue() < 10
                            && p.getItemBySlot(EquipmentSlot.HEAD).getDamageValue() < 10,
                    "void sword in inventory and worn void helmet repair themselves");
        });

        if (ticks == 200) {
            try {
                // The particle count is kept on the client, so this check runs on the client
                // thread and a failure is caught, letting the screenshot still be taken.
                check(ChampionClient.particles > 50,
                        "client champion FX spawned particles=" + ChampionClient.particles);
            } catch (final IllegalStateException ex) {
                // failed already holds the message; the summary on tick 300 reports it.
            }
            LiquidDeathAudit.shot(mc, "champion-row.png");
        }

        // close-up of the champion row
        if (ticks == 210) server.execute(() ->
                server.getPlayerList().getPlayer(id).connection.teleport(
                        BASE.getX() - 8.5, BASE.getY() + 0.3, BASE.getZ() - 2.5, 0.0f, 5.0f));
        if (ticks == 235) LiquidDeathAudit.shot(mc, "champion-closeup.png");

        // loot and void items in the hotbar, void armor on an armor stand,
        // and a few items floating on the ground
        if (ticks == 250) server.execute(() -> {
            final var p = server.getPlayerList().getPlayer(id);
            final var l = p.serverLevel();
            p.setGameMode(GameType.CREATIVE);
            p.getInventory().clearContent();
            final String[] ids = {"void_sword", "void_pickaxe", "void_ingot", "loot_bag_common", "loot_bag_uncommon",
                    "loot_bag_rare", "primal_ring_aer", "primal_ring_ignis", "void_helmet"};
            for (int i = 0; i < ids.length; i++)
                p.getInventory().setItem(i, new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id(ids[i]))));
            p.getInventory().selected = 0;

            final var stand = EntityType.ARMOR_STAND.create(l);
            stand.moveTo(BASE.getX() + 0.5, BASE.getY(), BASE.getZ() - 3.5, 180.0f, 0.0f);
            for (final var slot : new net.minecraft.world.entity.EquipmentSlot[]{
                    net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
                    net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET})
                stand.setItemSlot(slot, new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id(switch (slot) {
                    case HEAD -> "void_helmet";
                    case CHEST -> "void_chestplate";
                    case LEGS -> "void_leggings";
                    default -> "void_boots";
                }))));
            l.addFreshEntity(stand);

            // Drops ids[0], ids[2], ids[4] and ids[6] in a line, without gravity or motion and
            // with pickup blocked, so they stay in frame for the screenshot.
            for (int i = 0; i < 4; i++) {
                final var drop = new ItemEntity(l, BASE.getX() - 1 + i * 0.7, BASE.getY() + 0.4, BASE.getZ() - 4.8,
                        new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id(ids[i * 2]))));
                drop.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                drop.setNoGravity(true);
                drop.setNeverPickUp();
                l.addFreshEntity(drop);
            }
            p.connection.teleport(BASE.getX() + 0.5, BASE.getY(), BASE.getZ() - 6.5, 0.0f, 15.0f);
            // Sends the new inventory contents to the client before the next screenshot.
            p.containerMenu.broadcastChanges();
        });

        if (ticks == 270) {
            try {
                // each item has a model whose display scales stay within 1 in these contexts
                for (final String name : new String[]{"void_sword", "void_pickaxe", "void_axe", "void_shovel",
                        "void_hoe", "void_ingot", "void_helmet", "void_chestplate", "void_leggings", "void_boots",
                        "loot_bag_common", "loot_bag_uncommon", "loot_bag_rare",
                        "primal_ring_aer", "primal_ring_aqua", "primal_ring_ignis", "primal_ring_ordo",
                        "primal_ring_perditio", "primal_ring_terra"}) {
                    final var item = BuiltInRegistries.ITEM.get(AlchemyContent.id(name));
                    // Compares the resolved model with the missing model to detect an item that
                    // has no model.
                    final var model = mc.getItemRenderer().getModel(new ItemStack(item), mc.level, mc.player, 0);
                    check(model != mc.getModelManager().getMissingModel(), "item model " + name);
                    for (final var c : List.of(ItemDisplayContext.GUI, ItemDisplayContext.GROUND,
                            ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)) {
                        final var scale = model.getTransforms().getTransform(c).scale;
                        check(scale.x <= 1.0f && scale.y <= 1.0f && scale.z <= 1.0f, "bounded " + c + " " + name);
                    }
                }
            } catch (final IllegalStateException ex) {
                // failed already holds the message; the summary on tick 300 reports it.
            }
            LiquidDeathAudit.shot(mc, "champion-loot-hand-ground-armor.png");
        }
        // Opens the inventory at 275 and takes the screenshot at 290, then closes the screen.
        if (ticks == 275) mc.setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(mc.player));
        if (ticks == 290) {
            LiquidDeathAudit.shot(mc, "champion-loot-inventory.png");
            mc.setScreen(null);
        }
        if (ticks == 300) {
            // Reports the stored failure message, if any, and stops the client, which ends the
            // audit run.
            System.out.println(failed == null
                    ? "TC4_CHAMPION ALL PASS" : "TC4_CHAMPION FAILED " + failed);
            mc.stop();
        }
    }
}
