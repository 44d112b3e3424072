// Stand-in for net.minecraft.client.renderer.LevelRenderer (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws the level for a frame: fog, the stage events in NeoForge's order, every entity and block entity in view
 * through its renderer, the particles and the block outline. Nothing reaches a screen. Also keeps what it is told
 * (block breaking progress, full rebuilds).
 */
public class LevelRenderer {
    /** Breaking progress per breaker id: the position and the stage 0..9; a stage outside that range removes it. */
    public final Map<Integer, Map.Entry<BlockPos, Integer>> destroyingBlocks = new HashMap<>();
    public int rebuilds;
    public int renderedEntities;
    public int renderedBlockEntities;
    public Frustum cullingFrustum;

    /**
     * Only counts calls here; the game rebuilds every chunk section.
     */
    public void allChanged() {
        rebuilds++;
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        if (progress >= 0 && progress < 10) {
            destroyingBlocks.put(breakerId, Map.entry(pos.immutable(), progress));
        } else {
            destroyingBlocks.remove(breakerId);
        }
    }

    /** Packed light at a position: its sky and block light levels. */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = level.getBrightness(LightLayer.BLOCK, pos);
        // Only the two stored light levels are read here. The game gives emissive blocks full
        // brightness and raises block light to the block's own light emission.
        return sky << 20 | block << 4;
    }

    /**
     * Does nothing here; the game marks the sections inside the box for a rebuild.
     */
    public void setBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    public void needsUpdate() {
    }

    public Frustum getFrustum() {
        return cullingFrustum;
    }

    public void renderLevel(Minecraft minecraft, DeltaTracker deltaTracker, Camera camera, GameRenderer gameRenderer,
            LightTexture lightTexture, Matrix4f modelView, Matrix4f projection) {
        float partial = deltaTracker.getGameTimeDeltaPartialTick(true);
        Vec3 cam = camera.getPosition();
        Frustum frustum = new Frustum(modelView, projection);
        frustum.prepare(cam.x(), cam.y(), cam.z());
        this.cullingFrustum = frustum;
        setupFog(camera, gameRenderer.getRenderDistance(), partial);
        PoseStack poseStack = new PoseStack();
        poseStack.mulPose(modelView);
        var buffers = minecraft.renderBuffers().bufferSource();
        int renderTick = minecraft.gui.getGuiTicks();
        // No sky, terrain, weather or block outline is drawn in this stub; the stages around them
        // are only posted.
        stage(RenderLevelStageEvent.Stage.AFTER_SKY, poseStack, modelView, projection, renderTick, deltaTracker, camera, frustum);
        stage(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, poseStack, modelView, projection, renderTick, deltaTracker, camera, frustum);
        stage(RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS, poseStack, modelView, projection, renderTick, deltaTracker, camera, frustum);
        stage(RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS, poseStack, modelView, projection, renderTick, deltaTracker, camera, frustum);
        var entities = minecraft.getEntityRenderDispatcher();
        entities.prepare(minecraft.level, camera, minecraft.crosshairPickEntity);
        this.renderedEntities = 0;
        List<Entity> toRender = new ArrayList<>();
        minecraft.level.entitiesForRendering().forEach(toRender::add);
        for (Entity entity : toRender) {
            if (entity == camera.getEntity() && !camera.isDetached()) {
                continue;
            }
            if (!entities.shouldRender(entity, frustum, cam.x(), cam.y(), cam.z())) {
                continue;
            }
            double x = net.minecraft.util.Mth.lerp(partial, entity.xOld, entity.getX());
            double y = net.minecraft.util.Mth.lerp(partial, entity.yOld, entity.getY());
            double z = net.minecraft.util.Mth.lerp(partial, entity.zOld, entity.getZ());
            float yaw = net.minecraft.util.Mth.lerp(partial, entity.yRotO, entity.getYRot());
            entities.render(entity, x - cam.x(), y - cam.y(), z - cam.z(), yaw, partial, poseStack, buffers,
                    entities.getPackedLightCoords(entity, partial));
            renderedEntities++;
        }
        buffers.endBatch();
        stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, poseStack, modelView, projection, renderTick, deltaTracker, camera, frustum);
        var blockEntities = minecraft.getBlockEntityRenderDispatcher();
        blockEntities.prepare(minecraft.level, camera);
        this.renderedBlockEntities = 0;
        for (BlockEntity blockEntity : List.copyOf(minecraft.level.blockEntities.values())) {
            var renderer = blockEntities.getRenderer(blockEntity);
            if (renderer == null) {
                continue;
            }
            if (!renderer.shouldRenderOffScreen(blockEntity) && !frustum.isVisible(renderer.getRenderBoundingBox(blockEntity))) {
                continue;
            }
            blockEntities.render(blockEntity, partial, poseStack, buffers);
            renderedBlockEntities++;
        }
        buffers.endBatch();
        stage(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, poseStack, modelView, projection, renderTick, deltaTracker, camera, frustum);
        stage(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, poseStack, modelView, projection, renderTick, deltaTracker, camera, frustum);
        stage(RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS, poseStack, modelView, projection, renderTick, deltaTracker, camera, frustum);
        HitResult hit = minecraft.hitResult;
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            // Only the event is posted here; the game also draws the outline when the event is not
            // cancelled.
            NeoForge.EVENT_BUS.post(new RenderHighlightEvent.Block(this, camera, blockHit, deltaTracker, poseStack, buffers));
        }
        minecraft.particleEngine.render(lightTexture, camera, partial, frustum, type -> true);
        stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, poseStack, modelView, projection, renderTick, deltaTracker, camera, frustum);
        stage(RenderLevelStageEvent.Stage.AFTER_WEATHER, poseStack, modelView, projection, renderTick, deltaTracker, camera, frustum);
        stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, poseStack, modelView, projection, renderTick, deltaTracker, camera, frustum);
        buffers.endBatch();
    }

    private void stage(RenderLevelStageEvent.Stage stage, PoseStack poseStack, Matrix4f modelView, Matrix4f projection,
            int renderTick, DeltaTracker deltaTracker, Camera camera, Frustum frustum) {
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, this, poseStack, modelView, projection, renderTick,
                deltaTracker, camera, frustum));
    }

    /** Terrain fog from the render distance; a cancelled fog event sets the planes and shape it was given. */
    public void setupFog(Camera camera, float renderDistance, float partialTick) {
        // Only terrain fog in open air is set up here. The game also picks fog for water, lava,
        // powder snow and effects such as blindness.
        float near = renderDistance - Math.min(renderDistance * 0.1F, 4.0F);
        ViewportEvent.RenderFog event = new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN, camera, partialTick,
                near, renderDistance, FogShape.CYLINDER);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            RenderSystem.setShaderFogStart(event.getNearPlaneDistance());
            RenderSystem.setShaderFogEnd(event.getFarPlaneDistance());
            RenderSystem.setShaderFogShape(event.getFogShape());
        } else {
            RenderSystem.setShaderFogStart(near);
            RenderSystem.setShaderFogEnd(renderDistance);
            RenderSystem.setShaderFogShape(FogShape.CYLINDER);
        }
    }
}
