/*
 * Holds the ResourceKey that names the Outer Lands dimension.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Key of the Outer Lands dimension.
 */
public final class OuterDimension {

    /**
     * The dimension key uses the mod's "outer_lands" id.
     */
    public static final ResourceKey<Level> KEY = ResourceKey.create(
            Registries.DIMENSION, AlchemyContent.id("outer_lands"));

    private OuterDimension() {
    }
}
