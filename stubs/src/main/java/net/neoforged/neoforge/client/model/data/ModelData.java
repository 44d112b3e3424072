// Stand-in for net.neoforged.neoforge.client.model.data.ModelData (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.client.model.data;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/** An immutable map from model properties to values. */
public class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());
    /**
     * This map, and the builder's map, are public only in this stub. NeoForge keeps them private,
     * so read values through get and has.
     */
    public final Map<ModelProperty<?>, Object> properties;

    public ModelData(Map<ModelProperty<?>, Object> properties) {
        this.properties = Collections.unmodifiableMap(properties);
    }

    public Set<ModelProperty<?>> getProperties() {
        return properties.keySet();
    }

    public boolean has(ModelProperty<?> property) {
        return properties.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) {
        return (T) properties.get(property);
    }

    public Builder derive() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder(null);
    }

    public static class Builder {
        public final Map<ModelProperty<?>, Object> properties = new IdentityHashMap<>();

        public Builder(ModelData parent) {
            if (parent != null) {
                properties.putAll(parent.properties);
            }
        }

        public <T> Builder with(ModelProperty<T> property, T value) {
            if (!property.test(value)) {
                throw new IllegalArgumentException("Value " + value + " is not valid for property " + property);
            }
            properties.put(property, value);
            return this;
        }

        public ModelData build() {
            return new ModelData(new IdentityHashMap<>(properties));
        }
    }
}
