// Stand-in for net.minecraft.client.OptionInstance (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client;

import java.util.function.Consumer;

/** One option value with its default and an optional change callback. */
public class OptionInstance<T> {
    public final String caption;
    public final T initialValue;
    public T value;
    public final Consumer<T> onValueUpdate;

    public OptionInstance(String caption, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = caption;
        this.initialValue = initialValue;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public OptionInstance(String caption, T initialValue) {
        this(caption, initialValue, v -> {
        });
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        if (!java.util.Objects.equals(this.value, value)) {
            this.value = value;
            onValueUpdate.accept(value);
        }
    }

    @Override
    public String toString() {
        return caption;
    }
}
