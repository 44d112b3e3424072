// Stand-in for net.minecraft.world.level.block.state.StateHolder (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.state.properties.Property;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** One combination of property values of an owner; its neighbours (one value changed) are found through its definition. */
public abstract class StateHolder<O, S> {
    /**
     * Both fields are public and writable here; the game keeps the owner protected final and the
     * values private final.
     */
    public O owner;
    public Map<Property<?>, Comparable<?>> values;
    /** All states of the owner by their values; set by {@link StateDefinition} once every state exists. */
    public Map<Map<Property<?>, Comparable<?>>, S> allStates;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public <T extends Comparable<T>> boolean hasProperty(Property<T> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        return v == null ? Optional.empty() : Optional.of(property.getValueClass().cast(v));
    }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        Comparable<?> old = values.get(property);
        if (old == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (old.equals(value)) {
            return self();
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        // Finds the neighbour by copying the whole value map, changing one entry and reading
        // allStates, so allStates must already be set; the game instead reads a neighbour lookup
        // built for each state, with the same result.
        Map<Property<?>, Comparable<?>> key = new HashMap<>(values);
        key.put(property, value);
        return allStates.get(key);
    }

    public <T extends Comparable<T>, V extends T> S trySetValue(Property<T> property, V value) {
        return hasProperty(property) ? setValue(property, value) : self();
    }

    public <T extends Comparable<T>> S cycle(Property<T> property) {
        List<T> possible = List.copyOf(property.getPossibleValues());
        T current = getValue(property);
        return setValue(property, possible.get((possible.indexOf(current) + 1) % possible.size()));
    }

    @SuppressWarnings("unchecked")
    protected S self() {
        return (S) this;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(owner));
        if (!values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                Property p = e.getKey();
                sb.append(p.getName()).append('=').append(p.getName(e.getValue()));
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
