/*
 * These tests run the alchemy state classes on their own, with no game running. Each test builds a
 * state object and a small host or world written as an anonymous class or lambdas, then ticks it
 * and checks the numbers it reaches. Hosts read one-element arrays, AtomicIntegers and lists that
 * the test body changes between ticks, so one host can be steered through several cases. Every
 * object is created inside its test, so no test leans on another's state.
 */
package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

import org.junit.jupiter.api.Test;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.crafting.CrucibleRecipe;
import thaumcraft.common.blocks.FiniteFlux;
import thaumcraft.common.tiles.CrucibleState;
import thaumcraft.common.tiles.InfernalFurnaceStructure;
import thaumcraft.common.tiles.InfernalFurnaceStructure.Material;
import thaumcraft.common.tiles.essentia.AlchemyFurnaceState;
import thaumcraft.common.tiles.essentia.AlchemyMachineState;
import thaumcraft.common.tiles.essentia.ThaumatoriumState;

/** The rules under the alchemy jobs: crucible, furnaces, machines, thaumatorium, brain jar and finite fluids. */
class AlchemyRulesTest {
    /** Heat climbs with bellows and stops at its top; a dry crucible cools five times as fast; over 500 essentia boils off. */
    @Test
    void crucibleHeatsCoolsAndBoilsOver() {
        var crucible = new CrucibleState();
        AtomicInteger spills = new AtomicInteger();
        crucible.water = 1000;
        // With water and two bellows, fifty ticks take heat from zero to 150, which is three per
        // tick.
        for (int i = 0; i < 50; i++) crucible.tick(true, 2, new Random(1), spills::incrementAndGet);
        assertTrue(crucible.heat == 150 && crucible.boiling());
        // Fifty more ticks would reach 300 at that rate, so reaching MAX_HEAT shows the climb
        // stops at the top.
        for (int i = 0; i < 50; i++) crucible.tick(true, 2, new Random(1), spills::incrementAndGet);
        assertEquals(CrucibleState.MAX_HEAT, crucible.heat);
        // That is two points over the 500 limit. Three ticks with no bellows boil them off as two
        // spill calls and leave exactly 500.
        crucible.dissolve(new AspectList().add(Aspect.FIRE, 502));
        for (int i = 0; i < 3; i++) crucible.tick(true, 0, new Random(1), spills::incrementAndGet);
        assertTrue(crucible.tagAmount() == 500 && spills.get() == 2);
        // Crafting a recipe that uses three fire takes 50 water, from 1000 down to 950.
        crucible.crafted(new AspectList().add(Aspect.FIRE, 3));
        assertEquals(950, crucible.water);
        // Emptying raises the spill count from two to five and clears all essentia, which leaves
        // the water at zero for the next check.
        crucible.empty(spills::incrementAndGet);
        assertTrue(spills.get() == 5 && crucible.tagAmount() == 0);
        // With no water, the heat source adds nothing and a dry crucible loses five, so heat falls
        // from the top to 195.
        crucible.tick(true, 0, new Random(1), spills::incrementAndGet);
        assertEquals(195, crucible.heat, "no water: heat source does nothing, and it cools by five");
        assertFalse(crucible.boiling());
    }

