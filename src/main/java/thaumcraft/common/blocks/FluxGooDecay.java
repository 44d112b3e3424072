/*
 * Ages one flux goo cell by its metadata. Levels 2 to 5 under air call slime with 1 at a 1-in-25
 * chance. Level 6 and up under air call slime with 2 at 1 in 25, or else taint at 1 in 50 if
 * allowed. Otherwise, at 1 in 30, the goo shrinks and is removed at level 0.
 */
package thaumcraft.common.blocks;

import java.util.random.RandomGenerator;

public final class FluxGooDecay {
    public interface World {
        int metadata();
        boolean airAbove();
        void remove();
        void slime(int metadata);
        void taint();
        void decrement();
        void gasAbove();
    }

    public static void tick(World world, boolean taintFromFlux, RandomGenerator random) {
        int meta = world.metadata();
        // The roll is part of this test, so levels 2 to 5 that fail it still reach the shrink
        // branch, while level 6 and up under air never shrink.
        if (meta >= 2 && meta < 6 && world.airAbove() && random.nextInt(25) == 0) {
            world.remove();
            world.slime(1);
        } else if (meta >= 6 && world.airAbove()) {
            if (random.nextInt(25) == 0) {
                world.remove();
                world.slime(2);
            } else if (taintFromFlux && random.nextInt(50) == 0) {
                world.taint();
            }
        } else if (random.nextInt(30) == 0) {
            if (meta == 0) {
                world.remove();
            } else {
                world.decrement();
                // Gas needs a coin flip and air above, checked after the decrement.
                if (random.nextBoolean() && world.airAbove()) {
                    world.gasAbove();
                }
            }
        }
    }

    private FluxGooDecay() {
    }
}
