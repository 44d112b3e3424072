// Stand-in for net.minecraft.core.RegistrySetBuilder (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;

import java.util.ArrayList;
import java.util.List;

/** Registries built in code by bootstrap functions (as data generation does); {@link #build} runs them. */
public class RegistrySetBuilder {
    public List<RegistryStub<?>> entries = new ArrayList<>();

    public <T> RegistrySetBuilder add(ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle, RegistryBootstrap<T> bootstrap) {
        entries.add(new RegistryStub<>(key, bootstrap));
        return this;
    }

    public <T> RegistrySetBuilder add(ResourceKey<? extends Registry<T>> key, RegistryBootstrap<T> bootstrap) {
        return add(key, Lifecycle.stable(), bootstrap);
    }

    public List<? extends ResourceKey<? extends Registry<?>>> getEntryKeys() {
        return entries.stream().<ResourceKey<? extends Registry<?>>>map(RegistryStub::key).toList();
    }

    /**
     * Runs every bootstrap into a new registry; lookups of other registries go to {@code context}. Entries that refer to
     * each other are bound when all bootstraps have run.
     */
    public HolderLookup.Provider build(RegistryAccess context) {
        standin.DataRegistries.Build build = new standin.DataRegistries.Build(context);
        for (RegistryStub<?> stub : entries) {
            build.add(stub.key());
        }
        for (RegistryStub<?> stub : entries) {
            stub.run(build);
        }
        build.finish();
        return build.access();
    }

    /** Fills one registry. */
    @FunctionalInterface
    public interface RegistryBootstrap<T> {
        void run(BootstrapContext<T> context);
    }

    public record RegistryStub<T>(ResourceKey<? extends Registry<T>> key, RegistryBootstrap<T> bootstrap) {
        void run(standin.DataRegistries.Build build) {
            bootstrap.run(build.context(key));
        }
    }
}
