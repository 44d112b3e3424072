// Stand-in for net.minecraft.world.entity.MobSpawnType (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL, CHUNK_GENERATION, SPAWNER, STRUCTURE, BREEDING, MOB_SUMMONED, JOCKEY, EVENT, CONVERSION, REINFORCEMENT, TRIGGERED, BUCKET, SPAWN_EGG, COMMAND, DISPENSER, PATROL, TRIAL_SPAWNER;

    public static boolean isSpawner(MobSpawnType type) {
        return type == SPAWNER || type == TRIAL_SPAWNER;
    }

    public static boolean ignoresLightRequirements(MobSpawnType type) {
        return type == TRIAL_SPAWNER;
    }
}
