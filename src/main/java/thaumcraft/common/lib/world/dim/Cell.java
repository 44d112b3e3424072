package thaumcraft.common.lib.world.dim;

/**
 * One chunk-sized cell of the Outer Lands labyrinth: which of its four sides open into the next
 * cell and what is built in it. Cells are stored per chunk as a packed short (see {@link #pack()}).
 *
 * <p>Feature codes: 0 plain passage; 1 the portal room at the maze centre; 2 to 5 the four
 * quarters of the two-by-two boss room (2 north-west, 3 north-east, 4 south-west, 5 south-east);
 * 6 the key room; 7 a nest room; 8 a library room; 9 to 14 passage variants.
 */
public class Cell {
    /** Bits of {@link #pack()}: the exits, then the feature from bit 4. */
    public static final int NORTH = 1, SOUTH = 2, EAST = 4, WEST = 8;

    public byte feature;
    /** Open toward -z. */
    public boolean north;
    /** Open toward +z. */
    public boolean south;
    /** Open toward +x. */
    public boolean east;
    /** Open toward -x. */
    public boolean west;

    public Cell() {
    }

    /** Unpacks a cell stored by {@link #pack()}. */
    public Cell(Short packed) {
        int bits = packed;
        north = (bits & NORTH) != 0;
        south = (bits & SOUTH) != 0;
        east = (bits & EAST) != 0;
        west = (bits & WEST) != 0;
        feature = (byte) (bits >> 4 & 0x1F);
    }

    /**
     * The exits in bits 0 to 3 and the feature in bits 4 to 8. A cell of the maze always has an
     * exit, so a stored cell packs to a positive value; 0 means no cell.
     */
    public short pack() {
        int bits = (north ? NORTH : 0) | (south ? SOUTH : 0) | (east ? EAST : 0) | (west ? WEST : 0);
        return (short) (bits | (feature & 0x1F) << 4);
    }

    /** How many sides are open. */
    public int exits() {
        return (north ? 1 : 0) + (south ? 1 : 0) + (east ? 1 : 0) + (west ? 1 : 0);
    }
}
