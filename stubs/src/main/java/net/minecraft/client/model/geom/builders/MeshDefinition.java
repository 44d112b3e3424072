// Stand-in for net.minecraft.client.model.geom.builders.MeshDefinition (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.model.geom.builders;

import com.google.common.collect.ImmutableList;
import net.minecraft.client.model.geom.PartPose;

public class MeshDefinition {
    public final PartDefinition root = new PartDefinition(ImmutableList.of(), PartPose.ZERO);

    public PartDefinition getRoot() {
        return root;
    }
}
