/*
 * Draws the orb entity on the client and spawns its particle effects. The annotation subscribes
 * register to the client mod bus, which binds this renderer to the orb type. Each frame, render
 * draws twelve coloured rays as thin pyramids from the orb's centre, then a camera-facing textured
 * core quad; both use the render types held in Types. trail and burst add PrimalWisp particles
 * through the client particle engine.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class PrimalFocusClient extends EntityRenderer<PrimalFocus.Orb> {
    // Ray colours; each colour is shared by two consecutive rays.
    private static final int[] COLORS = {0xFFFF7E, 0xFF3C01, 0x0090FF, 0x00A000, 0xEECCFF, 0x555577};
    /**
     * Texture shared by getTextureLocation and the CORE render type's texture shard.
     */
    private static final ResourceLocation PARTICLES =
            ResourceLocation.fromNamespaceAndPath("tc4modern", "textures/misc/particles.png");

    @SubscribeEvent
    static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(PrimalFocus.ORB.get(), PrimalFocusClient::new);
    }

    public PrimalFocusClient(EntityRendererProvider.Context context) {
        super(context);
        // The orb casts no shadow.
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(PrimalFocus.Orb orb) {
        return PARTICLES;
    }


    @Override
    public void render(
            PrimalFocus.Orb orb,
            float yaw,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int light
    ) {
        // Seeding with the entity id gives every frame the same ray directions, lengths and widths
        // for a given orb, so the rays stay steady while different orbs differ.
        var random = new Random(orb.getId());
        pose.pushPose();
        var rays = buffers.getBuffer(Types.RAYS);
        for (var index = 0; index < 12; ++index) {
            // The rotations are never reset between rays, so each ray builds on the previous ones;
            // adding or removing a nextFloat call reshuffles every later ray.
            pose.mulPose(Axis.XP.rotationDegrees(random.nextFloat() * 360.0F));
            pose.mulPose(Axis.YP.rotationDegrees(random.nextFloat() * 360.0F));
            pose.mulPose(Axis.ZP.rotationDegrees(random.nextFloat() * 360.0F));
            pose.mulPose(Axis.XP.rotationDegrees(random.nextFloat() * 360.0F));
            pose.mulPose(Axis.YP.rotationDegrees(random.nextFloat() * 360.0F));
            // The tickCount term adds a full extra turn every 80 ticks, which makes the whole star
            // spin.
            pose.mulPose(Axis.ZP.rotationDegrees(
                    random.nextFloat() * 360.0F + orb.tickCount / 80.0F * 360.0F
            ));

            // Rays grow for the first ten ticks and then stop: tick 0 gives 0, so the rays are
            // invisible; tick 5 gives about 0.0167; tick 10 and later give 1/30. A full-grown ray
            // is 5/30 to 25/30 long and 1/30 to 3/30 wide.
            var growth = Math.min(orb.tickCount, 10) / 300.0F;
            var length = (random.nextFloat() * 20.0F + 5.0F) * growth;
            var width = (random.nextFloat() * 2.0F + 1.0F) * growth;
            // Corners of an equilateral triangle of radius width (0.866 and 0.5 are sin and cos of
            // 60 degrees), lying at height length.
            float[][] corners = {
                    {-0.866F * width, length, -0.5F * width},
                    {0.866F * width, length, -0.5F * width},
                    {0.0F, length, width}
            };
            // Three side faces, each pairing corners (0,1), (1,2) and (2,0), close the pyramid.
            // The apex is opaque white. The base corners have their alpha masked to zero, so with
            // additive blending each ray fades out toward its tip. index / 2 maps rays 0 and 1 to
            // colour 0, up to rays 10 and 11 to colour 5.
            for (var triangle = 0; triangle < 3; ++triangle) {
                rays.addVertex(pose.last().pose(), 0, 0, 0).setColor(-1);
                for (var corner = 0; corner < 2; ++corner) {
                    var point = corners[(triangle + corner) % 3];
                    rays.addVertex(pose.last().pose(), point[0], point[1], point[2])
                            .setColor(COLORS[index / 2] & 0xFFFFFF);
                }
            }
        }
        pose.popPose();

        pose.pushPose();
        // Rotating by the camera orientation billboards the core quad so it always faces the
        // viewer.
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        // Frames 0 to 12 sit side by side, each 1/16 of the texture wide, so tick 27 gives frame 1
        // and u = 0.0625. The width is just under 1/16 so the next frame doesn't bleed in.
        var u = orb.tickCount % 13 / 16.0F;
        var right = u + 0.0624375F;
        var v = 0.125F;
        var bottom = v + 0.0624375F;
        var core = buffers.getBuffer(Types.CORE);
        var matrix = pose.last().pose();
        // A 0.5-block square centred on the orb, with corners given in the bottom-left,
        // bottom-right, top-right, top-left order that QUADS expects.
        core.addVertex(matrix, -0.25F, -0.25F, 0.0F).setUv(u, bottom).setColor(-855638017);
        core.addVertex(matrix, 0.25F, -0.25F, 0.0F).setUv(right, bottom).setColor(-855638017);
        core.addVertex(matrix, 0.25F, 0.25F, 0.0F).setUv(right, v).setColor(-855638017);
        core.addVertex(matrix, -0.25F, 0.25F, 0.0F).setUv(u, v).setColor(-855638017);
        pose.popPose();
    }

    /**
     * Subclassing RenderType only gives access to its protected shards and create. Being abstract,
     * this class is never instantiated.
     */
    private abstract static class Types extends RenderType {
        private Types() {
            super(
                    "eldritch_orb",
                    DefaultVertexFormat.POSITION_COLOR,
                    VertexFormat.Mode.TRIANGLES,
                    256,
                    false,
                    false,
                    () -> {
                    },
                    () -> {
                    });
        }

        /**
         * Additive blending weighted by source alpha. Teardown restores the default blend function
         * so later render types aren't affected.
         */
        private static final TransparencyStateShard ADD =
                new TransparencyStateShard("eldritch_orb_add", () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFunc(770, 1);
                }, () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        /**
         * The rays write colour but not depth, so overlapping rays add up instead of hiding each
         * other. Culling drops back faces.
         */
        static final RenderType RAYS = create(
                "tc4_eldritch_orb_rays",
                DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.TRIANGLES,
                1536,
                false,
                false,
                CompositeState.builder()
                        .setShaderState(Types.POSITION_COLOR_SHADER)
                        .setTransparencyState(Types.ADD)
                        .setCullState(Types.CULL)
                        .setWriteMaskState(Types.COLOR_WRITE)
                        .createCompositeState(false));

        /**
         * The shader supplier reads EldritchOrbRenderer.coreShader only when the state is set up,
         * so that shader must be loaded before the first draw. With no culling, the quad shows
         * from either side.
         */
        static final RenderType CORE = create(
                "tc4_eldritch_orb_core",
                DefaultVertexFormat.POSITION_TEX_COLOR,
                VertexFormat.Mode.QUADS,
                256,
                false,
                false,
                CompositeState.builder()
                        .setShaderState(new ShaderStateShard(() -> EldritchOrbRenderer.coreShader))
                        .setTextureState(new TextureStateShard(PrimalFocusClient.PARTICLES, false, false))
                        .setTransparencyState(Types.ADD)
                        .setCullState(Types.NO_CULL)
                        .setWriteMaskState(Types.COLOR_DEPTH_WRITE)
                        .createCompositeState(false));
    }

    static void trail(PrimalFocus.Orb orb) {
        // The cast assumes the orb lives in a client level.
        var level = (ClientLevel) orb.level();
        var random = level.random;
        var particles = Minecraft.getInstance().particleEngine;
        // Six wisps, one per colour, each get the orb itself and small offsets. A difference of
        // two uniform floats centres each offset on zero within ±0.2.
        for (var color = 0; color < 6; ++color) {
            particles.add(new PrimalWisp(
                    level,
                    (random.nextFloat() - random.nextFloat()) * 0.2F,
                    (random.nextFloat() - random.nextFloat()) * 0.2F,
                    (random.nextFloat() - random.nextFloat()) * 0.2F,
                    0.4F,
                    color,
                    orb,
                    0.0F,
                    false
            ));
        }
        // One extra wisp is left behind at the orb's current position, with a random colour and no
        // orb attached.
        particles.add(new PrimalWisp(
                level,
                orb.getX() + (random.nextFloat() - random.nextFloat()) * 0.2F,
                orb.getY() + (random.nextFloat() - random.nextFloat()) * 0.2F,
                orb.getZ() + (random.nextFloat() - random.nextFloat()) * 0.2F,
                0.1F,
                random.nextInt(6),
                null,
                0.0F,
                true
        ));
    }

    /**
     * Six rounds of one wisp per colour gives 36 wisps, each starting within ±0.5 of the orb.
     */
    static void burst(PrimalFocus.Orb orb) {
        var level = (ClientLevel) orb.level();
        var random = level.random;
        var particles = Minecraft.getInstance().particleEngine;
        for (var source = 0; source < 6; ++source) {
            for (var color = 0; color < 6; ++color) {
                var x = (random.nextFloat() - random.nextFloat()) * 0.5F;
                var y = (random.nextFloat() - random.nextFloat()) * 0.5F;
                var z = (random.nextFloat() - random.nextFloat()) * 0.5F;
                var wisp = new PrimalWisp(
                        level,
                        orb.getX() + x,
                        orb.getY() + y,
                        orb.getZ() + z,
                        0.4F,
                        color,
                        null,
                        0.05F,
                        false
                );
                // Aims the wisp at a point ten times farther along its own offset, so an offset of
                // 0.3 targets 3.0. This spreads the burst outward from the orb.
                wisp.towards(orb.getX() + x * 10.0F, orb.getY() + y * 10.0F, orb.getZ() + z * 10.0F);
                particles.add(wisp);
            }
        }
    }
}
