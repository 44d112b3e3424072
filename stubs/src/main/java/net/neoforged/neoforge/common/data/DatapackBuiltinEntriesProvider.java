// Stand-in for net.neoforged.neoforge.common.data.DatapackBuiltinEntriesProvider (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.common.data;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

/**
 * Writes the entries that bootstrap functions register (for the given namespaces) as datapack JSON:
 * {@code data/<ns>/<registry path>/<id>.json}, each encoded with its value class's {@code DIRECT_CODEC}.
 */
public class DatapackBuiltinEntriesProvider implements DataProvider {
    public final PackOutput output;
    public final CompletableFuture<HolderLookup.Provider> registries;
    public final RegistrySetBuilder datapackEntriesBuilder;
    public final Set<String> modIds;

    public DatapackBuiltinEntriesProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries,
            RegistrySetBuilder datapackEntriesBuilder, Set<String> modIds) {
        this.output = output;
        this.registries = registries;
        this.datapackEntriesBuilder = datapackEntriesBuilder;
        this.modIds = modIds;
    }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        return registries.thenCompose(lookup -> {
            RegistryAccess context = lookup instanceof RegistryAccess access ? access : RegistryAccess.EMPTY;
            HolderLookup.Provider built = datapackEntriesBuilder.build(context);
            RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, built);
            List<CompletableFuture<?>> writes = new ArrayList<>();
            for (ResourceKey<? extends Registry<?>> registryKey : datapackEntriesBuilder.getEntryKeys()) {
                Codec<Object> codec = codecFor(registryKey);
                Optional<? extends HolderLookup.RegistryLookup<?>> registry = built.lookup(registryKey);
                // Registries with no entry in standin.DataRegistries.SPECS, or whose codec field
                // can't be read by reflection, are skipped here without any error.
                if (codec == null || registry.isEmpty()) continue;
                registry.get().listElements().forEach(holder -> {
                    ResourceKey<?> key = holder.key();
                    if (!modIds.contains(key.location().getNamespace())) return;
                    JsonElement json = codec.encodeStart(ops, holder.value()).getOrThrow();
                    // The folder under data/<ns> is only the registry id's path. So a registry
                    // outside the minecraft namespace, such as neoforge:biome_modifier, is written
                    // to biome_modifier/ in this stub, while NeoForge's provider writes it under
                    // neoforge/biome_modifier/.
                    Path path = output.getOutputFolder().resolve("data").resolve(key.location().getNamespace())
                            .resolve(registryKey.location().getPath()).resolve(key.location().getPath() + ".json");
                    writes.add(DataProvider.saveStable(cache, json, path));
                });
            }
            return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
        });
    }

    /** The DIRECT_CODEC of the registry's value class, as the stand-in's data registries name it. */
    @SuppressWarnings("unchecked")
    private static Codec<Object> codecFor(ResourceKey<? extends Registry<?>> registryKey) {
        for (standin.DataRegistries.Spec spec : standin.DataRegistries.SPECS) {
            if (!spec.id().equals(registryKey.location())) continue;
            try {
                Field field = Class.forName(spec.valueClass()).getField(spec.codecField());
                Object codec = field.get(null);
                return codec instanceof Codec<?> c ? (Codec<Object>) c : null;
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return "Registries: " + modIds;
    }
}
