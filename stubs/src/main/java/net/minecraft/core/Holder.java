// Stand-in for net.minecraft.core.Holder (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.core;

import com.mojang.datafixers.util.Either;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * A value, either bare ({@link Direct}) or an entry of a registry ({@link Reference}) that knows its key and tags.
 * Only {@link #value()} is abstract here, so that other holders (such as NeoForge's deferred ones) can implement it.
 */
public interface Holder<T> {
    T value();

    default boolean isBound() {
        return true;
    }

    /** The key of a registry entry, empty for a direct holder. */
    default Optional<ResourceKey<T>> unwrapKey() {
        return Optional.empty();
    }

    default Either<ResourceKey<T>, T> unwrap() {
        Optional<ResourceKey<T>> key = unwrapKey();
        return key.isPresent() ? Either.left(key.get()) : Either.right(value());
    }

    /** The tags this entry is in. */
    default Stream<TagKey<T>> tags() {
        return Stream.empty();
    }

    default boolean is(ResourceLocation location) {
        return unwrapKey().map(k -> k.location().equals(location)).orElse(false);
    }

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(key::equals).orElse(false);
    }

    default boolean is(Predicate<ResourceKey<T>> predicate) {
        return unwrapKey().map(predicate::test).orElse(false);
    }

    default boolean is(TagKey<T> tag) {
        return tags().anyMatch(tag::equals);
    }

    default boolean is(Holder<T> other) {
        Optional<ResourceKey<T>> key = unwrapKey();
        return key.isPresent() ? other.is(key.get()) : value() == other.value();
    }

    default Kind kind() {
        return unwrapKey().isPresent() ? Kind.REFERENCE : Kind.DIRECT;
    }

    /** The id as text, or {@code [unregistered]} for a direct holder. */
    default String getRegisteredName() {
        return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]");
    }

    /** NeoForge's shortcut for the key, or null. */
    default ResourceKey<T> getKey() {
        return unwrapKey().orElse(null);
    }

    default boolean canSerializeIn(HolderOwner<T> owner) {
        return true;
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    enum Kind {
        REFERENCE, DIRECT
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public String toString() {
            return "Direct{" + value + "}";
        }
    }

    /** A registry entry; its value and tags are bound by the registry that owns it. */
    class Reference<T> implements Holder<T> {
        public final HolderOwner<T> owner;
        public ResourceKey<T> key;
        public T value;
        public Set<TagKey<T>> tags = Set.of();

        public Reference(HolderOwner<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public static <T> Reference<T> createStandAlone(HolderOwner<T> owner, ResourceKey<T> key) {
            return new Reference<>(owner, key, null);
        }

        public static <T> Reference<T> createIntrusive(HolderOwner<T> owner, T value) {
            return new Reference<>(owner, null, value);
        }

        public ResourceKey<T> key() {
            if (key == null) {
                throw new IllegalStateException("Trying to access unbound value '" + value + "' from registry " + owner);
            }
            return key;
        }

        @Override
        public T value() {
            if (value == null) {
                throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner);
            }
            return value;
        }

        @Override
        public boolean isBound() {
            return key != null && value != null;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.ofNullable(key);
        }

        @Override
        public Stream<TagKey<T>> tags() {
            loadTags();
            return tags.stream();
        }

        @Override
        public boolean is(TagKey<T> tag) {
            loadTags();
            return tags.contains(tag);
        }

        /** A registry reads its tags from the datapack on first use. */
        public void loadTags() {
            if (owner instanceof MappedRegistry<?>.Lookup lookup) {
                lookup.registry().ensureTags();
            }
        }

        @Override
        public boolean canSerializeIn(HolderOwner<T> owner) {
            return this.owner.canSerializeIn(owner);
        }

        public void bindKey(ResourceKey<T> key) {
            this.key = key;
        }

        public void bindValue(T value) {
            this.value = value;
        }

        public void bindTags(Collection<TagKey<T>> tags) {
            this.tags = new HashSet<>(tags);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
