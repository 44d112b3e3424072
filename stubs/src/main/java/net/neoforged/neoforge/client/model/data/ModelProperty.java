// Stand-in for net.neoforged.neoforge.client.model.data.ModelProperty (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.client.model.data;

import java.util.function.Predicate;

/** A key for a value in {@link ModelData}; the predicate checks values put under it. */
public class ModelProperty<T> implements Predicate<T> {
    public final Predicate<T> predicate;

    public ModelProperty() {
        this(value -> true);
    }

    public ModelProperty(Predicate<T> predicate) {
        this.predicate = predicate;
    }

    @Override
    public boolean test(T value) {
        return predicate.test(value);
    }
}
