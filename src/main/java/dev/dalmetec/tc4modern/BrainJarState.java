/*
 * Tracks the experience stored in a brain jar, with a soft cap of 2000, and a delay that pauses
 * collection after a release. absorb can push the total past the cap, and beginTick clamps it
 * back. collectThisTick counts the delay down and refuses collection until it reaches 0. Only the
 * experience is saved; load always clears the delay.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class BrainJarState {
    public static final int CAPACITY = 2_000;
    private int experience;
    private int eatDelay;

    public int experience() {
        return experience;
    }

    public int eatDelay() {
        return eatDelay;
    }

    public boolean canAttract() {
        return experience < CAPACITY && eatDelay == 0;
    }

    public void beginTick() {
        if (experience > CAPACITY) {
            experience = CAPACITY;
        }
    }

    public boolean collectThisTick() {
        if (eatDelay > 0) {
            eatDelay--;
            return false;
        }
        return experience < CAPACITY;
    }

    public void absorb(int orbValue) {
        experience += orbValue;
    }

    public int release(RandomSource random) {
        eatDelay = 40;
        // This takes a random amount from 0 to 63 that never exceeds the stored total. For
        // example, 10 XP gives nextInt(11), which is 0 to 10.
        int released = random.nextInt(Math.min(experience + 1, 64));
        experience -= released;
        return released;
    }

    public int comparatorSignal() {
        // Zero maps to 0 and any positive amount maps to 1 to 15. For example, 1000 XP gives
        // floor(7) + 1 = 8, and 2000 gives 15.
        return (int) Math.floor(experience / (float) CAPACITY * 14) + (experience > 0 ? 1 : 0);
    }

    public static Vec3 attraction(Vec3 center, Vec3 orb) {
        // Distance is measured in units of 7 blocks, so the squared force falls from 1 at the
        // centre to 0 at 7 blocks. An orb 3.5 blocks away gets 0.25, scaled by 0.15 horizontally
        // and 0.33 vertically.
        Vec3 delta = center.subtract(orb).scale(1.0 / 7.0);
        double distance = delta.length();
        double force = 1.0 - distance;
        if (force <= 0 || distance == 0) {
            return Vec3.ZERO;
        }
        force *= force;
        return new Vec3(delta.x / distance * force * 0.15, delta.y / distance * force * 0.33, delta.z / distance * force * 0.15);
    }

    public void load(CompoundTag tag) {
        experience = tag.getInt("XP");
        eatDelay = 0;
    }

    public void save(CompoundTag tag) {
        tag.putInt("XP", experience);
    }
}
