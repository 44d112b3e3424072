/*
 * For each hole block entity, checks the six neighbouring blocks and draws a quad just inside
 * every face whose neighbour is a solid-rendering block other than another hole. When the observer
 * is within 512 squared distance of the hole's centre, it draws sixteen layers: a translucent base
 * and fifteen additive starfield layers. Their texture coordinates come from the camera position,
 * the layer depth and the wall-clock time. Farther away it draws one flat textured quad per face.
 * corners supplies each face's vertices, and the nested Types class builds the three render types
 * the quads are written into.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Renders the hole's faces that touch solid neighbouring blocks. */
final class PortableHoleRenderer implements BlockEntityRenderer<FociWorld.HoleEntity> {
    PortableHoleRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(FociWorld.HoleEntity blockEntity, float partialTick,
            PoseStack poseStack, MultiBufferSource buses, int light, int overlay) {
        Level level = blockEntity.getLevel();
        // Without a level the neighbours cannot be read, so nothing is drawn.
        if (level == null) return;
        BlockPos hole = blockEntity.getBlockPos();
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 eye = camera.getPosition();
        Entity renderViewEntity = Minecraft.getInstance().getCameraEntity();
        // Distance is measured from the camera entity, or from the eye when there is none, but the
        // parallax below always uses the eye.
        Vec3 observer = renderViewEntity == null ? eye : renderViewEntity.position();
        // 512 is a squared distance, so detail switches off at about 22.6 blocks from the hole's
        // centre.
        boolean near = observer.distanceToSqr(Vec3.atCenterOf(hole)) < 512.0;

        for (Direction face : Direction.values()) {
            BlockPos holder = hole.relative(face);
            BlockState connected = level.getBlockState(holder);
            // Faces toward another hole or toward a block that is not solid-rendering are skipped,
            // so adjoining holes show no wall between them.
            if (connected.is(FociWorld.HOLE.get())
                    || !connected.isSolidRender(level, holder)) continue;
            float[][] wall = corners(face);
            if (!near) {
                VertexConsumer cheap = buses.getBuffer(Types.FAR);
                PoseStack.Pose pose = poseStack.last();
                for (int i = 0; i < 4; i++) {
                    // The far quad maps the whole texture once: vertices 0 to 3 get UVs (1,1),
                    // (1,0), (0,0) and (0,1).
                    float u = i == 0 || i == 3 ? 1 : 0;
                    cheap.addVertex(pose.pose(), wall[i][0], wall[i][1], wall[i][2])
                            .setUv(i < 2 ? 1 : 0, u)
                            .setColor(0.5F, 0.5F, 0.5F, 1);
                }
                continue;
            }

            Direction.Axis axis = face.getAxis();
            // planeU and planeV are the eye's two coordinates in the wall's plane: z and y for X
            // faces, x and z for Y faces, and x and y for Z faces.
            double planeU = axis == Direction.Axis.X ? eye.z : eye.x;
            double planeV = axis == Direction.Axis.Y ? eye.z : eye.y;
            double normal = axis == Direction.Axis.X ? eye.x
                    : axis == Direction.Axis.Y ? eye.y : eye.z;
            // All four corners share the wall's coordinate along the face axis, so corner 0 is
            // enough to place the plane in world space.
            double wallNormal = axis == Direction.Axis.X
                    ? hole.getX() + wall[0][0]
                    : axis == Direction.Axis.Y
                    ? hole.getY() + wall[0][1]
                    : hole.getZ() + wall[0][2];
            // The clamp to 0.01 keeps the division below finite when the eye lies on the wall
            // plane.
            double depth = Math.max(0.01, Math.abs(wallNormal - normal));
            // Fixed seed so every face gets the same layer colours each frame.
            Random random = new Random(31100);
            // Cycles every 700 seconds through values from 0 up to just under 2.8, added only to
            // V, so the starfield scrolls slowly.
            double shift = System.currentTimeMillis() % 700000L / 250000.0;

            for (int layer = 0; layer < 16; layer++) {
                // Layer 0 is treated as depth 65; layers 1 to 15 get depths 15 down to 1, so their
                // alpha runs from 1/16 up to 1/2.
                float z = layer == 0 ? 65.0F : 16 - layer;
                float scale = layer == 0 ? 0.125F : layer == 1 ? 0.5F : 0.0625F;
                float alpha = layer == 0 ? 0.1F : 1.0F / (z + 1.0F);
                // Colours are drawn for layer 0 too and then overwritten, so each layer consumes
                // three values and the seeded sequence stays aligned.
                float red = random.nextFloat() * 0.5F + 0.1F;
                float green = random.nextFloat() * 0.5F + 0.4F;
                float blue = random.nextFloat() * 0.5F + 0.5F;
                if (layer == 0) {
                    red = 1;
                    green = 1;
                    blue = 1;
                }

                RenderType type = layer == 0 ? Types.BASE : Types.STARS;
                VertexConsumer bus = buses.getBuffer(type);
                // Each layer gets its own rotation; for layer 1 this is (4321 + 9) * 2 = 8660
                // degrees.
                double angle = Math.toRadians((layer * layer * 4321 + layer * 9) * 2.0);
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                double[][] uv = new double[4][2];
                for (int i = 0; i < 4; i++) {
                    double u = axis == Direction.Axis.X ? hole.getZ() + wall[i][2]
                            : hole.getX() + wall[i][0];
                    double v = axis == Direction.Axis.Y ? hole.getZ() + wall[i][2]
                            : hole.getY() + wall[i][1];
                    // Corners farther from the eye within the plane move more on deeper layers and
                    // when the eye is closer. For example, u = 10, planeU = 9.5, z = 15 and depth
                    // = 1 give -10 - 0.5 * 15 = -17.5.
                    double localU = -u - (u - planeU) * z / depth;
                    double localV = -v - (v - planeV) * z / depth;
                    // Rotates the point about (0.5, 0.5) by the layer angle, then scales it by the
                    // layer's texture scale.
                    uv[i][0] = (cos * (localU - 0.5) - sin * (localV - 0.5) + 0.5)
                            * scale;
                    uv[i][1] = (sin * (localU - 0.5) + cos * (localV - 0.5) + 0.5)
                            * scale + shift;
                }
                // Subtracting the same whole number from all four corners keeps their relative UVs
                // while keeping the values small before the cast to float.
                double base0 = Math.floor(uv[0][0]);
                double base1 = Math.floor(uv[0][1]);
                PoseStack.Pose pose = poseStack.last();
                for (int i = 0; i < 4; i++) {
                    // Colour is scaled by alpha, and vertex alpha stays 1; under additive blending
                    // this scaling sets how bright each layer is.
                    bus.addVertex(pose.pose(), wall[i][0], wall[i][1], wall[i][2])
                            .setUv((float) (uv[i][0] - base0),
                                    (float) (uv[i][1] - base1))
                            .setColor(red * alpha, green * alpha, blue * alpha,
                                    1);
                }
            }
        }
    }

