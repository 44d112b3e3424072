/*
 * Client-side rendering for the deconstructor block. Each visible table draws a scanner model with
 * a flickering screen on its top face, plus a spinning, tinted icon when its state holds an
 * aspect. The table's item is not drawn on the spot: it is queued in the shared HOLOGRAMS list,
 * and Late draws and clears that list after the level has rendered. Mod-bus events register the
 * block entity renderer and an item renderer that draws the block model followed by the same
 * scanner.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;

import thaumcraft.api.aspects.Aspect;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class DeconstructorRenderer implements BlockEntityRenderer<DeconstructorEntity> {

    // Game-bus subscriber that draws the queued item holograms once the level has rendered.
    @EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
    static final class Late {
        @SubscribeEvent
        static void render(RenderLevelStageEvent event) {
            // Stages other than AFTER_LEVEL are skipped, and so is a frame in which no table
            // queued an item.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || HOLOGRAMS.isEmpty()) return;

            Minecraft minecraft = Minecraft.getInstance();
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            // Each item is forced into this one eyes render type on the block atlas, whatever
            // render type its model asks for.
            RenderType type = RenderType.eyes(TextureAtlas.LOCATION_BLOCKS);
            // This is a fresh pose stack rather than one handed in by a renderer, so it is built
            // from the view matrix and shifted by the camera position; holograms can then be
            // placed at plain world coordinates.
            PoseStack pose = new PoseStack();
            pose.mulPose(event.getModelViewMatrix());
            Vec3 camera = event.getCamera().getPosition();
            pose.translate(-camera.x, -camera.y, -camera.z);

            for (Hologram hologram : HOLOGRAMS) {
                // bob stays between 0 and 0.4; for example, ticks 0 gives sin(0)·0.2 + 0.2 = 0.2.
                float bob = (float) Math.sin(hologram.ticks / 14.0F) * 0.2F + 0.2F;
                pose.pushPose();
                pose.translate(hologram.pos.getX() + 0.5F, hologram.pos.getY() + 1.15F, hologram.pos.getZ() + 0.5F);
                // This adds one degree of spin per tick, so a full turn takes 360 ticks.
                pose.mulPose(Axis.YP.rotationDegrees(hologram.ticks % 360.0F));
                // bob is used twice: as a small lift of 0.1 to about 0.14 blocks, and as an extra
                // turn of up to about 23 degrees once its radians are converted.
                pose.translate(0.0, Math.sin(bob) * 0.1f + 0.1f, 0.0);
                pose.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(bob)));
                float hologramScale = hologram.stack.getItem() instanceof BlockItem ? 0.625F : 0.5F;
                pose.scale(hologramScale, hologramScale, hologramScale);
                // Every buffer the item renderer asks for resolves to the eyes buffer wrapped in
                // Ghost, so the whole item comes out dimmed.
                minecraft.getItemRenderer().renderStatic(hologram.stack, ItemDisplayContext.FIXED,
                        15728880, OverlayTexture.NO_OVERLAY, pose,
                        source -> new Ghost(buffers.getBuffer(type)), minecraft.level, 0);
                pose.popPose();
            }
            // The list is emptied after drawing so that only tables rendered in the next frame add
            // entries again; without this, holograms would pile up frame after frame.
            HOLOGRAMS.clear();
            // This flushes the eyes batch now, because these vertices are added after the level's
            // own buffers were drawn.
            buffers.endBatch(type);
        }
    }

    /**
     * The scanner model is loaded once and shared by the block renderer and the item renderer.
     */
    private static final ObjParts SCANNER = new ObjParts(AlchemyContent.id("models/scanner_original.obj"));

    private static final ResourceLocation SCANNER_TEX = AlchemyContent.id("textures/models/scanner.png");

    private static final ResourceLocation SCREEN_TEX = AlchemyContent.id("textures/models/scanscreen.png");

    @SubscribeEvent
    static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(BasicsContent.DECONSTRUCTOR_ENTITY.get(), DeconstructorRenderer::new);
    }

    // The item form draws the block model followed by the scanner.
    @SubscribeEvent
    static void items(RegisterClientExtensionsEvent event) {
        // The list holds a single block, so exactly one item extension is registered.
        for (Block block : List.of(BasicsContent.DECONSTRUCTOR.get())) {
            event.registerItem(new IClientItemExtensions() {
                private BlockEntityWithoutLevelRenderer renderer;

                @Override
                public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    // The item renderer is built on the first request and then reused by this
                    // extension.
                    if (renderer == null) {
                        renderer = new BlockEntityWithoutLevelRenderer(
                                Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                                Minecraft.getInstance().getEntityModels()) {
                            @Override
                            public void renderByItem(ItemStack stack, ItemDisplayContext itemContext,
                                                     PoseStack pose, MultiBufferSource buffer, int lightmap, int overlay) {
                                Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                                        block.defaultBlockState(), pose, buffer, lightmap, overlay,
                                        ModelData.EMPTY, null);
                                // Passing 0 ticks keeps the item form's screen light fixed at 200.
                                DeconstructorRenderer.renderScanner(pose, buffer, lightmap, overlay, 0);
                            }
                        };
                    }
                    return renderer;
                }
            }, block.asItem());
        }
    }

    public DeconstructorRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * Holds the position, item and tick value captured in render, for use later in the frame.
     */
    private record Hologram(BlockPos pos, ItemStack stack, float ticks) {}

    /**
     * Filled by render and drained by Late.render; both must run within the same frame for a
     * hologram to appear.
     */
    private static final List<Hologram> HOLOGRAMS = new ArrayList<>();

    @Override
    public void render(DeconstructorEntity table, float partialTick, PoseStack pose, MultiBufferSource buffer,
                       int lightmap, int overlay) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The partial tick is added so that the aspect icon and hologram spin smoothly between
        // ticks; with no player, only the partial tick remains.
        float ticks = (player == null ? 0 : player.tickCount) + partialTick;
        // The scanner gets the whole tick count only, so its screen flicker changes once per tick.
        renderScanner(pose, buffer, lightmap, overlay, player == null ? 0 : player.tickCount);

        ItemStack item = table.getItem(0);
        // A copy of a single item is queued, so the hologram does not depend on the stack size or
        // on later changes to the slot.
        if (!item.isEmpty()) HOLOGRAMS.add(new Hologram(table.getBlockPos(), item.copyWithCount(1), ticks));

        Aspect aspect = table.state.aspect;
        if (aspect != null) {
            pose.pushPose();
            // The icon sits just above the top face; the X turn lays it flat, and the Z turn spins
            // it one degree per tick.
            pose.translate(0.5f, 1.081f, 0.5f);
            pose.mulPose(Axis.XP.rotationDegrees(90.0F));
            pose.mulPose(Axis.ZP.rotationDegrees(ticks % 360.0F));
            // At this scale, the 16-unit quad from -8 to 8 is about 0.38 blocks wide.
            pose.scale(0.024F, 0.024F, 0.024F);
            VertexConsumer vc = buffer.getBuffer(NodeRenderTypes.additive(ResourceLocation.fromNamespaceAndPath(
                    "tc4modern", "textures/aspects/" + aspect.getTag() + ".png")));
            Matrix4f matrix = pose.last().pose();
            int color = aspect.getColor();
            // The aspect colour is read as 0xRRGGBB; alpha 204 is 80% of 255.
            int red = color >> 16 & 255;
            int green = color >> 8 & 255;
            int blue = color & 255;
            int alpha = 204;
            vc.addVertex(matrix, -8.0F, 8.0F, 0.0F).setUv(0.0F, 1.0F).setColor(red, green, blue, alpha);
            vc.addVertex(matrix, 8.0F, 8.0F, 0.0F).setUv(1.0F, 1.0F).setColor(red, green, blue, alpha);
            vc.addVertex(matrix, 8.0F, -8.0F, 0.0F).setUv(1.0F, 0.0F).setColor(red, green, blue, alpha);
            vc.addVertex(matrix, -8.0F, -8.0F, 0.0F).setUv(0.0F, 0.0F).setColor(red, green, blue, alpha);
            pose.popPose();
        }
    }

    // Scanner body plus its glowing screen, scaled down and set on top of the desk.
    static void renderScanner(PoseStack pose, MultiBufferSource buffer, int lightmap, int overlay, int ticks) {
        pose.pushPose();
        // The steps up to the Y turn cancel to a net scale of 1, leaving the pivot at a height of
        // 0.92 + 0.8·0.1 + 0.05 = 1.05 blocks; the model is then drawn at a quarter size.
        pose.translate(0.5, 0.92, 0.5);
        pose.scale(0.8F, 0.8F, 0.8F);
        pose.translate(0.0, 0.1F, 0.0);
        pose.scale(1.25F, 1.25F, 1.25F);
        pose.translate(0.0, 0.05F, 0.0);
        pose.mulPose(Axis.YP.rotationDegrees(-90.0F));
        pose.scale(0.25F, 0.25F, 0.25F);

        SCANNER.render("scanner", SCANNER_TEX, pose, buffer, lightmap, overlay, 0xFFFFFFFF);

        // The screen sits 0.11 model units (about 0.03 blocks) above the scanner origin; after the
        // two turns, scaling by 2.5 makes the unit quad 0.625 blocks wide.
        pose.translate(0.0, 0.11F, 0.0);
        pose.mulPose(Axis.XP.rotationDegrees(90.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(90.0F));
        pose.scale(2.5F, 2.5F, 2.5F);

        // Math.sin takes the integer tick as radians, so the value jumps between 190 and 210 from
        // one tick to the next, giving a flicker.
        int screenLight = (int) (190.0 + Math.sin(ticks) * 10.0 + 10.0);
        VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucent(SCREEN_TEX));
        PoseStack.Pose last = pose.last();
        // Each row is x, y, u and v for one corner, listed in winding order.
        float[][] quad = {
                {-0.5f, -0.5f, 0.0f, 0.0f},
                { 0.5f, -0.5f, 1.0f, 0.0f},
                { 0.5f,  0.5f, 1.0f, 1.0f},
                {-0.5f,  0.5f, 0.0f, 1.0f},
        };
        for (float[] v : quad) {
            vc.addVertex(last, v[0], v[1], 0.0f)
                    .setColor(0xFFFFFFFF)
                    .setUv(v[2], v[3])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(screenLight)
                    .setNormal(last, 0.0f, 0.0f, 1.0f);
        }
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(DeconstructorEntity table) {
        // The box is stretched one block upward so that the scanner and icon above the top face
        // are not culled with the block.
        return new AABB(table.getBlockPos()).expandTowards(0, 1, 0);
    }

    // Forwards vertices with every colour channel dimmed to 75%.
    private record Ghost(VertexConsumer out) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            out.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            out.setColor((int) (red * 0.75f), (int) (green * 0.75f), (int) (blue * 0.75f), (int) (alpha * 0.75f));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            out.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            out.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            out.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            out.setNormal(x, y, z);
            return this;
        }
    }
}
