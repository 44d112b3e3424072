// Stand-in for net.neoforged.neoforge.capabilities.EntityCapability (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A capability of entities, answered by the providers registered for the entity's type. */
public class EntityCapability<T, C> extends BaseCapability<T, C> {
    public Map<EntityType<?>, List<ICapabilityProvider<Entity, C, T>>> providers = new HashMap<>();

    protected EntityCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        super(name, typeClass, contextClass);
    }

    /**
     * Each call makes a new capability; NeoForge returns the existing one for an equal name, type
     * class and context class.
     */
    public static <T, C> EntityCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return new EntityCapability<>(name, typeClass, contextClass);
    }

    public static <T> EntityCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    public static <T> EntityCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    @Nullable
    public T getCapability(Entity entity, C context) {
        List<ICapabilityProvider<Entity, C, T>> list = providers.get(entity.getType());
        if (list != null) {
            for (ICapabilityProvider<Entity, C, T> provider : list) {
                T result = provider.getCapability(entity, context);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity> void register(EntityType<E> type, ICapabilityProvider<? super E, C, T> provider) {
        providers.computeIfAbsent(type, t -> new ArrayList<>())
                .add((entity, context) -> ((ICapabilityProvider<E, C, T>) provider).getCapability((E) entity, context));
    }
}
