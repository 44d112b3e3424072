// Stand-in for net.minecraft.client.model.geom.EntityModelSet (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.model.geom;

import net.minecraft.client.model.geom.builders.LayerDefinition;

import java.util.HashMap;
import java.util.Map;

/** The layer definitions of all entity models, baked into part trees on request. */
public class EntityModelSet {
    public final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>(ModelLayers.createRoots());

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + location);
        }
        return definition.bakeRoot();
    }

    /** Adds or replaces layers (what the layer registration event gives). */
    public void putAll(Map<ModelLayerLocation, LayerDefinition> layers) {
        roots.putAll(layers);
    }
}