    /** Fuel is lit only for an input that fits under the cap; essentia rises into the first alembic that takes it. */
    @Test
    void alchemicalFurnaceLightsForFittingInputAndFillsAlembicsUpward() {
        var furnace = new AlchemyFurnaceState();
        // Two alembic states stand in for the stack above the furnace, lowest first.
        var alembics = List.of(new AlembicEntity.State(), new AlembicEntity.State());
        AspectList[] input = {new AspectList().add(Aspect.FIRE, 30)};
        AtomicInteger fuel = new AtomicInteger(2);
        AlchemyFurnaceState.Host host = new AlchemyFurnaceState.Host() {
            public AlchemyFurnaceState.Alembic alembic(int deep) {
                // Depth counts from 1, so depth 1 maps to list index 0. Past the last alembic it
                // returns null, meaning nothing further up takes essentia.
                return deep <= alembics.size() ? alembics.get(deep - 1)::addToContainer : null;
            }
            public AspectList inputTags() { return input[0]; }
            // Each call reports 1600 ticks while the fuel counter is positive, so the host holds
            // two lightings.
            public int fuelBurnTime() { return fuel.get() > 0 ? 1600 : 0; }
            public boolean fuelIsAlumentum() { return false; }
            public void consumeFuel() { fuel.decrementAndGet(); }
            public void consumeInput() { }
            public int countBellows() { return 0; }
            // A new Random with the same seed is made on every call, so each draw repeats the same
            // sequence.
            public Random random() { return new Random(3); }
            public void markForUpdate() { }
        };
        // Forty ticks light one fuel and melt the thirty fire. The sum check shows that none is
        // lost between the furnace and the first alembic.
        for (int i = 0; i < 40; i++) furnace.serverTick(host);
        assertEquals(1, fuel.get());
        assertEquals(30, furnace.vis + alembics.get(0).amount);
        // 30 more would pass the 50 cap: nothing melts, the fire burns out and no new fuel is lit.
        alembics.get(0).aspectFilter = Aspect.WATER;
        // A burn time of one puts the fire out on the next tick, so the loop can show whether
        // fresh fuel gets lit.
        furnace.furnaceBurnTime = 1;
        for (int i = 0; i < 60; i++) furnace.serverTick(host);
        assertTrue(!furnace.isBurning() && fuel.get() == 1);
        // The labelled first alembic refuses fire, so it rises into the second.
        assertTrue(alembics.get(1).amount > 0 && alembics.get(1).aspect == Aspect.FIRE);
        assertTrue(alembics.get(0).amount <= 4);
    }

    /** The centrifuge takes only compounds from below and holds its part until taken; power stops both machines. */
    @Test
    void centrifugeAndCrystallizerRules() {
        // The flag is false here and true for the crystallizer below. The checks that follow show
        // how each setting behaves.
        var centrifuge = new AlchemyMachineState(false);
        RandomSource random = RandomSource.create(5);
        // Unpowered, it pulls at 128 from below; powered, its suction drops to zero.
        assertEquals(128, centrifuge.suction(Direction.DOWN, false));
        assertEquals(0, centrifuge.suction(Direction.DOWN, true));
        // add returns how much it accepted. A primal aspect and input from the top are both
        // refused; a compound from below is taken.
        assertEquals(0, centrifuge.add(Aspect.FIRE, 1, Direction.DOWN), "primal refused");
        assertEquals(0, centrifuge.add(Aspect.LIGHT, 1, Direction.UP), "only from below");
        assertEquals(1, centrifuge.add(Aspect.LIGHT, 1, Direction.DOWN));
        // A powered tick reports false, and the twenty unpowered ticks after it do the split.
        assertFalse(centrifuge.tick(true, null, n -> 0, a -> { }, random));
        for (int i = 0; i < 20; i++) centrifuge.tick(false, null, n -> 0, a -> { }, random);
        assertTrue(centrifuge.output == Aspect.AIR || centrifuge.output == Aspect.FIRE);
        // While the split part waits to be taken, both input and suction are zero.
        assertEquals(0, centrifuge.add(Aspect.LIGHT, 1, Direction.DOWN), "busy while its output waits");
        assertEquals(0, centrifuge.suction(Direction.DOWN, false));

        var crystallizer = new AlchemyMachineState(true);
        crystallizer.facing = Direction.NORTH;
        // The crystallizer faced north accepts fire offered on the north side.
        assertEquals(1, crystallizer.add(Aspect.FIRE, 1, Direction.NORTH));
        List<Aspect> made = new ArrayList<>();
        AtomicInteger asked = new AtomicInteger();
        // The vis callback grants whatever is asked and adds each request to a running total.
        // Finished crystals are collected into the list.
        for (int i = 0; i < 20; i++) crystallizer.tick(false, null, n -> { asked.addAndGet(n); return n; }, made::add, random);
        assertEquals(List.of(Aspect.FIRE), made);
        assertTrue(asked.get() <= AlchemyMachineState.CRYSTAL_STEPS, "never asks for more vis than steps left: " + asked);
    }

