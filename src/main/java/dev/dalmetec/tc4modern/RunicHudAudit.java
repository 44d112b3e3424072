/*
 * Drives the runic shield HUD through a fixed client-tick schedule in a singleplayer world,
 * alternating server-side changes with client-side checks and screenshots. Each world or player
 * change is queued onto the integrated server through serverDo, and the client checks come 15 to
 * 30 ticks later so the server task has run and its sync packet has arrived. Client charge and
 * capacity are read reflectively from RunicRingShield.Client, while the charge helper writes the
 * persistent keys the shield uses and sends its packet. When the reload property is set, a shorter
 * relog schedule runs instead and the main one is skipped.
 */
package dev.dalmetec.tc4modern;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * In-world audit of the Runic shield HUD states, driven through the real game rather than synthesized:
 *
 *   full charge, partial charge, zero, relog, both equip and unequip, and
 *   creative/spectator/survival/adventure gating.
 *
 * Runs only when {@code tc4modern.runicHudAuditOnly} is set and takes one screenshot per state.
 *
 * Game interaction is issued from the client thread; world state lives on the integrated server, so
 * changes are applied as {@link IntegratedServer#execute}d tasks.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class RunicHudAudit {
    /**
     * Counts client ticks once a player and level exist; every step below fires on an exact value,
     * so each step runs once per launch.
     */
    static int ticks;
    static volatile boolean checked;

    /** Hard-fails on the first unmet condition. */
    static void require(boolean condition, String what) {
        if (!condition) throw new IllegalStateException("TC4_RUNIC_HUD FAIL " + what);
        System.out.println("TC4_RUNIC_HUD PASS " + what);
    }

    /** Reads the client-side charge and capacity, whose fields are private. */
    static int[] client() {
        try {
            Class<?> type = RunicRingShield.Client.class;
            Field charge = type.getDeclaredField("charge");
            Field max = type.getDeclaredField("max");
            charge.setAccessible(true);
            max.setAccessible(true);
            // Both fields are static, so they are read with a null receiver; the result is
            // {charge, capacity}.
            return new int[] {charge.getInt(null), max.getInt(null)};
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Run server-side world/player mutations on THIS client's player (singleplayer). */
    static void serverDo(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        // The player is looked up by UUID inside the task, on the server thread, so the action
        // receives the server's entity for this client rather than the client-side one.
        server.execute(() -> action.accept(server.getPlayerList().getPlayer(id)));
    }

    /** Charge through the real persistent data + real packet, so the client sees a genuine sync. */
    static void charge(ServerPlayer player, int value) {
        // Capacity comes from the shield's own computation over the equipped items, so the stored
        // maximum matches what the shield derives.
        int max = RunicRingShield.info(player)[0];
        player.getPersistentData().putInt("TC4RunicCharge", value);
        player.getPersistentData().putInt("TC4RunicMax", max);
        // The packet carries the new values to the client side, where client() later reads them.
        RunicRingShield.send(player, value, max);
    }

    static void mode(Minecraft mc, GameType type) {
        serverDo(mc, player -> {
            player.setGameMode(type);
            // Every mode other than survival, adventure included, is set flying; onUpdateAbilities
            // sends the changed abilities to the client.
            player.getAbilities().flying = type != GameType.SURVIVAL;
            player.onUpdateAbilities();
        });
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Inactive unless tc4modern.runicHudAuditOnly is true.
        if (!Boolean.getBoolean("tc4modern.runicHudAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;

        if (Boolean.getBoolean("tc4modern.runicHudReload")) {
            if (ticks == 5) {
                // Fresh run, fresh static state: relog really starts from no charge.
                int[] state = client();
                require(state[0] == 0, "relog client charge reset");
            }
            // By now the server has recomputed capacity 13 for the ring and amulet, yet the charge
            // must still be 0, which shows no charge is granted on login; full charge is then sent
            // for the next check.
            if (ticks == 60) {
                int[] state = client();
                require(state[1] == 13 && state[0] == 0, "relog recomputes capacity without free charge");
                LiquidDeathAudit.shot(mc, "runic-hud-relog-empty.png");
                serverDo(mc, player -> charge(player, 13));
            }
            if (ticks == 90) {
                int[] state = client();
                require(state[0] == 13, "relog charge syncs");
                LiquidDeathAudit.shot(mc, "runic-hud-relog-full.png");
                System.out.println("TC4_RUNIC_HUD RELOAD ALL PASS");
                // Stopping the client ends the run once every relog check has passed.
                mc.stop();
            }
            return;
        }

        // Builds a lit, peaceful test pad: a 7 by 7 stone floor under the player with three layers
        // of air above it. It then resets the player to survival with only a ring and amulet
        // equipped and with full health and food.
        if (ticks == 40) {
            serverDo(mc, player -> {
                ServerLevel level = player.serverLevel();
                level.getServer().setDifficulty(Difficulty.PEACEFUL, true);
                level.setDayTime(6000);
                BlockPos base = player.blockPosition();
                for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
                    level.setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
                    for (int y = 0; y < 3; y++) level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
                player.setGameMode(GameType.SURVIVAL);
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
                player.getInventory().clearContent();
                RunicAudit.equip(player, RunicAccessories.Kind.RING, RunicAccessories.Kind.AMULET);
                player.setHealth(20);
                player.getFoodData().setFoodLevel(20);
            });
        }
        if (ticks == 70) serverDo(mc, player -> {
            // The ring and amulet together must give capacity 13; this require runs inside the
            // server task.
            require(RunicRingShield.info(player)[0] == 13, "ring+amulet capacity13");
            charge(player, 13);   // FULL
        });
        if (ticks == 95) {
            int[] state = client();
            // Both values must match after the sync, and canHurtPlayer being true is the condition
            // under which the HUD is drawn.
            require(state[0] == 13 && state[1] == 13, "client full charge synced");
            require(mc.gameMode.canHurtPlayer(), "survival draws HUD");
            LiquidDeathAudit.shot(mc, "runic-hud-survival-full.png");
            mode(mc, GameType.CREATIVE);
        }
        if (ticks == 120) {
            // Creative: canHurtPlayer() is false, so the shield HUD is hidden.
            require(!mc.gameMode.canHurtPlayer(), "creative gate active");
            LiquidDeathAudit.shot(mc, "runic-hud-creative.png");
            mode(mc, GameType.SPECTATOR);
        }
        if (ticks == 145) {
            // Spectator is checked through isSpectator rather than canHurtPlayer.
            require(mc.player.isSpectator(), "spectator gate active");
            LiquidDeathAudit.shot(mc, "runic-hud-spectator.png");
            mode(mc, GameType.ADVENTURE);
        }
        if (ticks == 170) {
            // Adventure passes the survival-or-adventure gate, so the HUD is drawn.
            require(mc.gameMode.canHurtPlayer(), "adventure draws HUD like original survival-or-adventure");
            // Six of thirteen gives a partly filled bar for the adventure screenshot.
            serverDo(mc, player -> charge(player, 6));   // partial
        }
        if (ticks == 190) {
            require(client()[0] == 6, "partial charge synced");
            LiquidDeathAudit.shot(mc, "runic-hud-adventure-partial.png");
            mode(mc, GameType.SURVIVAL);
        }
        // Damage of 6 against a charge of 6 should use up the whole shield without touching
        // health.
        if (ticks == 205) serverDo(mc, player -> RunicAudit.hit(player, 6));
        if (ticks == 225) {
            // Zero state: shield drained while the player stays at full health.
            int[] state = client();
            require(state[0] == 0 && state[1] == 13, "real damage drains shield to zero");
            require(mc.player.getHealth() == 20, "shield absorbed all damage");
            LiquidDeathAudit.shot(mc, "runic-hud-zero.png");
            serverDo(mc, player -> charge(player, 13));
        }
        if (ticks == 245) serverDo(mc, player -> {
            // Empties accessory slots 0 to 3 and marks the shield dirty so it recomputes capacity
            // from nothing.
            for (int i = 0; i < 4; i++) BaublesInventory.of(player).setItem(i, ItemStack.EMPTY);
            RunicRingShield.dirty = true;
        });
        if (ticks == 275) {
            int[] state = client();
            require(state[1] == 0, "unequip clears capacity");
            LiquidDeathAudit.shot(mc, "runic-hud-unequipped.png");
            serverDo(mc, player -> {
                // Re-equipping and marking dirty again must bring capacity back to 13 with no
                // other step.
                RunicAudit.equip(player, RunicAccessories.Kind.RING, RunicAccessories.Kind.AMULET);
                RunicRingShield.dirty = true;
            });
        }
        if (ticks == 300) {
            require(client()[1] == 13, "re-equip restores capacity");
            // Full charge is restored before the mode round trip so that any reset would show as a
            // drop from 13.
            serverDo(mc, player -> charge(player, 13));
        }
        // Creative and then survival, 15 ticks apart, with the charge checked 20 ticks after the
        // return.
        if (ticks == 320) mode(mc, GameType.CREATIVE);
        if (ticks == 335) mode(mc, GameType.SURVIVAL);
        if (ticks == 355) {
            // Switching modes must not reset the charge.
            require(client()[0] == 13, "mode switching keeps charge");
            LiquidDeathAudit.shot(mc, "runic-hud-survival-after-switch.png");
            System.out.println("TC4_RUNIC_HUD ALL PASS");
            // Closes the client after the final screenshot, ending the main schedule.
            mc.stop();
        }
    }
}
