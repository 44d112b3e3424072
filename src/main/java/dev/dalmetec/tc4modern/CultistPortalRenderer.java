/*
 * Draws the portal entity as one translucent quad turned toward the camera. Its width grows over
 * the first 50 ticks, and sine curves driven by hurtTime and the pulse counter squash or swell it.
 * As health drops, both axes wobble harder and the quad fades. The texture scrolls through 16
 * horizontal frames by wall-clock time, and the Types subclass builds the render type it draws
 * with.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Camera-facing portal quad that pulses when hurt and scrolls its texture over time. */
public final class CultistPortalRenderer extends EntityRenderer<CultistPortal> {
    public CultistPortalRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.1F;
        shadowStrength = 0.5F;
    }

    @Override
    public ResourceLocation getTextureLocation(CultistPortal portal) {
        return AlchemyContent.id("textures/misc/cultist_portal.png");
    }

    @Override
    public void render(CultistPortal portal, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float age = portal.tickCount + partial;
        // Growth ramps to 50 by tick 50, which gives full width 1.3. At age 25 the width is 25/50
        // × 1.3 = 0.65.
        float growth = Math.min(50, (int) age);
        float sy = 1.5F;
        if (portal.hurtTime > 0) {
            // At hurtTime 1 the sine is sin 72° ≈ 0.95, so height shrinks by about 0.24 and growth
            // rises by about 5.7.
            float d = (float) Math.sin(Math.toRadians(portal.hurtTime * 72));
            sy -= d / 4.0F;
            growth += 6.0F * d;
        }
        if (portal.pulse > 0) {
            float d = (float) Math.sin(Math.toRadians(portal.pulse * 36));
            sy += d / 4.0F;
            growth += 12.0F * d;
        }
        float sx = growth / 50.0F * 1.3F;
        // m runs from 0 at full health to 1/3 at zero health. At 1/3 the sine divisor falls from 5
        // to 1, so the wobble speeds up, and bob can reach 2/3, which lowers alpha to about 85.
        float m = (1.0F - portal.getHealth() / portal.getMaxHealth()) / 3.0F;
        float bob = (float) Math.sin(portal.tickCount / (5.0F - 12.0F * m)) * m + m;
        float bob2 = (float) Math.sin(portal.tickCount / (6.0F - 15.0F * m)) * m + m;
        sy -= bob / 4.0F;
        sx -= bob2 / 3.0F;
        // The frame index changes every 50 ms and cycles through 0–15. Because it is subtracted
        // from 15, frames advance right to left, and each is 1/16 (0.0625) wide.
        float u = (15L - System.nanoTime() / 50000000L % 16L) / 16.0F;
        VertexConsumer out = buffers.getBuffer(Types.PORTAL);
        Quaternionf rotation = entityRenderDispatcher.cameraOrientation();
        float[][] vertices = {
                {-1.0F, -1.0F, u + 0.0625F, 0.0F},
                {-1.0F, 1.0F, u + 0.0625F, 1.0F},
                {1.0F, 1.0F, u, 1.0F},
                {1.0F, -1.0F, u, 0.0F},
        };
        for (float[] v : vertices) {
            // Rotating the unit square by the camera orientation makes it face the viewer. It is
            // then scaled by sx and sy and lifted 1.5 blocks. Light is fixed at 220 regardless of
            // the light passed in.
            Vector3f p = new Vector3f(v[0], v[1], 0.0F).rotate(rotation);
            out.addVertex(pose.last().pose(), p.x * sx, 1.5F + p.y * sy, p.z * sx)
                    .setColor(255, 255, 255, (int) ((1.0F - bob) * 255.0F))
                    .setUv(v[2], v[3]).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(220).setNormal(pose.last(), 0.0F, 0.0F, -1.0F);
        }
        super.render(portal, yaw, partial, pose, buffers, light);
    }

    /**
     * Subclassing RenderType gives access to its protected shader, transparency and state shards
     * and to create().
     */
    private abstract static class Types extends RenderType {
        Types() {
            super("tc4_cultist_portal", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                    256, false, true, () -> {}, () -> {});
        }

        /**
         * Disabling culling makes the quad visible from both sides. Translucent transparency with
         * sort-on-upload lets the fading alpha blend correctly.
         */
        static final RenderType PORTAL = create("tc4_cultist_portal",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(
                                AlchemyContent.id("textures/misc/cultist_portal.png"), false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL).setLightmapState(LIGHTMAP).setOverlayState(OVERLAY)
                        .createCompositeState(false));
    }
}
