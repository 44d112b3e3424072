package thaumcraft.client.fx.particles;

import java.util.random.RandomGenerator;

public final class AlumentumSparkle {

    public final float scale;
    public final float red;
    public final float green;
    public final float blue;
    public int age = 0;

    public AlumentumSparkle(RandomGenerator random) {
        // size lies in [1, 2), so scale lies in [1.5, 3).
        float size = (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
        this.scale = size * 1.5F;
        this.red = 0.8F + random.nextFloat() * 0.2F;
        this.green = 0.8F + random.nextFloat() * 0.2F;
        this.blue = 0.8F + random.nextFloat() * 0.2F;
    }

    /** @return true while the particle is still alive. */
    public boolean tick() {
        // The old age is compared, so this is true for ages 0 to 17, which is 18 ticks.
        return age++ < 18;
    }

    /** Particle radius for rendering. */
    public float radius() {
        // Shrinks linearly from 19/18 of full size at age 0 to 1/18 at age 18.
        return 0.1F * scale * (18 - age + 1) / 18.0F;
    }

    /** The particle sheet U coordinate for the current animation frame. */
    public float u() {
        // Steps through frames 0 to 3, one every 6 ticks. The added 16 does not change the value
        // mod 4.
        return (16 + age / 6) % 4 / 16.0F;
    }
}
