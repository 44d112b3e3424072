/*
 * Checks the node, vis, flux and warp rule classes by calling them on hand-built state and
 * asserting the exact numbers they leave behind. Reservoirs come from the reservoir helper with a
 * fixed seed. The converter runs against the Host flags, the vis rules walk Node records laid out
 * along the x axis, and flux moves through a map-backed world. Each test builds its own objects,
 * so the tests share no state and can run in any order.
 */
package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.nodes.NodeModifier;
import thaumcraft.api.nodes.NodeType;
import thaumcraft.api.visnet.VisDrainRules;
import thaumcraft.api.visnet.VisNearbyRules;
import thaumcraft.api.visnet.VisParentRules;
import thaumcraft.common.blocks.FiniteFlux;
import thaumcraft.common.lib.vis.NodeReservoir;
import thaumcraft.common.lib.vis.VisStorage;
import thaumcraft.common.tiles.NodeConverterState;

/** The rules under the node, vis, flux and warp jobs, without a running game. */
class NodesRulesTest {
    /**
     * Builds a reservoir whose base amount and current amount of one aspect can differ. setAspects
     * supplies the base, then the current list is replaced outright. The fixed Random seed keeps
     * any random choice inside the reservoir the same on every run.
     */
    static NodeReservoir reservoir(Aspect aspect, int base, int now) {
        NodeReservoir r = new NodeReservoir(new Random(1));
        r.setAspects(new AspectList().add(aspect, base));
        r.aspects = new AspectList().add(aspect, now);
        return r;
    }

    /** Refill every 600 ticks (slower under a stabilizer), the wait of a robbed node, fading to nothing, catch-up. */
    @Test
    void reservoirRefillsWaitsFadesAndCatchesUp() {
        NodeReservoir r = reservoir(Aspect.AIR, 5, 3);
        // With the counter at 600 the test expects one refill, so the current 3 of a base 5
        // becomes 4.
        r.count = 600;
        assertTrue(r.recharge(1000));
        assertEquals(4, r.aspects.getAmount(Aspect.AIR));
        // The test then expects no refill at a count of 600, because a locked node refills only
        // every 1200 ticks.
        r.lock = 1;
        r.regeneration = -1;
        assertFalse(r.recharge(1000), "locked: every 1200 ticks");
        r.count = 1200;
        // Even at a count of 1200, a positive wait blocks the refill and is counted down by one,
        // from 3 to 2.
        r.wait = 3;
        assertFalse(r.recharge(1000), "a robbed node waits");
        assertEquals(2, r.wait);

        NodeReservoir fading = reservoir(Aspect.FIRE, 2, 0);
        // A fading node holds 0 of a base 2 fire. At a count of 1200 the base drops to 1 and
        // nothing refills; at 2400 the base reaches zero and the node is marked destroyed.
        fading.modifier = NodeModifier.FADING;
        fading.count = 1200;
        fading.recharge(0);
        assertEquals(1, fading.getNodeVisBase(Aspect.FIRE), "an empty aspect fades");
        assertEquals(0, fading.aspects.visSize(), "a fading node never refills");
        fading.count = 2400;
        fading.recharge(0);
        assertTrue(fading.destroyed, "gone with its last aspect");

        NodeReservoir away = reservoir(Aspect.EARTH, 10, 1);
        // 3 * 600 * 50 = 90000 is three spans of 600 ticks at 50 per tick past lastActive, so the
        // test expects three refills: 1 + 3 = 4.
        away.lastActive = 1_000_000;
        away.catchUp = true;
        away.count = 1;
        away.recharge(1_000_000 + 3 * 600 * 50);
        assertEquals(4, away.aspects.getAmount(Aspect.EARTH), "three refills for the time unloaded");
    }

    /** A tap draws primals only, keeps one point with preserve, and takes no more than fits the wand. */
    @Test
    void reservoirChargesWandWithinLimits() {
        NodeReservoir r = reservoir(Aspect.ORDER, 2, 2);
        r.aspects.add(Aspect.LIGHT, 9);
        CompoundTag wand = new CompoundTag();
        // With preserve on, the 2 order drop to 1 and the wand gains 100, so one node point
        // arrives as 100 vis in the wand here.
        assertSame(Aspect.ORDER, r.charge(wand, 1000, 3, true));
        assertEquals(100, VisStorage.getVis(wand, Aspect.ORDER), "preserve leaves one point");
        // Order is now down to its kept point, and light, though 9 strong, is not primal, so
        // nothing is drawn and null comes back.
        assertNull(r.charge(wand, 1000, 3, true), "nothing above the kept point, and light is no primal");
        // Without preserve, the last order point can be taken.
        assertSame(Aspect.ORDER, r.charge(wand, 1000, 3, false));
        NodeReservoir full = reservoir(Aspect.AIR, 9, 9);
        // The wand holds 950 air and ends at 1000, matching the 1000 argument, so only 50 more
        // fits. The node still loses a whole point, 9 to 8.
        VisStorage.storeVis(wand, Aspect.AIR, 950);
        full.charge(wand, 1000, 3, false);
        assertEquals(1000, VisStorage.getVis(wand, Aspect.AIR));
        assertEquals(8, full.aspects.getAmount(Aspect.AIR), "only the point that fits is taken");
    }

