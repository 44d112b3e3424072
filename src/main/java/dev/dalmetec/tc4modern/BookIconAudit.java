/*
 * Runs a scripted client-side sequence, only when the JVM system property
 * tc4modern.bookIconAuditOnly is true: it grants every research entry to the singleplayer player,
 * opens the Thaumonomicon on the DECONSTRUCTOR entry, takes three screenshots and stops the
 * client. A tick counter drives the sequence, and each step fires on one fixed tick value. The
 * grant runs on the integrated server thread and reports back through a volatile flag that the
 * client checks at tick 70. Each screenshot is taken ten or more ticks after the screen change it
 * records.
 */
package dev.dalmetec.tc4modern;

import java.util.HashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.research.ResearchCategories;
import thaumcraft.common.config.ConfigResearchData;

/** Development-only audit that screenshots the Deconstructor research icon in the book tree, its page and the hotbar. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class BookIconAudit {
    /**
     * Counts only ticks where a player and level exist, so the schedule starts once the world is
     * loaded.
     */
    static int ticks;
    /**
     * Set by the server thread inside the grant task and read by the client thread, hence
     * volatile.
     */
    static volatile boolean granted;

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean reads a system property rather than parsing a string, so the audit
        // does nothing unless the client is launched with -Dtc4modern.bookIconAuditOnly=true.
        if (!Boolean.getBoolean("tc4modern.bookIconAuditOnly")) return;
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        // The queued task looks up the server-side player by UUID, and ConfigResearchData.init
        // runs before the loop reads ResearchCategories; research is written into that player's
        // persistent data.
        if (ticks == 40) server.execute(() -> {
            var p = server.getPlayerList().getPlayer(id);
            ConfigResearchData.init();
            for (var cat : ResearchCategories.researchCategories.values())
                for (var item : cat.research.values())
                    DevCommands.grant(p.getPersistentData(), item.key, new HashSet<>());
            ThaumometerItem.sync(p, "");
            granted = true;
        });
        if (ticks == 70) {
            // Thirty ticks after queuing the grant, the flag must be set, otherwise the audit
            // aborts with the searchable TC4_BOOK_ICON marker.
            if (!granted) throw new IllegalStateException("TC4_BOOK_ICON FAIL grant");
            var inv = mc.player.getInventory();
            mc.setScreen(new ThaumonomiconScreen(new ThaumonomiconMenu(0, inv), inv, Component.empty()));
        }
        if (ticks == 75) {
            // The cast assumes the screen opened at tick 70 is still showing; the browser is aimed
            // at the entry's column and row on the BASICS tab.
            var r = ResearchCategories.getResearch("DECONSTRUCTOR");
            ((ThaumonomiconScreen) mc.screen).auditBrowser("BASICS", r.displayColumn, r.displayRow);
        }
        if (ticks == 85) LiquidDeathAudit.shot(mc, "book-deconstructor-tree.png");
        if (ticks == 90) ((ThaumonomiconScreen) mc.screen).auditOpen(ResearchCategories.getResearch("DECONSTRUCTOR"), 0);
        if (ticks == 100) LiquidDeathAudit.shot(mc, "book-deconstructor-page.png");
        // Closing the screen and selecting slot 0 before the server fills that slot at tick 110
        // makes the Deconstructor the held item in the tick 125 screenshot.
        if (ticks == 105) {
            mc.setScreen(null);
            mc.player.getInventory().selected = 0;
        }
        if (ticks == 110) server.execute(() -> server.getPlayerList().getPlayer(id).getInventory().setItem(0, new ItemStack(BasicsContent.DECONSTRUCTOR.get())));
        if (ticks == 125) {
            LiquidDeathAudit.shot(mc, "book-deconstructor-hotbar.png");
            System.out.println("TC4_BOOK_ICON ALL PASS");
            mc.stop();
        }
    }
}
