/*
 * Checks the rules behind infusion, the Outer Lands maze and champion mobs, mostly by calling the
 * rule code directly with chosen inputs. Altar symmetry is measured with a reflective proxy
 * standing in for the matrix's host, so the positions come from a map and a set rather than from
 * placed blocks. Only the interrupted-craft test plays through the started game: it gives research
 * by console command, builds an altar through InfusionJobsTest and ticks the world.
 */
package dev.dalmetec.tc4modern;

import static dev.dalmetec.tc4modern.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import thaumcraft.common.lib.world.dim.Cell;
import thaumcraft.common.lib.world.dim.MazeGenerator;
import thaumcraft.common.tiles.infusion.InfusionMatrixLogic;

/** The rules under infusion, the Outer Lands labyrinth and champion mobs. */
class InfusionRulesTest {
    /**
     * Runs once before every test here; the craft test needs the game's level and console.
     */
    @BeforeAll
    static void start() {
        Launcher.start(false);
    }

    /** The symmetry a matrix at the origin gives pedestals (true: holding an item) and stabilisers. */
    static int symmetry(Map<BlockPos, Boolean> pedestals, Set<BlockPos> stabilisers) {
        // A new logic for each call, so no measurement inherits state from the one before.
        InfusionMatrixLogic logic = new InfusionMatrixLogic();
        ItemStack item = new ItemStack(Items.STONE);
        // Each Host call is answered by the switch below; a method it does not list throws, so the
        // test fails loudly if the logic starts asking the host something else.
        logic.getSurroundings((InfusionMatrixLogic.Host) java.lang.reflect.Proxy.newProxyInstance(InfusionRulesTest.class.getClassLoader(),
                new Class<?>[] {InfusionMatrixLogic.Host.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "pos" -> BlockPos.ZERO;
                    case "isPedestal" -> pedestals.containsKey(args[0]);
                    // A position mapped to false is a pedestal with nothing on it; any position
                    // not in the map yields no item at all.
                    case "pedestalItem" -> pedestals.getOrDefault(args[0], false) ? item : ItemStack.EMPTY;
                    case "stabilises" -> stabilisers.contains(args[0]);
                    default -> throw new UnsupportedOperationException(method.getName());
                }));
        // getSurroundings leaves its result in the field, so it is read only after the scan.
        return logic.symmetry;
    }

    @Test
    void altarSymmetryWeighsPedestalsAndStabilisers() {
        // Copied into a HashMap because Map.of is immutable and later steps put more pedestals
        // into it.
        Map<BlockPos, Boolean> pedestals = new HashMap<>(Map.of(new BlockPos(3, -2, 0), true, new BlockPos(-3, -2, 0), true));
        // The two loaded pedestals sit three blocks either side of the matrix, two below, each the
        // mirror image of the other.
        assertEquals(0, symmetry(pedestals, Set.of()), "a loaded mirrored pair");
        pedestals.put(new BlockPos(0, -2, 3), true);
        // An unmatched loaded pedestal at (0, -2, 3) costs 3 by itself.
        assertEquals(3, symmetry(pedestals, Set.of()), "a lone loaded pedestal");
        pedestals.put(new BlockPos(0, -2, -3), false);
        // The pedestal mirroring it is present but empty, so the lone item now costs only 1.
        assertEquals(1, symmetry(pedestals, Set.of()), "mirrored by an empty one");
        // Each of these three is out of scope: one under an already counted pedestal in the same
        // column, one nine blocks out, one above the matrix; the total stays 1.
        pedestals.put(new BlockPos(0, -3, -3), true);
        pedestals.put(new BlockPos(9, -2, 0), true);
        pedestals.put(new BlockPos(5, 2, 5), true);
        assertEquals(1, symmetry(pedestals, Set.of()), "only the first below in a column, within 8, below the matrix");
        Set<BlockPos> skulls = new HashSet<>();
        // Ten stabilisers at (i, -2, 6) mirrored by ten at (-i, -2, -6); as asserted, the ten
        // pairs take 2 off the 1, leaving -1.
        for (int i = 1; i <= 10; i++) {
            skulls.add(new BlockPos(i, -2, 6));
            skulls.add(new BlockPos(-i, -2, -6));
        }
        assertEquals(-1, symmetry(pedestals, skulls), "ten mirrored stabiliser pairs take 2");
        skulls.add(new BlockPos(11, 0, 0));
        // 1 - 2 + 0.1 = -0.9, which becomes 0 once truncated toward zero.
        assertEquals(0, symmetry(pedestals, skulls), "a lone one adds 0.1; truncated toward zero");
    }

