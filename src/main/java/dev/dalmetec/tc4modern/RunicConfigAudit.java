/*
 * Runs a one-off, property-gated check of the runic shield's configuration once the server has
 * started, then halts the server whether or not it passed. A fake survival player wearing a runic
 * ring and holding a wand filled with primal vis is stepped through the shield by calling its tick
 * handler directly. Each outcome is asserted with check, which prints a pass line or throws on the
 * first failure. The audit reads and writes RunicRingShield's static state (the dirty flag and the
 * per-player clocks array) and changes RunicConfig values between steps, so the steps rely on
 * running in this order.
 */
package dev.dalmetec.tc4modern;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import thaumcraft.api.aspects.Aspect;

@EventBusSubscriber(modid = "tc4modern")
final class RunicConfigAudit {
    /**
     * Throws on the first unmet condition, which aborts the rest of started; the finally block
     * there still halts the server.
     */
    static void check(boolean ok, String name) {
        if (!ok) throw new IllegalStateException("TC4_RUNIC_CONFIG FAIL " + name);
        System.out.println("TC4_RUNIC_CONFIG PASS " + name);
    }

    /**
     * Zeroes the private spawn-protection counter by reflection so a freshly created player can be
     * hurt at once; a missing field becomes an unchecked exception that stops the audit.
     */
    static void clearSpawnInvulnerability(ServerPlayer player) {
        try {
            Field field = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
            field.setAccessible(true);
            field.setInt(player, 0);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Invokes the shield's tick handler directly with a synthetic post-tick event, so each call is
     * exactly one shield step, independent of the server's own tick loop.
     */
    static void tick(ServerPlayer player) {
        RunicRingShield.tick(new PlayerTickEvent.Post(player));
    }

    @SubscribeEvent
    static void started(ServerStartedEvent event) {
        // Does nothing unless the JVM was started with the tc4modern.runicConfigAudit system
        // property set to true.
        if (!Boolean.getBoolean("tc4modern.runicConfigAudit")) return;
        MinecraftServer server = event.getServer();
        try {
            // The loaded configuration must hold speed 500, delay 3 and cost 125 before any
            // behaviour is measured, because the later expectations are computed from these
            // values.
            check(WarpConfig.SPEC.isLoaded() && RunicConfig.speed() == 500 && RunicConfig.delay() == 3
                    && RunicConfig.cost() == 125, "loaded original-category TOML: 500ms / 3ticks / 125centivis");

            // Overrides the invulnerability check so that hurt reaches the shield handler instead
            // of being rejected for this fake player.
            class AuditPlayer extends FakePlayer {
                AuditPlayer(ServerLevel level, GameProfile profile) { super(level, profile); }
                @Override public boolean isInvulnerableTo(DamageSource source) { return false; }
            }
            AuditPlayer player = new AuditPlayer(server.overworld(), new GameProfile(
                    UUID.fromString("54433400-0000-0000-0000-000000000112"), "RunicConfigAudit"));
            player.setGameMode(GameType.SURVIVAL);
            clearSpawnInvulnerability(player);
            player.setHealth(20); player.setPos(0, 180, 0);
            // A plain runic ring in accessory slot 1 gives the shield a nonzero capacity.
            BaublesInventory.of(player).setItem(1,
                    new ItemStack(RunicAccessories.Kind.RING.item()));
            // Dropping the player's clock zeroes its recharge delay, so the very first tick
            // recharges, and dirty makes the equipped ring count.
            RunicRingShield.dirty = true; RunicRingShield.clocks.remove(player.getUUID());
            ItemStack wand = WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood"));
            // Each primal aspect is topped up so the wand can pay for recharges; after one
            // recharge at cost 125, Air and Earth are expected to read 4875.
            for (Aspect aspect : Aspect.getPrimalAspects()) WandData.add(wand, aspect, 50, true);
            player.getInventory().setItem(0, wand);

            // Actual shield firing + vis spending with configured speed and cost.
            long before = System.currentTimeMillis();
            tick(player);
            // This is the array stored in RunicRingShield.clocks, so writing its elements below
            // changes the shield's own timers: element 0 is the next allowed recharge time in
            // milliseconds, element 1 the remaining post-hit delay in ticks.
            long[] clock = RunicRingShield.clocks.get(player.getUUID());
            check(player.getPersistentData().getInt("TC4RunicCharge") == 1
                    && WandData.get(wand, Aspect.AIR) == 4875 && WandData.get(wand, Aspect.EARTH) == 4875,
                    "actual recharge spends configured 1.25 Air and Earth vis");
            // With speed 500, the next recharge time must fall between 500 ms after the time
            // sampled before the tick and 500 ms after now.
            check(clock[0] >= before + 500 && clock[0] <= System.currentTimeMillis() + 500,
                    "actual recharge clock uses milliseconds from configuration");
            // The second tick comes well inside the 500 ms interval, so the charge must stay at 1.
            tick(player);
            check(player.getPersistentData().getInt("TC4RunicCharge") == 1,
                    "actual interval prevents immediate second recharge");

            // Zero cost: recharge proceeds without consuming vis.
            RunicConfig.COST.set(0); clock[0] = 0;
            tick(player);
            // Air still reads 4875 because the zero-cost recharge spent nothing, while the charge
            // rises from 1 to 2.
            check(player.getPersistentData().getInt("TC4RunicCharge") == 2
                    && WandData.get(wand, Aspect.AIR) == 4875, "configured zero cost recharges without spending vis");

            // A cost larger than the wand holds must leave both charge and wand untouched.
            RunicConfig.COST.set(7000); clock[0] = 0;
            tick(player);
            // 7000 exceeds the 4875 left in Air, so the charge must stay at 2 and the wand must
            // keep its vis.
            check(player.getPersistentData().getInt("TC4RunicCharge") == 2
                    && WandData.get(wand, Aspect.AIR) == 4875,
                    "insufficient configured vis leaves charge and wand unchanged");
            // Restores the configured cost so the damage steps below run with the values checked
            // at the start.
            RunicConfig.COST.set(125);

            // Actual blocked damage sets and ticks the variable delay from TOML.
            player.getPersistentData().putInt("TC4RunicCharge", 1);
            // Clears the post-hit invulnerability window so this hurt call is not ignored.
            player.invulnerableTime = 0;
            player.hurt(player.damageSources().generic(), 1);
            // Health stays at 20 only if the shield absorbed the 1 damage, and clock[1] equal to 3
            // shows the configured delay was applied.
            check(player.getPersistentData().getInt("TC4RunicCharge") == 0
                    && clock[1] == 3 && player.getHealth() == 20,
                    "actual shield exhaustion absorbs damage and uses configured three-tick delay");
            // Each of the three delay ticks must leave the charge at 0; the tick after the loop is
            // the first one allowed to recharge.
            for (int i = 0; i < 3; i++) {
                tick(player);
                check(player.getPersistentData().getInt("TC4RunicCharge") == 0,
                        "actual exhausted shield waits configured tick " + (i + 1));
            }
            tick(player);
            check(player.getPersistentData().getInt("TC4RunicCharge") == 1,
                    "recharge resumes after all configured delay ticks");

            // Charged rings shorten the configured recharge interval.
            RunicConfig.SPEED.set(5000);
            BaublesInventory.of(player).setItem(1,
                    new ItemStack(RunicAccessories.Kind.CHARGED.item()));
            BaublesInventory.of(player).setItem(2,
                    new ItemStack(RunicAccessories.Kind.CHARGED.item()));
            // Setting dirty makes the shield re-read the swapped rings, and zeroing clock[0] makes
            // this tick recharge at once.
            RunicRingShield.dirty = true; clock[0] = 0;
            before = System.currentTimeMillis();
            tick(player);
            // With two charged rings equipped, the expected window is 4000 ms after the sampled
            // time, 1000 ms below the configured 5000.
            check(clock[0] >= before + 4000 && clock[0] <= System.currentTimeMillis() + 4000,
                    "two charged rings subtract their original 1000ms from configured interval");

            // Removes the fake player's clock so no entry for it stays in the shield's map.
            RunicRingShield.clocks.remove(player.getUUID());
            System.out.println("TC4_RUNIC_CONFIG ALL PASS actual configuration, vis units, charge timing, "
                    + "zero/insufficient cost, combat exhaustion and ring upgrades");
        } finally {
            // Halts the server whether the checks passed or threw.
            server.halt(false);
        }
    }
}
