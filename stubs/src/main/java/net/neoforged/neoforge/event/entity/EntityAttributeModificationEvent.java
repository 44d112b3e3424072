// Stand-in for net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds attributes to existing entity types' sets. The launcher builds one builder per type from its current set, posts
 * this event, then stores the rebuilt sets.
 */
public class EntityAttributeModificationEvent extends Event implements IModBusEvent {
    /**
     * Both fields are public and writable in this stub, while NeoForge keeps them private. The map
     * is a new LinkedHashMap, but it holds the same builder objects as the caller's map, so add()
     * still changes the sets the launcher rebuilds.
     */
    public Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> entityAttributes;
    public List<EntityType<? extends LivingEntity>> entityTypes;

    public EntityAttributeModificationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> entityAttributes) {
        this.entityAttributes = new LinkedHashMap<>(entityAttributes);
        this.entityTypes = new ArrayList<>(entityAttributes.keySet());
    }

    public void add(EntityType<? extends LivingEntity> entityType, Holder<Attribute> attribute, double value) {
        AttributeSupplier.Builder builder = entityAttributes.get(entityType);
        if (builder == null) {
            throw new IllegalStateException("Tried to add attribute to an entity type without attributes: " + entityType);
        }
        builder.add(attribute, value);
    }

    public void add(EntityType<? extends LivingEntity> entityType, Holder<Attribute> attribute) {
        add(entityType, attribute, attribute.value().getDefaultValue());
    }

    public boolean has(EntityType<? extends LivingEntity> entityType, Holder<Attribute> attribute) {
        AttributeSupplier.Builder builder = entityAttributes.get(entityType);
        return builder != null && builder.hasAttribute(attribute);
    }

    public List<EntityType<? extends LivingEntity>> getTypes() {
        return entityTypes;
    }
}
