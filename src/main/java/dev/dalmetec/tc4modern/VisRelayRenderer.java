package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import thaumcraft.common.tiles.VisRelayState;

/**
 * Draws a vis relay: the floating ring, the four supports reaching back to the block it hangs on,
 * and the crystal in its attunement colour, glowing brighter while it has a parent. The model
 * points along +Z and is turned to the relay's orientation. The beams are particles of their own
 * (VisRelayBeamParticle). The context is never read, so the item renderer passes null.
 */
public final class VisRelayRenderer implements BlockEntityRenderer<VisRelayEntity> {
    private static final ResourceLocation TEXTURE = AlchemyContent.id("textures/models/vis_relay.png");
    private final ObjParts mesh = new ObjParts(AlchemyContent.id("models/vis_relay.obj"));

    public VisRelayRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(VisRelayEntity tile, float partial, PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
        poses.pushPose();
        poses.translate(0.5, 0.5, 0.5);
        // Turns the model's +Z to the relay's facing, away from its support.
        switch (Direction.from3DDataValue(tile.relay.orientation)) {
            case DOWN -> poses.mulPose(Axis.XP.rotationDegrees(90));
            case UP -> poses.mulPose(Axis.XP.rotationDegrees(-90));
            case NORTH -> poses.mulPose(Axis.YP.rotationDegrees(180));
            case WEST -> poses.mulPose(Axis.YP.rotationDegrees(-90));
            case EAST -> poses.mulPose(Axis.YP.rotationDegrees(90));
            default -> {
            }
        }
        poses.mulPose(Axis.ZP.rotationDegrees(45));
        mesh.render("RingFloat", TEXTURE, poses, buffers, light, overlay, -1);
        // The supports reach half a block back toward the supporting block, a quarter turn apart.
        poses.pushPose();
        poses.mulPose(Axis.XP.rotationDegrees(180));
        poses.translate(0, 0, 0.5);
        for (int i = 0; i < 4; i++) {
            mesh.render("Support", TEXTURE, poses, buffers, light, overlay, -1);
            poses.mulPose(Axis.ZP.rotationDegrees(90));
        }
        poses.popPose();
        int color = -1;
        // An attuned relay shows its primal's colour, brightened so that 200 becomes full.
        if (tile.relay.color >= 0 && tile.relay.color < VisRelayState.COLORS.length) {
            int rgb = VisRelayState.COLORS[tile.relay.color];
            int r = Math.min(255, ((rgb >> 16) & 0xFF) * 255 / 200);
            int g = Math.min(255, ((rgb >> 8) & 0xFF) * 255 / 200);
            int b = Math.min(255, (rgb & 0xFF) * 255 / 200);
            color = 0xFF000000 | r << 16 | g << 8 | b;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        float ticks = (player == null ? 0 : player.tickCount) + partial;
        // Passed as the light value: 135 to 150 pulsing, 50 more with a parent.
        int brightness = (tile.getLevel() != null && tile.parent() != null ? 50 : 0)
                + (int) (150 * ((float) Math.sin(ticks / 2F) * 0.05F + 0.95F));
        mesh.render("Crystal", TEXTURE, poses, buffers, brightness, overlay, color);
        poses.popPose();
    }
}
