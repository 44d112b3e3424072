// Part of the stand-in host (not Minecraft or NeoForge code): builds a server's registry access, as the game's
// registry data loader does when a world loads: the built-in registries plus the data-driven ones.
package standin;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.Lifecycle;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Builds the registry access of a server: every built-in registry, plus one registry per data-driven kind filled with
 * (1) the vanilla entries from that kind's bootstrap method, if its class is there (for example
 * {@code DamageTypes.bootstrap}), then (2) every {@code data/<ns>/<registry path>/<id>.json} of the datapack, decoded
 * with the value class's {@code DIRECT_CODEC} (a file replaces a vanilla entry of the same id). Tags of all registries
 * are then read from the datapack. Decoding errors are printed and the entry is left out, so that one bad file does not
 * stop the start.
 */
public final class DataRegistries {
    public DataRegistries() {
    }

    /** One data-driven registry: the class holding its codec, and the class holding its vanilla bootstrap (both may be absent). */
    public record Spec(ResourceLocation id, String valueClass, String codecField, String bootstrapClass) {
        ResourceKey<Registry<Object>> key() {
            return ResourceKey.createRegistryKey(id);
        }
    }

    /** The data-driven registries, in the game's load order. */
    public static final List<Spec> SPECS = new ArrayList<>(List.of(
            spec("dimension_type", "net.minecraft.world.level.dimension.DimensionType", "DIRECT_CODEC", "net.minecraft.data.worldgen.DimensionTypes"),
            spec("worldgen/biome", "net.minecraft.world.level.biome.Biome", "DIRECT_CODEC", "net.minecraft.data.worldgen.biome.BiomeData"),
            spec("worldgen/configured_carver", "net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver", "DIRECT_CODEC",
                    "net.minecraft.data.worldgen.Carvers"),
            spec("worldgen/configured_feature", "net.minecraft.world.level.levelgen.feature.ConfiguredFeature", "DIRECT_CODEC",
                    "net.minecraft.data.worldgen.features.FeatureUtils"),
            spec("worldgen/placed_feature", "net.minecraft.world.level.levelgen.placement.PlacedFeature", "DIRECT_CODEC",
                    "net.minecraft.data.worldgen.placement.PlacementUtils"),
            spec("worldgen/structure", "net.minecraft.world.level.levelgen.structure.Structure", "DIRECT_CODEC",
                    "net.minecraft.data.worldgen.Structures"),
            spec("worldgen/structure_set", "net.minecraft.world.level.levelgen.structure.StructureSet", "DIRECT_CODEC",
                    "net.minecraft.data.worldgen.StructureSets"),
            spec("worldgen/processor_list", "net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType",
                    "DIRECT_CODEC", "net.minecraft.data.worldgen.ProcessorLists"),
            spec("worldgen/template_pool", "net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool", "DIRECT_CODEC",
                    "net.minecraft.data.worldgen.Pools"),
            spec("damage_type", "net.minecraft.world.damagesource.DamageType", "DIRECT_CODEC", "net.minecraft.world.damagesource.DamageTypes"),
            spec("enchantment", "net.minecraft.world.item.enchantment.Enchantment", "DIRECT_CODEC", null),
            spec("dimension", "net.minecraft.world.level.dimension.LevelStem", "CODEC", null),
            new Spec(ResourceLocation.fromNamespaceAndPath("neoforge", "biome_modifier"), "net.neoforged.neoforge.common.world.BiomeModifier",
                    "DIRECT_CODEC", null),
            new Spec(ResourceLocation.fromNamespaceAndPath("neoforge", "structure_modifier"),
                    "net.neoforged.neoforge.common.world.StructureModifier", "DIRECT_CODEC", null)));

    /** Registries filled by a stand-in helper instead of a codec (the enchantments, read by {@link EnchantmentData}). */
    public static final Map<ResourceLocation, Consumer<WritableRegistry<Object>>> FILLERS = new LinkedHashMap<>();

    static {
        FILLERS.put(Registries.ENCHANTMENT.location(), r -> EnchantmentData.fill(cast(r)));
    }