    /** A thaumometer learns at most four points of each aspect a node holds, plus a point of its kind's aspect. */
    @Test
    void reservoirScanIsCapped() {
        NodeReservoir r = reservoir(Aspect.AIR, 20, 20);
        r.aspects.add(Aspect.FIRE, 3).add(Aspect.WATER, 0);
        // Traced: air 20 is capped at 4, fire 3 stays 3, water 0 is left out, and a DARK node adds
        // 1 void, giving three entries.
        AspectList scan = r.scanAspects(NodeType.DARK);
        assertEquals(4, scan.getAmount(Aspect.AIR));
        assertEquals(3, scan.getAmount(Aspect.FIRE));
        assertEquals(1, scan.getAmount(Aspect.VOID));
        assertEquals(3, scan.size(), "an empty aspect is not shown");
    }

    /**
     * The flags are what the converter reads. energize and revertAndEmpty flip energized and
     * ordinary together, drained counts drain calls, and exploded records explodeNode; changed and
     * conversionEvent do nothing.
     */
    static final class Host implements NodeConverterState.Host {
        boolean powered = true, stabilizer = true, ordinary = true, energized, exploded;
        int drained;

        public boolean powered() { return powered; }
        public boolean hasStabilizer() { return stabilizer; }
        public boolean ordinaryNode() { return ordinary; }
        public boolean energizedNode() { return energized; }
        public void energize() { energized = true; ordinary = false; }
        public void revertAndEmpty() { energized = false; ordinary = true; }
        public void drainRandomAspect(int count) { drained++; }
        public void explodeNode() { exploded = true; }
        public void changed() { }
        public void conversionEvent() { }
    }

    /** Powered over a stabilized node: 1000 ticks of charge, then energized; unpowered it runs down; unsupported it bursts. */
    @Test
    void converterChargesRunsDownAndBursts() {
        Host host = new Host();
        NodeConverterState c = new NodeConverterState();
        // Over 1001 ticks the test expects 1000 of them to drain the node once each, and the node
        // to be energized by the end.
        for (int i = 0; i < 1001; i++) c.tick(host);
        assertTrue(host.energized, "energized after the charge");
        assertEquals(1000, host.drained, "each charging tick drew on the node");
        host.powered = false;
        // The loop stops once the node is no longer energized, or after 1000 ticks, so a run-down
        // that never ends fails the asserts instead of hanging. The converter's status must then
        // be back at 0.
        for (int i = 0; i < 1000 && host.energized; i++) c.tick(host);
        assertTrue(host.ordinary, "unpowered, it runs down to an aura node again");
        assertEquals(0, c.status);

        Host lost = new Host();
        // This host starts energized, and one tick runs before the stabilizer is removed.
        // checkStatus alone must then explode the node.
        lost.energize();
        NodeConverterState held = new NodeConverterState();
        held.tick(lost);
        lost.stabilizer = false;
        held.checkStatus(lost);
        assertTrue(lost.exploded, "an energized node without its stabilizer bursts");
    }

    /**
     * Every node lies on the x axis, with y and z at 0 and a range of 8, so distances are plain x
     * differences. vis sits in a one-element array so consumeVis can lower it, even though record
     * components are final.
     */
    record Node(int x, int attunement, int[] vis, List<Node> kids) implements VisParentRules.Node {
        Node(int x, int attunement, int vis) {
            this(x, attunement, new int[] {vis}, new ArrayList<>());
        }

        public int y() { return 0; }
        public int z() { return 0; }
        public int range() { return 8; }
        public boolean valid() { return true; }
        public boolean loaded() { return true; }
        public Iterable<Node> children() { return kids; }
        /**
         * Gives back no more than is left: asking 7 of a node holding 4 returns 4 and leaves 0.
         */
        public int consumeVis(Aspect aspect, int amount) {
            int given = Math.min(amount, vis[0]);
            vis[0] -= given;
            return given;
        }
    }

    /** A relay takes the nearest visible parent of matching attunement; machines drain the nearest node of each tree. */
    @Test
    void visNetworkLinksAndDrains() {
        Node source = new Node(0, -1, 5);
        Node red = new Node(6, 1, 0);
        source.kids().add(red);
        // A relay attuned 2 at x 7 cannot take red, attuned 1, so it takes source, seven blocks
        // off, over red, one block off.
        assertSame(source, VisParentRules.select(new Node(7, 2, 0), List.of(source), (a, b) -> true), "red is another attunement");
        Node plain = new Node(7, -1, 0);
        // An unattuned relay at x 7 takes red, one block away, over source, seven away.
        assertSame(red, VisParentRules.select(plain, List.of(source), (a, b) -> true));
        assertSame(source, VisParentRules.select(plain, List.of(source), (a, b) -> b != red), "hidden relays are passed over");
        // At x 30 the relay is 30 from source and 24 from red, both past the range of 8.
        assertNull(VisParentRules.select(new Node(30, -1, 0), List.of(source), (a, b) -> true), "out of range");

        // Looking from (9, 0, 0), the test expects only red, three blocks off, and not source,
        // nine off.
        assertEquals(List.of(red), VisNearbyRules.select(List.of(source), 9, 0, 0));
        Node second = new Node(3, -1, 4);
        // Drawing 7 air: source gives all of its 5, then second pays the remaining 2, leaving it 2
        // of its 4.
        assertEquals(7, VisDrainRules.drain(List.of(source, second), Aspect.AIR, 7, (n, i) -> { }));
        assertEquals(2, second.vis()[0], "the second source pays only the rest");
    }

