// Stand-in for net.neoforged.neoforge.capabilities.BaseCapability (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;

/** A named capability: what is asked for (T) and with which context (C). */
public abstract class BaseCapability<T, C> {
    public ResourceLocation name;
    public Class<T> typeClass;
    public Class<C> contextClass;

    protected BaseCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    public ResourceLocation name() {
        return name;
    }

    public Class<T> typeClass() {
        return typeClass;
    }

    public Class<C> contextClass() {
        return contextClass;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
