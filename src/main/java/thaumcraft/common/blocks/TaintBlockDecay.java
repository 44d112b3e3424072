/*
 * Applies per-tick rules to taint blocks by metadata. Inside the target biome only metadata 0
 * acts: with swarmers allowed and air above, a 1-in-200 roll spawns a swarmer unless one is
 * nearby, and otherwise an encased block turns to goo. Outside the biome, metadata 0 turns to goo
 * at 1 in 20 and metadata 1 turns to dirt at 1 in 10.
 */
package thaumcraft.common.blocks;

import java.util.random.RandomGenerator;

public final class TaintBlockDecay {

    public interface World {
        void goo(int x, int y, int z);
        void dirt(int x, int y, int z);
    }

    public interface InfestedWorld extends World {
        boolean airAbove();
        boolean nearbySwarmer();
        boolean encased();
        void swarmer();
    }

    public static void insideTargetBiome(
            InfestedWorld world,
            int x, int y, int z,
            int metadata,
            boolean biomeSpawnsSwarmers,
            RandomGenerator random
    ) {
        if (metadata == 0) {
            if (biomeSpawnsSwarmers && world.airAbove() && random.nextInt(200) == 0) {
                if (!world.nearbySwarmer()) {
                    world.swarmer();
                }
            } else if (world.encased()) {
                world.goo(x, y, z);
            }
        }
    }

    public static void outsideTargetBiome(
            World world,
            int x, int y, int z,
            int metadata,
            RandomGenerator random
    ) {
        if (metadata == 0 && random.nextInt(20) == 0) {
            world.goo(x, y, z);
        } else if (metadata == 1 && random.nextInt(10) == 0) {
            world.dirt(x, y, z);
        }
    }

    private TaintBlockDecay() {
    }
}
