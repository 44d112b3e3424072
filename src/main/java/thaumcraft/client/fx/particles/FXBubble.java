/*
 * Simulates one bubble particle. The constructor sets its start position, a random size and a
 * small random velocity whose vertical part is never negative. It also sets a lifetime counted in
 * ticks. tick then moves the bubble each frame, and froth switches it to a shorter phase that is
 * pulled downward; froth acts only through the fields that later ticks read.
 */
package thaumcraft.client.fx.particles;

import java.util.random.RandomGenerator;

public final class FXBubble {

    public double x;
    public double y;
    public double z;
    public double previousX;
    public double previousY;
    public double previousZ;
    public double dx;
    public double dy;
    public double dz;
    public double bubblespeed = 0.002D;
    public float red = 1.0F;
    public float green = 0.0F;
    public float blue = 0.5F;
    public float scale;
    public int remaining;
    public int particle = 16;
    public boolean dead;

    public FXBubble(double x, double y, double z, int age, RandomGenerator random) {
        previousX = x;
        this.x = x;
        previousY = y;
        this.y = y;
        previousZ = z;
        this.z = z;
        float size = (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
        scale = size * (random.nextFloat() * 0.3F + 0.2F);
        final double speed = 0.02D;
        dx = (random.nextDouble() * 2.0D - 1.0D) * speed;
        dy = random.nextDouble() * speed;
        dz = (random.nextDouble() * 2.0D - 1.0D) * speed;
        final double decay = 0.8D;
        // The divisor lies in [0.2, 1.0), so the lifetime is age + 2 plus between 8 and 40 ticks
        // before truncation; a roll of 0 gives age + 42.
        remaining = (int) (age + 2D + 8D / (random.nextDouble() * decay + 0.2D));
    }

    public void froth(RandomGenerator random, boolean large) {
        scale *= 0.75F;
        remaining = large ? 12 + random.nextInt(12) : 4 + random.nextInt(3);
        // A negative bubblespeed pulls dy down on every tick and also turns off the sideways drift
        // in tick.
        bubblespeed = large ? -0.005D : -0.001D;
        dx /= 5.0D;
        dy /= 10.0D;
        dz /= 5.0D;
    }

    public void tick(RandomGenerator random) {
        previousX = x;
        previousY = y;
        previousZ = z;
        // bubblespeed is added before damping, so with a steady value dy settles near bubblespeed
        // * 0.85 / 0.15.
        dy += bubblespeed;
        if (bubblespeed > 0.0D) {
            dx += (random.nextFloat() - random.nextFloat()) * 0.01F;
            dz += (random.nextFloat() - random.nextFloat()) * 0.01F;
        }
        x += dx;
        y += dy;
        z += dz;
        final float damping = 0.85F;
        dx *= damping;
        dy *= damping;
        dz *= damping;
        // remaining is tested before it is decremented, so the sprite index steps 16 to 19 over
        // the last three ticks and the bubble dies on the next tick.
        if (remaining-- <= 0) {
            dead = true;
        } else if (remaining <= 2) {
            particle++;
        }
    }
}
