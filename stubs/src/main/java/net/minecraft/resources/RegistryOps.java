// Stand-in for net.minecraft.resources.RegistryOps (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderOwner;
import net.minecraft.core.Registry;

import java.util.Optional;

/** Ops that also know registries, so that codecs can read {@code "ns:id"} references as holders. */
public class RegistryOps<T> extends DelegatingOps<T> {
    public RegistryInfoLookup lookupProvider;

    public RegistryOps(DynamicOps<T> delegate, RegistryInfoLookup lookupProvider) {
        super(delegate);
        this.lookupProvider = lookupProvider;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return create(delegate, new RegistryInfoLookup() {
            @Override
            public <E> Optional<RegistryInfo<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                return registries.<E>lookup(key).map(l -> new RegistryInfo<>(l, l));
            }
        });
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, RegistryInfoLookup lookup) {
        return new RegistryOps<>(delegate instanceof RegistryOps<T> r ? r.delegate : delegate, lookup);
    }

    public <U> RegistryOps<U> withParent(DynamicOps<U> parent) {
        return parent == delegate ? (RegistryOps<U>) (RegistryOps<?>) this : create(parent, lookupProvider);
    }

    public <E> Optional<HolderOwner<E>> owner(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return lookupProvider.<E>lookup(registryKey).map(RegistryInfo::owner);
    }

    public <E> Optional<HolderGetter<E>> getter(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return lookupProvider.<E>lookup(registryKey).map(RegistryInfo::getter);
    }

    /** A record field that reads nothing and gives the getter of a registry from the ops. */
    public static <E, O> RecordCodecBuilder<O, HolderGetter<E>> retrieveGetter(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return RecordCodecBuilder.of(o -> null, new MapCodec<HolderGetter<E>>() {
            @Override
            public <T> DataResult<HolderGetter<E>> decode(DynamicOps<T> ops, MapLike<T> input) {
                return ops instanceof RegistryOps<T> r ? r.<E>getter(registryKey).map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown registry: " + registryKey))
                        : DataResult.error(() -> "Not a registry ops");
            }

            @Override
            public <T> RecordBuilder<T> encode(HolderGetter<E> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix;
            }
        });
    }

    /** A record field that reads nothing and gives one registry entry from the ops. */
    public static <E, O> RecordCodecBuilder<O, Holder.Reference<E>> retrieveElement(ResourceKey<E> key) {
        ResourceKey<Registry<E>> registryKey = ResourceKey.createRegistryKey(key.registry());
        return RecordCodecBuilder.of(o -> null, new MapCodec<Holder.Reference<E>>() {
            @Override
            public <T> DataResult<Holder.Reference<E>> decode(DynamicOps<T> ops, MapLike<T> input) {
                return ops instanceof RegistryOps<T> r ? r.<E>getter(registryKey).flatMap(g -> g.get(key)).map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Can't find value: " + key))
                        : DataResult.error(() -> "Not a registry ops");
            }

            @Override
            public <T> RecordBuilder<T> encode(Holder.Reference<E> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix;
            }
        });
    }

    /** Finds the owner and getter of a registry by key. */
    public interface RegistryInfoLookup {
        <E> Optional<RegistryInfo<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);
    }

    /**
     * The game's record also carries the lifecycle of the elements; this stub has only the owner
     * and the getter.
     */
    public record RegistryInfo<E>(HolderOwner<E> owner, HolderGetter<E> getter) {
    }
}