    /** It draws only the essentia still missing, crafts the selected recipes in turn, and stops when cold or powered. */
    @Test
    void thaumatoriumDrawsWhatIsMissingAndCraftsInTurn() {
        var state = new ThaumatoriumState();
        Map<String, CrucibleRecipe> recipes = Map.of(
                "A", new CrucibleRecipe("A", new ItemStack(Items.STICK), Ingredient.of(Items.COAL), new AspectList().add(Aspect.FIRE, 2)),
                "B", new CrucibleRecipe("B", new ItemStack(Items.STONE), Ingredient.of(Items.COAL), new AspectList().add(Aspect.WATER, 1)));
        // Index 0 is heated and index 1 is powered, so the test can switch power on later.
        boolean[] heatedPowered = {true, false};
        int[] upgrades = {3};
        List<ItemStack> out = new ArrayList<>();
        ThaumatoriumState.Host host = new ThaumatoriumState.Host() {
            public boolean heated() { return heatedPowered[0]; }
            public boolean power() { return heatedPowered[1]; }
            public int upgrades() { return upgrades[0]; }
            public ItemStack input() { return new ItemStack(Items.COAL); }
            public CrucibleRecipe recipe(String key) { return recipes.get(key); }
            public boolean outputFits(ItemStack output) { return true; }
            // Each pull feeds one point straight into the state. The assertion requires all of it
            // to be taken, because add returns what is left over.
            public void pull(Aspect aspect) { assertEquals(0, state.add(aspect, 1)); }
            public void complete(ItemStack output, String player) { out.add(output); }
            public void changed() { }
        };
        // Before any recipe is selected, all five offered points come back.
        assertEquals(5, state.add(Aspect.FIRE, 5), "nothing taken before a recipe is chosen");
        state.selected.addAll(List.of("A", "B"));
        // One player name is kept per selected recipe, in the same order as the selections.
        state.players.addAll(List.of("p", "p"));
        state.tick(host);
        assertEquals(Aspect.FIRE, state.suction);
        // Recipe A needs two fire. One point is taken and one of the two offered is returned.
        assertEquals(1, state.add(Aspect.FIRE, 2), "only the one point still missing");
        assertEquals(3, state.add(Aspect.WATER, 3), "an aspect the recipe does not need");
        // Three more ticks finish A, then B, in the order they were selected.
        state.tick(host);
        state.tick(host);
        state.tick(host);
        assertEquals(2, out.size());
        assertTrue(out.get(0).is(Items.STICK) && out.get(1).is(Items.STONE), "in turn: " + out);
        heatedPowered[1] = true;
        // Once powered, the next tick clears the suction.
        state.tick(host);
        assertNull(state.suction);
        state.selected.add("A");
        state.players.add("p");
        upgrades[0] = 1;
        state.tick(host);
        assertEquals(List.of("A"), state.selected, "fewer matrices drop the newest selections");
    }

    /** The infernal furnace shell: the whole pattern in place, iron bars only in the middle layer. */
    @Test
    void infernalFurnaceShellPattern() {
        // A proper shell, with iron bars at one cell: (2, 1, 1) in the middle layer, or (2, 2, 1) on top.
        int[] bars = {2, 1, 1};
        // The bars position is read from an array so the test can move it. Outside the 3x3x3 box
        // reads as OTHER. The centre column is obsidian, then lava, then air going up. Cells where
        // neither x nor z is 1 are nether brick, and every other cell is obsidian.
        InfernalFurnaceStructure.View view = (x, y, z) -> x == bars[0] && y == bars[1] && z == bars[2] ? Material.IRON_BARS
                : x < 0 || x > 2 || y < 0 || y > 2 || z < 0 || z > 2 ? Material.OTHER
                : x == 1 && z == 1 ? (y == 2 ? Material.AIR : y == 1 ? Material.LAVA : Material.OBSIDIAN)
                : x != 1 && z != 1 ? Material.NETHER_BRICK : Material.OBSIDIAN;
        assertTrue(InfernalFurnaceStructure.fits(view, 0, 0, 0));
        // Raising the origin by one sets the pattern against the wrong layers, so it does not fit.
        assertFalse(InfernalFurnaceStructure.fits(view, 0, 1, 0));
        bars[1] = 2;
        assertFalse(InfernalFurnaceStructure.fits(view, 0, 0, 0), "no bars on top");
    }

