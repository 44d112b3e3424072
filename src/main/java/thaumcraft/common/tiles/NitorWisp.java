/*
 * Simulates one nitor wisp particle that starts at the centre of a block, 0.5 on each axis, and
 * drifts toward a horizontal target while gravity and drag act on it. The constructor derives
 * size, colour, lifetime and the horizontal speed needed to cover the distance in that lifetime.
 * Each tick saves the previous position, applies gravity, lets a Movement strategy move the wisp
 * and report ground contact, then damps the velocity. radius() shrinks with age.
 */
package thaumcraft.common.tiles;

import java.util.random.RandomGenerator;

/** Particle physics for a nitor wisp. */
public final class NitorWisp {
    public double x, y, z, previousX, previousY, previousZ = 0.5, dx, dy, dz;
    public final float red, green, blue, scale, gravity;
    public final int lifetime;
    public int age;

    public NitorWisp(RandomGenerator random, double targetX, double targetZ, float size, int type, float gravity) {
        previousY = 0.5;
        previousX = 0.5;
        z = 0.5;
        y = 0.5;
        x = 0.5;
        this.gravity = gravity;
        this.scale = (random.nextFloat() * 0.5F + 0.5F) * 2.0F * size;
        // Lifetime is 36 divided by a factor in [0.7, 1.0), so it falls between 36 and 51 ticks.
        lifetime = (int) (36D / (Math.random() * 0.3D + 0.7D));
        if (type == 4) {
            red = 0.7F + random.nextFloat() * 0.3F;
            green = 0.2F;
            blue = 0.2F;
        } else if (type == 5) {
            red = random.nextFloat() * 0.1F;
            green = random.nextFloat() * 0.1F;
            blue = random.nextFloat() * 0.1F;
        } else {
            red = 0.5F + random.nextFloat() * 0.3F;
            green = 0.5F + random.nextFloat() * 0.3F;
            blue = 0.2F;
        }
        // Spreads the offset evenly over the lifetime: with targetX 4.1 and lifetime 36, dx starts
        // at 0.1, though drag slows it each tick.
        this.dx = (targetX - x) / lifetime;
        this.dz = (targetZ - z) / lifetime;
    }

    public boolean tick() {
        // Default movement applies the velocity directly and never reports ground contact.
        return tick(w -> {
            w.x += w.dx;
            w.y += w.dy;
            w.z += w.dz;
            return false;
        });
    }

    /** Advances one tick; returns false once the wisp has outlived its lifetime. */
    public boolean tick(Movement movement) {
        // Saved before the expiry check, so an expired wisp keeps previous equal to current.
        previousX = x;
        previousY = y;
        previousZ = z;
        if (age++ >= lifetime) return false;
        dy -= 0.04D * gravity;
        boolean onGround = movement.move(this);
        dx *= 0.9800000190734863D;
        dy *= 0.9800000190734863D;
        dz *= 0.9800000190734863D;
        if (onGround) {
            // Ground contact adds horizontal friction on top of the 0.98 drag.
            dx *= 0.699999988079071D;
            dz *= 0.699999988079071D;
        }
        return true;
    }

    public float radius() {
        // Falls linearly from half the scale at age 0 to zero at age equal to lifetime.
        return 0.5F * scale * ((float) lifetime - age) / lifetime;
    }

    public interface Movement {
        boolean move(NitorWisp wisp);
    }
}
