/*
 * Runs a one-time, client-triggered check of the "tc debug scanitems" and "tc debug all" commands.
 * The check runs only when the "tc4modern.scanAllAudit" system property is true. On the fortieth
 * qualifying client tick it hands work to the integrated server thread. There it resets the
 * player's knowledge tag, runs each command twice, and compares aspect-pool totals and
 * scanned-mark counts before and after. Each result is printed as a TC4_SCANALL PASS or FAIL line,
 * followed by a summary, and then the client is stopped.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.common.lib.research.PlayerKnowledge;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class ScanAllCommandAudit {
    /**
     * Counts only ticks where the property is set and a player and level exist; the later != 40
     * test lets the body run once while the counter keeps climbing.
     */
    static int ticks;
    /**
     * Incremented by check and read once for the final summary line.
     */
    static int failures;

    static void check(boolean ok, String m) {
        if (!ok) failures++;
        System.out.println("TC4_SCANALL " + (ok ? "PASS " : "FAIL ") + m);
    }

    /**
     * Reloads knowledge from persistent data on every call, so it reflects whatever the last
     * command wrote, and sums the "current" pool over every registered aspect.
     */
    static int pool(ServerPlayer p) {
        int n = 0;
        var k = ResearchKnowledge.load(p.getPersistentData());
        for (var a : Aspect.aspects.values()) n += k.getAspectPoolFor("current", a);
        return n;
    }

    /**
     * Counts entries under the scanned compound; with no knowledge tag, getCompound yields an
     * empty tag and the count is 0.
     */
    static int marks(ServerPlayer p) {
        return p.getPersistentData().getCompound("tc4modern_knowledge").getCompound("scanned").size();
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        if (!Boolean.getBoolean("tc4modern.scanAllAudit")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        if (++ticks != 40) return;
        // Player data and commands are touched on the server thread, so the whole sequence is
        // queued there.
        server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            Commands cmd = server.getCommands();
            // Removing the tag and then initializing it gives a fresh-player baseline, so pool0
            // and the thresholds below are measured from zero progress.
            p.getPersistentData().remove("tc4modern_knowledge");
            ResearchKnowledge.initialize(p.getPersistentData());
            int pool0 = pool(p);
            long t = System.currentTimeMillis();
            cmd.performPrefixedCommand(server.createCommandSourceStack(), "tc debug scanitems " + p.getGameProfile().getName());
            int pool1 = pool(p);
            int marks1 = marks(p);
            System.out.println("TC4_SCANALL scanitems took " + (System.currentTimeMillis() - t) + " ms pool " + pool0 + " -> " + pool1 + " marks " + marks1);
            PlayerKnowledge known = ResearchKnowledge.load(p.getPersistentData());
            int discovered = 0;
            for (var a : Aspect.aspects.values()) if (known.hasDiscoveredAspect("current", a)) discovered++;
            check(marks1 > 1500, "fresh player: scanitems marks most items scanned (" + marks1 + ")");
            check(pool1 > pool0 + 1000, "aspect pool grows by real scan points");
            check(discovered >= 40, "scanning unlocks compound aspects through repeated passes (" + discovered + ")");
            // A second identical run must leave the pool exactly at pool1, because every item is
            // already marked.
            cmd.performPrefixedCommand(server.createCommandSourceStack(), "tc debug scanitems " + p.getGameProfile().getName());
            check(pool(p) == pool1, "second scanitems gives nothing new");
            t = System.currentTimeMillis();
            cmd.performPrefixedCommand(server.createCommandSourceStack(), "tc debug all " + p.getGameProfile().getName());
            int pool2 = pool(p);
            System.out.println("TC4_SCANALL debug all took " + (System.currentTimeMillis() - t) + " ms pool -> " + pool2);
            check(pool2 > pool1, "debug all rescans items for points even after earlier scans");
            check(p.getPersistentData().getCompound("tc4modern_knowledge").getBoolean("debugAllItemScans"), "debug all still marks every item variant scanned");
            cmd.performPrefixedCommand(server.createCommandSourceStack(), "tc debug all " + p.getGameProfile().getName());
            check(pool(p) > pool2, "repeated debug all pays scans again");
            System.out.println("TC4_SCANALL " + (failures == 0 ? "ALL PASS" : "FAILURES " + failures));
            // Stopping is queued back onto the client thread, because this lambda runs on the
            // server thread.
            mc.execute(mc::stop);
        });
    }
}
