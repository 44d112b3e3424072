/*
 * Runs a scripted in-game check of the wisp when the JVM property tc4modern.wispAuditOnly is true,
 * driven by a count of client ticks that begins once a local player exists. At fixed counts it
 * queues work on the integrated server thread. That work builds a stone-floored arena, spawns test
 * wisps and a cow, and later checks retaliation, zapping, roaming, save and load, scanning and
 * death drops. Client-thread steps switch screens and camera and take screenshots through
 * LiquidDeathAudit.shot. Static fields carry entities from the setup task to the later checks,
 * every check prints a PASS or FAIL line, and the last step prints a summary and stops the client.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class WispAudit {
    /**
     * Arena origin; every position below is an offset from it.
     */
    static final BlockPos BASE = new BlockPos(800, 121, -90);

    /**
     * Counts only ticks where the property is set and a player exists, so the schedule starts from
     * the player's arrival.
     */
    static int ticks;
    /**
     * Written by check on the server thread and read by the summary on the client thread, hence
     * volatile; holds the last failure message.
     */
    static volatile String failed;
    /**
     * Set by the tick-40 server task and read by the tick-170 one.
     */
    static Wisp attacker;
    static Wisp roamer;
    static Cow target;
    static Vec3 start;

    /**
     * Records and prints the outcome. A failure throws, which ends the rest of the server task
     * that called it.
     */
    static void check(boolean ok, String msg) {
        if (!ok) {
            failed = msg;
        }
        System.out.println("TC4_WISP " + (ok ? "PASS " : "FAIL ") + msg);
        if (!ok) {
            throw new IllegalStateException(msg);
        }
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.wispAuditOnly")) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        if (ticks == 40) {
            // World and entity changes are queued onto the server thread rather than made from the
            // client tick.
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                ServerLevel level = server.overworld();
                // The player stands 7 blocks north of BASE, 4 outside the cleared area, facing
                // south (yaw 0) into it. Creative mode makes the random player roll skip it.
                player.teleportTo(level, BASE.getX() + 0.5, BASE.getY() + 1, BASE.getZ() - 7, 0, 0);
                player.setGameMode(GameType.CREATIVE);
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
                // 6000 is midday.
                level.setDayTime(6000L);
                // Removes leftover non-player entities within 40 blocks of BASE before anything is
                // spawned.
                level.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(40), candidate -> !(candidate instanceof Player)).forEach(Entity::discard);
                // Fills x -16..16 and z -3..25 with a stone floor one block below BASE and twelve
                // layers of air above it. Flag 3 notifies neighbours and sends the change to
                // clients.
                for (int x = -16; x <= 16; x++) {
                    for (int z = -3; z <= 25; z++) {
                        for (int y = -1; y < 12; y++) {
                            level.setBlock(BASE.offset(x, y, z), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
                        }
                    }
                }
                int i = 0;
                // One AI-less wisp per primal aspect, 4 blocks apart starting at x -10. Without AI
                // each stays in place with the aspect it was given.
                for (Aspect a : Aspect.getPrimalAspects()) {
                    Wisp w = WispContent.WISP.get().create(level);
                    w.moveTo(BASE.getX() - 10 + i++ * 4, BASE.getY() + 2, BASE.getZ() + 3, 0, 0);
                    w.aspect(a);
                    w.setNoAi(true);
                    level.addFreshEntity(w);
                }
                attacker = WispContent.WISP.get().create(level);
                attacker.moveTo(BASE.getX() - 4, BASE.getY() + 2, BASE.getZ() + 10, 0, 0);
                attacker.aspect(Aspect.FIRE);
                level.addFreshEntity(attacker);
                target = EntityType.COW.create(level);
                // Cow 4 blocks east of the attacker at floor height, without AI so it stays still
                // and draws the higher-chance, higher-damage zap.
                target.moveTo(attacker.getX() + 4, BASE.getY(), attacker.getZ(), 0, 0);
                target.setNoAi(true);
                level.addFreshEntity(target);
                // mobAttack(target) makes the cow the causing entity, so hurt targets it and sets
                // the 200-tick cooldown.
                attacker.hurt(attacker.damageSources().mobAttack(target), 1.0F);
                check(attacker.getTarget() == target && attacker.aggroCooldown == 200, "retaliation selects attacker for 200 ticks");
                check(attacker.getMaxHealth() == 22.0F && attacker.getAttributeValue(Attributes.ATTACK_DAMAGE) == 3.0,
                        "original health and damage");
                // A waypoint 2 blocks away (squared 4, inside the 1..3600 band) is kept. A
                // 10000-tick course cooldown suppresses thrusts, so the attacker stays within zap
                // range of the cow.
                attacker.waypointX = attacker.getX();
                attacker.waypointY = attacker.getY();
                attacker.waypointZ = attacker.getZ() + 2.0D;
                attacker.courseChangeCooldown = 10000;
                // No aspect is given, so its first AI step rolls one; the waypoint 4 blocks east
                // gives it somewhere to fly.
                roamer = WispContent.WISP.get().create(level);
                roamer.moveTo(BASE.getX() + 8, BASE.getY() + 3, BASE.getZ() + 14, 0, 0);
                level.addFreshEntity(roamer);
                roamer.waypointX = roamer.getX() + 4.0D;
                roamer.waypointY = roamer.getY();
                roamer.waypointZ = roamer.getZ();
                start = roamer.position();
                // The route 4 blocks east ends 4 blocks above the stone floor, inside
                // traversable's eleven-block ground scan; 20 blocks up, the floor lies beyond that
                // scan.
                check(roamer.traversable(start.add(4, 0, 0)), "flight route with ground support is allowed");
                check(!roamer.traversable(start.add(0, 20, 0)), "flight route more than ten blocks above ground is refused");
                // Stone placed 2 blocks east of the roamer, on its route, then removed so it can
                // roam.
                level.setBlock(BASE.offset(10, 3, 14), Blocks.STONE.defaultBlockState(), 3);
                check(!roamer.traversable(start.add(4, 0, 0)), "solid obstacle blocks flight route");
                level.setBlock(BASE.offset(10, 3, 14), Blocks.AIR.defaultBlockState(), 3);
            });
        }
        if (ticks == 110) {
            LiquidDeathAudit.shot(mc, "wisp-primal-family.png");
        }
        // By then the attacker has had at least three zap attempts if it saw the cow throughout,
        // at 20 visible ticks and then every 21 to 40.
        if (ticks == 170) {
            server.execute(() -> {
                check(target.getHealth() < target.getMaxHealth(), "natural charged zap damages stationary target");
                check(attacker.getEntityData().get(Wisp.ZAP_SERIAL) > 0, "zap synchronizes target and serial");
                check(roamer.aspect() != null && roamer.position().distanceToSqr(start) > 0.1, "roaming flight and random aspect selection");
                ServerLevel level = server.overworld();
                CompoundTag tag = new CompoundTag();
                // Round trip through addAdditionalSaveData and readAdditionalSaveData into a fresh
                // wisp.
                attacker.saveWithoutId(tag);
                Wisp copy = WispContent.WISP.get().create(level);
                copy.load(tag);
                check(copy.aspect() == Aspect.FIRE, "aspect survives save/load");
                check(ScanTarget.entity(copy).aspects().equals(Map.of("ignis", 2, "praecantatio", 1, "aer", 1)),
                        "scanner reads aspect-specific original tags");
                // Kills the attacker so dropCustomDeathLoot runs; drops are searched within 2
                // blocks of its box.
                attacker.hurt(attacker.damageSources().genericKill(), 1000.0F);
                List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, attacker.getBoundingBox().inflate(2));
                check(drops.stream().anyMatch(drop -> {
                    AspectList aspects = EssentiaItems.getAspects(drop.getItem());
                    return drop.getItem().is(BasicsContent.WISP_ESSENCE.get()) && aspects != null && aspects.getAmount(Aspect.FIRE) == 2;
                }), "death drops two units of its own aspect essence");
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                player.getInventory().clearContent();
                // Puts the spawn egg in the first inventory slot, then drops a floating,
                // unpickable copy of the main-hand item 2 blocks south of the player for the
                // screenshots.
                Item egg = BuiltInRegistries.ITEM.get(AlchemyContent.id("wisp_spawn_egg"));
                player.getInventory().setItem(0, new ItemStack(egg));
                // Sends the inventory change to the client before the screenshots.
                player.containerMenu.broadcastChanges();
                ItemEntity dropped = new ItemEntity(level, player.getX(), player.getY() + 0.5, player.getZ() + 2, player.getMainHandItem().copy());
                dropped.setNoGravity(true);
                dropped.setNeverPickUp();
                dropped.setDeltaMovement(Vec3.ZERO);
                level.addFreshEntity(dropped);
            });
        }
        if (ticks == 190) {
            // Each screen or camera change is made 10 ticks before its screenshot.
            LiquidDeathAudit.shot(mc, "wisp-egg-hand.png");
        }
        if (ticks == 200) {
            mc.setScreen(new InventoryScreen(mc.player));
        }
        if (ticks == 210) {
            LiquidDeathAudit.shot(mc, "wisp-egg-inventory.png");
            mc.setScreen(null);
        }
        if (ticks == 220) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        if (ticks == 230) {
            LiquidDeathAudit.shot(mc, "wisp-egg-third.png");
        }
        if (ticks == 240) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // This check runs on the client thread. Catching its exception lets the summary print
            // and the client stop even on failure.
            try {
                check(WispClient.rendered > 0, "wisp renderer used");
            } catch (IllegalStateException e) {
                // The message is already kept in failed and reported by the summary below.
            }
            System.out.println(failed == null ? "TC4_WISP ALL PASS" : "TC4_WISP FAILED " + failed);
            mc.stop();
        }
    }
}
