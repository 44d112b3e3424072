// Stand-in for net.minecraft.core.RegistryAccess (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Registries by registry key. A server's access holds the built-in registries and the data-driven ones read from the
 * datapack: see {@code standin.DataRegistries.load()}.
 */
public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new ImmutableRegistryAccess(Map.of()).freeze();

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> registryKey);

    Stream<RegistryEntry<?>> registries();

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return this.<E>registry(registryKey).orElseThrow(() -> new IllegalStateException("Missing registry: " + registryKey));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return this.<T>registry(registryKey).map(Registry::asLookup);
    }

    @Override
    default Stream<ResourceKey<? extends Registry<?>>> listRegistries() {
        return registries().map(RegistryEntry::key);
    }

    /**
     * Unlike Minecraft, this does not freeze the registries themselves, so they stay writable.
     */
    default Frozen freeze() {
        return new ImmutableRegistryAccess(registries()).freeze();
    }

    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new ImmutableRegistryAccess(List.copyOf((java.util.Collection<? extends Registry<?>>) registries.stream().toList())).freeze();
    }

    /** An access whose set of registries no longer changes. */
    interface Frozen extends RegistryAccess {
    }

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
        @SuppressWarnings("unchecked")
        static <T> RegistryEntry<T> of(Registry<?> registry) {
            Registry<T> r = (Registry<T>) registry;
            return new RegistryEntry<>(r.key(), r);
        }
    }

    /** Registries held in a map by their keys. */
    class ImmutableRegistryAccess implements RegistryAccess {
        /**
         * A public mutable map here, while Minecraft keeps the registries in an unmodifiable map.
         */
        public final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            for (Registry<?> r : registries) {
                this.registries.put(r.key(), r);
            }
        }

        public ImmutableRegistryAccess(Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> registries) {
            this.registries.putAll(registries);
        }

        public ImmutableRegistryAccess(Stream<RegistryEntry<?>> entries) {
            entries.forEach(e -> registries.put(e.key(), e.value()));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> registryKey) {
            return Optional.ofNullable((Registry<E>) registries.get(registryKey));
        }

        @Override
        public Stream<RegistryEntry<?>> registries() {
            return registries.values().stream().map(RegistryEntry::of);
        }

        /**
         * Minecraft freezes each registry and copies the entries into a new access; this view
         * reads through to this access's map, so later puts into it still show.
         */
        @Override
        public Frozen freeze() {
            ImmutableRegistryAccess self = this;
            return new Frozen() {
                @Override
                public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> registryKey) {
                    return self.registry(registryKey);
                }

                @Override
                public Stream<RegistryEntry<?>> registries() {
                    return self.registries();
                }

                @Override
                public Frozen freeze() {
                    return this;
                }
            };
        }
    }
}
