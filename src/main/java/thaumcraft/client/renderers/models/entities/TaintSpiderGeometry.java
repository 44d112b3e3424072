package thaumcraft.client.renderers.models.entities;

import net.minecraft.client.model.SpiderModel;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/**
 * Model layer of the taint spider. It is the vanilla spider's body (head, two body parts and
 * eight legs, on a 64 x 32 texture), which the renderer feeds to a vanilla {@link SpiderModel}
 * and shrinks to a spiderling; the taint spider texture uses the same layout.
 */
public final class TaintSpiderGeometry {
    public static LayerDefinition layer() {
        return SpiderModel.createSpiderBodyLayer();
    }

    private TaintSpiderGeometry() {
    }
}
