// Stand-in for net.neoforged.neoforge.attachment.AttachmentType (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import org.jetbrains.annotations.Nullable;

import java.util.function.Function;
import java.util.function.Supplier;

/** A kind of data attached to holders: how to make its default value, and whether it is saved and copied on death. */
public class AttachmentType<T> {
    public Function<IAttachmentHolder, T> defaultValueSupplier;
    @Nullable
    public Codec<T> serializer;
    public boolean copyOnDeath;

    protected AttachmentType(Builder<T> builder) {
        this.defaultValueSupplier = builder.defaultValueSupplier;
        this.serializer = builder.serializer;
        this.copyOnDeath = builder.copyOnDeath;
    }

    /** A new default value for the holder. */
    public T createDefault(IAttachmentHolder holder) {
        return defaultValueSupplier.apply(holder);
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValueSupplier) {
        return builder(holder -> defaultValueSupplier.get());
    }

    public static <T> Builder<T> builder(Function<IAttachmentHolder, T> defaultValueConstructor) {
        return new Builder<>(defaultValueConstructor);
    }

    public static <T> AttachmentType<T> serializable(Supplier<T> defaultValueSupplier) {
        return builder(defaultValueSupplier).build();
    }

    public static class Builder<T> {
        public Function<IAttachmentHolder, T> defaultValueSupplier;
        @Nullable
        public Codec<T> serializer;
        public boolean copyOnDeath;

        protected Builder(Function<IAttachmentHolder, T> defaultValueSupplier) {
            this.defaultValueSupplier = defaultValueSupplier;
        }

        public Builder<T> serialize(Codec<T> codec) {
            this.serializer = codec;
            return this;
        }

        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
