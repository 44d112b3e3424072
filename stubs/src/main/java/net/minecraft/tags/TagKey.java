// Stand-in for net.minecraft.tags.TagKey (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.tags;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Optional;

/** The name of a tag of one registry; members are read from {@code data/<ns>/tags/<registry path>/<path>.json}. */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    /**
     * Each call builds a new record here. Minecraft interns tag keys, so equal keys there are also
     * the same object. Here only equals and hashCode match, and an identity check between two
     * separately created keys is false.
     */
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    public static <T> Codec<TagKey<T>> codec(ResourceKey<? extends Registry<T>> registry) {
        return ResourceLocation.CODEC.xmap(l -> create(registry, l), TagKey::location);
    }

    /** The codec for {@code #ns:path} strings. */
    public static <T> Codec<TagKey<T>> hashedCodec(ResourceKey<? extends Registry<T>> registry) {
        return Codec.STRING.comapFlatMap(s -> s.startsWith("#")
                        ? com.mojang.serialization.DataResult.success(create(registry, ResourceLocation.parse(s.substring(1))))
                        : com.mojang.serialization.DataResult.error(() -> "Not a tag id: " + s),
                t -> "#" + t.location());
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> registryKey) {
        return registry.equals(registryKey);
    }

    @SuppressWarnings("unchecked")
    public <E> Optional<TagKey<E>> cast(ResourceKey<? extends Registry<E>> registryKey) {
        return isFor(registryKey) ? Optional.of((TagKey<E>) this) : Optional.empty();
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.location() + " / " + location + "]";
    }
}
