// Stand-in for net.neoforged.fml.ModContainer (FML): not the real class; only what tc4modern calls.
package net.neoforged.fml;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

import java.util.ArrayList;
import java.util.List;

/** One loaded mod: its id, its mod event bus and the configs it registered. */
public class ModContainer {
    public String modId;
    public IEventBus eventBus;
    public List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId) {
        this(modId, BusBuilder.builder().build());
    }

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public String getNamespace() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    /** Registers a config under the default file name {@code <modid>-<type>.toml}. */
    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec) {
        registerConfig(type, configSpec, modId + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec, String fileName) {
        configs.add(new ModConfig(type, configSpec, this, fileName));
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }
}
