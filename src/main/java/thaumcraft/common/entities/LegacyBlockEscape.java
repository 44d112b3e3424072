package thaumcraft.common.entities;

import java.util.random.RandomGenerator;

/**
 * Pure helper that nudges a projectile stuck inside a solid block toward
 * the nearest open neighbouring face.
 */
public final class LegacyBlockEscape {

    /** Block queries the helper needs. */
    public interface World {
        /**
         * A true result marks that block as closed, so it never counts as an exit.
         */
        boolean normalCube(int x, int y, int z);
    }

    /** New projectile velocity. */
    public record Velocity(double x, double y, double z) {}

    /**
     * Computes the velocity after trying to escape the block at the
     * floored position.
     *
     * @param world    the world handle, sampled at the projectile's
     *                 floored position and its neighbours.
     * @param inGround true if the projectile is already colliding.
     * @param x,y,z    current projectile position.
     * @return the new {@link Velocity}; the unchanged velocity if the
     *         projectile is neither colliding nor inside a normal cube.
     */
    public static Velocity escape(World world, boolean inGround, double x, double y, double z,
                                  double vx, double vy, double vz, RandomGenerator rng) {
        // Math.floor before the cast picks the containing block for negative coordinates too: x =
        // -0.5 gives -1, where a bare cast would give 0.
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        if (!(inGround || world.normalCube(bx, by, bz))) return new Velocity(vx, vy, vz);
        boolean west = !world.normalCube(bx - 1, by, bz);
        boolean east = !world.normalCube(bx + 1, by, bz);
        // The block below is queried but never considered as an exit.
        world.normalCube(bx, by - 1, bz);
        boolean up = !world.normalCube(bx, by + 1, bz);
        boolean north = !world.normalCube(bx, by, bz - 1);
        boolean south = !world.normalCube(bx, by, bz + 1);
        // Offsets inside the block, each in [0, 1): x = 10.3 gives fx = 0.3, so the west face is
        // 0.3 away and the east face 0.7.
        double fx = x - bx;
        double fy = y - by;
        double fz = z - bz;
        double dmin = 9999.0D;
        // Nearest open face wins; upward if none is open.
        int side = 3;
        // Strict < means a tie keeps the earlier face, in the order west, east, up, north, south.
        if (west && fx < dmin) { dmin = fx;       side = 0; }
        if (east && 1.0D - fx < dmin) { dmin = 1.0D - fx; side = 1; }
        if (up && 1.0D - fy < dmin) { dmin = 1.0D - fy; side = 3; }
        if (north && fz < dmin) { dmin = fz;       side = 4; }
        if (south && 1.0D - fz < dmin) {           side = 5; }
        // Speed lies in [0.1, 0.3). Only the chosen axis is replaced; the other components keep
        // their old values.
        float speed = rng.nextFloat() * 0.2F + 0.1F;
        return switch (side) {
            case 0 -> new Velocity(-speed, vy, vz);
            case 1 -> new Velocity(speed, vy, vz);
            case 3 -> new Velocity(vx, speed, vz);
            case 4 -> new Velocity(vx, vy, -speed);
            case 5 -> new Velocity(vx, vy, speed);
            default -> new Velocity(vx, vy, vz);
        };
    }

    private LegacyBlockEscape() {}
}
