/*
 * Runs a scripted, tick-timed self-test of the thaumometer hint notifications, only when the
 * system property tc4modern.thaumometerHintAudit is true. At tick 40 the integrated server places
 * an iron block at a random high position, makes the player fly in creative mode, resets their
 * knowledge and hands them only a thaumometer. Until tick 200 the player is teleported above that
 * block each tick, looking straight down. Use is held from tick 90 to 140, then the chat,
 * discovery-error notification and status line are checked. A server-side "unknown" sync at 150 is
 * checked at 170, and tick 180 prints a pass or failure summary and stops the client. The static
 * ticks, failures and pos fields carry state across ticks, and the script assumes a single-player
 * integrated server.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.util.ObfuscationReflectionHelper;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Hold-only discovery path plus the two real Thaumcraft hint notifications. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class ThaumometerHintAudit {
    /**
     * Counts only ticks on which a player and a level exist, so the schedule starts once the world
     * is joined.
     */
    static int ticks;
    static int failures;
    /**
     * Null until tick 40; the teleport step checks for null before using it.
     */
    static BlockPos pos;
    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.thaumometerHintAudit")) return;
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        ticks++;
        // Closing any open screen every tick keeps input and rendering on the world.
        if (mc.screen != null) mc.setScreen(null);
        if (ticks == 40) {
            var rng = new Random();
            // x and z fall between 20000 and 24999 at y 250.
            pos = new BlockPos(20000 + rng.nextInt(5000), 250,
                    20000 + rng.nextInt(5000));
            server.execute(() -> {
                var p = server.getPlayerList().getPlayer(id);
                var level = p.serverLevel();
                level.setBlockAndUpdate(pos, Blocks.IRON_BLOCK.defaultBlockState());
                p.setGameMode(GameType.CREATIVE);
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
                // Dropping the stored knowledge tag before initialize gives a fresh knowledge
                // state, which the tick-140 check relies on to have vitreus unknown.
                p.getPersistentData().remove("tc4modern_knowledge");
                ResearchKnowledge.initialize(p.getPersistentData());
                p.getInventory().clearContent();
                p.getInventory().setItem(0, new ItemStack(TC4Modern.THAUMOMETER.get()));
                p.getInventory().selected = 0;
                ThaumometerItem.sync(p, "");
            });
        }
        // Teleporting every tick with pitch 90 keeps the player above the block, looking straight
        // down, so the crosshair stays on it.
        if (ticks >= 40 && ticks < 200 && pos != null) {
            server.execute(() -> {
                var p = server.getPlayerList().getPlayer(id);
                if (p != null) p.connection.teleport(
                        pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5, 0, 90);
            });
        }
        if (ticks == 70)
            LiquidDeathAudit.shot(mc, "hint-hold-idle.png");
        if (ticks == 90) {
            // The player must be within Manhattan distance 2 of the space just above the test
            // block.
            check(mc.player.blockPosition().distManhattan(pos.above()) <= 2,
                    "player at test block");
            mc.gui.getChat().clearMessages(false);
            // Holding use from tick 90 to 140, 50 ticks in all, drives the hold-to-scan path.
            mc.options.keyUse.setDown(true);
        }
        if (ticks == 140) {
            mc.options.keyUse.setDown(false);
            // Checks both the visible recent chat and the component's private full message list,
            // read by reflection, so no message can hide in either.
            check(mc.gui.getChat().getRecentChat().isEmpty()
                            && ObfuscationReflectionHelper.<List<?>, ChatComponent>getPrivateValue(
                            ChatComponent.class, mc.gui.getChat(), "allMessages").isEmpty(),
                    "scanning writes nothing to chat");
            LiquidDeathAudit.shot(mc, "hint-discoveryerror.png");
            String want = Component.translatable("tc.discoveryerror",
                    Component.translatable("tc.aspect.help.vitreus").getString()).getString();
            // Confirms that the translation resolved to real text rather than a bare key,
            // accepting either of the two language strings.
            check(want.contains("crystals") || want.contains("кристаллы"),
                    "original text resolved: " + want);
            // Builds the expected text from the same translation keys the notification uses, then
            // requires an exact match among the active notifications.
            check(noted(want),
                    "iron block scan with unknown vitreus shows original notification");
            check(ClientKnowledge.status.isEmpty(),
                    "no overlay status line (" + ClientKnowledge.status + ")");
        }
        if (ticks == 150) {
            // The server pushes the "unknown" status here, and tick 170 checks its notification 20
            // ticks later.
            server.execute(() -> ThaumometerItem.sync(
                    server.getPlayerList().getPlayer(id), "unknown"));
        }
        if (ticks == 170) {
            String want = Component.translatable("tc.unknownobject").getString();
            check(noted(want), "unknown object notification: " + want);
            LiquidDeathAudit.shot(mc, "hint-unknown.png");
        }
        if (ticks == 180) {
            System.out.println("TC4_HINT "
                    + (failures == 0 ? "ALL PASS" : "FAILURES " + failures));
            mc.stop();
        }
    }
    /**
     * Advances the notification list to the current time in milliseconds and reports whether any
     * remaining entry's text equals the given text exactly.
     */
    static boolean noted(String text) {
        return ClientKnowledge.notifications.update(System.nanoTime() / 1_000_000L).stream()
                .anyMatch(e -> e.text().equals(text));
    }
    /**
     * Prints a PASS or FAIL line and counts failures for the final summary.
     */
    static void check(boolean ok, String message) {
        if (!ok) failures++;
        System.out.println("TC4_HINT " + (ok ? "PASS " : "FAIL ") + message);
    }
}
