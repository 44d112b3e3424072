package thaumcraft.common.lib.world.dim;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Lays out one Outer Lands labyrinth of {@code width} x {@code height} chunk cells. The portal
 * room sits at column {@code 1 + width / 2}, row {@code 1 + height / 2}, the cell that
 * {@code OuterMazeData} places on the chunk the maze was opened from. Around it a maze of
 * passages is carved through every cell (a spanning tree with a few extra openings so it is not
 * one single path), with one two-by-two boss room reached through a single door, one key room at
 * the far end of the longest path, and some nest rooms, library rooms and passage variants.
 */
public class MazeGenerator {
    /** Chance that a wall left standing by the carving is opened anyway, making loops. */
    static final float LOOP_CHANCE = 0.08F;
    /** Chance that a plain passage becomes one of the passage variants 9 to 14. */
    static final float VARIANT_CHANCE = 0.15F;

    public final int width;
    public final int height;
    /** The result, [row][column]; each value is a {@link Cell#pack()}ed cell, 0 where there is none. */
    public int[][] grid;

    private final Random random;
    private Cell[][] cells;

    public MazeGenerator(int width, int height, long seed) {
        this.width = width;
        this.height = height;
        this.random = new Random(seed);
    }

    /**
     * Builds the maze into {@link #grid}. Returns false when this seed gives no usable maze (no
     * room for the boss room, or a key room too close to the portal); the caller then tries the
     * next seed.
     */
    public boolean generate() {
        if (width < 7 || height < 7) return false;
        cells = new Cell[height][width];
        for (int r = 0; r < height; r++) for (int c = 0; c < width; c++) cells[r][c] = new Cell();
        int portalRow = 1 + height / 2, portalCol = 1 + width / 2;

        int[] boss = bossCorner(portalRow, portalCol);
        if (boss == null) return false;
        boolean[][] reserved = new boolean[height][width];
        for (int r = 0; r < 2; r++) for (int c = 0; c < 2; c++) reserved[boss[0] + r][boss[1] + c] = true;

        carve(portalRow, portalCol, reserved);
        openLoops(reserved);
        buildBossRoom(boss[0], boss[1], reserved);
        cells[portalRow][portalCol].feature = 1;

        int[][] distance = distances(portalRow, portalCol);
        int[] key = farthestDeadEnd(distance);
        if (key == null || distance[key[0]][key[1]] < (width + height) / 4) return false;
        cells[key[0]][key[1]].feature = 6;
        placeRooms(distance);

        grid = new int[height][width];
        for (int r = 0; r < height; r++) for (int c = 0; c < width; c++) grid[r][c] = cells[r][c].pack();
        return true;
    }

    /**
     * Picks the north-west corner of the boss room at random among the spots at least a third
     * of the maze size from the portal, the room fully inside the maze and clear of the portal.
     */
    private int[] bossCorner(int portalRow, int portalCol) {
        int minimum = Math.min(width, height) / 3;
        List<int[]> spots = new ArrayList<>();
        for (int r = 0; r + 1 < height; r++) {
            for (int c = 0; c + 1 < width; c++) {
                int dr = Math.max(Math.abs(r - portalRow), Math.abs(r + 1 - portalRow));
                int dc = Math.max(Math.abs(c - portalCol), Math.abs(c + 1 - portalCol));
                boolean coversPortal = portalRow >= r && portalRow <= r + 1 && portalCol >= c && portalCol <= c + 1;
                if (!coversPortal && Math.max(dr, dc) >= minimum) spots.add(new int[]{r, c});
            }
        }
        return spots.isEmpty() ? null : spots.get(random.nextInt(spots.size()));
    }

    /** Depth-first carving from the portal through every cell outside the boss room. */
    private void carve(int startRow, int startCol, boolean[][] reserved) {
        boolean[][] visited = new boolean[height][width];
        ArrayDeque<int[]> stack = new ArrayDeque<>();
        visited[startRow][startCol] = true;
        stack.push(new int[]{startRow, startCol});
        List<int[]> options = new ArrayList<>(4);
        while (!stack.isEmpty()) {
            int[] at = stack.peek();
            options.clear();
            for (int[] d : DIRECTIONS) {
                int r = at[0] + d[0], c = at[1] + d[1];
                if (inside(r, c) && !reserved[r][c] && !visited[r][c]) options.add(new int[]{r, c});
            }
            if (options.isEmpty()) {
                stack.pop();
                continue;
            }
            int[] next = options.get(random.nextInt(options.size()));
            open(at[0], at[1], next[0], next[1]);
            visited[next[0]][next[1]] = true;
            stack.push(next);
        }
    }

