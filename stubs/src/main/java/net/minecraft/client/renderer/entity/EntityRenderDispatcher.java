// Stand-in for net.minecraft.client.renderer.entity.EntityRenderDispatcher (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

import java.util.Map;

/** Holds the renderer of each entity type (made from the registered providers) and draws entities with them. */
public class EntityRenderDispatcher {
    public Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    public PlayerRenderer playerRenderer;
    public final ItemRenderer itemRenderer;
    public final BlockRenderDispatcher blockRenderDispatcher;
    public final EntityModelSet entityModels;
    public final Font font;
    public final Options options;
    public Level level;
    public Camera camera;
    public Quaternionf cameraOrientation = new Quaternionf();
    public Entity crosshairPickEntity;
    public boolean shouldRenderShadow = true;

    public EntityRenderDispatcher(ItemRenderer itemRenderer, BlockRenderDispatcher blockRenderDispatcher, Font font,
            Options options, EntityModelSet entityModels) {
        this.itemRenderer = itemRenderer;
        this.blockRenderDispatcher = blockRenderDispatcher;
        this.font = font;
        this.options = options;
        this.entityModels = entityModels;
    }

    /** Builds every renderer from the providers, as the game does on resource reload. */
    public void onResourceManagerReload(ResourceManager resourceManager) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, itemRenderer,
                blockRenderDispatcher, resourceManager, entityModels, font);
        this.renderers = EntityRenderers.createEntityRenderers(context);
        this.playerRenderer = new PlayerRenderer(context, false);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        // One player renderer serves every client player in this stub, unlike the game, which
        // picks the renderer by the player's skin model.
        if (entity instanceof AbstractClientPlayer && playerRenderer != null) {
            return (EntityRenderer<? super T>) (EntityRenderer<?>) playerRenderer;
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public void prepare(Level level, Camera camera, Entity crosshairPickEntity) {
        this.level = level;
        this.camera = camera;
        this.cameraOrientation = camera.rotation();
        this.crosshairPickEntity = crosshairPickEntity;
    }

    public void overrideCameraOrientation(Quaternionf orientation) {
        this.cameraOrientation = orientation;
    }

    public <E extends Entity> int getPackedLightCoords(E entity, float partialTicks) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        return renderer == null ? 15728880 : renderer.getPackedLightCoords(entity, partialTicks);
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        return renderer != null && renderer.shouldRender(entity, frustum, camX, camY, camZ);
    }

    /** Draws an entity at a position relative to the camera with its renderer (nothing without one). */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTicks,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Only the renderer's own drawing runs here: no shadow, fire or debug hitbox is drawn,
        // whatever shouldRenderShadow holds, unlike the game's render.
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) {
            return;
        }
        Vec3 offset = renderer.getRenderOffset(entity, partialTicks);
        poseStack.pushPose();
        poseStack.translate(x + offset.x(), y + offset.y(), z + offset.z());
        renderer.render(entity, rotationYaw, partialTicks, poseStack, buffer, packedLight);
        poseStack.popPose();
    }

    public double distanceToSqr(Entity entity) {
        // Without a prepared camera this gives 0 rather than failing as the game would.
        return camera == null ? 0.0 : camera.getPosition().distanceToSqr(entity.position());
    }

    public void setRenderShadow(boolean renderShadow) {
        this.shouldRenderShadow = renderShadow;
    }
}
