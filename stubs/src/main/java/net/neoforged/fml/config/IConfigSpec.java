// Stand-in for net.neoforged.fml.config.IConfigSpec (FML): not the real class; only what tc4modern calls.
package net.neoforged.fml.config;

import java.util.Map;

/** A config's layout. The stand-in loads a config from a flat map of dotted keys to text values (the TOML file's content). */
public interface IConfigSpec {
    boolean isEmpty();

    /** Takes the given values (dotted path to text), keeps defaults for the rest, and marks the config loaded. */
    void load(Map<String, String> values);

    /** Every value by dotted path, as it would be written to the file. */
    Map<String, Object> values();
}
