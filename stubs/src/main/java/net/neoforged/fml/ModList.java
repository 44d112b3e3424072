// Stand-in for net.neoforged.fml.ModList (FML): not the real class; only what tc4modern calls.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The loaded mods: this mod (once the launcher adds its container), Minecraft and NeoForge, and the stand-ins of
 * optional mods whose API classes are on the class path (JEI, TerraBlender).
 */
public class ModList {
    public static final ModList INSTANCE = new ModList();

    public Map<String, ModContainer> mods = new LinkedHashMap<>();

    protected ModList() {
        mods.put("minecraft", new ModContainer("minecraft"));
        mods.put("neoforge", new ModContainer("neoforge"));
        if (present("mezz.jei.api.IModPlugin")) {
            mods.put("jei", new ModContainer("jei"));
        }
        if (present("terrablender.api.Region")) {
            mods.put("terrablender", new ModContainer("terrablender"));
        }
    }

    public static boolean present(String className) {
        return ModList.class.getClassLoader().getResource(className.replace('.', '/') + ".class") != null;
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Adds a mod's container (the launcher adds this mod's). */
    public void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public java.util.Optional<? extends ModContainer> getModContainerById(String modId) {
        return java.util.Optional.ofNullable(mods.get(modId));
    }

    public List<String> getModIds() {
        return List.copyOf(mods.keySet());
    }

    public int size() {
        return mods.size();
    }
}
