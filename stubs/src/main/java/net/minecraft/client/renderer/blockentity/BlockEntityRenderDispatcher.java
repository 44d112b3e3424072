// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import java.util.Map;
import java.util.function.Supplier;

/** Holds the renderer of each block entity type (made from the registered providers) and draws block entities. */
public class BlockEntityRenderDispatcher {
    public Map<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityRenderer<?>> renderers = Map.of();
    public final Font font;
    public final Supplier<EntityModelSet> entityModelSet;
    public final Supplier<BlockRenderDispatcher> blockRenderDispatcher;
    public final Supplier<ItemRenderer> itemRenderer;
    public final Supplier<EntityRenderDispatcher> entityRenderer;
    public Level level;
    public Camera camera;

    public BlockEntityRenderDispatcher(Font font, Supplier<EntityModelSet> entityModelSet,
            Supplier<BlockRenderDispatcher> blockRenderDispatcher, Supplier<ItemRenderer> itemRenderer,
            Supplier<EntityRenderDispatcher> entityRenderer) {
        this.font = font;
        this.entityModelSet = entityModelSet;
        this.blockRenderDispatcher = blockRenderDispatcher;
        this.itemRenderer = itemRenderer;
        this.entityRenderer = entityRenderer;
    }

    public void onResourceManagerReload(ResourceManager resourceManager) {
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(this,
                blockRenderDispatcher.get(), itemRenderer.get(), entityRenderer.get(), entityModelSet.get(), font);
        this.renderers = BlockEntityRenderers.createEntityRenderers(context);
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }

    public void prepare(Level level, Camera camera) {
        this.level = level;
        this.camera = camera;
    }

    /** Draws a block entity relative to the camera if it has a renderer and is in range. */
    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer == null || !blockEntity.hasLevel() || !blockEntity.getType().isValid(blockEntity.getBlockState())) {
            return;
        }
        // With no camera prepared, the origin stands in for its position here, where the game
        // reads the camera directly.
        Vec3 cam = camera == null ? Vec3.ZERO : camera.getPosition();
        if (!renderer.shouldRender(blockEntity, cam)) {
            return;
        }
        var pos = blockEntity.getBlockPos();
        poseStack.pushPose();
        poseStack.translate(pos.getX() - cam.x(), pos.getY() - cam.y(), pos.getZ() - cam.z());
        int light = blockEntity.getLevel() != null
                ? net.minecraft.client.renderer.LevelRenderer.getLightColor(blockEntity.getLevel(), pos) : 15728880;
        // A renderer that throws is not wrapped in a crash report here, unlike the game, which
        // reports the failing block entity.
        renderer.render(blockEntity, partialTick, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
}
