package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Client renderers of the infusion altar, registered by {@link AlchemyClient}: the matrix's eight
 * turning cubes, the item floating over a pedestal and the glow of a pillar beside a working
 * matrix.
 */
public final class InfusionRenderers {
    private InfusionRenderers() {
    }

    /**
     * Set by {@link InfusionFxAudit} to draw the matrix glow with the old additive (ONE, ONE)
     * blending for a side-by-side shot; normally the glow is alpha-blended.
     */
    public static boolean auditLegacyGlow;

    static final ResourceLocation MATRIX_TEXTURE = AlchemyContent.id("textures/models/infuser.png");
    static final ResourceLocation GLOW_TEXTURE = AlchemyContent.id("textures/models/infuser_glow.png");
    static final ResourceLocation PILLAR_GLOW = AlchemyContent.id("textures/models/pillar_glow.png");

    /** A cube of the given size in pixels, centred on its origin, on a 32x32 texture sheet. */
    static ModelPart cube(int size) {
        MeshDefinition mesh = new MeshDefinition();
        float half = size / 2.0F;
        mesh.getRoot().addOrReplaceChild("cube", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-half, -half, -half, size, size, size), PartPose.ZERO);
        return LayerDefinition.create(mesh, 32, 32).bakeRoot();
    }

    /** The glow layer's render type: additive for the audit's legacy shot, else alpha-blended. */
    static RenderType glow(ResourceLocation texture) {
        return auditLegacyGlow ? NodeRenderTypes.additive(texture) : NodeRenderTypes.translucent(texture);
    }

    /**
     * Eight cubes around the block centre. An active matrix glows; while it crafts the cubes part,
     * tilt onto a corner and turn faster, following the entity's client animation fields.
     */
    public static final class MatrixRenderer implements BlockEntityRenderer<InfusionContent.MatrixEntity> {
        private final ModelPart cube = cube(4);

        public MatrixRenderer(BlockEntityRendererProvider.Context context) {
        }

        @Override
        public void render(InfusionContent.MatrixEntity matrix, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light, int overlay) {
            // An item rendering has no level and draws the idle matrix.
            Level level = matrix.getLevel();
            float time = (level == null ? 0 : level.getGameTime() % 24000L) + partial;
            float startUp = matrix.startUp;
            // Centres sit 0.15 block out when idle and up to 0.25 while crafting, with a slow
            // breathing of 0.02 during the craft.
            float spread = 0.15F + startUp * 0.1F
                    + Mth.sin((matrix.craftCount + partial) / 8.0F) * 0.02F * startUp;
            pose.pushPose();
            pose.translate(0.5F, 0.5F, 0.5F);
            // One degree per tick idle, four while fully started up.
            pose.mulPose(Axis.YP.rotationDegrees(time * (1.0F + 3.0F * startUp)));
            // About 35.26 degrees stands the cube on a corner.
            pose.mulPose(Axis.XP.rotationDegrees(startUp * 35.26F));
            pose.mulPose(Axis.ZP.rotationDegrees(startUp * 45.0F));
            float glow = matrix.logic.active ? 0.4F + 0.6F * startUp : 0.0F;
            int glowColor = ((int) (glow * 255.0F) << 24) | 0xFFFFFF;
            for (int x = -1; x <= 1; x += 2) {
                for (int y = -1; y <= 1; y += 2) {
                    for (int z = -1; z <= 1; z += 2) {
                        pose.pushPose();
                        pose.translate(x * spread, y * spread, z * spread);
                        cube.render(pose, buffers.getBuffer(RenderType.entityCutout(MATRIX_TEXTURE)), light, overlay);
                        if (glow > 0.0F) {
                            // The glow is drawn full bright over the stone and ignores world light.
                            cube.render(pose, buffers.getBuffer(glow(GLOW_TEXTURE)), LightTexture.FULL_BRIGHT,
                                    OverlayTexture.NO_OVERLAY, glowColor);
                        }
                        pose.popPose();
                    }
                }
            }
            pose.popPose();
        }
    }

    /** The pedestal's item, floating above it and turning slowly. */
    public static final class PedestalRenderer implements BlockEntityRenderer<InfusionContent.PedestalEntity> {
        public PedestalRenderer(BlockEntityRendererProvider.Context context) {
        }

        @Override
        public void render(InfusionContent.PedestalEntity pedestal, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light, int overlay) {
            ItemStack item = pedestal.item();
            if (item.isEmpty() || pedestal.getLevel() == null) return;
            float ticks = pedestal.getLevel().getGameTime() % 24000L + partial;
            // Bobs 0.05 block either way and turns once every 360 ticks.
            float bob = Mth.sin(ticks / 16.0F) * 0.05F;
            pose.pushPose();
            pose.translate(0.5F, 1.25F + bob, 0.5F);
            pose.mulPose(Axis.YP.rotationDegrees(ticks % 360.0F));
            Minecraft.getInstance().getItemRenderer().renderStatic(item.copyWithCount(1), ItemDisplayContext.GROUND,
                    light, OverlayTexture.NO_OVERLAY, pose, buffers, pedestal.getLevel(), 0);
            pose.popPose();
        }
    }

    /** A pulsing shell over a pillar whose matrix is crafting, brighter as the matrix starts up. */
    public static final class PillarRenderer implements BlockEntityRenderer<InfusionContent.PillarEntity> {
        private final ModelPart shell = cube(8);

        public PillarRenderer(BlockEntityRendererProvider.Context context) {
        }

        @Override
        public void render(InfusionContent.PillarEntity pillar, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light, int overlay) {
            InfusionContent.MatrixEntity matrix = pillar.matrix();
            if (matrix == null || matrix.startUp <= 0.0F) return;
            float pulse = 0.5F + 0.5F * Mth.sin((matrix.craftCount + partial) / 6.0F);
            int alpha = (int) (matrix.startUp * (0.3F + 0.5F * pulse) * 255.0F);
            pose.pushPose();
            pose.translate(0.5F, 0.5F, 0.5F);
            // The half-size cube is drawn at twice its size, slightly larger than the block so the
            // shell does not fight the block faces.
            pose.scale(2.02F, 2.02F, 2.02F);
            shell.render(pose, buffers.getBuffer(glow(PILLAR_GLOW)), LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, alpha << 24 | 0xFFFFFF);
            pose.popPose();
        }
    }
}
