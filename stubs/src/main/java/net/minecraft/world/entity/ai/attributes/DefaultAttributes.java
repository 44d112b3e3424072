// Stand-in for net.minecraft.world.entity.ai.attributes.DefaultAttributes (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * The attribute suppliers per entity type, as put by {@code EntityAttributeCreationEvent} (and by vanilla code for
 * vanilla types). A living type with none gets every registered attribute at its default value.
 */
public class DefaultAttributes {
    public static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    public static AttributeSupplier fallback;

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        return supplier != null ? supplier : fallback();
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }

    public static AttributeSupplier fallback() {
        if (fallback == null) {
            Attributes.bootstrap();
            AttributeSupplier.Builder builder = AttributeSupplier.builder();
            for (Holder<Attribute> attribute : BuiltInRegistries.ATTRIBUTE.holders().toList()) builder.add(attribute);
            fallback = builder.build();
        }
        return fallback;
    }
}
