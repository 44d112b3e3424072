/*
 * Runs a scripted self-check of node predation in a development client; it is active only when the
 * JVM property tc4modern.nodePredationAudit is true. On player login the server clears a space
 * around BASE and runs rules, which calls discharge with scripted random sources and asserts each
 * outcome through check. It then builds a bright predator surrounded by four weaker nodes and lets
 * them run. The client half counts ticks and saves screenshots as predation effects appear. At
 * fixed ticks it drives a final forced theft on the server thread, then stops the game. A failed
 * check throws, so the run ends at the first broken rule.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.nodes.NodeModifier;
import thaumcraft.api.nodes.NodeType;

@EventBusSubscriber(modid = "tc4modern")
public final class NodePredationAudit {
    static final BlockPos BASE = new BlockPos(0, 122, 5);
    static boolean enabled() { return Boolean.getBoolean("tc4modern.nodePredationAudit"); }
    /**
     * Prints one PASS line per rule, and throws on the first failure so that no later rule runs.
     */
    static void check(boolean ok, String text) {
        if (!ok) throw new IllegalStateException("TC4_NODE_PREDATION FAIL " + text);
        System.out.println("TC4_NODE_PREDATION PASS " + text);
    }
    /**
     * Replaces whatever is at p with a fresh aura node holding only AIR. A count of 2 passes the
     * default two-tick interval, and a regeneration of 600 means a robbed victim waits 300.
     */
    static AuraNodeEntity node(ServerLevel l, BlockPos p, int amount) {
        l.removeBlock(p, false); l.setBlock(p, TC4Modern.AURA_NODE.get().defaultBlockState(), 3);
        AuraNodeEntity n = (AuraNodeEntity) l.getBlockEntity(p);
        n.reservoir.setAspects(new AspectList().add(Aspect.AIR, amount)); n.reservoir.count = 2;
        n.reservoir.regeneration = 600; return n;
    }
    // Scripted rolls: a fixed head aiming at +2 on x, then the given tail; negative entries yield bound - 1
    static RandomSource rolls(int... tail) {
        return new LegacyRandomSource(0L) {
            // The head supplies the six offset draws plus index 0 for the aspect pick. The tail
            // then feeds the growth, pale-cure and victim-capacity rolls in that order, and once
            // both run out every draw returns 0. nextBoolean is always false, so pale nodes never
            // take their skip.
            int i; final int[] head = {2, 0, 0, 0, 0, 0, 0};
            // A negative entry turns nextInt(101) into 100, which forces a growth roll to fail.
            @Override public int nextInt(int bound) { int v = i < head.length ? head[i] : i - head.length < tail.length ? tail[i - head.length] : 0; i++; return v < 0 ? bound - 1 : v; }
            @Override public boolean nextBoolean() { return false; }
        };
    }
    static void rules(ServerLevel l) {
        AuraNodeEntity a = node(l, BASE, 100), b = node(l, BASE.offset(2, 0, 0), 10);
        // Attacker a now holds 90 of a 100 base and victim b holds 10, so the averages are 95 and
        // 10. Because 90 < 100, the first theft takes the refill branch.
        a.reservoir.aspects.reduce(Aspect.AIR, 10);
        check(NodePredation.discharge(a, rolls()) && a.reservoir.aspects.getAmount(Aspect.AIR) == 91
                && b.reservoir.aspects.getAmount(Aspect.AIR) == 9, "refill steals exactly one; unchanged capacity");
        check(a.reservoir.aspectsBase.getAmount(Aspect.AIR) == 100 && b.reservoir.wait == 300,
                "refill capacity and victim regeneration delay");
        // With wait at 300, the check expects recharge only to count wait down by one and to
        // restore no vis.
        b.reservoir.count = 600; b.reservoir.recharge(System.currentTimeMillis());
        check(b.reservoir.aspects.getAmount(Aspect.AIR) == 9 && b.reservoir.wait == 299,
                "victim wait suppresses recharge");
        // Topping a up to its base of 100 sends later thefts down the growth branch.
        a.reservoir.aspects.add(Aspect.AIR, 9);
        check(NodePredation.discharge(a, rolls(-1)) && a.reservoir.aspectsBase.getAmount(Aspect.AIR) == 100,
                "failed growth still consumes victim vis");
        // Tail 0, 0 makes growth succeed, raising a's base to 101, and then lowers b's base. With
        // no modifier, no pale roll is drawn between the two.
        check(NodePredation.discharge(a, rolls(0, 0)) && a.reservoir.aspectsBase.getAmount(Aspect.AIR) == 101
                && b.reservoir.aspectsBase.getAmount(Aspect.AIR) == 9, "successful growth and one-third victim capacity loss");
        b.reservoir.lock = 1;
        check(!NodePredation.discharge(a, rolls()), "normal stabilizer protects victim");
        b.reservoir.lock = 2; check(!NodePredation.discharge(a, rolls()), "advanced stabilizer protects victim");
        b.reservoir.lock = 0; a.reservoir.lock = 1;
        check(!NodePredation.discharge(a, rolls()), "normal stabilizer prevents attacking");
        a.reservoir.lock = 2; check(NodePredation.discharge(a, rolls()), "advanced stabilizer allows attacking");
        a.reservoir.lock = 0; a.reservoir.modifier = NodeModifier.FADING;
        check(!NodePredation.discharge(a, rolls()), "fading node cannot attack");
        // Count 1 is odd, so the two-tick interval rejects it. Bright uses interval 1 and accepts
        // it.
        a.reservoir.modifier = null; a.reservoir.count = 1;
        check(!NodePredation.discharge(a, rolls()), "normal attacks every second tick");
        a.nodeType = NodeType.HUNGRY; check(!NodePredation.discharge(a, rolls()),
                "unmodified hungry node keeps original second-tick interval");
        a.nodeType = NodeType.NORMAL; a.reservoir.modifier = NodeModifier.BRIGHT;
        check(NodePredation.discharge(a, rolls()), "bright node attacks every tick");
        // Pale at count 2 fails, because 2 % 3 != 0.
        a.reservoir.modifier = NodeModifier.PALE; a.reservoir.count = 2;
        check(!NodePredation.discharge(a, rolls()), "pale third-tick interval");
        // Copying the base into aspects fills a, so the theft goes to growth. Tail 0, 0, 0 then
        // succeeds at growth, at the pale cure and at the victim-capacity loss.
        a.reservoir.count = 3; a.reservoir.aspects = a.reservoir.aspectsBase.copy();
        check(NodePredation.discharge(a, rolls(0, 0, 0)) && a.reservoir.modifier == null
                && a.reservoir.regeneration == -1, "pale node can improve on growth");

        // Equal averages block theft, because the victim must be strictly weaker.
        a = node(l, BASE, 10); b = node(l, BASE.offset(2, 0, 0), 10);
        check(!NodePredation.discharge(a, rolls()), "equal nodes do not steal");
        b.reservoir.setAspects(new AspectList().add(Aspect.AIR, 20));
        check(!NodePredation.discharge(a, rolls()), "weaker node cannot attack stronger");

        a = node(l, BASE, 100); b = node(l, BASE.offset(2, 0, 0), 5);
        // A stone block at +1 sits between the nodes, but discharge only probes the target
        // position.
        l.setBlock(BASE.offset(1, 0, 0), Blocks.STONE.defaultBlockState(), 3);
        check(NodePredation.discharge(a, rolls()), "wall does not stop original discharge");
        l.removeBlock(BASE.offset(1, 0, 0), false);
        // b now holds only FIRE, which a lacks. Amount 0 is not below base 0, so the theft takes
        // the growth branch, where nextInt(1) always grants base 1 without filling it.
        b.reservoir.setAspects(new AspectList().add(Aspect.FIRE, 3));
        check(NodePredation.discharge(a, rolls(0, 0)) && a.reservoir.aspectsBase.getAmount(Aspect.FIRE) == 1
                && a.reservoir.aspects.getAmount(Aspect.FIRE) == 0, "new aspect first grows capacity only");
        // Now the amount 0 is below the base 1, so this theft refills FIRE.
        check(NodePredation.discharge(a, rolls()) && a.reservoir.aspects.getAmount(Aspect.FIRE) == 1,
                "next theft fills new aspect");
        // A node with its only aspect emptied and count 1199 reaches its 1200th tick inside
        // AuraNodeEntity.tick. The check expects the block entity to be gone.
        b = node(l, BASE.offset(2, 0, 0), 1); b.reservoir.aspects.reduce(Aspect.AIR, 1); b.reservoir.count = 1199;
        AuraNodeEntity.tick(l, b.getBlockPos(), b.getBlockState(), b);
        check(l.getBlockEntity(BASE.offset(2, 0, 0)) == null,
                "empty last aspect decays and node disappears on 1200th tick");
        l.removeBlock(BASE, false);
    }
    @SubscribeEvent static void join(PlayerEvent.PlayerLoggedInEvent e) {
        if (!enabled() || !(e.getEntity() instanceof ServerPlayer p)) return;
        ServerLevel l = p.serverLevel();
        p.setGameMode(GameType.CREATIVE); p.getAbilities().flying = true; p.onUpdateAbilities();
        p.getInventory().clearContent(); p.setItemSlot(EquipmentSlot.HEAD,
                new ItemStack(TC4Modern.GOGGLES.get())); l.setDayTime(6000);
        l.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, l.getServer());
        // Clears a 17 by 17 area, eight blocks tall, over a stone floor three below BASE, so that
        // the tests and screenshots start from the same empty space.
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) for (int y = -3; y <= 4; y++)
            l.setBlock(BASE.offset(x, y, z), y == -3 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
        // After rules, a bright 200-AIR predator attacks every tick against four 20-AIR victims,
        // one two blocks away on each side.
        rules(l); AuraNodeEntity n = node(l, BASE, 200); n.reservoir.modifier = NodeModifier.BRIGHT; n.changed();
        for (BlockPos off : List.of(new BlockPos(2, 0, 0), new BlockPos(-2, 0, 0), new BlockPos(0, 0, 2), new BlockPos(0, 0, -2))) {
            AuraNodeEntity v = node(l, BASE.offset(off), 20); v.changed();
        }
        p.connection.teleport(0.5, 121.5, -2, 0, 0);
    }
    @EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT) public static final class Client {
        /**
         * ticks counts enabled client ticks and effects is the last seen predationEffects value.
         * shotAt is the tick of a pending screenshot, or -1 when none is pending, and shots counts
         * the zap screenshots taken.
         */
        static int ticks, effects, shotAt = -1, shots;
        @SubscribeEvent static void tick(ClientTickEvent.Post event) {
            if (!enabled()) return;
            Minecraft mc = Minecraft.getInstance(); if (mc.player == null || mc.level == null) return;
            ticks++;
            IntegratedServer server = mc.getSingleplayerServer();
            // Item entities within 30 blocks of BASE are discarded on the server thread.
            if (ticks == 20) server.execute(() -> { for (ItemEntity e : server.overworld().getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(30))) e.discard(); });
            if (ticks == 40) { effects = NodeClientEffects.predationEffects; shot(mc, "nodes-before.png"); }
            // Each rise in the effect counter schedules a screenshot two ticks later. At most five
            // are taken, and none is scheduled while one is pending.
            if (ticks > 40 && NodeClientEffects.predationEffects > effects) {
                effects = NodeClientEffects.predationEffects;
                if (shots < 5 && shotAt < 0) shotAt = ticks + 2;
            }
            if (ticks == shotAt) { shot(mc, "node-zap-" + shots++ + ".png"); shotAt = -1; }
            // By tick 500 at least one zap must have been captured. On the server thread the
            // predator's AIR base must still be at least 200. The victims are then cleared, and a
            // 1-AIR victim is emptied by a forced theft with the modifier cleared and count 2. Its
            // count is left one tick short of removal.
            if (ticks == 500) {
                check(shots > 0, "natural ticking delivers client bolt and zap sound");
                server.execute(() -> {
                    ServerLevel l = server.overworld(); AuraNodeEntity n = (AuraNodeEntity) l.getBlockEntity(BASE);
                    check(n.reservoir.aspectsBase.getAmount(Aspect.AIR) >= 200, "natural predator capacity retained");
                    for (BlockPos off : List.of(new BlockPos(2, 0, 0), new BlockPos(-2, 0, 0), new BlockPos(0, 0, 2), new BlockPos(0, 0, -2)))
                        l.removeBlock(BASE.offset(off), false);
                    AuraNodeEntity victim = node(l, BASE.offset(2, 0, 0), 1);
                    n.reservoir.modifier = null; n.reservoir.count = 2;
                    check(NodePredation.discharge(n, rolls(0, 0)), "final victim depleted by original theft");
                    n.changed(); victim.reservoir.count = 1199;
                });
            }
            // Checks that the normal tick removed the emptied victim.
            if (ticks == 505) server.execute(() -> check(server.overworld().getBlockEntity(BASE.offset(2, 0, 0)) == null, "depleted victim removed by actual next tick"));
            if (ticks == 520) shot(mc, "node-consumed.png");
            if (ticks == 550) mc.stop();
        }
        /**
         * Writes the current frame into node-predation-audit under the working directory, creating
         * the folder if needed. IO failures are rethrown unchecked.
         */
        static void shot(Minecraft mc, String name) { try { Path out = Path.of("node-predation-audit"); Files.createDirectories(out); try (NativeImage im = Screenshot.takeScreenshot(mc.getMainRenderTarget())) { im.writeToFile(out.resolve(name)); } } catch (IOException e) { throw new UncheckedIOException(e); } }
    }
}
