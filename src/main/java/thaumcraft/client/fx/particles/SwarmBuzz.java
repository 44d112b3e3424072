/*
 * Limits swarm buzz sounds: on a 1-in-50 roll with the player in range, a buzz plays with a value
 * from 0.5 to 0.9 and its expiry time is recorded.
 */
package thaumcraft.client.fx.particles;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.random.RandomGenerator;

public final class SwarmBuzz {

    private static final ArrayList<Long> BUZZCOUNT = new ArrayList<>();

    private SwarmBuzz() {
    }

    public static void tick(RandomGenerator random, BooleanSupplier playerInRange, DoubleConsumer playBuzz) {
        if (BUZZCOUNT.size() < 3 && random.nextInt(50) == 0 && playerInRange.getAsBoolean()) {
            playBuzz.accept(0.5F + random.nextFloat() * 0.4F);
            BUZZCOUNT.add(System.nanoTime() + 1_500_000L);
        }
        // The static list is shared by every caller; entries are dropped only while three are
        // held, one per tick, oldest first, 1.5 ms after being recorded.
        if (BUZZCOUNT.size() >= 3 && BUZZCOUNT.get(0) < System.nanoTime()) {
            BUZZCOUNT.remove(0);
        }
    }
}
