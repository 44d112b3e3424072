// Stand-in for net.minecraft.core.MappedRegistry (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The stand-in's registry: entries in registration order, found by id, key, number or value. Tags are read from the
 * datapack ({@code data/<ns>/tags/<registry path>/}) on first use and again after later registrations.
 */
public class MappedRegistry<T> implements WritableRegistry<T> {
    public ResourceKey<? extends Registry<T>> key;
    public List<Holder.Reference<T>> byId = new ArrayList<>();
    public Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    public Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    public Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    public Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();
    public Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
    /** False until tags are bound from the datapack, and again whenever an entry is added. */
    public boolean tagsBound;
    public HolderLookup.RegistryLookup<T> lookup = new Lookup();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * The lifecycle argument is ignored here, whereas Minecraft keeps it as the registry's
     * lifecycle.
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Object lifecycle) {
        this(key);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value, RegistrationInfo info) {
        // Unlike Minecraft's register, this stub does not check whether the registry is frozen and
        // does not reject a value already registered under another key; registering one value
        // twice leaves byValue pointing at the later holder.
        if (byKey.containsKey(entryKey) && byKey.get(entryKey).isBound()) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.location());
        }
        Holder.Reference<T> ref = byKey.get(entryKey);
        if (ref == null) {
            ref = Holder.Reference.createStandAlone(lookup, entryKey);
        }
        ref.bindValue(value);
        byId.add(ref);
        byLocation.put(entryKey.location(), ref);
        byKey.put(entryKey, ref);
        byValue.put(value, ref);
        tagsBound = false;
        // As NeoForge's item registry callback: a block item becomes the item of its block(s).
        if (value instanceof net.minecraft.world.item.BlockItem blockItem) {
            blockItem.registerBlocks(net.minecraft.world.item.Item.BY_BLOCK, blockItem);
        }
        return ref;
    }

    /** A holder for a key that may be registered later (used while loading data, where entries refer to each other). */
    public Holder.Reference<T> getOrCreateHolderOrThrow(ResourceKey<T> entryKey) {
        // Despite its name this never throws here, whereas Minecraft's version throws once the
        // registry is frozen.
        return byKey.computeIfAbsent(entryKey, k -> Holder.Reference.createStandAlone(lookup, k));
    }

    @Override
    public boolean isEmpty() {
        return byId.isEmpty();
    }

    public Holder.Reference<T> find(ResourceLocation id) {
        if (id == null) {
            return null;
        }
        Holder.Reference<T> ref = byLocation.get(id);
        if (ref == null && aliases.containsKey(id)) {
            ref = byLocation.get(aliases.get(id));
        }
        return ref;
    }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().location();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? -1 : byId.indexOf(ref);
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : null;
    }

    @Override
    public T get(ResourceKey<T> entryKey) {
        return entryKey == null ? null : get(entryKey.location());
    }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> ref = find(id);
        return ref == null || !ref.isBound() ? null : ref.value();
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        Holder.Reference<T> ref = find(id);
        return ref != null && ref.isBound();
    }

    @Override
    public boolean containsKey(ResourceKey<T> entryKey) {
        return entryKey != null && containsKey(entryKey.location());
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return byId.stream().map(r -> r.key().location()).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return byId.stream().map(r -> (Map.Entry<ResourceKey<T>, T>) new AbstractMap.SimpleImmutableEntry<>(r.key(), r.value()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        return byId.stream().map(Holder.Reference::key).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public int size() {
        return byId.size();
    }

    @Override
    public Iterator<T> iterator() {
        return byId.stream().map(Holder.Reference::value).toList().iterator();
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(int id) {
        return id >= 0 && id < byId.size() ? Optional.of(byId.get(id)) : Optional.empty();
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        return entryKey == null ? Optional.empty() : getHolder(entryKey.location());
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        Holder.Reference<T> ref = find(id);
        return ref != null && ref.isBound() ? Optional.of(ref) : Optional.empty();
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> holders() {
        return List.copyOf(byId).stream();
    }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        ensureTags();
        return Optional.ofNullable(tags.get(tag));
    }

    @Override
    public HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) {
        ensureTags();
        return tags.computeIfAbsent(tag, t -> new HolderSet.Named<>(lookup, t));
    }

    @Override
    public Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags() {
        ensureTags();
        return List.copyOf(tags.values()).stream().map(s -> Pair.of(s.key(), s));
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return lookup;
    }

    @Override
    public void addAlias(ResourceLocation from, ResourceLocation to) {
        aliases.put(from, to);
    }

    /** Reads this registry's tags from the datapack unless they are bound and nothing was added since. */
    public void ensureTags() {
        if (!tagsBound) {
            tagsBound = true;
            bindTags(standin.TagLoader.load(this));
        }
    }

    /** Replaces every tag of this registry with the given members and tells each holder which tags it is in. */
    public void bindTags(Map<TagKey<T>, List<Holder<T>>> contents) {
        Map<Holder.Reference<T>, List<TagKey<T>>> perHolder = new IdentityHashMap<>();
        for (HolderSet.Named<T> set : tags.values()) {
            if (!contents.containsKey(set.key())) {
                set.bind(List.of());
            }
        }
        contents.forEach((tag, members) -> {
            tags.computeIfAbsent(tag, t -> new HolderSet.Named<>(lookup, t)).bind(members);
            for (Holder<T> h : members) {
                if (h instanceof Holder.Reference<T> ref) {
                    perHolder.computeIfAbsent(ref, r -> new ArrayList<>()).add(tag);
                }
            }
        });
        for (Holder.Reference<T> ref : byKey.values()) {
            Collection<TagKey<T>> in = perHolder.getOrDefault(ref, List.of());
            ref.bindTags(in);
        }
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }

    /** This registry seen as a lookup. */
    class Lookup implements HolderLookup.RegistryLookup<T> {
        @Override
        public ResourceKey<? extends Registry<? extends T>> key() {
            return key;
        }

        @Override
        public Stream<Holder.Reference<T>> listElements() {
            return holders();
        }

        @Override
        public Stream<HolderSet.Named<T>> listTags() {
            return getTags().map(Pair::getSecond);
        }

        @Override
        public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
            return getHolder(entryKey);
        }

        @Override
        public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
            return getTag(tag);
        }

        @Override
        public boolean canSerializeIn(HolderOwner<T> owner) {
            return true;
        }

        MappedRegistry<T> registry() {
            return MappedRegistry.this;
        }

        @Override
        public String toString() {
            return "Lookup[" + key.location() + "]";
        }
    }
}
