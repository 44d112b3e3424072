/*
 * Client-side setup and drawing for the mirror blocks and the hand-mirror menu. On the mod bus it
 * registers the menu screen, a "linked" item property, the two standalone frame models and the
 * block entity renderer. The renderer draws the frame model first. When the mirror is linked it
 * then draws sixteen stacked quads whose texture coordinates move with the camera and the clock,
 * followed by a depth-only quad. Last of all it draws the glass pane. The particles helper spawns
 * black effect particles that drift out along the facing direction, and the client particle
 * setting decides how many.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MagicMirrorsClient {
    /**
     * Counts renderer calls across all mirrors; it goes up by one on every render call and nothing
     * here resets it.
     */
    static int rendered;

    @SubscribeEvent
    static void menus(RegisterMenuScreensEvent event) {
        event.register(HandMirror.MENU.get(), (menu, inventory, title) ->
                new Screen(menu, inventory, title));
    }

    /**
     * Draws only the background texture over the standard slot handling, since renderLabels is
     * empty.
     */
    static final class Screen extends AbstractContainerScreen<HandMirror.Menu> {
        Screen(HandMirror.Menu menu, Inventory inventory, Component title) {
            super(menu, inventory, title);
        }

        @Override
        protected void renderBg(GuiGraphics g, float partial, int x, int y) {
            g.blit(AlchemyContent.id("textures/gui/guihandmirror.png"),
                    leftPos, topPos, 0, 0, imageWidth, imageHeight);
        }

        /**
         * Left empty, so neither the title nor the inventory label is drawn.
         */
        @Override
        protected void renderLabels(GuiGraphics g, int x, int y) {
        }

        @Override
        public void render(GuiGraphics g, int x, int y, float partial) {
            super.render(g, x, y, partial);
            // Runs after super.render so the hovered slot's tooltip is drawn on top of the slots.
            renderTooltip(g, x, y);
        }
    }

    @SubscribeEvent
    static void setup(FMLClientSetupEvent event) {
        // enqueueWork moves the registration onto the main thread after the parallel setup phase.
        event.enqueueWork(() -> {
            for (var block : List.of(MagicMirrors.ITEM, MagicMirrors.ESSENTIA)) {
                // The property reads 1 when the stack's tag holds a linkX entry and 0 otherwise.
                // Item model overrides can pick a linked look from it.
                ItemProperties.register(block.get().asItem(), AlchemyContent.id("linked"),
                        (stack, level, entity, seed) -> NoteData.tag(stack).contains("linkX") ? 1.0F : 0.0F);
            }
        });
    }

    @SubscribeEvent
    static void models(ModelEvent.RegisterAdditional event) {
        // These models have no block or item of their own, so they must be registered here.
        // Without this, the getModel lookup in the renderer would not find them.
        for (String name : List.of("mirror_frame", "mirror_essentia_frame"))
            event.register(ModelResourceLocation.standalone(AlchemyContent.id("item/" + name)));
    }

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(MagicMirrors.ENTITY.get(), Renderer::new);
    }

    static void particles(Level level, BlockPos pos, Direction facing) {
        // The particle option picks the count: MINIMAL gives 0, DECREASED gives 1 and any other
        // value gives 2.
        int count = Minecraft.getInstance().options.particles().get() == ParticleStatus.MINIMAL ? 0
                : Minecraft.getInstance().options.particles().get() == ParticleStatus.DECREASED ? 1 : 2;
        for (int i = 0; i < count; i++) {
            // Each axis picks a random point in [0.33, 0.66) of the block, then moves half a block
            // against the facing. For example, facing NORTH (stepZ -1) gives z = pos.z + 0.83 to
            // 1.16.
            double x = pos.getX() + 0.33 + level.random.nextFloat() * 0.33 - facing.getStepX() * 0.5;
            double y = pos.getY() + 0.33 + level.random.nextFloat() * 0.33 - facing.getStepY() * 0.5;
            double z = pos.getZ() + 0.33 + level.random.nextFloat() * 0.33 - facing.getStepZ() * 0.5;
            // The engine may return null, so the speed, size and colour steps are only applied to
            // a particle it actually made.
            Particle particle = Minecraft.getInstance().particleEngine.createParticle(
                    ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, 0xff000000),
                    x, y, z, 0.0, 0.0, 0.0);
            if (particle != null) {
                // The particle drifts at 0.05 per tick along the facing direction.
                particle.setParticleSpeed(facing.getStepX() * 0.05, facing.getStepY() * 0.05,
                        facing.getStepZ() * 0.05);
                particle.scale(0.5F);
                particle.setColor(0.0F, 0.0F, 0.0F);
            }
        }
    }

    static final class Renderer implements BlockEntityRenderer<MagicMirrors.MirrorEntity> {
        Renderer(BlockEntityRendererProvider.Context context) {
        }

        @Override
        public void render(MagicMirrors.MirrorEntity blockEntity, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light, int overlay) {
            rendered++;
            Minecraft mc = Minecraft.getInstance();
            pose.pushPose();
            Direction facing = blockEntity.facing();
            // Moves to the centre of the face opposite the facing, so EAST (stepX 1) gives x = 0.
            // The rotations below then turn local +Z to point along the facing; SOUTH needs no
            // turn.
            pose.translate(.5 - facing.getStepX() * .5, .5 - facing.getStepY() * .5, .5 - facing.getStepZ() * .5);
            switch (facing) {
                case NORTH -> pose.mulPose(Axis.YP.rotationDegrees(180));
                case EAST -> pose.mulPose(Axis.YP.rotationDegrees(90));
                case WEST -> pose.mulPose(Axis.YP.rotationDegrees(-90));
                case UP -> pose.mulPose(Axis.XP.rotationDegrees(-90));
                case DOWN -> pose.mulPose(Axis.XP.rotationDegrees(90));
                default -> {
                }
            }

            pose.pushPose();
            // The frame sits 1/32 of a block along the facing direction.
            pose.translate(0, 0, .125 * .25);
            // Renders a stack of the block's own item, but with one of the registered frame models
            // chosen by the essentia flag.
            mc.getItemRenderer().render(new ItemStack(blockEntity.getBlockState().getBlock()),
                    ItemDisplayContext.NONE, false, pose, buffers, light, overlay,
                    mc.getModelManager().getModel(ModelResourceLocation.standalone(AlchemyContent.id(
                            blockEntity.essentia() ? "item/mirror_essentia_frame" : "item/mirror_frame"))));
            pose.popPose();

            // Adds a random depth offset below instability/10000 each frame. For example, an
            // instability of 500 gives up to 0.05, so the pane flickers toward the viewer.
            float jitter = blockEntity.instability > 0
                    ? blockEntity.getLevel().random.nextFloat() * blockEntity.instability / 10000.0F : 0.0F;
            pose.translate(0.0, 0.0, 0.07 + jitter);
            if (blockEntity.linked) {
                pose.pushPose();
                // The tunnel layers sit 0.05 behind the pane.
                pose.translate(0.0F, 0.0F, -0.05F);
                // A fixed seed gives every layer the same colour on every frame and for every
                // mirror.
                Random random = new Random(31100L);
                Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
                Direction.Axis axis = facing.getAxis();
                // camA and camB are the camera's coordinates on the two world axes that lie in the
                // mirror plane: z and y for X-facing mirrors, x and z for Y-facing ones, and x and
                // y for Z-facing ones.
                double camA = axis == Direction.Axis.X ? camera.z : camera.x;
                double camB = axis == Direction.Axis.Y ? camera.z : camera.y;
                float[][] points = {{-0.3125F, -0.3125F}, {0.3125F, -0.3125F}, {0.3125F, 0.3125F}, {-0.3125F, 0.3125F}};
                double[][] world = new double[4][3];
                for (int k = 0; k < 4; k++) {
                    // The corners are transformed by the current pose and then treated as offsets
                    // from the camera. Adding the camera position turns them into world
                    // coordinates, which are used for the parallax below.
                    Vector3f w = pose.last().pose().transformPosition(points[k][0], points[k][1], 0.0F, new Vector3f());
                    world[k][0] = camera.x + w.x;
                    world[k][1] = camera.y + w.y;
                    world[k][2] = camera.z + w.z;
                }
                double planeN = axis == Direction.Axis.X ? world[0][0]
                        : axis == Direction.Axis.Y ? world[0][1] : world[0][2];
                double camN = axis == Direction.Axis.X ? camera.x : axis == Direction.Axis.Y ? camera.y : camera.z;
                // dist is the camera's distance to the mirror plane. Its floor of 0.01 keeps the
                // division by dist further on finite.
                double dist = Math.max(0.01, Math.abs(planeN - camN));
                // The scroll value climbs from 0 to 2.8 over each 700-second cycle, then jumps
                // back to 0.
                double time = (System.currentTimeMillis() % 700000L) / 250000.0;
                for (int i = 0; i < 16; i++) {
                    // Layer 0 is the tunnel at height 65, with brightness 0.1 and white colour.
                    // Layers 1 to 15 use heights 15 down to 1 and brightness 1/(height+1), so
                    // layer 1 gets 1/16 and layer 15 gets 1/2.
                    float height = i == 0 ? 65.0F : 16 - i;
                    float scale = i == 0 ? 0.125F : i == 1 ? 0.5F : 0.0625F;
                    float brightness = i == 0 ? 0.1F : 1.0F / (height + 1.0F);
                    float r = random.nextFloat() * 0.5F + 0.1F;
                    float g = random.nextFloat() * 0.5F + 0.4F;
                    float b = random.nextFloat() * 0.5F + 0.5F;
                    if (i == 0) {
                        b = g = r = 1.0F;
                    }
                    ResourceLocation texture = AlchemyContent.id(i == 0 ? "textures/misc/tunnel.png" : "textures/misc/particlefield.png");
                    VertexConsumer out = buffers.getBuffer(i == 0
                            ? NodeRenderTypes.translucent(texture)
                            : NodeRenderTypes.additive(texture));
                    // Each layer has a fixed rotation. For example, layer 1 turns by (4321 + 9) *
                    // 2 = 8660 degrees.
                    double angle = Math.toRadians((i * i * 4321 + i * 9) * 2.0);
                    double cos = Math.cos(angle);
                    double sin = Math.sin(angle);
                    double[][] uv = new double[4][2];
                    for (int k = 0; k < 4; k++) {
                        double wa = axis == Direction.Axis.X ? world[k][2] : world[k][0];
                        double wb = axis == Direction.Axis.Y ? world[k][2] : world[k][1];
                        // The in-plane offset from the camera is scaled by 1 + height/dist, so
                        // higher layers shift more as the camera moves. For example, at height 15
                        // and dist 1 the offset grows 16 times.
                        double s = (wa - camA) * (1.0 + height / dist) - camA;
                        double t = (wb - camB) * (1.0 + height / dist) - camB;
                        uv[k][0] = (cos * (s - 0.5) - sin * (t - 0.5) + 0.5) * scale;
                        uv[k][1] = (sin * (s - 0.5) + cos * (t - 0.5) + 0.5) * scale + time;
                    }
                    // Subtracts the whole-number part of the first corner's coordinates from all
                    // four corners, keeping the values small before they are cast to float.
                    double fu = Math.floor(uv[0][0]);
                    double fv = Math.floor(uv[0][1]);
                    for (int k = 0; k < 4; k++) {
                        out.addVertex(pose.last().pose(), points[k][0], points[k][1], 0.0F)
                                .setColor(r * brightness, g * brightness, b * brightness, 1.0F)
                                .setUv((float) (uv[k][0] - fu), (float) (uv[k][1] - fv));
                    }
                }
                // Writes depth only, using the same corners placed 0.002 further back than the
                // layers.
                VertexConsumer seal = buffers.getBuffer(NodeRenderTypes.depthOnly());
                for (float[] p : points) seal.addVertex(pose.last().pose(), p[0], p[1], -0.002F);
                pose.popPose();
            }
            // The texture is chosen by the linked flag, and the quad is drawn with normal lighting
            // and overlay.
            VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucent(
                    AlchemyContent.id(blockEntity.linked
                            ? "textures/blocks/mirrorpanetrans.png"
                            : "textures/blocks/mirrorpane.png")));
            // Each entry holds x, y, u and v for a full-block square. Its v runs top-down, so v =
            // 0 is at y = 0.5.
            float[][] pts = {{-.5F, -.5F, 0, 1}, {.5F, -.5F, 1, 1}, {.5F, .5F, 1, 0}, {-.5F, .5F, 0, 0}};
            for (float[] p : pts) {
                out.addVertex(pose.last().pose(), p[0], p[1], 0.001F)
                        .setColor(0xffffffff).setUv(p[2], p[3]).setOverlay(overlay)
                        .setLight(light).setNormal(pose.last(), 0, 0, 1);
            }
            // Matches the pushPose at the start of render.
            pose.popPose();
        }
    }
}
