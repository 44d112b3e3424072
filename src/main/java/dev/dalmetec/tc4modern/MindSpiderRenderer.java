/*
 * A client renderer for MindSpider is registered on the mod bus together with its custom shader.
 * The body uses the baked vanilla spider model scaled to 0.3, drawn with a custom translucent
 * render type whose vertex alpha AlphaConsumer scales down. A layer adds the eyes on a separate
 * render type. Both shouldRender and render check the viewer name, so other players' clients skip
 * the spider. The body type fetches bodyShader through a supplier, so the shader registration
 * callback must have run before the first body draw.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.SpiderModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/** Renders the mind spider as a small, faint, see-through spider with glowing eyes, drawn only for its viewer. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class MindSpiderRenderer extends MobRenderer<MindSpider, SpiderModel<MindSpider>> {
    private static final ResourceLocation TEXTURE = texture("taint_spider.png");

    /**
     * Null until the RegisterShadersEvent callback assigns it; read only through the supplier in
     * Body.TYPE.
     */
    static ShaderInstance bodyShader;

    @SubscribeEvent
    static void shaders(RegisterShadersEvent event) throws IOException {
        // Uses NEW_ENTITY, the same vertex format as the render types below; an IOException from
        // loading the shader resources propagates out of the handler.
        var id = ResourceLocation.fromNamespaceAndPath("tc4modern", "mind_spider");
        event.registerShader(new ShaderInstance(event.getResourceProvider(), id, DefaultVertexFormat.NEW_ENTITY),
                shader -> bodyShader = shader);
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("tc4modern", "textures/models/" + name);
    }

    @SubscribeEvent
    static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(WarpEntities.MIND_SPIDER.get(), MindSpiderRenderer::new);
    }

    public MindSpiderRenderer(EntityRendererProvider.Context context) {
        // The third argument gives the spider no shadow.
        super(context, new SpiderModel<>(context.bakeLayer(ModelLayers.SPIDER)), 0);
        addLayer(new RenderLayer<>(this) {
            @Override
            public void render(PoseStack pose, MultiBufferSource buffers, int light, MindSpider spider,
                               float swing, float amount, float partial, float age, float yaw, float pitch) {
                // Invisible spiders get the eye type that writes only color, so the eyes do not
                // write depth.
                getParentModel().renderToBuffer(pose,
                        buffers.getBuffer(spider.isInvisible() ? Body.INVISIBLE_EYES : Body.EYES),
                        15728640, OverlayTexture.NO_OVERLAY);
            }
        });
    }

    /** A spider without a viewer is drawn for everyone; otherwise only for the player whose name matches its viewer. */
    private static boolean visibleToViewer(MindSpider spider) {
        var player = Minecraft.getInstance().player;
        // With a viewer set and no local player, the spider is hidden.
        return spider.viewer().isEmpty()
                || player != null && spider.viewer().equals(player.getGameProfile().getName());
    }

    @Override
    public boolean shouldRender(MindSpider spider, Frustum frustum,
                                double x, double y, double z) {
        // The viewer test runs first, so spiders meant for someone else skip the frustum check
        // entirely.
        return visibleToViewer(spider) && super.shouldRender(spider, frustum, x, y, z);
    }

    @Override
    public void render(MindSpider spider, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light) {
        if (!visibleToViewer(spider)) return;
        // the body fades in to at most 10% opacity over its first ten ticks
        float opacity = Math.min(0.1f, spider.tickCount / 100f);
        // Only buffers for Body.TYPE are wrapped, leaving the eye layer's alpha untouched; at tick
        // 5 the opacity is 0.05, so a vertex alpha of 255 becomes 12.
        super.render(spider, yaw, partialTick, pose, type -> type == Body.TYPE
                ? new AlphaConsumer(buffers.getBuffer(type), opacity)
                : buffers.getBuffer(type), light);
    }

    @Override
    protected RenderType getRenderType(MindSpider spider, boolean bodyVisible, boolean translucent, boolean glowing) {
        // Ignores the visibility flags and always returns Body.TYPE, so every body draw goes
        // through the wrapped buffer set up in render.
        return Body.TYPE;
    }

    @Override
    protected void scale(MindSpider spider, PoseStack pose, float partialTick) {
        // Shrinks the model uniformly to 30% of the vanilla spider size.
        pose.scale(0.3f, 0.3f, 0.3f);
    }

    @Override
    protected float getFlipDegrees(MindSpider spider) {
        // The dying roll turns the model 180 degrees, onto its back.
        return 180f;
    }

    @Override
    public ResourceLocation getTextureLocation(MindSpider spider) {
        return TEXTURE;
    }

    /** Scales the alpha of every vertex by the given opacity. */
    record AlphaConsumer(VertexConsumer delegate, float opacity) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            delegate.addVertex(x, y, z);
            // Returning the wrapper rather than the delegate's result keeps chained calls inside
            // it, so a later setColor in the chain is still scaled.
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // The scaled alpha is truncated toward zero: 255 at opacity 0.1 gives 25.
            delegate.setColor(r, g, b, (int) (a * opacity));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }
    }

    /** Translucent, double-sided body drawn with the mind_spider shader, writing color but not depth; eyes use additive blending. */
    private abstract static class Body extends RenderType {
        /**
         * The class is abstract and only its static members are used; extending RenderType gives
         * access to its protected create method and state shards.
         */
        private Body() { super("mind_spider", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, false, true, () -> {}, () -> {}); }

        /**
         * The flags mean no crumbling overlay and sorting on upload, which translucent quads need;
         * COLOR_WRITE leaves depth untouched, so the faint body does not hide anything drawn after
         * it.
         */
        static final RenderType TYPE = create("tc4_mind_spider_body",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(() -> bodyShader))
                        .setTextureState(new RenderStateShard.TextureStateShard(TEXTURE, false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY)
                        .setWriteMaskState(COLOR_WRITE)
                        .createCompositeState(false));

        static final RenderType EYES = eyes(false);
        static final RenderType INVISIBLE_EYES = eyes(true);

        /**
         * The flag is part of the name, giving two distinct types; the invisible one writes color
         * only, the other color and depth.
         */
        private static RenderType eyes(boolean invisible) {
            return create("tc4_mind_spider_eyes_" + invisible,
                    DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_EYES_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(texture("taint_spider_eyes.png"), false, false))
                            .setTransparencyState(ADDITIVE_TRANSPARENCY)
                            .setWriteMaskState(invisible ? COLOR_WRITE : COLOR_DEPTH_WRITE)
                            .createCompositeState(false));
        }
    }
}
