/*
 * Draws the essentia block entities on the client. The alembic and jar renderers place a label
 * quad and, slightly offset from it, an aspect icon, using labelQuad and labelTag. The jar
 * contents and every tube piece are built by box, which sends each face through quad. quad uses
 * cuts and corner to split any face whose UVs run past 0..1, so the sprite tiles instead of
 * stretching. tubeBody chooses from the connectable sides which axis arms to draw and how far they
 * reach, then picks one core box by tube kind.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import java.util.Arrays;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.IEssentiaTransport;
import thaumcraft.common.tiles.essentia.TubeVariants;

/**
 * Block entity renderers for the alembic, warded jar, tubes and buffer, plus the shared
 * label and textured-box helpers.
 */
public final class EssentiaRenderers {
    // Last jar label rotation and number of jar labels drawn, kept for inspection.
    static float lastLabelRotation;
    static int labelRenderCalls;

    private EssentiaRenderers() {}

    static final ResourceLocation ALEMBIC_TEX = AlchemyContent.id("textures/models/alembic.png");
    static final ResourceLocation LABEL_TEX = AlchemyContent.id("textures/models/label.png");

    /**
     * renderAlembic draws parts of this model by name: TubeMain, TubeSmall, Legs, Pot and Panel.
     */
    static final ObjParts ALEMBIC = new ObjParts(AlchemyContent.id("models/alembic.obj"));

    /**
     * Looks the path up under the mod id in the block atlas on every call. tubeBody calls it
     * during each render for each texture it needs.
     */
    static TextureAtlasSprite sprite(String path) {
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(AlchemyContent.id(path));
    }

