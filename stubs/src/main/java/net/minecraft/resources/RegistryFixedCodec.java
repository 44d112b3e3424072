// Stand-in for net.minecraft.resources.RegistryFixedCodec (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;

import java.util.Optional;

/** A registry entry written only as its id; reading needs registry ops. */
public class RegistryFixedCodec<E> implements Codec<Holder<E>> {
    public ResourceKey<? extends Registry<E>> registryKey;

    public RegistryFixedCodec(ResourceKey<? extends Registry<E>> registryKey) {
        this.registryKey = registryKey;
    }

    public static <E> RegistryFixedCodec<E> create(ResourceKey<? extends Registry<E>> registryKey) {
        return new RegistryFixedCodec<>(registryKey);
    }

    @Override
    public <T> DataResult<T> encode(Holder<E> input, DynamicOps<T> ops, T prefix) {
        // This stub writes the id with any ops. The game gives an error unless the ops are
        // registry ops that own this registry and the holder belongs to them.
        return input.unwrapKey().map(k -> ResourceLocation.CODEC.encode(k.location(), ops, prefix))
                .orElseGet(() -> DataResult.error(() -> "Elements from registry " + registryKey.location() + " can't be serialized to a value"));
    }

    @Override
    public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
        if (!(ops instanceof RegistryOps<T> registryOps)) {
            return DataResult.error(() -> "Can't access registry " + registryKey.location());
        }
        Optional<HolderGetter<E>> getter = registryOps.getter(registryKey);
        if (getter.isEmpty()) {
            return DataResult.error(() -> "Registry does not exist: " + registryKey.location());
        }
        return ResourceLocation.CODEC.decode(ops, input).flatMap(p -> {
            ResourceKey<E> key = ResourceKey.create(registryKey, p.getFirst());
            return getter.get().get(key).<DataResult<Pair<Holder<E>, T>>>map(h -> DataResult.success(Pair.of(h, p.getSecond())))
                    .orElseGet(() -> DataResult.error(() -> "Failed to get element " + key));
        });
    }
}
