// Stand-in for net.minecraft.client.renderer.entity.player.PlayerRenderer (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/** Draws players with the player model; the hands for first person. */
public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        // No layers are added here, unlike Minecraft, which gives players armour, held-item, cape
        // and other layers.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), slim), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer entity) {
        // Always the default skin, unlike Minecraft, which uses the player's own skin texture.
        return DefaultPlayerSkin.getDefaultTexture();
    }

    public void renderRightHand(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
            AbstractClientPlayer player) {
        renderHand(poseStack, buffer, packedLight, player, getModel().rightArm);
    }

    public void renderLeftHand(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
            AbstractClientPlayer player) {
        renderHand(poseStack, buffer, packedLight, player, getModel().leftArm);
    }

    private void renderHand(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
            ModelPart arm) {
        PlayerModel<AbstractClientPlayer> model = getModel();
        model.attackTime = 0.0F;
        model.crouching = false;
        model.swimAmount = 0.0F;
        model.setupAnim(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        arm.xRot = 0.0F;
        // Only the arm is drawn here, while Minecraft also draws the sleeve layer over it.
        arm.render(poseStack, buffer.getBuffer(RenderType.entitySolid(getTextureLocation(player))), packedLight,
                OverlayTexture.NO_OVERLAY);
    }
}
