/*
 * Pushes a swarm particle out of a solid block. It picks the nearest face of the containing block
 * whose neighbour is not an opaque normal cube, then sets the velocity to leave through that face
 * with a small random sideways jitter. It returns false and leaves the velocity alone when the
 * block has fibres, is air, or liquidInBounds holds; otherwise it returns true.
 */
package thaumcraft.client.fx.particles;

import java.util.random.RandomGenerator;

import net.minecraft.util.Mth;

public final class SwarmEscape {

    /**
     * World view for pushOutOfBlocks; the coordinates are integer block positions.
     */
    public interface World {
        boolean fibres(int x, int y, int z);

        boolean air(int x, int y, int z);

        boolean liquidInBounds();

        boolean opaqueNormalCube(int x, int y, int z);
    }

    public double vx;
    public double vy;
    public double vz;

    /**
     * The floor gives the containing block, and each fraction is the offset inside it, in [0, 1).
     */
    public boolean pushOutOfBlocks(double x, double y, double z, World world, RandomGenerator random) {
        int ibx = Mth.floor(x);
        int iby = Mth.floor(y);
        int ibz = Mth.floor(z);
        double fracX = x - ibx;
        double fracY = y - iby;
        double fracZ = z - ibz;

        // Only the containing block is tested by coordinates; the liquid check takes none.
        if (world.fibres(ibx, iby, ibz) || world.air(ibx, iby, ibz) || world.liquidInBounds()) {
            return false;
        } else {
            boolean openWest = !world.opaqueNormalCube(ibx - 1, iby, ibz);
            boolean openEast = !world.opaqueNormalCube(ibx + 1, iby, ibz);
            boolean openDown = !world.opaqueNormalCube(ibx, iby - 1, ibz);
            boolean openUp = !world.opaqueNormalCube(ibx, iby + 1, ibz);
            boolean openNorth = !world.opaqueNormalCube(ibx, iby, ibz - 1);
            boolean openSouth = !world.opaqueNormalCube(ibx, iby, ibz + 1);
            // If all six neighbours are opaque, face stays -1. Velocity is then left unchanged, yet
            // the method still returns true.
            int face = -1;
            double nearest = 9999.0D;

            // The comparisons are strict, so on a tie the earlier face wins (-x, +x, -y, +y, -z,
            // +z). For example, fracX = 0.2 and fracY = 0.1 picks face = 2, downward.
            if (openWest && fracX < nearest) {
                nearest = fracX;
                face = 0;
            }

            if (openEast && 1.0D - fracX < nearest) {
                nearest = 1.0D - fracX;
                face = 1;
            }

            if (openDown && fracY < nearest) {
                nearest = fracY;
                face = 2;
            }

            if (openUp && 1.0D - fracY < nearest) {
                nearest = 1.0D - fracY;
                face = 3;
            }

            if (openNorth && fracZ < nearest) {
                nearest = fracZ;
                face = 4;
            }

            // This is the last face, so nearest needs no update.
            if (openSouth && 1.0D - fracZ < nearest) {
                face = 5;
            }

            // outward lies in [0.025, 0.075) and jitter in (-0.1, 0.1); one jitter value feeds
            // both sideways axes, so they always move by equal amounts.
            float outward = random.nextFloat() * 0.05F + 0.025F;
            float jitter = (random.nextFloat() - random.nextFloat()) * 0.1F;

            // At most one branch runs, and it overwrites all three velocity components.
            if (face == 0) {
                vx = -outward;
                vy = jitter;
                vz = jitter;
            }

            if (face == 1) {
                vx = outward;
                vy = jitter;
                vz = jitter;
            }

            if (face == 2) {
                vy = -outward;
                vx = jitter;
                vz = jitter;
            }

            if (face == 3) {
                vy = outward;
                vx = jitter;
                vz = jitter;
            }

            if (face == 4) {
                vz = -outward;
                vy = jitter;
                vx = jitter;
            }

            if (face == 5) {
                vz = outward;
                vy = jitter;
                vx = jitter;
            }

            return true;
        }
    }
}
