package thaumcraft.common.lib.utils;

/**
 * Axial hex coordinates for the research note grid. Hexes are flat-topped: side 0 points down
 * the q axis and the sides go round in order, so a walk along one side stays on a straight line.
 * A hex's toString, "q:r", is the key under which a note stores it.
 */
public final class HexUtils {
    private static final double SQRT3 = Math.sqrt(3.0);

    /** Axial offsets of the six neighbours, side 0 to 5. */
    private static final int[][] NEIGHBOURS = {{1, 0}, {1, -1}, {0, -1}, {-1, 0}, {-1, 1}, {0, 1}};

    private HexUtils() {
    }

    /** One cell of the grid, by axial coordinates. Two hexes with the same q and r are equal. */
    public static class Hex {
        public int q;
        public int r;

        public Hex(int q, int r) {
            this.q = q;
            this.r = r;
        }

        /** The adjacent hex across the given side, 0 to 5 (taken modulo 6). */
        public Hex getNeighbour(int side) {
            int[] d = NEIGHBOURS[Math.floorMod(side, 6)];
            return new Hex(q + d[0], r + d[1]);
        }

        /** Steps from this hex to the other one. */
        public int distance(Hex other) {
            int dq = q - other.q, dr = r - other.r;
            return (Math.abs(dq) + Math.abs(dr) + Math.abs(dq + dr)) / 2;
        }

        /** The centre of this hex on screen, relative to the centre of hex 0:0, for hexes of the given radius. */
        public Pixel toPixel(int size) {
            return new Pixel(size * 1.5 * q, size * SQRT3 * (r + q / 2.0));
        }

        public boolean equals(Hex other) {
            return other != null && other.q == q && other.r == r;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Hex hex && equals(hex);
        }

        @Override
        public int hashCode() {
            return 31 * q + r;
        }

        /** "q:r", the key of this hex in a note's maps. */
        @Override
        public String toString() {
            return q + ":" + r;
        }
    }

    /** A point on screen relative to the centre of hex 0:0. */
    public static class Pixel {
        public double x;
        public double y;

        public Pixel(double x, double y) {
            this.x = x;
            this.y = y;
        }

        /** The hex of the given radius that contains this point. */
        public Hex toHex(int size) {
            double q = 2.0 / 3.0 * x / size;
            double r = (-x / 3.0 + SQRT3 / 3.0 * y) / size;
            // Cube rounding: round all three coordinates, then fix the one that moved the most.
            double s = -q - r;
            long rq = Math.round(q), rr = Math.round(r), rs = Math.round(s);
            double dq = Math.abs(rq - q), dr = Math.abs(rr - r), ds = Math.abs(rs - s);
            if (dq > dr && dq > ds) rq = -rr - rs;
            else if (dr > ds) rr = -rq - rs;
            return new Hex((int) rq, (int) rr);
        }
    }
}
