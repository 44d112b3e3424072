// Stand-in for net.minecraft.world.level.storage.loot.parameters.LootContextParam (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;

/** A typed key of a loot context parameter (the origin, the tool, the entity...). */
public class LootContextParam<T> {
    public final ResourceLocation name;

    public LootContextParam(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation getName() {
        return name;
    }

    @Override
    public String toString() {
        return "<parameter " + name + ">";
    }
}
