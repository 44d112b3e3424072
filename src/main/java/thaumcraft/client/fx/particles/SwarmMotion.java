/*
 * Steers a swarm particle by turning its yaw and pitch a limited amount toward a pursuit vector,
 * then sets its velocity to that heading plus Gaussian noise, scaled by speedScale. targetMissing
 * drives a 50-call fade that alpha reads. The static helpers give a sprite index and a pulsing
 * radius from age.
 */
package thaumcraft.client.fx.particles;

import java.util.random.RandomGenerator;

import net.minecraft.util.Mth;

public final class SwarmMotion {

    public float yaw;
    public float pitch;
    public double vx;
    public double vy;
    public double vz;
    public int deathTimer;
    public boolean alive = true;

    public void steer(double pursuitDx, double pursuitDy, double pursuitDz, double distanceSquared,
                      double targetSwarmDistance, boolean biological, float turnLimit, float speedScale,
                      RandomGenerator random) {
        // nextInt needs a bound of at least 1, so turnLimit must be at least 2; turnLimit 10 gives
        // a rate of 5 to 9 degrees.
        float turnrate = turnLimit / 2.0F + random.nextInt((int) (turnLimit / 2.0F));
        float velrand = turnLimit / 2.0F + random.nextInt((int) (turnLimit / 2.0F));

        // With negative limits, rotate clamps twice and always turns by the limit in the positive
        // direction, whatever the target.
        if (distanceSquared <= targetSwarmDistance || biological) {
            turnrate = -turnrate;
            velrand = -velrand;
        }

        // Subtracting 90 degrees matches the heading formula below, where yaw 0 points along +z
        // and a positive pitch points down.
        float newyaw = (float) (Math.atan2(pursuitDz, pursuitDx) * 180.0D / Math.PI) - 90.0F;
        float newpitch = (float) (-Math.atan2(pursuitDy, Math.sqrt(pursuitDx * pursuitDx + pursuitDz * pursuitDz)) * 180.0D / Math.PI);
        pitch = rotate(pitch, newpitch, velrand);
        yaw = rotate(yaw, newyaw, turnrate);

        double dxx = -Mth.sin(yaw / 180.0F * 3.1415927F) * Mth.cos(pitch / 180.0F * 3.1415927F);
        double dzz = Mth.cos(yaw / 180.0F * 3.1415927F) * Mth.cos(pitch / 180.0F * 3.1415927F);
        double dyy = -Mth.sin(pitch / 180.0F * 3.1415927F);
        // The heading already has length 1 in exact math, so this division only removes float
        // rounding.
        float power = Mth.sqrt((float) (dxx * dxx + dyy * dyy + dzz * dzz));
        double speed = 0.0075F;
        // The random sign leaves the symmetric Gaussian unchanged; the noise has a spread of
        // 0.0075 * 15 = 0.1125 before speedScale.
        vx = (dxx / power + random.nextGaussian() * (random.nextBoolean() ? -1 : 1) * speed * 15D) * speedScale;
        vy = (dyy / power + random.nextGaussian() * (random.nextBoolean() ? -1 : 1) * speed * 15D) * speedScale;
        vz = (dzz / power + random.nextGaussian() * (random.nextBoolean() ? -1 : 1) * speed * 15D) * speedScale;
    }

    public void targetMissing(float gravity) {
        deathTimer++;
        vy -= gravity / 2.0F;
        // deathTimer is never reset in this class, so alpha reaches 0 at 50 calls and alive turns
        // false on call 51.
        if (deathTimer > 50) {
            alive = false;
        }
    }

    /**
     * wrapDegrees takes the shorter way round; angle 170, target -170 and turn 5 give a difference
     * of 20, clamped to 5, so the result is 175.
     */
    public static float rotate(float angle, float target, float turn) {
        float adjusted = Mth.wrapDegrees(target - angle);
        if (adjusted > turn) {
            adjusted = turn;
        }
        if (adjusted < -turn) {
            adjusted = -turn;
        }
        return angle + adjusted;
    }

    /**
     * Cycles through sprite indices 7 to 14 every 8 ticks.
     */
    public static int sprite(int age) {
        return 7 + age % 8;
    }

    public static float radius(int age, float scale) {
        // The radius pulses between 0.75 and 1.25 times 0.1 * scale, with a period of about 19
        // ticks.
        return 0.1F * scale * (Mth.sin(age / 3.0F) * 0.25F + 1.0F);
    }

    public float alpha() {
        return (50.0F - deathTimer) / 50.0F;
    }
}
