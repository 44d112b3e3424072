/*
 * Runs a client-tick script, active only when the system property tc4modern.fragmentAuditOnly is
 * true, that exercises the knowledge fragment item. At tick 40 it puts the player in survival with
 * three fragments. It reads the primal research pools on the server before and after a use, and
 * checks the point gains, the flying-aspect effects, the stack count and the notifications. It
 * then switches to creative, uses the item again and confirms nothing is consumed. Unlike a
 * throwing check, this check only tallies failures, and the tally is reported at tick 140 before
 * the client stops.
 */
package dev.dalmetec.tc4modern;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;

@EventBusSubscriber(value = Dist.CLIENT, modid = "tc4modern")
public final class KnowledgeFragmentAudit {
    /**
     * ticks counts only ticks with a player and level present. failures is summed for the final
     * report.
     */
    static int ticks, failures;
    /**
     * One slot per primal aspect, in the order of Aspect.getPrimalAspects.
     */
    static int[] before = new int[6], after = new int[6];
    /**
     * Written on the server thread and read on the client thread, hence volatile.
     */
    static volatile boolean read;

    static void check(boolean ok, String what) {
        if (!ok) failures++;
        System.out.println("TC4_FRAGMENT " + (ok ? "PASS " : "FAIL ") + what);
    }

    /**
     * Queues the read onto the server thread, so out is not filled when this returns. read is
     * cleared first and set when done, and callers look at the arrays ten ticks later.
     */
    static void pools(Minecraft mc, int[] out) {
        IntegratedServer srv = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        read = false;
        srv.execute(() -> {
            CompoundTag data = srv.getPlayerList().getPlayer(id).getPersistentData();
            int i = 0;
            for (Aspect a : Aspect.getPrimalAspects())
                out[i++] = ResearchKnowledge.points(data, a.getTag());
            read = true;
        });
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.fragmentAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        IntegratedServer srv = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        if (ticks == 40) srv.execute(() -> {
            ServerPlayer p = srv.getPlayerList().getPlayer(id);
            p.setGameMode(GameType.SURVIVAL);
            p.getInventory().clearContent();
            p.getInventory().setItem(0, new ItemStack(BasicsContent.KNOWLEDGE_FRAGMENT.get(), 3));
            p.getInventory().selected = 0;
            p.connection.teleport(p.getX(), p.getY(), p.getZ(), 0f, -10f);
        });
        if (ticks == 50) pools(mc, before);
        if (ticks == 60) {
            AspectGain.flying.clear();
            mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        }
        if (ticks == 72) {
            LiquidDeathAudit.shot(mc, "fragment-effect-early.png");
            // Six primals gaining 1 or 2 points each means between 6 and 12 flying aspects.
            check(AspectGain.flying.size() >= 6 && AspectGain.flying.size() <= 12,
                    "one flying aspect per gained point (" + AspectGain.flying.size() + ")");
        }
        if (ticks == 85) LiquidDeathAudit.shot(mc, "fragment-effect-mid.png");
        if (ticks == 90) pools(mc, after);
        if (ticks == 100) {
            check(read, "server pools read");
            boolean ok = true;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                // For example, before 3 and after 5 gives d=2, which passes; a gain of 0 or 3
                // fails.
                int d = after[i] - before[i];
                sb.append(d).append(' ');
                if (d < 1 || d > 2) ok = false;
            }
            check(ok, "every primal gained 1-2 research points: " + sb);
            check(mc.player.getInventory().getItem(0).getCount() == 2,
                    "survival use consumed one fragment");
            var list = ClientKnowledge.notifications.update(System.nanoTime() / 1_000_000L);
            check(list.size() >= 6 && list.stream().filter(e -> e.image() != null).count() >= 6,
                    "six 'Gained N research point(s)' notifications with aspect icons (" + list.size() + ")");
            for (var e : list) System.out.println("TC4_FRAGMENT note " + e.text());
            srv.execute(() -> srv.getPlayerList().getPlayer(id).setGameMode(GameType.CREATIVE));
        }
        // The player is now in creative, so the count should stay at the 2 left by the survival
        // use.
        if (ticks == 115) mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        if (ticks == 130) {
            check(mc.player.getInventory().getItem(0).getCount() == 2,
                    "creative use keeps the fragment");
            LiquidDeathAudit.shot(mc, "fragment-notifications.png");
        }
        if (ticks == 140) {
            System.out.println("TC4_FRAGMENT " + (failures == 0 ? "ALL PASS" : "FAILURES " + failures));
            mc.stop();
        }
    }
}
