// Stand-in for net.neoforged.neoforge.registries.DeferredHolder (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.jetbrains.annotations.Nullable;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * A registry entry named by key before it is registered. It finds the entry in its registry (a built-in one, or the
 * running server's data-driven one) the first time it is used after registration; {@link #get()} throws until then.
 */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    /**
     * Both fields are public and can be reassigned in this stub, while NeoForge's DeferredHolder
     * keeps them non-public, so code that reads or sets them directly will not build against
     * NeoForge.
     */
    public ResourceKey<R> key;
    @Nullable
    public Holder<R> holder;

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceLocation registryName, ResourceLocation valueName) {
        return create(ResourceKey.createRegistryKey(registryName), valueName);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    /** The registry this entry belongs to, or null if there is none (yet). */
    @SuppressWarnings("unchecked")
    @Nullable
    protected Registry<R> getRegistry() {
        NeoForgeRegistries.init();
        Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.registry());
        if (registry == null) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                registry = server.registryAccess().registry((ResourceKey<? extends Registry<R>>) (ResourceKey<?>) key.registryKey()).orElse(null);
            }
        }
        return (Registry<R>) registry;
    }

    protected void bind(boolean throwOnMissing) {
        if (holder != null) {
            return;
        }
        Registry<R> registry = getRegistry();
        if (registry != null) {
            holder = registry.getHolder(key).filter(Holder::isBound).orElse(null);
        } else if (throwOnMissing) {
            throw new IllegalStateException("Registry not present for " + this + ": " + key.registry());
        }
    }

    /** The registered value; throws if it is not registered yet. */
    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        bind(true);
        if (holder == null) {
            throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return (T) holder.value();
    }

    @Override
    public R value() {
        return get();
    }

    @Nullable
    public Holder<R> getDelegate() {
        bind(false);
        return holder;
    }

    public Optional<T> asOptional() {
        return isBound() ? Optional.of(get()) : Optional.empty();
    }

    public ResourceLocation getId() {
        return key.location();
    }

    @Override
    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public boolean isBound() {
        bind(false);
        return holder != null && holder.isBound();
    }

    @Override
    public boolean is(ResourceLocation id) {
        return id.equals(key.location());
    }

    @Override
    public boolean is(ResourceKey<R> resourceKey) {
        return resourceKey.equals(key);
    }

    @Override
    public boolean is(TagKey<R> tagKey) {
        bind(false);
        return holder != null && holder.is(tagKey);
    }

    @Override
    public Stream<TagKey<R>> tags() {
        bind(false);
        return holder != null ? holder.tags() : Stream.empty();
    }

    @Override
    public Kind kind() {
        return Kind.REFERENCE;
    }

    @Override
    public String getRegisteredName() {
        return key.location().toString();
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof Holder<?> h && h.kind() == Kind.REFERENCE && h.unwrapKey().map(key::equals).orElse(false);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
