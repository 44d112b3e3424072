// Stand-in for net.neoforged.neoforge.common.ItemAbility (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Something a tool can do (dig as a pickaxe, strip a log...); one instance per name. */
public class ItemAbility {
    public static final Map<String, ItemAbility> ABILITIES = new ConcurrentHashMap<>();

    public String name;

    public ItemAbility(String name) {
        this.name = name;
    }

    public static ItemAbility get(String name) {
        return ABILITIES.computeIfAbsent(name, ItemAbility::new);
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "ItemAbility[" + name + "]";
    }
}
