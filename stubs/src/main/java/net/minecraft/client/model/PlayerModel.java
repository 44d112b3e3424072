// Stand-in for net.minecraft.client.model.PlayerModel (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;

public class PlayerModel<T extends net.minecraft.world.entity.LivingEntity> extends HumanoidModel<T> {
    public final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root, net.minecraft.client.renderer.RenderType::entityTranslucent);
        this.slim = slim;
    }

    /**
     * Ignores slim; the game narrows slim arms here and adds overlay parts.
     */
    public static MeshDefinition createMesh(CubeDeformation grow, boolean slim) {
        return HumanoidModel.createMesh(grow, 0.0F);
    }
}