    @Test
    void recipeComponentsMatchOneForOne() {
        ItemStack salis = new ItemStack(InfusionContent.SALIS.get());
        ItemStack cap = new ItemStack(WandParts.THAUMIUM_CAP_INERT.get());
        Set<String> known = Set.of("CAP_thaumium");
        assertEquals("WandCapThaumium", InfusionItemRecipes.match(List.of(salis, salis, salis), cap, known).key());
        // A single stack of three counts as one component, not three, so the three-salis recipe
        // does not match.
        assertNull(InfusionItemRecipes.match(List.of(salis.copyWithCount(3)), cap, known), "one stack is one component");
        assertNull(InfusionItemRecipes.match(List.of(salis, salis, salis, new ItemStack(Items.STONE)), cap, known), "leftover");
        assertNull(InfusionItemRecipes.match(List.of(salis, salis, salis), cap, Set.of()), "unresearched");
        // One salis against two is not a one-for-one match.
        assertFalse(InfusionContent.MatrixEntity.exactly(List.of(salis), List.of(salis, salis)));
    }

    /** A craft without its essentia waits, keeping its components; taking the centre item away makes it fail. */
    @Test
    void interruptedCraftsWaitOrFail() {
        // A spot far from every other test's altar.
        BlockPos matrix = new BlockPos(-200, 70, 200);
        Launcher.command("tc4dev research INFUSION");
        Launcher.command("tc4dev research CAP_thaumium");
        ItemStack salis = new ItemStack(InfusionContent.SALIS.get(), 3);
        // The craft is started with three salis on pedestals but no essentia in reach.
        InfusionMatrixLogic logic = InfusionJobsTest.infuse(matrix, InfusionJobsTest.chargedWand(50),
                new ItemStack(WandParts.THAUMIUM_CAP_INERT.get()), List.of(salis, salis, salis));
        tick(200);
        assertTrue(logic.crafting, "waits for essentia");
        // Nothing was drawn, so all 18 essentia the recipe needs are still owed.
        assertEquals(18, logic.recipeEssentia.visSize(), "nothing drawn");
        assertFalse(InfusionJobsTest.pedestalItem(matrix.offset(3, -2, 0)).isEmpty(), "components kept");
        // Using an empty hand on the block two below the matrix takes the centre item off its
        // pedestal.
        InfusionJobsTest.useWith(matrix.below(2), ItemStack.EMPTY, false);
        tick(40);
        assertFalse(logic.crafting, "failed");
        assertEquals(0, logic.recipeEssentia.visSize());
    }