    /** Flux sinks whole into an open cell, shares out sideways on the floor, and never gains or loses any. */
    @Test
    void finiteFluxFlowsWithoutLoss() {
        Map<List<Integer>, Integer> cells = new HashMap<>();
        FiniteFlux.World world = new FiniteFlux.World() {
            // Below y 0 every cell reads as full, which makes a solid floor; cells with no entry
            // read as empty.
            public int quantity(int x, int y, int z) { return y < 0 ? Integer.MAX_VALUE : cells.getOrDefault(List.of(x, y, z), 0); }
            public boolean displace(int x, int y, int z) { return false; }
            public boolean outside(int y) { return y > 100; }
            // An amount of zero or less removes the entry, so cells only ever holds positive
            // amounts and the sum at the end counts every point.
            public void set(int x, int y, int z, int q) { if (q > 0) cells.put(List.of(x, y, z), q); else cells.remove(List.of(x, y, z)); }
            public void schedule(int x, int y, int z) { }
            public boolean swapVertical(int x, int y, int z, int flow, int quantity) { return false; }
        };
        world.set(0, 1, 0, 8);
        Random random = new Random(3);
        // The 8 at y 1 falls whole into the empty cell below in one tick.
        FiniteFlux.tick(world, 0, 1, 0, -1, random);
        assertEquals(Map.of(List.of(0, 0, 0), 8), cells, "goo sinks whole");
        FiniteFlux.tick(world, 0, 0, 0, -1, random);
        assertTrue(world.quantity(0, 0, 0) < 8, "on the floor it spreads sideways");
        // Random ticks over x and z from -4 to 4 on the floor layer; afterwards the sum must still
        // be the 8 placed at the start.
        for (int i = 0; i < 200; i++) FiniteFlux.tick(world, random.nextInt(9) - 4, 0, random.nextInt(9) - 4, -1, random);
        assertEquals(8, cells.values().stream().mapToInt(Integer::intValue).sum(), "no flux lost or made");
    }

    /** Warp: permanent warp never drops, gains set the event counter; rolls need a counter; effect bands pick the event. */
    @Test
    void warpStateRollsAndPlans() {
        WarpState state = new WarpState();
        // add reports whether the amount changed: permanent warp rises by 4, but a -2 on it is
        // refused.
        assertTrue(state.add(WarpState.Kind.PERMANENT, 4));
        assertFalse(state.add(WarpState.Kind.PERMANENT, -2), "permanent warp stays");
        assertTrue(state.add(WarpState.Kind.TEMPORARY, 5));
        // The counter follows the gains: 4 permanent plus 5 temporary is 9.
        assertEquals(9, state.counter());
        assertTrue(state.add(WarpState.Kind.TEMPORARY, -9));
        // Taking 9 from 5 would give -4, so the amount is held at 0.
        assertEquals(0, state.get(WarpState.Kind.TEMPORARY), "clamped at zero");

        // With a zero counter nothing triggers, but the temporary amount, 3 here, still drops by
        // one to 2.
        var none = WarpEventRoll.check(0, 0, 3, 0, 5, false, b -> 0);
        assertFalse(none.triggered(), "no counter, no event");
        assertEquals(2, none.temporary(), "temporary warp wears off each check");
        var roll = WarpEventRoll.check(20, 0, 0, 30, 5, false, b -> 0);
        assertTrue(roll.triggered());
        // 2 * (20 + 5) + 30 = 80, and integer division by 3 gives 26.
        assertEquals(26, roll.strength(), "(2 * (20 + 5) + 30) / 3");
        // sqrt(30) is about 5.48, so 30 - 10.95 leaves 19 after truncation.
        assertEquals(19, roll.counter(), "30 - 2 * sqrt(30)");
        // 76 and 75 fall on either side of a band edge, picking REMOVE_STICKY and
        // UNNATURAL_HUNGER.
        assertEquals(WarpEventPlan.Kind.REMOVE_STICKY, WarpEventPlan.select(76, 20).kind());
        assertEquals(WarpEventPlan.Kind.UNNATURAL_HUNGER, WarpEventPlan.select(75, 20).kind());
        // The amplifier stays at 3 even with 60 as the second argument.
        assertEquals(3, WarpEventPlan.select(14, 60).amplifier(), "amplifier capped at 3");
    }
}
