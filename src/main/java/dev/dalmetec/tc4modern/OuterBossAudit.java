/*
 * Runs an automated in-game audit, only when the system property tc4modern.outerBossAuditOnly is
 * set. It builds an arena on the integrated server, spawns the golem, warden, cult leader and
 * portal, and prints a PASS or FAIL line for each behaviour it checks. The client tick handler
 * follows a fixed schedule. At tick 40 it force-loads chunks and teleports the player, then waits
 * for the server tick handler to set warm. At tick 100 it runs setup, warden and cult on the
 * server thread, takes screenshots at ticks 200 and 245, and stops the game at 260. The volatile
 * static flags carry state between the client and server threads.
 */
package dev.dalmetec.tc4modern;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Seeds Eldritch Outer Lock combat and verifies the shared boss behaviours. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class OuterBossAudit {
  /**
   * Counts only client ticks that pass the gates in tick, so the schedule numbers count audit
   * steps rather than real game ticks.
   */
  static int ticks;
  /**
   * Holds the description of the most recent failing check or the thrown exception's text; null at
   * tick 260 means every check passed.
   */
  static volatile String failed;
  /**
   * Set at tick 40; from then on the client schedule stalls until warm is true.
   */
  static volatile boolean warming;
  /**
   * loaded is set by the server task after chunk forcing and teleport, warm once BASE and
   * BASE.east(6) are entity-ticking, and prepared when the tick-100 task ends, even if it threw.
   */
  static volatile boolean loaded, warm, prepared;
  /**
   * Arena anchor; only X can be overridden through the system property tc4modern.outerBossAuditX,
   * defaulting to 1020.
   */
  static final BlockPos BASE = new BlockPos(
      Integer.getInteger("tc4modern.outerBossAuditX", 1020), 121, -90);

  /**
   * A passing check never clears an earlier failure, so one failure anywhere makes the final
   * report fail.
   */
  static void check(boolean v, String s) {
    if (!v) failed = s;
    System.out.println("TC4_OUTER_BOSS " + (v ? "PASS " : "FAIL ") + s);
  }

  /**
   * Places the golem at BASE height, two blocks past BASE in Z and turned to yaw 180, with AI off
   * so it stays put for assertions and the screenshot; the player must already be in the arena's
   * level.
   */
  static EldritchGolem golem(ServerPlayer player, double x) {
    ServerLevel level = player.serverLevel();
    EldritchGolem golem = OuterBossContent.GOLEM.get().create(level);
    golem.moveTo(x, BASE.getY(), BASE.getZ() + 2, 180, 0);
    golem.getAttribute(Champions.MOD).setBaseValue(-1);
    golem.setNoAi(true);
    level.addFreshEntity(golem);
    return golem;
  }

  /**
   * Teleporting first puts the player in the overworld, so later player.serverLevel() calls in
   * golem, warden and cult resolve to the arena's level.
   */
  static void setup(ServerPlayer player) {
    ServerLevel level = player.server.overworld();
    player.teleportTo(level, BASE.getX() + 0.5, BASE.getY() + 1, BASE.getZ() - 6, 0, 0);
    player.setGameMode(GameType.CREATIVE);
    player.getAbilities().flying = true;
    player.onUpdateAbilities();
    player.getInventory().clearContent();
    player.containerMenu.broadcastChanges();
    level.setDayTime(13000);
    // Natural spawning is turned off so stray mobs cannot enter the arena and change the entity
    // counts used by later checks.
    level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING)
        .set(false, level.getServer());
    // Covers x -8..8 and z -5..8 (17 by 14 columns): a glowstone floor placed with flag 3
    // (neighbour updates plus client sync), then eight air layers placed with flag 2 (client sync
    // only).
    for (int x = -8; x <= 8; x++) {
      for (int z = -5; z <= 8; z++) {
        level.setBlock(BASE.offset(x, -1, z), Blocks.GLOWSTONE.defaultBlockState(), 3);
        for (int y = 0; y <= 7; y++)
          level.setBlock(BASE.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
      }
    }

    // The placer is used on the top face of the floor block at z-3, so the structure is expected
    // to start one block above it and reach place.above(7).
    BlockPos place = BASE.offset(0, -1, -3);
    ItemStack placer = new ItemStack(LeaderGear.item("obelisk_placer"));
    player.setItemInHand(InteractionHand.MAIN_HAND, placer);
    UseOnContext use = new UseOnContext(player, InteractionHand.MAIN_HAND,
        new BlockHitResult(place.getCenter(), Direction.UP, place, false));
    // Calls onItemUseFirst directly instead of simulating a click; in creative the stack must
    // still hold one item afterwards.
    InteractionResult placed = placer.getItem().onItemUseFirst(placer, use);
    check(placed.consumesAction()
            && level.getBlockEntity(place.above()) instanceof CrimsonAltarEntity
            && level.getBlockState(place.above(7)).is(CrimsonContent.OBELISK_BODY.get())
            && placer.getCount() == 1,
        "original creative placer builds obelisk without consuming item");
    check(!level.getBlockState(place.above(7)).hasBlockEntity(),
        "obelisk body has no block entity as in original metadata two");
    // Removing only the bottom block must also clear body blocks higher up, as checked at heights
    // 3 and 7.
    level.removeBlock(place.above(), false);
    check(level.isEmptyBlock(place.above(3)) && level.isEmptyBlock(place.above(7)),
        "breaking obelisk cascades through body blocks");
    player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

    EldritchGolem normal = golem(player, BASE.getX() - 3);
    check(normal.getMaxHealth() == 250 && normal.getArmorValue() == 6
        && normal.getAttributeBaseValue(Attributes.ATTACK_DAMAGE) == 10, "golem original 250 health, six armour, ten damage");
    // A 40-point hit must set anger to 200 and take at most 35 health.
    normal.hurt(level.damageSources().playerAttack(player), 40);
    check(normal.anger() == 200 && 250 - normal.getHealth() <= 35, "shared boss enrage and 35 damage cap");
    // Resets effects, the invulnerability window and health so this golem appears unharmed in the
    // screenshot.
    normal.removeAllEffects();
    normal.invulnerableTime = 0;
    normal.setHealth(250);

    EldritchGolem headless = golem(player, BASE.getX() + 3);
    // With 200 health a 201-point hit is lethal; hurt must return false and switch to the headless
    // stage without losing health.
    headless.setHealth(200);
    boolean hit = headless.hurt(level.damageSources().playerAttack(player), 201);
    check(!hit && headless.isHeadless() && headless.spawnTimer() == 100 && headless.getHealth() == 200,
        "lethal blow removes head instead of killing golem");
    // After 100 ticks the check expects a full heal to 250 and spawnTimer back at 0.
    for (int i = 0; i < 100; i++) headless.tick();
    check(headless.getHealth() == 250 && headless.spawnTimer() == 0,
        "second stage heals during original 100-tick immunity");
    // Fifty more ticks (100 to 149) must leave the cannon fully charged at 150 and not mid-charge.
    for (int i = 100; i < 150; i++) headless.tick();
    check(headless.beamCharge == 150 && !headless.chargingBeam,
        "headless cannon recharges for 150 ticks");

    Zombie target = EntityType.ZOMBIE.create(level);
    target.moveTo(BASE.getX() + 3, BASE.getY(), BASE.getZ() + 9, 0, 0);
    target.getAttribute(Champions.MOD).setBaseValue(-1);
    target.setNoAi(true);
    level.addFreshEntity(target);
    // Orbs are counted before firing so the check compares a difference, not an absolute number.
    int before = level.getEntitiesOfClass(GolemOrb.class, headless.getBoundingBox().inflate(32)).size();
    headless.performRangedAttack(target, 1);
    // A charge between 131 and 135 after starting at 150 means 15 to 19 points were spent.
    check(headless.beamCharge >= 131 && headless.beamCharge <= 135
            && level.getEntitiesOfClass(GolemOrb.class, headless.getBoundingBox().inflate(32)).size()
                == before + 1,
        "headless cannon fires original homing orb and consumes 15..19 charge");
    target.discard();
    level.getEntitiesOfClass(GolemOrb.class, headless.getBoundingBox().inflate(32))
        .forEach(Entity::discard);

    // The copy is never added to the world; the same tag is rewritten by the second save so the
    // home restriction is tested on top of the headless state.
    CompoundTag tag = new CompoundTag();
    headless.saveWithoutId(tag);
    EldritchGolem copy = OuterBossContent.GOLEM.get().create(level);
    copy.load(tag);
    check(copy.isHeadless() && copy.getMaxHealth() == 250, "headless phase survives save/load");
    BlockPos home = BASE.offset(3, 0, 2);
    headless.restrictTo(home, 24);
    headless.saveWithoutId(tag);
    copy.load(tag);
    check(copy.hasRestriction() && copy.getRestrictCenter().equals(home)
            && copy.getRestrictRadius() == 24,
        "boss home survives save/load");
    // Puts the headless golem back at its spawn spot with zero velocity before the screenshot.
    headless.moveTo(BASE.getX() + 3, BASE.getY(), BASE.getZ() + 2, 180, 0);
    headless.setDeltaMovement(Vec3.ZERO);
  }

  static void warden(ServerPlayer player) {
    ServerLevel level = player.serverLevel();
    EldritchWarden boss = OuterBossContent.WARDEN.get().create(level);
    boss.moveTo(BASE.getX() + 0.5, BASE.getY(), BASE.getZ() + 5, 180, 0);
    boss.getAttribute(Champions.MOD).setBaseValue(-1);
    boss.setNoAi(true);
    // COMMAND spawn setup runs finalizeSpawn before the checks that expect the 132 shield and 150
    // emergence timer.
    boss.finalizeSpawn(level, level.getCurrentDifficultyAt(boss.blockPosition()),
        MobSpawnType.COMMAND, null);
    level.addFreshEntity(boss);

    check(boss.getMaxHealth() == 200 && boss.getArmorValue() == 4
        && boss.getAttributeBaseValue(Attributes.ATTACK_DAMAGE) == 10,
        "warden original 200 health, four armour, ten damage");
    check(boss.getAbsorptionAmount() == 132 && boss.spawnTimer() == 150,
        "warden spawns with original 132 shield and 150-tick emergence");
    // Clearing the emergence timer and the shield makes the next 1-point hit land on bare health.
    boss.spawnTimer = 0;
    boss.setAbsorptionAmount(0);
    boss.hurt(level.damageSources().playerAttack(player), 1);
    check(boss.fieldFrenzyCounter == 150 && boss.fieldFrenzy,
        "shield depletion activates one field frenzy");
    // Clearing the invulnerability window means a false result from the second hit can only come
    // from the frenzy.
    boss.invulnerableTime = 0;
    check(!boss.hurt(level.damageSources().playerAttack(player), 1),
        "warden immune during field frenzy");
    // From 120, one performFieldFrenzy call should step the counter to 119 and place hazard
    // blocks; they are counted on layer y 0 of the arena and more than five are required.
    boss.fieldFrenzyCounter = 120;
    boss.performFieldFrenzy();
    int fields = 0;
    for (BlockPos pos : BlockPos.betweenClosed(BASE.offset(-8, 0, -5), BASE.offset(8, 0, 8))) {
      if (level.getBlockState(pos).is(OuterHazard.BLOCK.get())) fields++;
    }
    check(fields > 5 && boss.fieldFrenzyCounter == 119,
        "warden expands original timed field ring: " + fields + " blocks");
    // Counter 0 ends the frenzy and tickCount 25 lines up the regeneration step, so one tick from
    // zero shield should give exactly 1.
    boss.fieldFrenzyCounter = 0;
    boss.tickCount = 25;
    boss.invulnerableTime = 0;
    boss.tick();
    check(boss.getAbsorptionAmount() == 1,
        "warden regenerates one shield each 25 ticks");

    Zombie target = EntityType.ZOMBIE.create(level);
    target.moveTo(boss.getX(), boss.getY(), boss.getZ() + 3, 0, 0);
    target.setNoAi(true);
    target.getAttribute(Champions.MOD).setBaseValue(-1);
    level.addFreshEntity(target);
    // A fixed seed makes the random parts of the ranged attack repeat from run to run.
    boss.getRandom().setSeed(4096);
    boss.performRangedAttack(target, 1);
    // A squared speed above 1 means knockback of more than one block per tick.
    check(target.hasEffect(net.minecraft.world.effect.MobEffects.WITHER)
            && target.hasEffect(net.minecraft.world.effect.MobEffects.WEAKNESS)
            && target.getDeltaMovement().lengthSqr() > 1,
        "warden sonic inflicts original wither, weakness and knockback");
    BlockState field = OuterHazard.BLOCK.get().defaultBlockState();
    target.getDeltaMovement();
    target.removeAllEffects();
    // Starting from X velocity 1, the field must scale it to 0.66, within 1e-8.
    target.setDeltaMovement(1, 0, 1);
    field.entityInside(level, boss.blockPosition(), target);
    check(target.hasEffect(net.minecraft.world.effect.MobEffects.WEAKNESS)
            && Math.abs(target.getDeltaMovement().x - 0.66) < 1.0e-8,
        "eldritch field weakens and slows visitors");
    boss.removeAllEffects();
    // The warden standing in its own field must not gain the effect.
    field.entityInside(level, boss.blockPosition(), boss);
    check(!boss.hasEffect(net.minecraft.world.effect.MobEffects.WEAKNESS),
        "eldritch mobs immune to their field");
    target.discard();

    CompoundTag tag = new CompoundTag();
    boss.saveWithoutId(tag);
    EldritchWarden copy = OuterBossContent.WARDEN.get().create(level);
    copy.load(tag);
    check(copy.title().equals(boss.title()) && copy.getAbsorptionAmount() == 1,
        "warden title and shield survive NBT");
    // A leftover %s would mean the name's format arguments were never filled in.
    check(!boss.getName().getString().contains("%s"), "boss names resolve original format arguments");
  }

  static void cult(ServerPlayer player) {
    ServerLevel level = player.serverLevel();
    CultistLeader leader = OuterBossContent.LEADER.get().create(level);
    leader.moveTo(BASE.getX() - 5, BASE.getY(), BASE.getZ(), 0, 0);
    leader.getAttribute(Champions.MOD).setBaseValue(-1);
    // finalizeSpawn is expected to supply the leader's helmet and chestplate checked below.
    leader.finalizeSpawn(level, level.getCurrentDifficultyAt(leader.blockPosition()),
        MobSpawnType.COMMAND, null);
    leader.setNoAi(true);
    level.addFreshEntity(leader);
    check(leader.getMaxHealth() == 125
        && leader.getAttributeBaseValue(Attributes.ATTACK_DAMAGE) == 5,
        "cult leader original health and melee attributes");
    check(leader.getItemBySlot(EquipmentSlot.HEAD).is(LeaderGear.item("cultist_leader_helmet"))
        && leader.getItemBySlot(EquipmentSlot.CHEST).is(LeaderGear.item("cultist_leader_chestplate")),
        "leader equips original fortress-grade armour");
    check(!leader.getName().getString().contains("%s"),
        "cult leader title resolves original name arguments");

    CultistPortal portal = OuterBossContent.PORTAL.get().create(level);
    portal.moveTo(BASE.getX() + 5, BASE.getY(), BASE.getZ(), 0, 0);
    level.addFreshEntity(portal);
    check(portal.getMaxHealth() == 500 && portal.getArmorValue() == 5,
        "cult portal original 500 health and five armour");
    // One tick from 400 to 401 shows regeneration of one health per tick at this stage.
    portal.setHealth(400);
    portal.tick();
    check(portal.getHealth() == 401, "portal regenerates before stage twelve");
    Vec3 before = portal.position();
    // A self-move of (1, 1, 1) must leave the position exactly unchanged.
    portal.move(MoverType.SELF, new Vec3(1, 1, 1));
    check(portal.position().equals(before), "cult portal remains stationary");
    check(level.isPositionEntityTicking(portal.blockPosition()),
        "cult portal entity section loaded before immediate minion queries");
    // A counter of 0 makes the next tick advance the stage, from 0 to 1 here, with timing at least
    // 20.
    portal.stagecounter = 0;
    portal.tick();
    check(portal.stage == 1 && portal.timing() >= 20,
        "cult portal starts invasion with a cultist stage=" + portal.stage + " timing="
            + portal.timing());
    portal.stage = 12;
    portal.stagecounter = 0;
    // The leader spawned earlier at x-5 is inside this 32-block box, so the check counts one more
    // leader, not an absolute total.
    int leaders = level.getEntitiesOfClass(CultistLeader.class, portal.getBoundingBox().inflate(32))
        .size();
    portal.tick();
    check(portal.stage == 13
            && level.getEntitiesOfClass(CultistLeader.class, portal.getBoundingBox().inflate(32))
                .size() == leaders + 1,
        "stage twelve summons cult leader");
    CompoundTag tag = new CompoundTag();
    portal.saveWithoutId(tag);
    CultistPortal copy = OuterBossContent.PORTAL.get().create(level);
    copy.load(tag);
    // Stage 13 must persist, while loading is expected to set stagecounter to 200 rather than keep
    // the saved value.
    check(copy.stage == 13 && copy.stagecounter == 200,
        "portal persists stage and resets original preparation timer");
    // Removes the minions and extra leaders the stages spawned, keeping only this method's leader
    // for the screenshot.
    level.getEntitiesOfClass(CultistEntity.class, portal.getBoundingBox().inflate(32))
        .forEach(Entity::discard);
    level.getEntitiesOfClass(CultistLeader.class, portal.getBoundingBox().inflate(32))
        .stream().filter(e -> e != leader).forEach(Entity::discard);
    portal.stagecounter = 10000;
  }

  @SubscribeEvent
  static void warm(ServerTickEvent.Post event) {
    if (!Boolean.getBoolean("tc4modern.outerBossAuditOnly") || !loaded || warm) return;
    ServerLevel level = event.getServer().overworld();
    if (level.isPositionEntityTicking(BASE) && level.isPositionEntityTicking(BASE.east(6)))
      warm = true;
  }

  @SubscribeEvent
  static void tick(ClientTickEvent.Post e) {
    if (!Boolean.getBoolean("tc4modern.outerBossAuditOnly")) return;
    Minecraft mc = Minecraft.getInstance();
    // Since && binds tighter than ||, the schedule pauses without a player, after tick 40 until
    // warm, and at tick 100 until prepared.
    if (mc.player == null || warming && !warm || ticks >= 100 && !prepared) return;
    ticks++;
    // Up to tick 209, every client-side boss is forced to yaw 180, previous-frame values included
    // so nothing interpolates, facing the player who stands at lower Z.
    if (ticks < 210) {
      for (Entity entity : mc.level.entitiesForRendering()) {
        if (entity instanceof ThaumcraftBoss boss) {
          boss.setYRot(180);
          boss.yBodyRotO = 180;
          boss.yBodyRot = 180;
          boss.yHeadRotO = 180;
          boss.yHeadRot = 180;
        }
      }
    }
    if (ticks == 40) {
      warming = true;
      IntegratedServer server = mc.getSingleplayerServer();
      UUID id = mc.player.getUUID();
      // Runs on the server thread. Each >>4 turns block coordinates into chunk ones, for example
      // 1020 to 63 and -90 to -6, and a 5 by 5 area around them is forced.
      server.execute(() -> {
        ServerLevel level = server.overworld();
        for (int x = -2; x <= 2; x++)
          for (int z = -2; z <= 2; z++)
            level.setChunkForced((BASE.getX() >> 4) + x, (BASE.getZ() >> 4) + z, true);
        server.getPlayerList().getPlayer(id)
            .teleportTo(level, BASE.getX() + 0.5, BASE.getY() + 1, BASE.getZ() - 6, 0, 0);
        loaded = true;
      });
    }
    if (ticks == 100) {
      IntegratedServer server = mc.getSingleplayerServer();
      UUID id = mc.player.getUUID();
      // All three stages run in one task; any Throwable is recorded, and finally still sets
      // prepared so the client schedule moves on.
      server.execute(() -> {
        try {
          setup(server.getPlayerList().getPlayer(id));
          warden(server.getPlayerList().getPlayer(id));
          cult(server.getPlayerList().getPlayer(id));
        } catch (Throwable ex) {
          failed = ex.toString();
          ex.printStackTrace();
        } finally {
          prepared = true;
        }
      });
    }
    if (ticks == 200) LiquidDeathAudit.shot(mc, "outer-golem-boss.png");
    // Places the lock block 25 blocks east of BASE and one block up, and puts the player seven
    // blocks lower in Z facing it for the screenshot at 245.
    if (ticks == 220) {
      IntegratedServer server = mc.getSingleplayerServer();
      UUID id = mc.player.getUUID();
      server.execute(() -> {
        ServerLevel level = server.overworld();
        BlockPos at = BASE.offset(25, 1, 0);
        level.setBlockAndUpdate(at, OuterGate.LOCK.get().defaultBlockState());
        server.getPlayerList().getPlayer(id)
            .teleportTo(level, at.getX() + 0.5, at.getY() + 0.5, at.getZ() - 7, 0, 0);
      });
    }
    if (ticks == 245) LiquidDeathAudit.shot(mc, "outer-lock.png");
    // Prints the summary line, then shuts the client down.
    if (ticks == 260) {
      System.out.println(failed == null ? "TC4_OUTER_BOSS ALL PASS"
          : "TC4_OUTER_BOSS FAILED " + failed);
      mc.stop();
    }
  }
}