    public static Spec spec(String path, String valueClass, String codecField, String bootstrapClass) {
        return new Spec(ResourceLocation.withDefaultNamespace(path), valueClass, codecField, bootstrapClass);
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object o) {
        return (T) o;
    }

    /** The registry access of a new server: built-in registries, then the data-driven ones from bootstraps and the datapack. */
    public static RegistryAccess.Frozen load() {
        Build build = new Build(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        for (Spec spec : SPECS) {
            build.add(spec.key());
        }
        for (Spec spec : SPECS) {
            if (!FILLERS.containsKey(spec.id())) {
                runBootstrap(spec, build);
            }
        }
        for (Spec spec : SPECS) {
            Consumer<WritableRegistry<Object>> filler = FILLERS.get(spec.id());
            if (filler != null) {
                build.fillers.put(spec.key(), filler);
            } else {
                readJson(spec, build);
            }
        }
        build.finish();
        for (Registry<?> r : BuiltInRegistries.REGISTRY) {
            if (r instanceof MappedRegistry<?> m) {
                m.tagsBound = false;
                m.ensureTags();
            }
        }
        return build.access();
    }

    public static void runBootstrap(Spec spec, Build build) {
        if (spec.bootstrapClass() == null) {
            return;
        }
        Method method;
        try {
            Class<?> c = Class.forName(spec.bootstrapClass(), true, DataRegistries.class.getClassLoader());
            method = c.getDeclaredMethod("bootstrap", BootstrapContext.class);
            method.setAccessible(true);
        } catch (ReflectiveOperationException | LinkageError e) {
            return;
        }
        try {
            method.invoke(null, build.context(spec.key()));
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IllegalStateException("Vanilla bootstrap of " + spec.id() + " failed", cause);
        }
    }

    @SuppressWarnings("unchecked")
    public static Codec<Object> codec(Spec spec) {
        try {
            Class<?> c = Class.forName(spec.valueClass(), true, DataRegistries.class.getClassLoader());
            Field f = c.getField(spec.codecField());
            Object codec = f.get(null);
            if (codec instanceof Codec<?> plain) {
                return (Codec<Object>) plain;
            }
            if (codec instanceof com.mojang.serialization.MapCodec<?> map) {
                return (Codec<Object>) map.codec();
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
        return null;
    }

    /** Every {@code data/<ns>/<dir>/<path>.json} of the registry, decoded; files the bootstrap also made replace its entries. */
    public static void readJson(Spec spec, Build build) {
        String dir = Registries.elementsDirPath(spec.key());
        String head = "/" + dir + "/";
        List<String> files = new ArrayList<>();
        for (String path : TagLoader.dataFiles()) {
            int at = path.indexOf(head);
            if (path.startsWith("data/") && at > 5 && path.indexOf('/', 5) == at) {
                files.add(path);
            }
        }
        if (files.isEmpty()) {
            return;
        }
        Codec<Object> codec = codec(spec);
        if (codec == null) {
            System.err.println("standin: no " + spec.codecField() + " on " + spec.valueClass() + "; skipped " + files.size()
                    + " file(s) of " + spec.id());
            return;
        }
        MappedRegistry<Object> registry = build.registry(spec.key());
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, build.infos);
        for (String path : files) {
            int at = path.indexOf(head);
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(path.substring(5, at),
                    path.substring(at + head.length(), path.length() - ".json".length()));
            ResourceKey<Object> key = ResourceKey.create(spec.key(), id);
            registry.getOrCreateHolderOrThrow(key);
            JsonElement json = Resources.json(path);
            DataResult<Object> result = codec.parse(ops, json);
            if (result.isError()) {
                System.err.println("standin: " + path + ": " + result.error().get().message());
                continue;
            }
            build.pending.get(spec.key()).put(key, result.getOrThrow());
        }
    }

    /**
     * Registries being built: entries are collected first (so that they can refer to each other through holders that
     * are bound later), then registered in {@link #finish()}.
     */
    public static class Build {
        public RegistryAccess context;
        public Map<ResourceKey<? extends Registry<?>>, MappedRegistry<Object>> registries = new LinkedHashMap<>();
        public Map<ResourceKey<? extends Registry<?>>, Map<ResourceKey<Object>, Object>> pending = new LinkedHashMap<>();
        public Map<ResourceKey<? extends Registry<?>>, Consumer<WritableRegistry<Object>>> fillers = new LinkedHashMap<>();
        /** Getters that hand out holders for entries not yet registered, and tags not yet read. */
        public final RegistryOps.RegistryInfoLookup infos = new RegistryOps.RegistryInfoLookup() {
            @Override
            public <E> Optional<RegistryOps.RegistryInfo<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                MappedRegistry<Object> building = registries.get(key);
                if (building != null) {
                    HolderGetter<E> getter = cast(loadingGetter(building));
                    return Optional.of(new RegistryOps.RegistryInfo<>(cast(building.asLookup()), getter));
                }
                return context.<E>lookup(key).map(l -> new RegistryOps.RegistryInfo<>(l, l));
            }
        };

        public Build(RegistryAccess context) {
            this.context = context;
        }

        public void add(ResourceKey<? extends Registry<?>> key) {
            registries.computeIfAbsent(key, k -> new MappedRegistry<>(cast(k)));
            pending.computeIfAbsent(key, k -> new LinkedHashMap<>());
        }

        public MappedRegistry<Object> registry(ResourceKey<? extends Registry<?>> key) {
            return registries.get(key);
        }

        public static HolderGetter<Object> loadingGetter(MappedRegistry<Object> registry) {
            return new HolderGetter<>() {
                @Override
                public Optional<Holder.Reference<Object>> get(ResourceKey<Object> key) {
                    return Optional.of(registry.getOrCreateHolderOrThrow(key));
                }

                @Override
                public Optional<HolderSet.Named<Object>> get(TagKey<Object> tag) {
                    return Optional.of(registry.tags.computeIfAbsent(tag, t -> new HolderSet.Named<>(registry.asLookup(), t)));
                }
            };
        }

        /** The bootstrap context of one registry being built. */
        public <T> BootstrapContext<T> context(ResourceKey<? extends Registry<T>> registryKey) {
            MappedRegistry<Object> registry = registries.get(registryKey);
            Map<ResourceKey<Object>, Object> entries = pending.get(registryKey);
            Build self = this;
            return new BootstrapContext<>() {
                @Override
                public Holder.Reference<T> register(ResourceKey<T> key, T value, Lifecycle lifecycle) {
                    ResourceKey<Object> k = cast(key);
                    if (entries.containsKey(k)) {
                        throw new IllegalStateException("Duplicate registration for " + key);
                    }
                    entries.put(k, value);
                    return cast(registry.getOrCreateHolderOrThrow(k));
                }

                @Override
                public <S> HolderGetter<S> lookup(ResourceKey<? extends Registry<? extends S>> key) {
                    return self.infos.<S>lookup(key).map(RegistryOps.RegistryInfo::getter)
                            .orElseThrow(() -> new IllegalStateException("Registry " + key.location() + " not found"));
                }
            };
        }

        /** Registers the collected entries, runs the fillers, binds tags, and reports holders that nothing defined. */
        public void finish() {
            registries.forEach((key, registry) -> {
                pending.get(key).forEach((k, v) -> registry.register(k, v, RegistrationInfo.BUILT_IN));
                Consumer<WritableRegistry<Object>> filler = fillers.get(key);
                if (filler != null) {
                    filler.accept(registry);
                }
            });
            registries.values().forEach(r -> {
                r.tagsBound = false;
                r.ensureTags();
                r.byKey.values().stream().filter(h -> !h.isBound())
                        .forEach(h -> System.err.println("standin: " + h.key() + " is referred to but not defined"));
            });
        }

        /** The context's registries with the built ones in front. */
        public RegistryAccess.Frozen access() {
            Map<ResourceKey<? extends Registry<?>>, Registry<?>> all = new LinkedHashMap<>();
            context.registries().forEach(e -> all.put(e.key(), e.value()));
            all.putAll(registries);
            return new RegistryAccess.ImmutableRegistryAccess(all).freeze();
        }
    }
}
