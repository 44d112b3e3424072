package thaumcraft.common.entities.monster;

import java.util.random.RandomGenerator;

/**
 * Target selection, steering and attack rules for taint swarm flight.
 */
public final class TaintSwarmFlight {

    private TaintSwarmFlight() {}

    public record Target(int x, int y, int z) {}
    public record Velocity(double x, double y, double z, float yaw) {}

    /**
     * Chooses a random block offset around the current position.
     */
    public static Target choose(double x, double y, double z, RandomGenerator random) {
        // Each horizontal offset is a difference of two draws, spanning -6 to 6 and favouring 0;
        // the vertical offset spans -2 to 3.
        return new Target(
                (int) x + random.nextInt(7) - random.nextInt(7),
                (int) y + random.nextInt(6) - 2,
                (int) z + random.nextInt(7) - random.nextInt(7));
    }

    /**
     * True when there is no target, on a 1 in 30 reroll, or when the target is less than two blocks away.
     */
    public static boolean needsTarget(Target target, double x, double y, double z, RandomGenerator random) {
        if (target == null || random.nextInt(30) == 0) return true;
        float dx = target.x - (int) x;
        float dy = target.y - (int) y;
        float dz = target.z - (int) z;
        // Squared distances are compared, so no square root is needed; a target one block off on
        // two axes gives 2 and is replaced.
        return dx * dx + dy * dy + dz * dz < 4.0F;
    }

    /** Steers the velocity toward the given direction and returns it with the matching yaw. */
    public static Velocity steer(double vx, double vy, double vz, double dx, double dy, double dz, boolean pursuit) {
        // Each axis moves a share of the gap toward ±0.5, or toward 0 when the offset is 0;
        // pursuit closes it faster, e.g. 0.0125 from rest.
        vx += (java.lang.Math.signum(dx) * 0.5 - vx) * (pursuit ? 0.025000000149011613 : 0.015000000014901161);
        vy += (java.lang.Math.signum(dy) * 0.699999988079071 - vy) * 0.10000000149011612;
        vz += (java.lang.Math.signum(dz) * 0.5 - vz) * (pursuit ? 0.02500000001490116 : 0.015000000014901161);
        // Yaw 0 faces +z: vx 0 with vz positive gives 90 - 90.
        float yaw = (float)(Math.atan2(vz, vx) * 180.0 / Math.PI) - 90.0F;
        return new Velocity(vx, vy, vz, yaw);
    }

    public static boolean canAttack(
            int hurtResistantTime,
            float distance,
            double targetMaxY,
            double targetMinY,
            double entityMaxY,
            double entityMinY) {
        return hurtResistantTime <= 0
                && distance < 3.0F
                && targetMaxY > entityMinY
                && targetMinY < entityMaxY;
    }

    /** Sets bit 0x02 when summoned; otherwise clears the two low bits. */
    public static byte summoned(byte flags, boolean summoned) {
        return summoned ? (byte)(flags | 0x02) : (byte)(flags & ~0x03);
    }
}
