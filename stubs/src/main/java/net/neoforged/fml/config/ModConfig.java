// Stand-in for net.neoforged.fml.config.ModConfig (FML): not the real class; only what tc4modern calls.
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;

/** A registered config: its side, its spec and the file it lives in. */
public class ModConfig {
    public Type type;
    public IConfigSpec spec;
    public ModContainer container;
    public String fileName;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public String getFileName() {
        return fileName;
    }

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
