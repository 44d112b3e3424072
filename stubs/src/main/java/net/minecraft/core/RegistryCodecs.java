// Stand-in for net.minecraft.core.RegistryCodecs (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Codecs for sets of registry entries: {@code "#ns:tag"}, one id, or a list of ids (or inline values). */
public class RegistryCodecs {
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey) {
        return homogeneousList(registryKey, false);
    }

    /**
     * forceList is ignored: encoding here always writes a list. Minecraft writes a one-entry set
     * bare unless forceList is true, and with forceList it rejects a bare entry on decode.
     */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey, boolean forceList) {
        return new HolderSetCodec<>(registryKey, null);
    }

    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) {
        return homogeneousList(registryKey, elementCodec, false);
    }

    /**
     * forceList is ignored here too, as in the overload above.
     */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec,
            boolean forceList) {
        return new HolderSetCodec<>(registryKey, elementCodec);
    }

    /** Reads and writes holder sets; tags need registry ops. */
    public static class HolderSetCodec<E> implements Codec<HolderSet<E>> {
        public ResourceKey<? extends Registry<E>> registryKey;
        public Codec<Holder<E>> elementCodec;

        HolderSetCodec(ResourceKey<? extends Registry<E>> registryKey, Codec<E> element) {
            this.registryKey = registryKey;
            this.elementCodec = element == null ? net.minecraft.resources.RegistryFixedCodec.create(registryKey)
                    : RegistryFileCodec.create(registryKey, element);
        }

        @Override
        public <T> DataResult<Pair<HolderSet<E>, T>> decode(DynamicOps<T> ops, T input) {
            Optional<String> s = ops.getStringValue(input).result();
            if (s.isPresent() && s.get().startsWith("#")) {
                if (!(ops instanceof RegistryOps<T> registryOps)) {
                    return DataResult.error(() -> "Tags need registry ops: " + s.get());
                }
                TagKey<E> tag = TagKey.create(registryKey, net.minecraft.resources.ResourceLocation.parse(s.get().substring(1)));
                return registryOps.getter(registryKey).flatMap(g -> g.get(tag))
                        .<DataResult<Pair<HolderSet<E>, T>>>map(set -> DataResult.success(Pair.of(set, input)))
                        .orElseGet(() -> DataResult.error(() -> "Missing tag: '" + tag.location() + "' in '" + registryKey.location() + "'"));
            }
            Optional<java.util.stream.Stream<T>> list = ops.getStream(input).result();
            if (list.isPresent()) {
                List<Holder<E>> out = new ArrayList<>();
                List<String> errors = new ArrayList<>();
                list.get().forEach(t -> elementCodec.parse(ops, t).resultOrPartial(errors::add).ifPresent(out::add));
                return errors.isEmpty() ? DataResult.success(Pair.of(HolderSet.direct(out), input))
                        : DataResult.error(() -> String.join("; ", errors));
            }
            return elementCodec.parse(ops, input).map(h -> Pair.of(HolderSet.direct(List.of(h)), input));
        }

        @Override
        public <T> DataResult<T> encode(HolderSet<E> input, DynamicOps<T> ops, T prefix) {
            // The prefix argument is ignored and a new value is returned, whereas Mojang's codecs
            // merge their output into the prefix.
            Optional<TagKey<E>> tag = input.unwrapKey();
            if (tag.isPresent()) {
                return DataResult.success(ops.createString("#" + tag.get().location()));
            }
            // Unlike Minecraft, no check is made that the set belongs to the registries of the ops
            // before it is written.
            List<T> out = new ArrayList<>();
            for (Holder<E> h : input) {
                DataResult<T> r = elementCodec.encodeStart(ops, h);
                if (r.isError()) {
                    return DataResult.error(() -> r.error().get().message());
                }
                out.add(r.getOrThrow());
            }
            return DataResult.success(ops.createList(out.stream()));
        }
    }
}