    /**
     * Corner offsets within the block, inset 0.001 from the face so each quad sits just inside the
     * hole and in front of the neighbour's surface.
     */
    private static float[][] corners(Direction face) {
        return switch (face) {
            case DOWN -> new float[][] {
                    {0, 0.001F, 0}, {0, 0.001F, 1},
                    {1, 0.001F, 1}, {1, 0.001F, 0}};
            case UP -> new float[][] {
                    {0, 0.999F, 1}, {0, 0.999F, 0},
                    {1, 0.999F, 0}, {1, 0.999F, 1}};
            case NORTH -> new float[][] {
                    {0, 1, 0.001F}, {0, 0, 0.001F},
                    {1, 0, 0.001F}, {1, 1, 0.001F}};
            case SOUTH -> new float[][] {
                    {0, 0, 0.999F}, {0, 1, 0.999F},
                    {1, 1, 0.999F}, {1, 0, 0.999F}};
            case WEST -> new float[][] {
                    {0.001F, 1, 0}, {0.001F, 1, 1},
                    {0.001F, 0, 1}, {0.001F, 0, 0}};
            case EAST -> new float[][] {
                    {0.999F, 0, 0}, {0.999F, 0, 1},
                    {0.999F, 1, 1}, {0.999F, 1, 0}};
        };
    }

    // Translucent base layer first, then additive starfield layers.
    private abstract static class Types extends RenderType {
        private Types() {
            super("tc4_hole", DefaultVertexFormat.POSITION_TEX_COLOR,
                    VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {});
        }

        /**
         * blendFunc(1, 1) adds source colour to the destination; the clear step restores default
         * blending.
         */
        private static final TransparencyStateShard ADD
                = new TransparencyStateShard("tc4_hole_add", () -> {
                    RenderSystem.enableBlend(); RenderSystem.blendFunc(1, 1);
                }, () -> {
                    RenderSystem.disableBlend(); RenderSystem.defaultBlendFunc();
                });

        /**
         * Loads textures/misc/<texture>.png. blend selects the texture state's blur flag, additive
         * transparency and colour-only writes; otherwise the type uses translucent blending with
         * depth writes. Culling is off, so quads show from either side.
         */
        private static RenderType make(String name, String texture,
                boolean blend) {
            ResourceLocation resource = AlchemyContent.id(
                    "textures/misc/" + texture + ".png");
            return create("tc4_hole_" + name,
                    DefaultVertexFormat.POSITION_TEX_COLOR,
                    VertexFormat.Mode.QUADS, 1536, false, false,
                    CompositeState.builder()
                            .setShaderState(new ShaderStateShard(
                                    GameRenderer::getPositionTexColorShader))
                            .setTextureState(new TextureStateShard(resource,
                                    blend, false))
                            .setTransparencyState(blend ? ADD
                                    : TRANSLUCENT_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setDepthTestState(LEQUAL_DEPTH_TEST)
                            .setWriteMaskState(blend ? COLOR_WRITE
                                    : COLOR_DEPTH_WRITE)
                            .createCompositeState(false));
        }

        /**
         * BASE writes depth, while STARS writes only colour, so the starfield layers stack on top
         * of one another.
         */
        private static final RenderType BASE = make(
                "base", "tunnel", false);
        private static final RenderType STARS = make(
                "stars", "particlefield", true);
        private static final RenderType FAR = make(
                "far", "particlefield32", false);
    }
}
