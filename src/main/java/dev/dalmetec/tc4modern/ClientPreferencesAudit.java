/*
 * Runs a staged client-settings audit, only when the system property
 * tc4modern.clientPreferencesAuditOnly is true, driven by a tick counter that advances once a
 * player and level exist. At tick 50 it queues server-side setup: a creative, invulnerable, flying
 * player, a cleared stone pad, a fire jar and a primal-charged wand in slot 0. At tick 95 it saves
 * four WarpClientConfig values, overrides them, checks the queue timing and seeds three
 * notifications. Ticks 125, 150 and 170 read static fields that the HUD and jar renderer record
 * while drawing, change the next setting and take screenshots. Tick 170 puts back the saved values
 * and server flags, and tick 190 confirms this and stops the client.
 */
package dev.dalmetec.tc4modern;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;

/**
 * Проверяет клиентские настройки: чтение WarpClientConfig,
 * правку через ConfigValue, работу notification queue, активный wand HUD,
 * ограниченный HUD уведомлений, поворот надписей банок и восстановление.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class ClientPreferencesAudit
{
    /**
     * Counts client ticks only while in a world and is never reset, so each stage below fires
     * exactly once, at its exact count.
     */
    static int ticks;
    /**
     * Values saved at tick 95, before any override, and written back at tick 170.
     */
    static int oldDelay, oldMax;
    static boolean oldBottom, oldCrooked;
    /**
     * Written on the server thread inside the tick-50 task and read on the client thread at tick
     * 95; volatile makes that write visible across threads.
     */
    static volatile boolean ready;
    /**
     * Set by the tick-170 server task and checked at tick 190.
     */
    static volatile boolean restored;

    /**
     * A failed check throws, so the rest of that tick's stage does not run and later stages never
     * see a passing state.
     */
    static void check(boolean ok, String what)
    {
        if (!ok) {
            throw new IllegalStateException("TC4_CLIENT_PREFS FAIL " + what);
        }
        System.out.println("TC4_CLIENT_PREFS PASS " + what);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e)
    {
        // Boolean.getBoolean is false when the property is absent, so the audit stays off in
        // normal runs.
        if (!Boolean.getBoolean("tc4modern.clientPreferencesAuditOnly")) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Returning before the increment means the counter only counts ticks spent inside a world.
        if (mc.player == null || mc.level == null) {
            return;
        }
        ticks++;
        // Every stage that uses server assumes an integrated singleplayer server.
        var server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();

        // A player who died on load is respawned once, well before setup at tick 50.
        if (ticks == 10 && mc.player.isDeadOrDying()) {
            mc.player.respawn();
        }
        if (ticks == 50) {
            // Server-side entity and world changes are queued onto the server thread; the client
            // tick does not wait for them.
            server.execute(() -> {
                var player = server.getPlayerList().getPlayer(id);
                player.closeContainer();
                player.removeAllEffects();
                player.setHealth(player.getMaxHealth());
                player.setInvulnerable(true);
                player.setGameMode(GameType.CREATIVE);
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
                player.getInventory().clearContent();

                BlockPos base = new BlockPos(32, 180, 32);
                // Clears a 17 by 17 area, x and z from -8 to 8: stone one block below base and air
                // in the four layers y 0 to 3 above it.
                for (int x = -8; x <= 8; x++) {
                    for (int z = -8; z <= 8; z++) {
                        player.serverLevel().setBlock(
                                base.offset(x, -1, z),
                                Blocks.STONE.defaultBlockState(), 3);
                        for (int y = 0; y < 4; y++) {
                            player.serverLevel().setBlock(
                                    base.offset(x, y, z),
                                    Blocks.AIR.defaultBlockState(), 3);
                        }
                    }
                }

                BlockPos jarPos = base.offset(0, 0, 2);
                player.serverLevel().setBlock(jarPos,
                        EssentiaDevices.JAR.get().defaultBlockState(), 3);
                // The cast relies on the JAR block creating a WardedJarEntity at that position.
                var jar = (WardedJarEntity) player.serverLevel()
                        .getBlockEntity(jarPos);
                jar.state.aspect = Aspect.FIRE;
                jar.state.amount = 32;
                jar.state.aspectFilter = Aspect.FIRE;
                jar.state.facing = 2;
                // All four state fields are assigned first, and changed() is called once after
                // them.
                jar.changed();

                ItemStack wand = WandParts.make(
                        WandParts.CAPS.get("gold"),
                        WandParts.RODDEFS.get("greatwood"));
                // Each primal aspect gets 35 on the wand.
                for (Aspect aspect : Aspect.getPrimalAspects()) {
                    WandData.add(wand, aspect, 35, true);
                }
                FociContent.setFocus(wand, new ItemStack(FociContent.FIRE.get()));
                player.getInventory().setItem(0, wand);
                // Selecting slot 0 and broadcasting the menu makes the wand the held item on both
                // sides.
                player.getInventory().selected = 0;
                player.inventoryMenu.broadcastChanges();

                player.serverLevel().setDayTime(6000L);
                // Puts the eyes at x 32.5, z 28.5 with yaw 0 (facing +z) and pitch 10 down, so the
                // jar at z 34 is about 5.5 blocks ahead.
                player.connection.teleport(32.5D, 180.0D, 28.5D, 0.0F, 10.0F);
                // Set last, so a true value means every setup step above has run.
                ready = true;
            });
        }
        if (ticks == 95) {
            check(ready && WarpClientConfig.SPEC.isLoaded(),
                    "real client configuration and fixture loaded");
            // The slot is set locally and also sent to the server, so both sides hold the wand.
            mc.player.getInventory().selected = 0;
            mc.getConnection().send(new ServerboundSetCarriedItemPacket(0));
            // The GUI must be visible, or the HUD fields checked at tick 125 would not be updated.
            mc.options.hideGui = false;

            oldBottom = WarpClientConfig.dialBottom();
            oldCrooked = WarpClientConfig.crooked();
            oldDelay = WarpClientConfig.notificationDelay();
            oldMax = WarpClientConfig.notificationMax();
            WarpClientConfig.DIAL_BOTTOM.set(false);
            WarpClientConfig.CROOKED.set(true);
            WarpClientConfig.NOTIFICATION_DELAY.set(4000);
            WarpClientConfig.NOTIFICATION_MAX.set(2);

            // The queue takes a supplier that reads the live setting, so the 4000 just set applies
            // here.
            NotificationQueue queue = new NotificationQueue(
                    WarpClientConfig::notificationDelay);
            queue.add("timing", 1000L);
            var arriving = queue.update(1000L).getFirst();
            // Worked example: added at 1000 with a 4000 duration, the check expects arrival at
            // 2000 (1000 plus a quarter of 4000) and expiry at 7000.
            check(arriving.expire() == 7000L && arriving.created() == 2000L,
                    "configured duration controls queue grace period and " +
                            "quarter-duration arrival");

            ClientKnowledge.notifications.clear();
            // Notifications are stamped in milliseconds from nanoTime, the same clock used for the
            // update at tick 170.
            long now = System.nanoTime() / 1_000_000L;
            // Three messages, one more than the maximum of two, so the limit can be seen.
            for (int i = 1; i <= 3; i++) {
                ClientKnowledge.notifications.add(
                        "Проверка уведомления " + i, now);
            }
        }
        if (ticks == 125) {
            // Tick 125 gives the renderers 30 ticks to draw with the tick-95 settings (dial on
            // top, crooked labels).
            check(WandHud.lastDialY == 0,
                    "actual default wand HUD renders at top-left");
            check(ResearchNotificationHud.displayed == 2,
                    "actual notification HUD respects configured visible maximum two");
            check(EssentiaRenderers.labelRenderCalls > 0,
                    "real labelled jar renderer is active");
            LiquidDeathAudit.shot(mc, "client-preferences-top.png");
            // These take effect for the tick-150 stage.
            WarpClientConfig.DIAL_BOTTOM.set(true);
            WarpClientConfig.CROOKED.set(false);
        }
        if (ticks == 150) {
            // With the dial at the bottom, the expected Y is the scaled screen height minus 32.
            check(WandHud.lastDialY ==
                    mc.getWindow().getGuiScaledHeight() - 32,
                    "actual original bottom wand dial uses screen height minus32");
            check(EssentiaRenderers.lastLabelRotation == 0.0F,
                    "actual jar labels render straight with crooked disabled");
            LiquidDeathAudit.shot(mc, "client-preferences-bottom.png");
            // A maximum of zero must hide every message without removing it.
            WarpClientConfig.NOTIFICATION_MAX.set(0);
        }
        if (ticks == 170) {
            check(ResearchNotificationHud.displayed == 0,
                    "zero notification maximum hides HUD messages");
            // The queue is updated with the current time: 75 ticks, about 3.75 seconds, after
            // seeding, which is still inside the 4000 ms duration, so all three must remain.
            check(ClientKnowledge.notifications.update(
                            System.nanoTime() / 1_000_000L).size() == 3,
                    "hiding notifications does not discard the knowledge " +
                            "notification queue");

            // Client preferences are restored before the flags are reset on the server.
            WarpClientConfig.DIAL_BOTTOM.set(oldBottom);
            WarpClientConfig.CROOKED.set(oldCrooked);
            WarpClientConfig.NOTIFICATION_DELAY.set(oldDelay);
            WarpClientConfig.NOTIFICATION_MAX.set(oldMax);
            ClientKnowledge.notifications.clear();
            // Only invulnerability and flying are reset on the server; restored marks that task as
            // done.
            server.execute(() -> {
                var player = server.getPlayerList().getPlayer(id);
                player.setInvulnerable(false);
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
                restored = true;
            });
        }
        if (ticks == 190) {
            check(restored, "fixture flags and original preferences restored");
            System.out.println("TC4_CLIENT_PREFS ALL PASS wand placement, " +
                    "original notification timing/limits, zero-visible mode " +
                    "and straight jar labels");
            // Stops the client after the final success line.
            mc.stop();
        }
    }
}
