package thaumcraft.client.fx.particles;

import java.util.random.RandomGenerator;

import net.minecraft.util.Mth;

public final class SwarmEscape {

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
     * Returns false without touching velocity when the cell is fibres or air, or when liquid is in
     * bounds. Otherwise it aims velocity out through the nearest open face.
     */
    public boolean pushOutOfBlocks(double x, double y, double z, World world, RandomGenerator random) {
        int ibx = Mth.floor(x);
        int iby = Mth.floor(y);
        int ibz = Mth.floor(z);
        // Fractional position inside the block, each in [0, 1).
        double d0 = x - ibx;
        double d1 = y - iby;
        double d2 = z - ibz;

        if (world.fibres(ibx, iby, ibz) || world.air(ibx, iby, ibz) || world.liquidInBounds()) {
            return false;
        } else {
            // A flag is true when that neighbour is not an opaque normal cube, so the particle can
            // escape that way.
            boolean flag = !world.opaqueNormalCube(ibx - 1, iby, ibz);
            boolean flag1 = !world.opaqueNormalCube(ibx + 1, iby, ibz);
            boolean flag2 = !world.opaqueNormalCube(ibx, iby - 1, ibz);
            boolean flag3 = !world.opaqueNormalCube(ibx, iby + 1, ibz);
            boolean flag4 = !world.opaqueNormalCube(ibx, iby, ibz - 1);
            boolean flag5 = !world.opaqueNormalCube(ibx, iby, ibz + 1);
            // If all six neighbours are opaque, i stays -1. Velocity is then left unchanged, yet
            // the method still returns true.
            int i = -1;
            double d3 = 9999.0D;

            // The comparisons are strict, so on a tie the earlier face wins (-x, +x, -y, +y, -z,
            // +z). For example, d0 = 0.2 and d1 = 0.1 picks i = 2, downward.
            if (flag && d0 < d3) {
                d3 = d0;
                i = 0;
            }

            if (flag1 && 1.0D - d0 < d3) {
                d3 = 1.0D - d0;
                i = 1;
            }

            if (flag2 && d1 < d3) {
                d3 = d1;
                i = 2;
            }

            if (flag3 && 1.0D - d1 < d3) {
                d3 = 1.0D - d1;
                i = 3;
            }

            if (flag4 && d2 < d3) {
                d3 = d2;
                i = 4;
            }

            // This is the last face, so d3 needs no update.
            if (flag5 && 1.0D - d2 < d3) {
                i = 5;
            }

            // Outward speed lies in [0.025, 0.075). Both cross axes share one jitter in (-0.1,
            // 0.1).
            float velrand = random.nextFloat() * 0.05F + 0.025F;
            float velrand2 = (random.nextFloat() - random.nextFloat()) * 0.1F;

            if (i == 0) {
                vx = -velrand;
                vy = velrand2;
                vz = velrand2;
            }

            if (i == 1) {
                vx = velrand;
                vy = velrand2;
                vz = velrand2;
            }

            if (i == 2) {
                vy = -velrand;
                vx = velrand2;
                vz = velrand2;
            }

            if (i == 3) {
                vy = velrand;
                vx = velrand2;
                vz = velrand2;
            }

            if (i == 4) {
                vz = -velrand;
                vy = velrand2;
                vx = velrand2;
            }

            if (i == 5) {
                vz = velrand;
                vy = velrand2;
                vx = velrand2;
            }

            return true;
        }
    }
}