    /** The brain jar stops at 2000, pauses collecting for 40 ticks after a release, and gives a comparator level. */
    @Test
    void brainJarCapacityAndPause() {
        var jar = new BrainJarState();
        // 2100 is absorbed but the jar stops at CAPACITY. When full it attracts nothing and gives
        // the top comparator level, 15.
        jar.absorb(2100);
        jar.beginTick();
        assertTrue(jar.experience() == BrainJarState.CAPACITY && !jar.canAttract() && jar.comparatorSignal() == 15);
        int released = jar.release(RandomSource.create(2));
        assertTrue(released >= 0 && released <= 63);
        int collected = 0;
        for (int i = 0; i < 40; i++) if (jar.collectThisTick()) collected++;
        assertEquals(0, collected, "paused");
        // Collecting resumes on the forty-first tick only if the release let something out.
        assertEquals(released > 0, jar.collectThisTick());
        assertEquals(0, new BrainJarState().comparatorSignal());
    }

    /** Liquid spreads level by level on a floor, falls into empty cells; none is lost. */
    @Test
    void finiteFluidSpreadsFallsAndIsConserved() {
        Map<Long, Integer> cells = new HashMap<>();
        FiniteFlux.World world = new FiniteFlux.World() {
            // Anything below y 1 reads as full, which works as a solid floor that nothing falls
            // through. No cell can be displaced or swapped.
            public int quantity(int x, int y, int z) { return y < 1 ? Integer.MAX_VALUE : cells.getOrDefault(key(x, y, z), 0); }
            public boolean displace(int x, int y, int z) { return false; }
            public boolean outside(int y) { return false; }
            public void set(int x, int y, int z, int q) { cells.put(key(x, y, z), q); }
            public void schedule(int x, int y, int z) { }
            public boolean swapVertical(int x, int y, int z, int flow, int q) { return false; }
        };
        cells.put(key(0, 1, 0), 8);
        // Eight units on the floor spread sideways. The source keeps at most two, its east
        // neighbour gets at least one, and the total stays eight.
        FiniteFlux.tick(world, 0, 1, 0, -1, new Random(4));
        assertEquals(8, cells.values().stream().mapToInt(Integer::intValue).sum());
        assertTrue(cells.get(key(0, 1, 0)) <= 2 && cells.get(key(1, 1, 0)) >= 1, cells.toString());
        cells.clear();
        cells.put(key(0, 2, 0), 3);
        // Three units above an empty cell all drop into it, leaving the upper cell at zero.
        FiniteFlux.tick(world, 0, 2, 0, -1, new Random(4));
        assertTrue(cells.get(key(0, 1, 0)) == 3 && cells.get(key(0, 2, 0)) == 0);
        cells.put(key(0, 2, 0), 6);
        // With a cap of four, the three below can take only one more. Five stay above, and the
        // total is three plus six, which is nine.
        FiniteFlux.tick(world, 0, 2, 0, -1, 4, new Random(4));
        assertTrue(cells.get(key(0, 1, 0)) == 4 && cells.values().stream().mapToInt(Integer::intValue).sum() == 9, "fills below to its cap");
    }

    /**
     * Packs x at bit 40, y at bit 20 and z in the low bits into one long, so the HashMap can key
     * cells by position.
     */
    static long key(int x, int y, int z) {
        return ((long) x << 40) ^ ((long) y << 20) ^ z;
    }
}
