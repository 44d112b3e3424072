// Stand-in for net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Sets where entity types may spawn naturally (stored in SpawnPlacements). */
public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacementType placementType, Heightmap.Types heightmap,
                                            SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        SpawnPlacements.Data old = SpawnPlacements.DATA_BY_TYPE.get(entityType);
        if (old == null || operation == Operation.REPLACE) {
            SpawnPlacements.register(entityType, placementType, heightmap, predicate);
            return;
        }
        @SuppressWarnings("unchecked")
        SpawnPlacements.SpawnPredicate<T> previous = (SpawnPlacements.SpawnPredicate<T>) old.predicate();
        SpawnPlacements.SpawnPredicate<T> combined = operation == Operation.AND
                ? (t, l, s, p, r) -> previous.test(t, l, s, p, r) && predicate.test(t, l, s, p, r)
                : (t, l, s, p, r) -> previous.test(t, l, s, p, r) || predicate.test(t, l, s, p, r);
        SpawnPlacements.register(entityType, old.placement(), old.heightMap(), combined);
    }

    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        SpawnPlacements.Data old = SpawnPlacements.DATA_BY_TYPE.get(entityType);
        if (old == null) {
            throw new IllegalStateException("No spawn placement registered for " + entityType);
        }
        register(entityType, old.placement(), old.heightMap(), predicate, operation);
    }

    public enum Operation {
        OR, AND, REPLACE
    }
}