    @Test
    void mazeLayout() {
        // Row and column steps in the same order as the open array below: north, south, east,
        // west.
        int[][] steps = {{-1, 0}, {1, 0}, {0, 1}, {0, -1}};
        for (long seed = 1; seed <= 40; seed++) {
            // The first size cycles through 15, 17 and 19 as the seed goes up; each seed gives a
            // repeatable maze.
            MazeGenerator maze = new MazeGenerator(15 + (int) (seed % 3) * 2, 17, seed);
            // Seeds whose generation fails are skipped rather than checked.
            if (!maze.generate()) {
                continue;
            }
            int h = maze.height;
            int w = maze.width;
            Cell[][] cells = new Cell[h][w];
            Map<Integer, Integer> features = new HashMap<>();
            for (int r = 0; r < h; r++) {
                for (int c = 0; c < w; c++) {
                    // Each cell is rebuilt from the packed short in the grid and its feature
                    // tallied.
                    cells[r][c] = new Cell((short) maze.grid[r][c]);
                    features.merge((int) cells[r][c].feature, 1, Integer::sum);
                }
            }
            // The portal is feature 1, in the centre cell; for a height of 17 that is row 9.
            assertEquals(1, cells[1 + h / 2][1 + w / 2].feature, "portal in the middle");
            for (int f = 1; f <= 6; f++) {
                assertEquals(1, features.get(f), "one of feature " + f + " (seed " + seed + ")");
            }
            int doors = 0;
            int reached = 1;
            boolean[][] seen = new boolean[h][w];
            seen[1 + h / 2][1 + w / 2] = true;
            // A breadth-first walk from the portal through open walls.
            ArrayDeque<int[]> queue = new ArrayDeque<>(List.of(new int[] {1 + h / 2, 1 + w / 2}));
            while (!queue.isEmpty()) {
                int[] at = queue.poll();
                Cell cell = cells[at[0]][at[1]];
                boolean[] open = {cell.north, cell.south, cell.east, cell.west};
                for (int i = 0; i < 4; i++) {
                    int r = at[0] + steps[i][0];
                    int c = at[1] + steps[i][1];
                    if (r < 0 || r >= h || c < 0 || c >= w) {
                        assertFalse(open[i], "no exit out of the maze");
                        continue;
                    }
                    Cell next = cells[r][c];
                    // The neighbour's facing wall must agree: north of this cell pairs with south
                    // of the cell above, east with west.
                    assertEquals(open[i], new boolean[] {next.south, next.north, next.west, next.east}[i], "walls agree");
                    // A door is an opening from a cell with feature 2 to 5 into a cell outside
                    // that range.
                    doors += open[i] && cell.feature >= 2 && cell.feature <= 5 && (next.feature < 2 || next.feature > 5) ? 1 : 0;
                    if (open[i] && !seen[r][c]) {
                        seen[r][c] = true;
                        reached++;
                        queue.add(new int[] {r, c});
                    }
                }
            }
            assertEquals(w * h, reached, "every cell reachable");
            assertEquals(1, doors, "the boss room has one door");
        }
    }

    @Test
    void mazeDataRefusesBadSizesAndOverlaps() {
        OuterMazeData data = new OuterMazeData();
        // A 16 by 15 maze and a 15 by 31 maze are refused with an exception.
        assertThrows(IllegalArgumentException.class, () -> data.create(0, 0, 16, 15, 1L));
        assertThrows(IllegalArgumentException.class, () -> data.create(0, 0, 15, 31, 1L));
        assertTrue(data.create(0, 0, 15, 15, 1L));
        // The opening chunk given to create holds the portal.
        assertEquals(1, data.cell(0, 0).feature, "the portal on the opening chunk");
        // An overlapping maze is refused with false rather than an exception.
        assertFalse(data.create(20, 0, 15, 15, 2L), "too close to the first");
        assertTrue(data.create(40, 0, 15, 15, 2L));
        // Saved to a tag and loaded back; the size and a packed cell of the second maze must
        // survive the trip.
        OuterMazeData loaded = OuterMazeData.load(data.save(new CompoundTag(), null), null);
        assertEquals(data.size(), loaded.size());
        assertEquals(data.cell(40, 0).pack(), loaded.cell(40, 0).pack());
    }

    @Test
    void championOddsAndSpawnDates() {
        // A result of zero or below makes a champion, as the boss and switched-off cases show;
        // with no flags set, Normal gives 0, Easy 2 and Hard -2.
        assertEquals(0, Champions.chance(0, Difficulty.NORMAL, true, false, false, false, 0, false), "1 in 100 on normal");
        assertEquals(2, Champions.chance(0, Difficulty.EASY, true, false, false, false, 0, false));
        assertEquals(-2, Champions.chance(0, Difficulty.HARD, true, false, false, false, 0, false));
        assertEquals(-13, Champions.chance(0, Difficulty.NORMAL, true, true, false, true, 0, false), "outer, dangerous");
        assertTrue(Champions.chance(99, Difficulty.EASY, false, false, false, false, 200, true) <= 0, "bosses always");
        assertTrue(Champions.chance(0, Difficulty.NORMAL, false, false, false, false, 3, false) > 0, "switched off");
        // The first date counts as Halloween and the day after does not.
        assertTrue(ConfiguredSpawnModifier.halloween(LocalDate.of(2024, 10, 31)));
        assertFalse(ConfiguredSpawnModifier.halloween(LocalDate.of(2024, 11, 1)));
    }
}
