/*
 * Client-side block-entity renderer for the research table, registered on the mod event bus. Each
 * frame it moves to the block's top centre, flips the frame about X and turns it by the block's
 * FACING. It then draws the inkwell and a hand-built quill when slot 0 holds scribing tools, and
 * always draws six stacked parchment quads. When slot 1 holds research notes, it adds the scroll
 * tube and a ribbon tinted with the notes' colour. Model parts are baked once for each renderer
 * instance from one-cube layer definitions.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import thaumcraft.common.lib.research.ResearchNoteData;

/** Renders the inkwell, quill, scroll ribbon and parchment sheets on the bench. */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ResearchTableRenderer implements BlockEntityRenderer<ResearchTableEntity> {

    /** Ribbon color when the notes carry no note data. */
    private static final int UNFINISHED = 0x999999;

    /**
     * Each part is its own one-cube model on a 128×64 texture; the scroll and the ribbon share the
     * same pose so the ribbon lines up with the tube.
     */
    private final ModelPart inkwell = part("Inkwell", 0, 44, 0, 0, 0, 3, 2, 3, PartPose.offset(-6, -2, 3));
    private final ModelPart scroll = part("ScrollTube", 0, 0, -21, -0.5f, -8, 8, 2, 2, PartPose.offsetAndRotation(-2, -2, 2, 0, 10, 0));
    private final ModelPart ribbon = part("ScrollRibbon", 0, 4, -15.1f, -0.275f, -6.75f, 1, 2, 2, PartPose.offsetAndRotation(-2, -2, 2, 0, 10, 0));

    public ResearchTableRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /**
     * Builds a throwaway mesh holding a single named cube at the given texture offset and box,
     * then bakes it and returns the root part.
     */
    private static ModelPart part(String name, int u, int v, float x, float y, float z, int w, int h, int d, PartPose pose) {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild(name, CubeListBuilder.create().texOffs(u, v).addBox(x, y, z, w, h, d), pose);
        return LayerDefinition.create(mesh, 128, 64).bakeRoot();
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(TC4Modern.RESEARCH_TABLE_ENTITY.get(), ResearchTableRenderer::new);
    }

    @Override
    public void render(ResearchTableEntity table, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        pose.pushPose();
        // Moves the origin to the top centre of the block, then turns the frame upside down about
        // X before any part is drawn.
        pose.translate(0.5, 1, 0.5);
        pose.mulPose(Axis.XP.rotationDegrees(180));
        // EAST and any other value map to 0°; for example, a table facing WEST is turned 180°
        // about Y.
        float rotation = switch (table.getBlockState().getValue(ResearchTableBlock.FACING)) {
            case SOUTH -> 90;
            case WEST -> 180;
            case NORTH -> 270;
            default -> 0;
        };
        pose.mulPose(Axis.YP.rotationDegrees(rotation));

        if (ScribingToolsItem.isScribe(table.inventory.getItem(0))) {
            VertexConsumer inkwellConsumer = buffers.getBuffer(RenderType.entityTranslucent(AlchemyContent.id("textures/models/restable.png")));
            inkwell.render(pose, inkwellConsumer, light, overlay);
            // The nested push keeps the quill's extra rotations, offset and half scale from
            // affecting the paper and scroll drawn afterwards.
            pose.pushPose();
            pose.mulPose(Axis.YN.rotationDegrees(90));
            pose.mulPose(Axis.XP.rotationDegrees(180));
            pose.translate(-0.17, 0.1, -0.15);
            pose.mulPose(Axis.YP.rotationDegrees(15));
            pose.scale(0.5f, 0.5f, 0.5f);
            renderQuill(pose, buffers, light, overlay);
            pose.popPose();
        }

        // Each sheet is lowered 0.015 more than the one before and tilted 15°, 17° or 19° about Z
        // as i % 3 cycles 0, 1, 2, so sheet 4 repeats sheet 1's 17° but sits lower.
        for (int i = 0; i < 6; i++) {
            pose.pushPose();
            pose.translate(0.1, -0.01 - i * 0.015, 0.35);
            pose.mulPose(Axis.XN.rotationDegrees(90));
            pose.mulPose(Axis.ZP.rotationDegrees(15 + i % 3 * 2));
            pose.scale(0.5f, 0.6f, 0.6f);
            VertexConsumer paper = buffers.getBuffer(RenderType.entityTranslucent(AlchemyContent.id("textures/misc/parchment.png")));
            PoseStack.Pose last = pose.last();
            // Each row holds x, y, u and v for one corner, going around a unit square that faces
            // -z.
            float[][] vertices = {{0, 1, 0, 1}, {1, 1, 1, 1}, {1, 0, 1, 0}, {0, 0, 0, 0}};
            for (float[] v : vertices) {
                paper.addVertex(last, v[0], v[1], 0).setColor(0xFFFFFFFF).setUv(v[2], v[3]).setOverlay(overlay).setLight(light).setNormal(last, 0, 0, -1);
            }
            pose.popPose();
        }

        ItemStack notes = table.inventory.getItem(1);
        if (notes.is(TC4Modern.RESEARCH_NOTES.get())) {
            VertexConsumer restable2 = buffers.getBuffer(RenderType.entityCutoutNoCull(AlchemyContent.id("textures/models/restable2.png")));
            scroll.render(pose, restable2, light, overlay);

            // Notes whose data cannot be read keep the grey fallback colour.
            int color = UNFINISHED;
            ResearchNoteData data = NoteData.read(notes);
            if (data != null) {
                color = data.color;
            }

            pose.pushPose();
            pose.scale(1.2f, 1.2f, 1.2f);
            // OR-ing in full alpha makes the packed RGB colour opaque; for example, 0x999999
            // becomes 0xFF999999.
            ribbon.render(pose, restable2, light, overlay, 0xFF000000 | color);
            pose.popPose();
        }

        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(ResearchTableEntity table) {
        // Inflating the block box by one on every side gives a 3×3×3 region, so drawn parts that
        // stick out past the block do not make the table get culled.
        return new AABB(table.getBlockPos()).inflate(1);
    }

    /**
     * Draws the quill as a thin textured slab: a front face, a back face at
     * z=-0.025, and 16 strips of connecting side quads along each edge.
     */
    private static void renderQuill(PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        VertexConsumer quill = buffers.getBuffer(RenderType.entityCutoutNoCull(AlchemyContent.id("textures/blocks/tablequill.png")));
        PoseStack.Pose last = pose.last();

        // Slab depth: the back face and every side quad lie between z=0 and z=-thick.
        float thick = 0.025f;

        // Front and back faces.
        float[][] front = {{0, 0, 0, 1, 1}, {1, 0, 0, 0, 1}, {1, 1, 0, 0, 0}, {0, 1, 0, 1, 0}};
        // Rows are x, y, z, u, v; u runs from 1 to 0 along x, so the front face shows the texture
        // mirrored left to right.
        face(quill, last, light, overlay, 0, 0, 1, front);
        float[][] back = {{0, 1, -thick, 1, 0}, {1, 1, -thick, 0, 0}, {1, 0, -thick, 0, 1}, {0, 0, -thick, 1, 1}};
        face(quill, last, light, overlay, 0, 0, -1, back);

        // Connecting side quads generated for each feather section.
        for (int i = 0; i < 16; i++) {
            float i1 = i / 16f;
            float i2 = (i + 1) / 16f;
            float tx = 1f - (i + 0.5f) / 16f;
            float ty = (i + 0.5f) / 16f;
            // left (-x)
            face(quill, last, light, overlay, -1, 0, 0, new float[][]{
                {i1, 0, -thick, tx, 1}, {i1, 0, 0, tx, 1}, {i1, 1, 0, tx, 0}, {i1, 1, -thick, tx, 0}});
            // right (+x)
            face(quill, last, light, overlay, 1, 0, 0, new float[][]{
                {i2, 1, -thick, tx, 0}, {i2, 1, 0, tx, 0}, {i2, 0, 0, tx, 1}, {i2, 0, -thick, tx, 1}});
            // top (+y)
            face(quill, last, light, overlay, 0, 1, 0, new float[][]{
                {0, 1 - i1, 0, 1, ty}, {1, 1 - i1, 0, 0, ty}, {1, 1 - i1, -thick, 0, ty}, {0, 1 - i1, -thick, 1, ty}});
            // bottom (-y)
            face(quill, last, light, overlay, 0, -1, 0, new float[][]{
                {0, 1 - i2, -thick, 1, ty}, {1, 1 - i2, -thick, 0, ty}, {1, 1 - i2, 0, 0, ty}, {0, 1 - i2, 0, 1, ty}});
        }
    }

    /**
     * Writes the four corners of one quad in order, each with opaque white colour and the same
     * normal; every vertex row is x, y, z, u, v.
     */
    private static void face(VertexConsumer consumer, PoseStack.Pose last, int light, int overlay, float nx, float ny, float nz, float[][] vertices) {
        for (float[] v : vertices) {
            consumer.addVertex(last, v[0], v[1], v[2]).setColor(0xFFFFFFFF).setUv(v[3], v[4]).setOverlay(overlay).setLight(light).setNormal(last, nx, ny, nz);
        }
    }
}
