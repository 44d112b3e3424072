/*
 * Draws a crucible block entity each frame in two passes: first every bubble in the entity's
 * bubbles collection as a small camera-facing textured quad in the wisp render type, then, only
 * while the crucible holds water, one flat tinted quad for the fluid surface in the translucent
 * block-atlas render type. Bubble positions are interpolated from each bubble's previous and
 * current coordinates, and the surface height and colour come from the crucible's fluidHeight and
 * fluidColor.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import thaumcraft.client.fx.particles.FXBubble;

public final class CrucibleRenderer implements BlockEntityRenderer<CrucibleEntity> {
    public CrucibleRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    @Override
    public void render(CrucibleEntity crucible, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        // Two dynamic passes share this BE: the bubble motes (wisp quads,
        // camera-facing) and the tinted fluid surface.
        Quaternionf camera = Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation();
        VertexConsumer wisp = buffers.getBuffer(NodeRenderTypes.wisp());
        for (FXBubble bubble : crucible.bubbles) {
            // Blending the last two tick positions by partialTick keeps motion smooth between
            // ticks; a partialTick of 0.5 puts the bubble halfway between them.
            float x = (float) (bubble.previousX + (bubble.x - bubble.previousX) * partialTick);
            float y = (float) (bubble.previousY + (bubble.y - bubble.previousY) * partialTick);
            float z = (float) (bubble.previousZ + (bubble.z - bubble.previousZ) * partialTick);
            // The particle index picks a cell in a 16 by 16 sprite grid; with an integer index, 37
            // gives column 5 and row 2, so u = 0.3125 and v = 0.125, and each corner adds just
            // under 1/16 to reach the cell's far edge.
            float u = bubble.particle % 16 / 16f;
            float v = bubble.particle / 16 / 16f;
            float half = 0.1f * bubble.scale;
            float[][] corners = {
                    {-1, -1, u + 0.0624375f, v + 0.0624375f},
                    {-1, 1, u + 0.0624375f, v},
                    {1, 1, u, v},
                    {1, -1, u, v + 0.0624375f},
            };
            for (float[] corner : corners) {
                // Rotating the flat corner offset by the camera orientation turns the quad to face
                // the viewer; half is 0.1 times scale, so a scale 1 bubble spans 0.2 blocks.
                Vector3f rotated = new Vector3f(corner[0] * half, corner[1] * half, 0.0f).rotate(camera);
                wisp.addVertex(pose.last(), x + rotated.x, y + rotated.y, z + rotated.z)
                        .setColor((int) (bubble.red * 255.0f), (int) (bubble.green * 255.0f),
                                (int) (bubble.blue * 255.0f), 255)
                        .setUv(corner[2], corner[3]);
            }
        }

        // An empty crucible skips only the surface; the bubbles above are still drawn.
        if (crucible.crucible.water <= 0) return;
        TextureAtlasSprite water = Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                .apply(ResourceLocation.fromNamespaceAndPath("tc4modern", "blocks/crucible_water"));
        float[] c = crucible.crucible.fluidColor();
        // Each colour component is scaled to 0-255 and clamped, so 1.2 becomes 255 rather than
        // 306, and negatives become 0.
        int r = Math.clamp((int) (c[0] * 255.0f), 0, 255);
        int g = Math.clamp((int) (c[1] * 255.0f), 0, 255);
        int b = Math.clamp((int) (c[2] * 255.0f), 0, 255);
        float level = crucible.crucible.fluidHeight();
        VertexConsumer sheet = buffers.getBuffer(RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
        // The surface covers the whole block footprint, 0 to 1 in x and z, at the fluid level, and
        // its normal points straight up for lighting.
        float[][] surface = {
                {0, level, 1, water.getU0(), water.getV0()},
                {1, level, 1, water.getU1(), water.getV0()},
                {1, level, 0, water.getU1(), water.getV1()},
                {0, level, 0, water.getU0(), water.getV1()},
        };
        for (float[] corner : surface) {
            sheet.addVertex(pose.last(), corner[0], corner[1], corner[2])
                    .setColor(r, g, b, 255).setUv(corner[3], corner[4])
                    .setOverlay(overlay).setLight(light)
                    .setNormal(pose.last(), 0.0f, 1.0f, 0.0f);
        }
    }
}
