// Stand-in for net.minecraft.resources.RegistryFileCodec (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderOwner;
import net.minecraft.core.Registry;

import java.util.Optional;

/**
 * A holder written as its id ({@code "ns:path"}) when the ops know the registry, else inline through the element codec.
 * Reading an id needs registry ops; an inline value gives a direct holder.
 */
public class RegistryFileCodec<E> implements Codec<Holder<E>> {
    public ResourceKey<? extends Registry<E>> registryKey;
    public Codec<E> elementCodec;
    public boolean allowInline;

    public RegistryFileCodec(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec, boolean allowInline) {
        this.registryKey = registryKey;
        this.elementCodec = elementCodec;
        this.allowInline = allowInline;
    }

    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) {
        return create(registryKey, elementCodec, true);
    }

    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec, boolean allowInline) {
        return new RegistryFileCodec<>(registryKey, elementCodec, allowInline);
    }

    @Override
    public <T> DataResult<T> encode(Holder<E> input, DynamicOps<T> ops, T prefix) {
        if (ops instanceof RegistryOps<T> registryOps) {
            Optional<HolderOwner<E>> owner = registryOps.owner(registryKey);
            // Unlike the game, this stub writes the id here without checking that the holder
            // belongs to the current registry set.
            if (owner.isPresent() && input.unwrapKey().isPresent()) {
                return ResourceLocation.CODEC.encode(input.unwrapKey().get().location(), ops, prefix);
            }
        }
        // The game writes the element inline whenever the ops do not know the registry; this stub
        // writes a keyed holder as its id instead.
        if (input.unwrapKey().isPresent() && !(ops instanceof RegistryOps)) {
            return ResourceLocation.CODEC.encode(input.unwrapKey().get().location(), ops, prefix);
        }
        // The game ignores allowInline when encoding; this stub fails here for an inline element.
        if (!allowInline) {
            return DataResult.error(() -> "Can't inline element " + input + " of " + registryKey.location());
        }
        return elementCodec.encode(input.value(), ops, prefix);
    }

    @Override
    public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
        if (ops instanceof RegistryOps<T> registryOps) {
            Optional<HolderGetter<E>> getter = registryOps.getter(registryKey);
            if (getter.isEmpty()) {
                return DataResult.error(() -> "Registry does not exist: " + registryKey.location());
            }
            DataResult<Pair<ResourceLocation, T>> id = ResourceLocation.CODEC.decode(ops, input);
            if (id.isSuccess()) {
                ResourceLocation location = id.getOrThrow().getFirst();
                ResourceKey<E> key = ResourceKey.create(registryKey, location);
                return getter.get().get(key).<DataResult<Pair<Holder<E>, T>>>map(h -> DataResult.success(Pair.of(h, input)))
                        .orElseGet(() -> DataResult.error(() -> "Failed to get element " + key));
            }
            if (!allowInline) {
                return DataResult.error(() -> "Inline definitions not allowed here");
            }
        }
        return elementCodec.decode(ops, input).map(p -> p.mapFirst(Holder::direct));
    }

    @Override
    public String toString() {
        return "RegistryFileCodec[" + registryKey.location() + " " + elementCodec + "]";
    }
}
