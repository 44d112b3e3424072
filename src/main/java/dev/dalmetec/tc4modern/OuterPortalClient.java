/*
 * Client-side renderer that draws each portal block entity as an animated quad turned toward the
 * camera. It is registered on the mod event bus for the portal type. render scales the quad from
 * the tile's opening counter and picks a texture strip from wall-clock time; Types subclasses
 * RenderType only to reach its protected factory and state shards and build a translucent,
 * unculled portal render type.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class OuterPortalClient implements BlockEntityRenderer<OuterPortal.Portal> {
    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(OuterPortal.TYPE.get(), c -> new OuterPortalClient());
    }

    /**
     * Portals stay visible up to 96 blocks away.
     */
    public int getViewDistance() { return 96; }

    @Override
    public AABB getRenderBoundingBox(OuterPortal.Portal tile) {
        // The quad reaches at most one block past the block centre, so growing the block box by
        // one keeps it from being culled early.
        return new AABB(tile.getBlockPos()).inflate(1D);
    }

    @Override
    public void render(OuterPortal.Portal tile, float partial, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        // Width grows in whole-tick steps over 5 ticks and height over 30: opencount 2 with
        // partial 0.6 gives 2.6, truncated to 2, so width 0.4 and height 2/30; at -1 both clamp to
        // 0.
        float scale = Math.max(0, (int)Math.min(5F, tile.opencount + partial)) / 5F;
        float sy = Math.max(0, (int)Math.min(30F, tile.opencount + partial)) / 30F;
        // Animation frame: one of 16 horizontal strips, advancing every 50 ms.
        float u = (System.nanoTime() / 50_000_000L % 16L) / 16F;
        VertexConsumer consumer = buffers.getBuffer(Types.PORTAL);
        // Rotating the flat unit square by the camera rotation keeps the quad facing the viewer
        // from any angle.
        Quaternionf rotation = Minecraft.getInstance().gameRenderer.getMainCamera().rotation();
        // Each entry is x, y, u, v; every strip is 1/16 = 0.0625 wide, and v runs 1 to 0 from
        // bottom to top.
        float[][] vertices = {{-1,-1,u,1},{-1,1,u+.0625F,1},{1,1,u+.0625F,0},{1,-1,u,0}};
        for (float[] v : vertices) {
            Vector3f point = new Vector3f(v[0], v[1], 0).rotate(rotation);
            // The light argument is ignored in favour of a fixed packed light value, so brightness
            // does not follow the surroundings.
            consumer.addVertex(pose.last().pose(), .5F+point.x*scale, .5F+point.y*sy, .5F+point.z*scale)
                    .setColor(0xFFFFFFFF).setUv(v[2], v[3]).setOverlay(overlay).setLight(0xDC)
                    .setNormal(pose.last(), 0F, 0F, -1F);
        }
    }

    private abstract static class Types extends RenderType {
        Types() { super("tc4_outer_portal", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                256, false, true, () -> {}, () -> {}); }
        /**
         * Translucent shader and blending with culling off, so the quad shows from both sides;
         * colour and depth are both written and quads are sorted on upload.
         */
        static final RenderType PORTAL = create("tc4_outer_portal", DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 256, false, true,
                CompositeState.builder().setShaderState(Types.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                        .setTextureState(new TextureStateShard(AlchemyContent.id("textures/misc/eldritch_portal.png"), false, false))
                        .setTransparencyState(Types.TRANSLUCENT_TRANSPARENCY).setCullState(Types.NO_CULL)
                        .setLightmapState(Types.LIGHTMAP).setOverlayState(Types.OVERLAY)
                        .setWriteMaskState(Types.COLOR_DEPTH_WRITE).createCompositeState(false));
    }
}
