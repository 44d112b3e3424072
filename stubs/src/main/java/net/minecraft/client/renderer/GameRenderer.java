// Stand-in for net.minecraft.client.renderer.GameRenderer (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Owns the camera, finds what the crosshair points at ({@link #pick}) and draws a frame ({@link #render}): the level
 * through the level renderer, the hands, the GUI layers and the open screen, posting the render events on the way.
 * Nothing reaches a screen. The built-in shader programs are plain named objects.
 */
public class GameRenderer {
    public final Minecraft minecraft;
    public final Camera mainCamera = new Camera();
    public final LightTexture lightTexture = new LightTexture();
    public PostChain postEffect;
    public int frames;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    public float getRenderDistance() {
        return minecraft.options.getEffectiveRenderDistance() * 16.0F;
    }

    public PostChain currentEffect() {
        return postEffect;
    }

    /** Sets {@code minecraft.hitResult}: the nearest entity or block within reach along the camera entity's look. */
    public void pick(float partialTicks) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null || minecraft.level == null || minecraft.player == null) {
            minecraft.hitResult = null;
            return;
        }
        double blockReach = minecraft.player.blockInteractionRange();
        double entityReach = minecraft.player.entityInteractionRange();
        double reach = Math.max(blockReach, entityReach);
        Vec3 eye = camera.getEyePosition(partialTicks);
        Vec3 look = camera.getViewVector(partialTicks);
        Vec3 end = eye.add(look.x() * reach, look.y() * reach, look.z() * reach);
        HitResult block = minecraft.level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, camera));
        double blockDistance = block.getLocation().distanceToSqr(eye);
        if (block.getType() != HitResult.Type.MISS) {
            end = block.getLocation();
        }
        EntityHitResult entity = null;
        double best = Math.min(blockDistance, entityReach * entityReach);
        AABB search = camera.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0);
        for (Entity candidate : minecraft.level.getEntities(camera, search, e -> !e.isSpectator() && e.isPickable())) {
            AABB box = candidate.getBoundingBox().inflate(candidate.getPickRadius());
            var hit = box.clip(eye, end);
            if (box.contains(eye)) {
                entity = new EntityHitResult(candidate, hit.orElse(eye));
                best = 0.0;
            } else if (hit.isPresent()) {
                double distance = eye.distanceToSqr(hit.get());
                if (distance < best) {
                    entity = new EntityHitResult(candidate, hit.get());
                    best = distance;
                }
            }
        }
        if (entity != null) {
            minecraft.hitResult = entity;
            minecraft.crosshairPickEntity = entity.getEntity();
        } else {
            minecraft.crosshairPickEntity = null;
            minecraft.hitResult = blockDistance <= blockReach * blockReach ? block
                    : BlockHitResult.miss(block.getLocation(), net.minecraft.core.Direction.getNearest(look.x(), look.y(), look.z()),
                            blockPosOf(block.getLocation()));
        }
    }

    private static net.minecraft.core.BlockPos blockPosOf(Vec3 v) {
        return net.minecraft.core.BlockPos.containing(v.x(), v.y(), v.z());
    }

    public Matrix4f getProjectionMatrix(double fov) {
        float aspect = (float) minecraft.getWindow().getWidth() / minecraft.getWindow().getHeight();
        return new Matrix4f().perspective((float) Math.toRadians(fov), aspect, 0.05F, getRenderDistance() * 4.0F);
    }

    /** Draws one frame: the level and hands when {@code renderLevel} and a level is joined, then the GUI and screen. */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        frames++;
        float partial = deltaTracker.getGameTimeDeltaPartialTick(true);
        minecraft.partialTick = partial;
        if (renderLevel && minecraft.level != null && minecraft.getCameraEntity() != null) {
            pick(partial);
            renderLevel(deltaTracker);
        }
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        if (renderLevel && minecraft.level != null && !minecraft.options.hideGui) {
            if (!NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, deltaTracker)).isCanceled()) {
                minecraft.gui.render(graphics, deltaTracker);
            }
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, deltaTracker));
        }
        if (minecraft.getOverlay() == null && minecraft.screen != null) {
            var window = minecraft.getWindow();
            int mouseX = (int) (minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
            int mouseY = (int) (minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
            var screen = minecraft.screen;
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, mouseX, mouseY, partial)).isCanceled()) {
                screen.render(graphics, mouseX, mouseY, partial);
            }
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, partial));
        }
        graphics.flush();
    }

    public void renderLevel(DeltaTracker deltaTracker) {
        float partial = deltaTracker.getGameTimeDeltaPartialTick(true);
        Entity cameraEntity = minecraft.getCameraEntity();
        var cameraType = minecraft.options.getCameraType();
        mainCamera.setup(minecraft.level, cameraEntity, !cameraType.isFirstPerson(), cameraType.isMirrored(), partial);
        // The field of view is the raw option here: unlike the game, no FOV event is posted, and
        // no view bobbing or hurt tilt is applied to the matrices.
        Matrix4f projection = getProjectionMatrix(minecraft.options.fov().get());
        Matrix4f modelView = new Matrix4f().rotation(mainCamera.rotation().conjugate(new Quaternionf()));
        minecraft.levelRenderer.renderLevel(minecraft, deltaTracker, mainCamera, this, lightTexture, modelView, projection);
        if (cameraType.isFirstPerson() && minecraft.player != null) {
            renderItemInHand(new PoseStack(), partial);
        }
    }

    /** Posts the hand event for each hand (first person); a hand not cancelled has its item drawn. */
    public void renderItemInHand(PoseStack poseStack, float partialTick) {
        // Unlike the game, an empty hand draws no arm. The equip progress is always 0, and the
        // item gets no swing or arm-position transform; only the item itself is drawn.
        var player = minecraft.player;
        var buffers = minecraft.renderBuffers().bufferSource();
        int light = minecraft.getEntityRenderDispatcher().getPackedLightCoords(player, partialTick);
        float pitch = Mth.lerp(partialTick, player.xRotO, player.getXRot());
        float swing = player.getAttackAnim(partialTick);
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            float handSwing = hand == player.swingingArm ? swing : 0.0F;
            RenderHandEvent event = new RenderHandEvent(hand, poseStack, buffers, light, partialTick, pitch, handSwing, 0.0F, stack);
            if (!NeoForge.EVENT_BUS.post(event).isCanceled() && !stack.isEmpty()) {
                boolean right = (hand == InteractionHand.MAIN_HAND) == (player.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT);
                poseStack.pushPose();
                minecraft.getItemRenderer().renderStatic(player, stack,
                        right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                        !right, poseStack, buffers, minecraft.level, light, OverlayTexture.NO_OVERLAY, player.getId());
                poseStack.popPose();
            }
        }
        buffers.endBatch();
    }

    /**
     * Builds the shader object from a name and a format only. Nothing is compiled here, while the
     * game loads each program from resources when resources reload.
     */
    private static ShaderInstance shader(String name, VertexFormat format) {
        return new ShaderInstance(name, format);
    }

    public static final ShaderInstance positionShader = shader("position", DefaultVertexFormat.POSITION);
    public static final ShaderInstance positionColorShader = shader("position_color", DefaultVertexFormat.POSITION_COLOR);
    public static final ShaderInstance positionTexShader = shader("position_tex", DefaultVertexFormat.POSITION_TEX);
    public static final ShaderInstance positionTexColorShader = shader("position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR);
    public static final ShaderInstance positionColorTexLightmapShader = shader("position_color_tex_lightmap", DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP);
    public static final ShaderInstance particleShader = shader("particle", DefaultVertexFormat.PARTICLE);
    public static final ShaderInstance rendertypeSolidShader = shader("rendertype_solid", DefaultVertexFormat.BLOCK);
    public static final ShaderInstance rendertypeCutoutShader = shader("rendertype_cutout", DefaultVertexFormat.BLOCK);
    public static final ShaderInstance rendertypeTranslucentShader = shader("rendertype_translucent", DefaultVertexFormat.BLOCK);
    public static final ShaderInstance rendertypeEntityCutoutShader = shader("rendertype_entity_cutout", DefaultVertexFormat.NEW_ENTITY);
    public static final ShaderInstance rendertypeEntityCutoutNoCullShader = shader("rendertype_entity_cutout_no_cull", DefaultVertexFormat.NEW_ENTITY);
    public static final ShaderInstance rendertypeEntityTranslucentShader = shader("rendertype_entity_translucent", DefaultVertexFormat.NEW_ENTITY);
    public static final ShaderInstance rendertypeEyesShader = shader("rendertype_eyes", DefaultVertexFormat.NEW_ENTITY);
    public static final ShaderInstance rendertypeLinesShader = shader("rendertype_lines", DefaultVertexFormat.POSITION_COLOR_NORMAL);
    public static final ShaderInstance rendertypeGuiShader = shader("rendertype_gui", DefaultVertexFormat.POSITION_COLOR);

    public static ShaderInstance getPositionShader() {
        return positionShader;
    }

    public static ShaderInstance getPositionColorShader() {
        return positionColorShader;
    }

    public static ShaderInstance getPositionTexShader() {
        return positionTexShader;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return positionTexColorShader;
    }

    public static ShaderInstance getPositionColorTexLightmapShader() {
        return positionColorTexLightmapShader;
    }

    public static ShaderInstance getParticleShader() {
        return particleShader;
    }

    public static ShaderInstance getRendertypeSolidShader() {
        return rendertypeSolidShader;
    }

    public static ShaderInstance getRendertypeCutoutShader() {
        return rendertypeCutoutShader;
    }

    public static ShaderInstance getRendertypeTranslucentShader() {
        return rendertypeTranslucentShader;
    }

    public static ShaderInstance getRendertypeEntityCutoutShader() {
        return rendertypeEntityCutoutShader;
    }

    public static ShaderInstance getRendertypeEntityCutoutNoCullShader() {
        return rendertypeEntityCutoutNoCullShader;
    }

    public static ShaderInstance getRendertypeEntityTranslucentShader() {
        return rendertypeEntityTranslucentShader;
    }

    public static ShaderInstance getRendertypeEyesShader() {
        return rendertypeEyesShader;
    }

    public static ShaderInstance getRendertypeLinesShader() {
        return rendertypeLinesShader;
    }

    public static ShaderInstance getRendertypeGuiShader() {
        return rendertypeGuiShader;
    }
}
