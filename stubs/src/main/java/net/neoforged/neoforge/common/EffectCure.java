// Stand-in for net.neoforged.neoforge.common.EffectCure (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Something that can remove effects (milk, a totem, honey); one instance per name. */
public class EffectCure {
    public static final Map<String, EffectCure> CURES = new ConcurrentHashMap<>();

    public String name;

    public EffectCure(String name) {
        this.name = name;
    }

    public static EffectCure get(String name) {
        return CURES.computeIfAbsent(name, EffectCure::new);
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "EffectCure[" + name + "]";
    }
}
