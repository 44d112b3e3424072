/*
 * Draws floating aspect icons over the block a goggles-wearing player looks at, with a count
 * beside each. On each block highlight, highlight checks the helmet and asks aspects for the
 * target's list. It then grows the shared tagscale and hands the list to draw. frame shrinks
 * tagscale after every level render, so the tags swell while a block is looked at and fade away
 * otherwise. draw lays the icons out in centred rows of five that turn to face the camera's yaw.
 * Each icon uses a render type cached per texture.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import thaumcraft.api.IGoggles;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.tiles.essentia.TubeVariants;

/**
 * In-world aspect tags with goggles, rendered client side. The aspect set comes
 * from the targeted block entity: node reservoirs show their live aura mix,
 * essentia containers their contents, filtered tubes their filter aspect,
 * Warded Jars their bottled content. The tag icons come from
 * {@code assets/tc4modern/textures/aspects}; undiscovered aspects show the
 * unknown icon.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class GogglesAspectTags {
    /** Tag scale: grows while a tagged block is looked at, decays every frame. */
    static float tagscale;

    /**
     * Holds only static handlers and helpers; never instantiated.
     */
    private GogglesAspectTags() {}

    /** Aspect set of the targeted block entity, or {@code null} when nothing to show. */
    static AspectList aspects(BlockEntity tile) {
        if (tile instanceof AuraNodeEntity node) {
            // Several branches return the entity's own list rather than a new one, so draw must
            // only read what it gets.
            return node.reservoir.aspects;
        } else if (tile instanceof EnergizedNodeEntity node) {
            return node.energy.visBase;
        } else if (tile instanceof NodeJarEntity jar) {
            // A fresh list is returned even without a snapshot; highlight then drops it because
            // its size is 0.
            var list = new AspectList();
            if (jar.snapshot != null) {
                list.readFromNBT(jar.snapshot);
            }
            return list;
        } else if (tile instanceof EssentiaBufferEntity buffer) {
            return buffer.state.aspects.size() > 0 ? buffer.state.aspects : null;
        } else if (tile instanceof EssentiaTubeEntity tube && tube.state instanceof TubeVariants.Filter f) {
            // only filtered variants show the filter aspect
            return f.aspectFilter == null ? null : new AspectList().add(f.aspectFilter, -1);
        } else if (tile instanceof WardedJarEntity jar) {
            // A jar that names an aspect but holds zero of it shows nothing.
            return jar.state.aspect != null && jar.state.amount > 0
                    ? new AspectList().add(jar.state.aspect, jar.state.amount) : null;
        } else if (tile instanceof AlembicEntity alembic) {
            // Unlike the jar, the amount is not checked here, so an alembic with an aspect and
            // zero amount shows a 0.
            return alembic.state.aspect != null
                    ? new AspectList().add(alembic.state.aspect, alembic.state.amount) : null;
        } else if (tile instanceof EssentiaReservoir.ReservoirEntity reservoir) {
            return reservoir.getAspects();
        } else if (tile instanceof InfusionContent.MatrixEntity matrix) {
            return matrix.logic.recipeEssentia;
        } else if (tile instanceof CrucibleEntity crucible) {
            return crucible.crucible.aspects;
        } else if (tile instanceof ManaPodEntity pod) {
            // only a fully grown pod (age 7) reports its aspect
            return pod.aspect != null && pod.getBlockState().getValue(ManaPodBlock.AGE) == 7
                    ? new AspectList().add(pod.aspect, 1) : null;
        }
        // Unmatched entities, and a null tile when the block has none, fall through to null,
        // because instanceof is false for null.
        return null;
    }

    @SubscribeEvent
    static void highlight(RenderHighlightEvent.Block event) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        var helmet = mc.player.getItemBySlot(EquipmentSlot.HEAD);
        // The pattern fails for any helmet item that does not implement IGoggles, including an
        // empty slot.
        if (!(helmet.getItem() instanceof IGoggles goggles) || !goggles.showIngamePopups(helmet, mc.player)) {
            return;
        }
        BlockHitResult hit = event.getTarget();
        BlockPos pos = hit.getBlockPos();
        AspectList tags = aspects(mc.level.getBlockEntity(pos));
        if (tags == null || tags.size() == 0) {
            return;
        }
        // With air above, the tags sit 0.4 higher and are pushed upward; otherwise they are pushed
        // out of the face that was hit.
        boolean spaceAbove = mc.level.isEmptyBlock(pos.above());
        if (tagscale < 0.3f) {
            // The step shrinks as the scale grows, so 0 becomes 0.031, then 0.0589. If this and
            // frame both run once per frame, growth 0.031 - t/10 meets the 0.005 decay at t =
            // 0.26.
            tagscale += 0.031f - tagscale / 10f;
        }
        draw(event.getPoseStack(), event.getMultiBufferSource(), event.getCamera().getPosition(),
                pos.getX(), pos.getY() + (spaceAbove ? 0.4 : 0), pos.getZ(), tags,
                spaceAbove ? Direction.UP : hit.getDirection());
    }

    @SubscribeEvent
    static void frame(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL && tagscale > 0f) {
            // From 0.3, fading to zero takes 60 frames.
            tagscale = Math.max(0f, tagscale - 0.005f);
        }
    }

    static void draw(PoseStack pose, MultiBufferSource buffers, Vec3 eye,
                     double x, double y, double z, AspectList tags, Direction dir) {
        Font font = Minecraft.getInstance().font;
        Set<String> known = EssentiaItems.ClientKnowledgeView.discovered();
        final int rowsize = 5;
        // left counts the tags not yet placed in a finished row.
        int current = 0, left = tags.size();
        float shifty = 0f;
        for (Aspect tag : tags.getAspects()) {
            // div is the number of tags in the current row and is used to centre it.
            int div = Math.min(left, rowsize);
            if (current >= rowsize) { // increase row
                current = 0;
                // Because y is translated by -shifty, each new row sits 1.05 * tagscale higher
                // than the last.
                shifty -= tagscale * 1.05f;
                // Trace for 12 tags: rows 1 and 2 keep div 5; at the 11th tag left drops from 7 to
                // 2, so the last row centres 2 tags.
                if ((left -= rowsize) < rowsize) {
                    div = left % rowsize;
                }
            }
            // horizontal offset of this tag within its row
            final float shift = (current - div / 2f + 0.5f) * tagscale * 4 * tagscale;
            int color = tag.getColor();
            boolean discovered = known.contains(tag.getTag());

            pose.pushPose();
            // offset tagscale * 2 toward the hit face
            pose.translate(x + 0.5 + tagscale * 2 * dir.getStepX() - eye.x,
                    y - shifty + 0.5 + tagscale * 2 * dir.getStepY() - eye.y,
                    z + 0.5 + tagscale * 2 * dir.getStepZ() - eye.z);
            // face the player on the horizontal plane only
            float rotYaw = (float) Math.toDegrees(Math.atan2(eye.x - (x + 0.5), eye.z - (z + 0.5)));
            pose.mulPose(Axis.YP.rotationDegrees(rotYaw + 180.0f));
            // Shifting after the yaw moves each tag along its own rotated horizontal axis, keeping
            // the row square to the viewer.
            pose.translate(shift, 0.0f, 0.0f); // applied before the roll
            pose.mulPose(Axis.ZP.rotationDegrees(180.0f)); // quad spans y from -0.5 up: flip it right-side up
            pose.scale(tagscale, tagscale, tagscale);
            // icon tinted with the aspect colour at 0.75 alpha
            var texture = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("tc4modern",
                    "textures/aspects/" + (discovered ? tag.getTag() : "_unknown") + ".png");
            // One cached render type per icon texture, so each aspect batches separately.
            VertexConsumer quad = buffers.getBuffer(Types.tag(texture));
            Matrix4f m = pose.last().pose();
            int r = color >> 16 & 255, g = color >> 8 & 255, b = color & 255, a = 191;
            quad.addVertex(m, -0.5f, 0.5f, 0.0f).setColor(r, g, b, a).setUv(0.0f, 1.0f);
            quad.addVertex(m, 0.5f, 0.5f, 0.0f).setColor(r, g, b, a).setUv(1.0f, 1.0f);
            quad.addVertex(m, 0.5f, -0.5f, 0.0f).setColor(r, g, b, a).setUv(1.0f, 0.0f);
            quad.addVertex(m, -0.5f, -0.5f, 0.0f).setColor(r, g, b, a).setUv(0.0f, 0.0f);

            if (tags.getAmount(tag) >= 0) { // negative amounts (filter tags) show no number
                String amount = String.valueOf(tags.getAmount(tag));
                // At this scale the tag is 25 font units wide. Subtracting the text width from a
                // fixed x right-aligns numbers of any length.
                pose.scale(0.04f, 0.04f, 0.04f);
                pose.translate(0.0, 6.0, -0.1);
                int sw = font.width(amount);
                // dark shadow one pixel right and down, then the white number
                font.drawInBatch(amount, 14 - sw, 1f, 0x111111, false, pose.last().pose(), buffers,
                        Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
                // The second, white draw is set 0.1 further along -z, separating the two layers in
                // depth.
                pose.translate(0.0, 0.0, -0.1);
                font.drawInBatch(amount, 13 - sw, 0f, 0xFFFFFF, false, pose.last().pose(), buffers,
                        Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
            }
            // Popping per tag makes each tag's transform start again from the caller's pose.
            pose.popPose();
            current++;
        }
    }

    /**
     * Subclassing RenderType gives access to its protected shards, such as
     * TRANSLUCENT_TRANSPARENCY, NO_CULL and COLOR_WRITE. The private constructor exists only to
     * satisfy the superclass.
     */
    private static abstract class Types extends RenderType {
        private Types() {
            super("tc4_goggles", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 256, false, false,
                    () -> {}, () -> {});
        }

        /**
         * Grows by one entry for each distinct icon texture drawn, the unknown icon included, and
         * is never cleared.
         */
        private static final java.util.Map<net.minecraft.resources.ResourceLocation, RenderType> CACHE = new java.util.HashMap<>();

        /** Per-texture translucent tag type, drawn through blocks without culling or depth writes. */
        static RenderType tag(net.minecraft.resources.ResourceLocation texture) {
            // Sort-on-upload is true so translucent quads are ordered before drawing.
            // createCompositeState(false) means the type has no outline pass.
            return CACHE.computeIfAbsent(texture, t -> RenderType.create("tc4_goggles_tag",
                    DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 256, false, true,
                    RenderType.CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(net.minecraft.client.renderer.GameRenderer::getPositionTexColorShader))
                        .setTextureState(new RenderStateShard.TextureStateShard(t, false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(NodeRenderTypes.SEE_THROUGH)
                        .setCullState(NO_CULL)
                        .setWriteMaskState(COLOR_WRITE)
                        .createCompositeState(false)));
        }
    }
}