    /** Opens a few more walls between passage cells, so the maze has loops. */
    private void openLoops(boolean[][] reserved) {
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) {
                if (reserved[r][c]) continue;
                if (c + 1 < width && !reserved[r][c + 1] && !cells[r][c].east && random.nextFloat() < LOOP_CHANCE) open(r, c, r, c + 1);
                if (r + 1 < height && !reserved[r + 1][c] && !cells[r][c].south && random.nextFloat() < LOOP_CHANCE) open(r, c, r + 1, c);
            }
        }
    }

    /** Marks the four boss quarters, opens them to each other and gives the room one door. */
    private void buildBossRoom(int row, int col, boolean[][] reserved) {
        cells[row][col].feature = 2;
        cells[row][col + 1].feature = 3;
        cells[row + 1][col].feature = 4;
        cells[row + 1][col + 1].feature = 5;
        open(row, col, row, col + 1);
        open(row + 1, col, row + 1, col + 1);
        open(row, col, row + 1, col);
        open(row, col + 1, row + 1, col + 1);
        List<int[]> doors = new ArrayList<>();
        for (int r = row; r <= row + 1; r++) {
            for (int c = col; c <= col + 1; c++) {
                for (int[] d : DIRECTIONS) {
                    int nr = r + d[0], nc = c + d[1];
                    if (inside(nr, nc) && !reserved[nr][nc]) doors.add(new int[]{r, c, nr, nc});
                }
            }
        }
        int[] door = doors.get(random.nextInt(doors.size()));
        open(door[0], door[1], door[2], door[3]);
    }

    /** Path lengths from the portal through open sides; -1 where unreachable. */
    private int[][] distances(int row, int col) {
        int[][] distance = new int[height][width];
        for (int[] line : distance) java.util.Arrays.fill(line, -1);
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        distance[row][col] = 0;
        queue.add(new int[]{row, col});
        while (!queue.isEmpty()) {
            int[] at = queue.poll();
            Cell cell = cells[at[0]][at[1]];
            boolean[] exits = {cell.north, cell.south, cell.east, cell.west};
            for (int i = 0; i < 4; i++) {
                int r = at[0] + DIRECTIONS[i][0], c = at[1] + DIRECTIONS[i][1];
                if (exits[i] && inside(r, c) && distance[r][c] < 0) {
                    distance[r][c] = distance[at[0]][at[1]] + 1;
                    queue.add(new int[]{r, c});
                }
            }
        }
        return distance;
    }

    /** The plain dead end farthest from the portal, or null if there is none. */
    private int[] farthestDeadEnd(int[][] distance) {
        int[] best = null;
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) {
                Cell cell = cells[r][c];
                if (cell.feature != 0 || cell.exits() != 1 || distance[r][c] < 0) continue;
                if (best == null || distance[r][c] > distance[best[0]][best[1]]) best = new int[]{r, c};
            }
        }
        return best;
    }

    /**
     * Turns plain passages at least three steps from the portal into rooms: one nest and one
     * library per 60 cells (at least one each), then some passage variants.
     */
    private void placeRooms(int[][] distance) {
        List<int[]> plain = new ArrayList<>();
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) {
                if (cells[r][c].feature == 0 && distance[r][c] >= 3) plain.add(new int[]{r, c});
            }
        }
        Collections.shuffle(plain, random);
        int rooms = Math.max(1, width * height / 60);
        int next = 0;
        for (int i = 0; i < rooms && next < plain.size(); i++) cellAt(plain.get(next++)).feature = 7;
        for (int i = 0; i < rooms && next < plain.size(); i++) cellAt(plain.get(next++)).feature = 8;
        for (; next < plain.size(); next++) {
            if (random.nextFloat() < VARIANT_CHANCE) cellAt(plain.get(next)).feature = (byte) (9 + random.nextInt(6));
        }
    }

    private Cell cellAt(int[] at) {
        return cells[at[0]][at[1]];
    }

    private boolean inside(int row, int col) {
        return row >= 0 && row < height && col >= 0 && col < width;
    }

    /** Opens the shared side of two neighbouring cells. */
    private void open(int row, int col, int toRow, int toCol) {
        Cell from = cells[row][col], to = cells[toRow][toCol];
        if (toRow < row) { from.north = true; to.south = true; }
        else if (toRow > row) { from.south = true; to.north = true; }
        else if (toCol > col) { from.east = true; to.west = true; }
        else { from.west = true; to.east = true; }
    }

    /** Row and column steps in the order north (-z), south (+z), east (+x), west (-x). */
    private static final int[][] DIRECTIONS = {{-1, 0}, {1, 0}, {0, 1}, {0, -1}};
}
