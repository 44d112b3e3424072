/*
 * Runs a scripted client-side check of the hovered-item aspect overlay, active only when the JVM
 * system property tc4modern.itemAspectAuditOnly is true and a player and level exist. Each client
 * tick adds one to a counter, and fixed tick numbers fire the steps in order: server-side fixture
 * setup, slot hovers, real Shift presses through xdotool, assertions on ItemAspectOverlay.last,
 * and screenshots. Work queued with server.execute runs on the integrated server thread and
 * reports back through the volatile flags ready and masked, which a later tick checks before going
 * on. A failed check throws at once, and reaching tick 420 prints a summary and stops the client.
 */
package dev.dalmetec.tc4modern;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.common.lib.research.PlayerKnowledge;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class ItemAspectAudit {
    /**
     * Counts ticks since a player and level were both present; it is never reset, so each
     * milestone below fires at most once per run.
     */
    static int ticks;
    /**
     * Set on the server thread by the tick-50 fixture and read on the client thread at tick 90,
     * hence volatile.
     */
    static volatile boolean ready;
    /**
     * Same hand-off for the tick-325 knowledge edit, which tick 360 checks.
     */
    static volatile boolean masked;

    /**
     * Prints a PASS line when ok holds and otherwise throws, so the run ends at the first failed
     * step with that step's text.
     */
    static void check(boolean ok, String text) {
        if (!ok) throw new IllegalStateException("TC4_ITEM_ASPECTS FAIL " + text);
        System.out.println("TC4_ITEM_ASPECTS PASS " + text);
    }

    /**
     * Presses or releases left Shift at the X11 level by running xdotool and requiring exit code
     * 0, so GLFW and Screen.hasShiftDown see a real key state. It refuses when DISPLAY is unset,
     * or when a Wayland session is present and DISPLAY does not start with ":".
     */
    static void shift(boolean down) {
        if (System.getenv("DISPLAY") == null
                || (System.getenv("WAYLAND_DISPLAY") != null && !System.getenv("DISPLAY").startsWith(":"))) {
            throw new IllegalStateException("Shift audit requires an isolated Xvfb display");
        }
        try {
            check(new ProcessBuilder("xdotool", down ? "keydown" : "keyup", "Shift_L")
                    .inheritIO().start().waitFor() == 0,
                    "hidden X11 Shift " + (down ? "pressed" : "released"));
        } catch (Exception ex) {
            // Also catches the IllegalStateException that check throws on a nonzero exit code, so
            // that failure surfaces wrapped.
            throw new IllegalStateException(ex);
        }
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.itemAspectAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;

        // Respawn a dead player so the audit is not left at the death screen.
        if (ticks == 10 && mc.player.isDeadOrDying()) mc.player.respawn();

        IntegratedServer server = mc.getSingleplayerServer();
        UUID uuid = mc.player.getUUID();
        // Server-thread fixture: full health, invulnerable, survival mode, a fixed position, an
        // emptied inventory with a diamond in slot 9 and an emerald in slot 10, fresh knowledge
        // with everything discovered, and a thaumometer on the cursor.
        if (ticks == 50) server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(uuid);
            p.closeContainer();
            p.removeAllEffects();
            p.setHealth(p.getMaxHealth());
            p.setInvulnerable(true);
            p.setGameMode(GameType.SURVIVAL);
            p.connection.teleport(35.5, 180, 35.5, 0, 0);
            p.getInventory().clearContent();
            p.getInventory().setItem(9, new ItemStack(Items.DIAMOND));
            p.getInventory().setItem(10, new ItemStack(Items.EMERALD));
            // Dropping the stored knowledge first means discoverAll starts from an empty record;
            // this is the same key that ItemAspectOverlay.tags wraps for loading.
            p.getPersistentData().remove("tc4modern_knowledge");
            ResearchKnowledge.discoverAll(p.getPersistentData());
            // A carried scanner must not duplicate the ambient overlay.
            p.inventoryMenu.setCarried(new ItemStack(TC4Modern.THAUMOMETER.get()));
            // Sends the new carried stack to the client, where it makes ItemAspectOverlay.render
            // return before drawing.
            p.inventoryMenu.broadcastChanges();
            ThaumometerItem.sync(p, "");
            ready = true;
        });

        if (ticks == 90) {
            check(ready, "server fixture ready");
            // With the preference off, show() is true only while Shift is held; ticks 235 and 390
            // change it again.
            WarpClientConfig.DISPLAY_ASPECTS.set(false);
            // Scan the ordinary diamond slot while the real thaumometer is on
            // the cursor.
            mc.setScreen(new InventoryScreen(mc.player));
            InventoryHoverAudit.hover(mc, 9);
        }

        if (ticks == 140) {
            // Builds the same ScanTarget key the overlay uses, so this confirms the hover recorded
            // a scan under that exact key.
            ScanTarget target = ScanTarget.item(new ItemStack(Items.DIAMOND), mc.level);
            check(ClientKnowledge.knowledge.getCompound("scanned").getBoolean(target.knowledgeKey()),
                    "real carried-thaumometer inventory scan completed");
            check(ItemAspectOverlay.last.isEmpty(), "ordinary overlay does not duplicate the carried scanner");
            // Empties the cursor on the server; tick 180 checks that the client has seen the
            // change.
            server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                p.inventoryMenu.setCarried(ItemStack.EMPTY);
                p.inventoryMenu.broadcastChanges();
            });
        }
        if (ticks == 180) {
            check(mc.player.containerMenu.getCarried().isEmpty(), "scanner returned by server fixture");
            // Preference off and no Shift make show(false) false, so nothing draws even though the
            // hovered diamond is now scanned.
            check(!Screen.hasShiftDown() && ItemAspectOverlay.last.isEmpty(),
                    "scanned aspects hidden by default without Shift");
            shift(true);
        }
        if (ticks == 205) {
            check(Screen.hasShiftDown(), "GLFW sees actual Shift state");
            // Every tag must be known because the fixture discovered all aspects.
            check(!ItemAspectOverlay.last.isEmpty()
                    && ItemAspectOverlay.last.stream().allMatch(ItemAspectOverlay.Tag::known),
                    "Shift renders real scanned aspect amounts without a cursor scanner");
            LiquidDeathAudit.shot(mc, "item-aspects-shift.png");
            shift(false);
        }
        if (ticks == 235) {
            check(!Screen.hasShiftDown() && ItemAspectOverlay.last.isEmpty(),
                    "releasing Shift hides ordinary aspects");
            // The configuration is observed live by the ambient renderer.
            WarpClientConfig.DISPLAY_ASPECTS.set(true);
        }
        // show(false) now compares false against true and returns true, so the diamond's tags draw
        // without Shift.
        if (ticks == 260) {
            check(!ItemAspectOverlay.last.isEmpty(), "display_aspects reverses default visibility");
            LiquidDeathAudit.shot(mc, "item-aspects-default-visible.png");
            shift(true);
        }
        if (ticks == 290) {
            // With Shift held and the preference on, show(true) is false.
            check(Screen.hasShiftDown() && ItemAspectOverlay.last.isEmpty(),
                    "Shift hides aspects when display_aspects is enabled");
            shift(false);
            // Slot 10 holds the emerald, which was never scanned.
            InventoryHoverAudit.hover(mc, 10);
        }
        if (ticks == 325) {
            // After Shift is released with the preference on, show() is true, so an empty overlay
            // here, together with the direct tags() call, shows that refusal comes from the
            // missing scan and not from visibility.
            check(ItemAspectOverlay.last.isEmpty()
                    && ItemAspectOverlay.tags(new ItemStack(Items.EMERALD),
                    mc.level, ClientKnowledge.knowledge).isEmpty(),
                    "unscanned item never reveals aspect tags");
            server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                PlayerKnowledge knowledge = ResearchKnowledge.load(p.getPersistentData());
                // Removes GREED from the "current" discovered set and saves it back, so tick 390
                // expects a GREED tag that is not known beside known ones.
                knowledge.getAspectsDiscovered("current").aspects.remove(Aspect.GREED);
                ResearchKnowledge.save(p.getPersistentData(), knowledge);
                ThaumometerItem.sync(p, "");
                masked = true;
            });
        }
        if (ticks == 360) {
            check(masked, "unknown-aspect fixture synchronized");
            // The diamond is hovered again with the preference on and Shift up, so its tags are
            // visible.
            InventoryHoverAudit.hover(mc, 9);
        }
        if (ticks == 390) {
            check(ItemAspectOverlay.last.stream().anyMatch(tag ->
                            tag.aspect() == Aspect.GREED && !tag.known())
                            && ItemAspectOverlay.last.stream().anyMatch(ItemAspectOverlay.Tag::known),
                    "unknown compound aspect is masked beside discovered aspects");
            // Restore the default preference and release Shift.
            LiquidDeathAudit.shot(mc, "item-aspects-unknown.png");
            // Puts the preference back to off and lifts the invulnerability granted by the
            // fixture.
            WarpClientConfig.DISPLAY_ASPECTS.set(false);
            shift(false);
            server.execute(() -> server.getPlayerList().getPlayer(uuid).setInvulnerable(false));
        }
        if (ticks == 420) {
            System.out.println("TC4_ITEM_ASPECTS ALL PASS actual inventory scan, native Shift input, inverted preference, unscanned refusal and unknown-aspect masking");
            mc.stop();
        }
    }
}