    /** Flat label quad of the given size, centred on the origin. */
    static void labelQuad(PoseStack pose, MultiBufferSource buffers, float scale, int light) {
        // UVs span the whole label texture, with v = 1 on the top edge. h is half the side length,
        // so a scale of 0.5 gives a square from -0.25 to 0.25. The normal points along +Z of the
        // current pose.
        VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucent(LABEL_TEX));
        PoseStack.Pose last = pose.last();
        float h = 0.5F * scale;
        float[][] v = {
                {-h, h, 0.0F, 1.0F}, {h, h, 1.0F, 1.0F},
                {h, -h, 1.0F, 0.0F}, {-h, -h, 0.0F, 0.0F}
        };
        for (float[] p : v) {
            out.addVertex(last, p[0], p[1], 0.0F).setColor(0xFFFFFFFF)
                    .setUv(p[2], p[3]).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(last, 0.0F, 0.0F, 1.0F);
        }
    }

    /** The aspect's icon as a 16-unit quad, tinted dark and slightly translucent. */
    static void labelTag(PoseStack pose, MultiBufferSource buffers, Aspect aspect, int light) {
        VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucent(aspect.getImage()));
        PoseStack.Pose last = pose.last();
        // ARGB tint. The quad is 16 units wide and relies on the caller's scale: for example,
        // 0.013 makes it about 0.21 blocks across.
        int c = 0xCC1A1A1A;
        float[][] v = {
                {-8, 8, 0.0F, 1.0F}, {8, 8, 1.0F, 1.0F},
                {8, -8, 1.0F, 0.0F}, {-8, -8, 0.0F, 0.0F}
        };
        for (float[] p : v) {
            out.addVertex(last, p[0], p[1], 0.0F).setColor(c).setUv(p[2], p[3])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(last, 0.0F, 0.0F, 1.0F);
        }
    }

    /** Emits a six-faced textured box with per-face UV mapping (block units). */
    static void box(PoseStack pose, VertexConsumer out, TextureAtlasSprite s,
                            float x0, float y0, float z0, float x1, float y1, float z1, int color, int light) {
        // Each face row holds x, y, z, u and v. The UVs are taken from the block-space
        // coordinates, so a face samples the part of the texture that matches its position. North
        // and east flip u, and every side face uses 1 - y for v so the texture stays upright. Each
        // face's first edge varies only v and its second edge varies only u, which is the layout
        // that quad relies on.
        PoseStack.Pose last = pose.last();
        // Down/up
        quad(out, last, s, color, light, 0, -1, 0, new float[][]{
                {x0, y0, z1, x0, z1}, {x0, y0, z0, x0, z0}, {x1, y0, z0, x1, z0}, {x1, y0, z1, x1, z1}});
        quad(out, last, s, color, light, 0, 1, 0, new float[][]{
                {x0, y1, z0, x0, z0}, {x0, y1, z1, x0, z1}, {x1, y1, z1, x1, z1}, {x1, y1, z0, x1, z0}});
        // North (-Z), South (+Z)
        quad(out, last, s, color, light, 0, 0, -1, new float[][]{
                {x1, y1, z0, 1 - x1, 1 - y1}, {x1, y0, z0, 1 - x1, 1 - y0},
                {x0, y0, z0, 1 - x0, 1 - y0}, {x0, y1, z0, 1 - x0, 1 - y1}});
        quad(out, last, s, color, light, 0, 0, 1, new float[][]{
                {x0, y1, z1, x0, 1 - y1}, {x0, y0, z1, x0, 1 - y0},
                {x1, y0, z1, x1, 1 - y0}, {x1, y1, z1, x1, 1 - y1}});
        // West (-X), East (+X)
        quad(out, last, s, color, light, -1, 0, 0, new float[][]{
                {x0, y1, z0, z0, 1 - y1}, {x0, y0, z0, z0, 1 - y0},
                {x0, y0, z1, z1, 1 - y0}, {x0, y1, z1, z1, 1 - y1}});
        quad(out, last, s, color, light, 1, 0, 0, new float[][]{
                {x1, y1, z1, 1 - z1, 1 - y1}, {x1, y0, z1, 1 - z1, 1 - y0},
                {x1, y0, z0, 1 - z0, 1 - y0}, {x1, y1, z0, 1 - z0, 1 - y1}});
    }

    private static void quad(VertexConsumer out, PoseStack.Pose last, TextureAtlasSprite s,
                             int color, int light, float nx, float ny, float nz, float[][] v) {
        // Extended tube arms reach below 0 or above 1, so the quad is split at whole UV steps
        // and each piece is wrapped back into the sprite, which tiles the texture.
        float[] ts = cuts(v[0][4], v[1][4]);
        float[] ss = cuts(v[1][3], v[2][3]);
        for (int i = 0; i + 1 < ss.length; i++) {
            for (int j = 0; j + 1 < ts.length; j++) {
                float[][] c = {corner(v, ss[i], ts[j]), corner(v, ss[i], ts[j + 1]),
                        corner(v, ss[i + 1], ts[j + 1]), corner(v, ss[i + 1], ts[j])};
                // du and dv are the whole-number offset of the piece's centre, taken from the
                // midpoint of opposite corners c[0] and c[2]. Subtracting them moves the piece
                // back into 0..1 before getU and getV. For example, a side face with v from 0.4375
                // to 1.375 is split at 1. The upper piece has midpoint 1.1875, so floor is 1 and
                // it samples 0 to 0.375.
                float du = (float) Math.floor((c[0][3] + c[2][3]) / 2);
                float dv = (float) Math.floor((c[0][4] + c[2][4]) / 2);
                for (float[] p : c) {
                    float u = s.getU(p[3] - du);
                    float w = s.getV(p[4] - dv);
                    out.addVertex(last, p[0], p[1], p[2]).setColor(color)
                            .setUv(u, w).setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(light).setNormal(last, nx, ny, nz);
                }
            }
        }
    }

    /** Steps from 0 to 1 along a to b, with one more at each whole number between a and b. */
    private static float[] cuts(float a, float b) {
        // Worked example: a = 0.4375 and b = 1.375 give first = 1, n = 1 and t = [0, 0.6, 1], a
        // single cut where the value crosses 1. Whole-number endpoints add no cut, so a = 0, b = 1
        // gives [0, 1]. When a equals b, n is 0, so the division by b - a is never reached.
        // Sorting puts the cuts in rising order when b < a and two or more cuts are found.
        int first = (int) Math.floor(Math.min(a, b)) + 1;
        int n = Math.max(0, (int) Math.ceil(Math.max(a, b)) - first);
        float[] t = new float[n + 2];
        t[n + 1] = 1.0F;
        for (int k = 0; k < n; k++) t[k + 1] = (first + k - a) / (b - a);
        Arrays.sort(t);
        return t;
    }

    /** The point of quad v at steps s (from v[1] to v[2]) and t (from v[0] to v[1]). */
    private static float[] corner(float[][] v, float s, float t) {
        // Treats the quad as a parallelogram: the start is v[0], moved t along the first edge and
        // s along the second. All five values, position and UV alike, are interpolated the same
        // way.
        float[] p = new float[5];
        for (int k = 0; k < 5; k++) p[k] = v[0][k] + t * (v[1][k] - v[0][k]) + s * (v[2][k] - v[1][k]);
        return p;
    }

    /** Renders the alembic model and its filter label. */
    public static final class AlembicRenderer implements BlockEntityRenderer<AlembicEntity> {
        public AlembicRenderer(BlockEntityRendererProvider.Context context) {}

        @Override
        public void render(AlembicEntity tile, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light, int overlay) {
            renderAlembic(tile, pose, buffers, light, overlay);
        }

        @Override
        public AABB getRenderBoundingBox(AlembicEntity tile) {
            return tile.getRenderBoundingBox();
        }
    }

    /**
     * The pose is centred on the block in x and z. The model is then turned -90° about X, so the
     * model's +z points up in the world. This means the -0.4 z shift used when there is no tile
     * moves the model down.
     */
    static void renderAlembic(AlembicEntity tile, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        pose.pushPose();
        pose.translate(0.5F, 0.0F, 0.5F);

        // Model parts depend on what the alembic stands on; without a tile only legs, pot and panel.
        pose.pushPose();
        pose.mulPose(Axis.XN.rotationDegrees(90.0F));
        if (tile != null) {
            // Facings 2, 3 and 5 turn the model about its own z axis, which is vertical after the
            // X turn. Any other value, including 4, keeps the default orientation.
            switch (tile.state.facing) {
                case 2 -> pose.mulPose(Axis.ZP.rotationDegrees(270.0F));
                case 3 -> pose.mulPose(Axis.ZP.rotationDegrees(90.0F));
                case 5 -> pose.mulPose(Axis.ZP.rotationDegrees(180.0F));
                default -> {}
            }
            // aboveFurnace is checked first, so an alembic that reports both cases draws TubeMain
            // and Legs.
            if (tile.aboveFurnace()) {
                ALEMBIC.render("TubeMain", ALEMBIC_TEX, pose, buffers, light, overlay, 0xFFFFFFFF);
                ALEMBIC.render("Legs", ALEMBIC_TEX, pose, buffers, light, overlay, 0xFFFFFFFF);
            } else if (tile.aboveAlembic()) {
                ALEMBIC.render("TubeMain", ALEMBIC_TEX, pose, buffers, light, overlay, 0xFFFFFFFF);
                ALEMBIC.render("TubeSmall", ALEMBIC_TEX, pose, buffers, light, overlay, 0xFFFFFFFF);
            } else {
                ALEMBIC.render("Legs", ALEMBIC_TEX, pose, buffers, light, overlay, 0xFFFFFFFF);
            }
        } else {
            pose.translate(0.0F, 0.0F, -0.4F);
            ALEMBIC.render("Legs", ALEMBIC_TEX, pose, buffers, light, overlay, 0xFFFFFFFF);
        }
        ALEMBIC.render("Pot", ALEMBIC_TEX, pose, buffers, light, overlay, 0xFFFFFFFF);
        ALEMBIC.render("Panel", ALEMBIC_TEX, pose, buffers, light, overlay, 0xFFFFFFFF);
        pose.popPose();

        // Filter label on the front panel, turned with the facing.
        if (tile != null && tile.state.aspectFilter != null) {
            pose.pushPose();
            // The same facing cases as the model, but about world Y after a base 90° turn. The
            // icon sits 0.001 further along z than the label, so the two quads do not share one
            // plane.
            pose.mulPose(Axis.YP.rotationDegrees(90.0F));
            switch (tile.state.facing) {
                case 2 -> pose.mulPose(Axis.YP.rotationDegrees(270.0F));
                case 3 -> pose.mulPose(Axis.YP.rotationDegrees(90.0F));
                case 5 -> pose.mulPose(Axis.YP.rotationDegrees(180.0F));
                default -> {}
            }
            pose.pushPose();
            pose.translate(0.0F, 0.468F, -0.409F);
            labelQuad(pose, buffers, 0.27F, light);
            pose.popPose();
            pose.pushPose();
            pose.translate(0.0F, 0.468F, -0.410F);
            pose.scale(0.013F, 0.013F, 0.013F);
            pose.mulPose(Axis.ZP.rotationDegrees(180.0F));
            labelTag(pose, buffers, tile.state.aspectFilter, light);
            pose.popPose();
            pose.popPose();
        }
        pose.popPose();
    }

    /** Essentia contents as a translucent box plus the filter label. */
    public static final class JarRenderer implements BlockEntityRenderer<WardedJarEntity> {
        public JarRenderer(BlockEntityRendererProvider.Context context) {}

        @Override
        public void render(WardedJarEntity tile, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light, int overlay) {
            // The 64 capacity passed here matches the limit used when pouring a phial. The block's
            // x coordinate feeds the crooked-label tilt.
            renderJarContents(tile.state.aspect, tile.state.amount, 64,
                    tile.state.aspectFilter, tile.state.facing, tile.getBlockPos().getX(),
                    pose, buffers, light);
        }
    }

    static void renderJarContents(Aspect aspect, int amount, int max, Aspect filter,
                                          int facing, int x, PoseStack pose, MultiBufferSource buffers, int light) {
        if (amount > 0) {
            // The full fill height is 0.625 blocks above the 1/16 base. For example, 32 of 64
            // gives 0.3125, so the top of the box sits at 0.375.
            float fill = (float) amount / max * 0.625F;
            // getColor is used as RGB and forced opaque. A null aspect draws white.
            int color = aspect == null ? 0xFFFFFFFF : 0xFF000000 | aspect.getColor();
            // Essentia glows: raise the block light to at least 200.
            int bright = Math.max(200, light & 0xFFFF) | (light & ~0xFFFF);
            box(pose, buffers.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS)),
                    sprite("blocks/animatedglow"),
                    0.25F, 0.0625F, 0.25F, 0.75F, 0.0625F + fill, 0.75F, color, bright);
        }

        if (filter != null) {
            pose.pushPose();
            pose.translate(0.5F, 0.01F, 0.5F);
            // After the 180° turn about X, local y points down, so the later y offset of -0.4
            // lifts the label to about 0.41 above the jar's base.
            pose.mulPose(Axis.XP.rotationDegrees(180.0F));
            switch (facing) {
                case 3 -> pose.mulPose(Axis.YP.rotationDegrees(180.0F));
                case 4 -> pose.mulPose(Axis.YP.rotationDegrees(270.0F));
                case 5 -> pose.mulPose(Axis.YP.rotationDegrees(90.0F));
                default -> {}
            }
            // Crooked labels get a small tilt derived from the tag, x and facing.
            float rot = WarpClientConfig.crooked()
                    ? ((filter.getTag().hashCode() + x + facing) % 4 - 2) : 0.0F;
            // Recorded on every label draw, so these fields always hold the values of the most
            // recent jar label.
            lastLabelRotation = rot;
            labelRenderCalls++;
            pose.pushPose();
            pose.translate(0.0F, -0.4F, 0.315F);
            pose.mulPose(Axis.ZP.rotationDegrees(rot));
            labelQuad(pose, buffers, 0.5F, light);
            pose.popPose();
            pose.pushPose();
            pose.translate(0.0F, -0.4F, 0.316F);
            pose.mulPose(Axis.ZP.rotationDegrees(rot));
            // The icon uses the label's tilt and sits 0.001 further along z. At this scale its 16
            // units span 0.336 blocks.
            pose.scale(0.021F, 0.021F, 0.021F);
            pose.mulPose(Axis.YP.rotationDegrees(180.0F));
            labelTag(pose, buffers, filter, light);
            pose.popPose();
            pose.popPose();
        }
    }

    /** Renders a tube body for the block's kind plus its per-kind decorations. */
    public static final class TubeRenderer
            implements BlockEntityRenderer<EssentiaTubeEntity> {
        public TubeRenderer(BlockEntityRendererProvider.Context context) {}

        @Override
        public void render(EssentiaTubeEntity tile, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light, int overlay) {
            // A block that is not a TubeBlock is drawn as a plain tube. The filter colour is white
            // unless the state is a Filter with an aspect set.
            EssentiaTubes.Kind kind = tile.getBlockState().getBlock() instanceof EssentiaTubes.TubeBlock block
                    ? block.kind : EssentiaTubes.Kind.TUBE;
            int filter = tile.state instanceof TubeVariants.Filter f && f.aspectFilter != null
                    ? f.aspectFilter.getColor() : 0xFFFFFF;
            tubeBody(tile, tile.getLevel(), tile.getBlockPos(), kind, filter, pose, buffers, light);
            TubeDecorations.render(tile, kind, pose, buffers, light, overlay);
        }
    }

    /** Renders the buffer: tube arms with the larger buffer cube, plus its decorations. */
    public static final class BufferRenderer
            implements BlockEntityRenderer<EssentiaBufferEntity> {
        public BufferRenderer(BlockEntityRendererProvider.Context context) {}

        @Override
        public void render(EssentiaBufferEntity tile, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light, int overlay) {
            tubeBody(tile, tile.getLevel(), tile.getBlockPos(), EssentiaTubes.Kind.BUFFER,
                    0xFFFFFF, pose, buffers, light);
            TubeDecorations.buffer(tile, pose, buffers, light, overlay);
        }
    }

    /** Arms toward connected neighbours (extended where the neighbour asks for it),
     *  then the core box for the tube's kind. */
    static void tubeBody(IEssentiaTransport tube, Level level, BlockPos pos,
                                 EssentiaTubes.Kind kind, int filterColor,
                         PoseStack pose, MultiBufferSource buffers, int light) {
        // ax, ay and az each hold a box as x0, y0, z0, x1, y1, z1 spanning the 7/16..9/16 core. A
        // connected side replaces its axis's min or max with 0 or 1. When extended, these become
        // -6/16 or 22/16. One box per axis therefore covers both opposite arms, and a box
        // connected on one side only reaches from that face to the far core edge.
        float w4 = 4 / 16F;
        float w6 = 6 / 16F;
        float w7 = 7 / 16F;
        float w9 = 9 / 16F;
        float w10 = 10 / 16F;
        float w12 = 12 / 16F;
        float e = 1 / 32F;
        float[] ax = {w7, w7, w7, w9, w9, w9};
        float[] ay = {w7, w7, w7, w9, w9, w9};
        float[] az = {w7, w7, w7, w9, w9, w9};

        boolean drawX = false, drawY = false, drawZ = false;
        // Set when any connected neighbour is not a tube; the tube then gets the plain core.
        boolean notConduit = false;
        // A side counts only when this tube allows it and EssentiaTransport.connectable returns a
        // neighbour there.
        for (Direction d : Direction.values()) {
            if (!tube.isConnectable(d)) continue;
            IEssentiaTransport te = EssentiaTransport.connectable(level, pos, d);
            if (te == null) continue;
            if (!(te instanceof EssentiaTubeEntity)) notConduit = true;
            float ext = te.renderExtendedTube() ? w6 : 0.0F;
            switch (d) {
                case DOWN -> { ay[1] = -ext; drawY = true; }
                case UP -> { ay[4] = 1 + ext; drawY = true; }
                case NORTH -> { az[2] = -ext; drawZ = true; }
                case SOUTH -> { az[5] = 1 + ext; drawZ = true; }
                case WEST -> { ax[0] = -ext; drawX = true; }
                case EAST -> { ax[3] = 1 + ext; drawX = true; }
                default -> {}
            }
        }

        // The cutout render type is used, so any transparent texels in the pipe sprites are
        // discarded. Buffer and restrict tubes take their own arm sprite.
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite arm = sprite(kind == EssentiaTubes.Kind.BUFFER ? "blocks/pipe_buffer"
                : kind == EssentiaTubes.Kind.RESTRICT ? "blocks/pipe_restrict" : "blocks/pipe_1");
        int drawn = 0;
        if (drawX) { drawn++; box(pose, out, arm, ax[0], ax[1], ax[2], ax[3], ax[4], ax[5], 0xFFFFFFFF, light); }
        if (drawY) { drawn++; box(pose, out, arm, ay[0], ay[1], ay[2], ay[3], ay[4], ay[5], 0xFFFFFFFF, light); }
        if (drawZ) { drawn++; box(pose, out, arm, az[0], az[1], az[2], az[3], az[4], az[5], 0xFFFFFFFF, light); }

        // The filter core is two boxes of equal size, 1/32 larger on each side than the
        // 6/16..10/16 cube: first a white shell, then a core tinted with filterColor.
        if (kind == EssentiaTubes.Kind.FILTER) {
            box(pose, out, sprite("blocks/pipe_filter"),
                    w6 - e, w6 - e, w6 - e, w10 + e, w10 + e, w10 + e, 0xFFFFFFFF, light);
            box(pose, out, sprite("blocks/pipe_filter_core"),
                    w6 - e, w6 - e, w6 - e, w10 + e, w10 + e, w10 + e, 0xFF000000 | filterColor, light);
        } else if (kind == EssentiaTubes.Kind.BUFFER) {
            box(pose, out, arm, w4, w4, w4, w12, w12, w12, 0xFFFFFFFF, light);
        } else if (drawn == 0 || notConduit || kind == EssentiaTubes.Kind.VALVE) {
            box(pose, out, sprite("blocks/pipe_2"), w6, w6, w6, w10, w10, w10, 0xFFFFFFFF, light);
        } else {
            TextureAtlasSprite core = kind == EssentiaTubes.Kind.RESTRICT ? arm : sprite("blocks/pipe_3");
            box(pose, out, core, w7 - e, w7 - e, w7 - e, w9 + e, w9 + e, w9 + e, 0xFFFFFFFF, light);
        }
    }
}
