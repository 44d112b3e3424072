// Stand-in for net.minecraft.client.renderer.entity.MobRenderer (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Mob;

public abstract class MobRenderer<T extends Mob, M extends EntityModel<T>> extends LivingEntityRenderer<T, M> {
    public MobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
    }

    @Override
    protected boolean shouldShowName(T entity) {
        return super.shouldShowName(entity)
                && (entity.isCustomNameVisible() || entity.hasCustomName() && entity == entityRenderDispatcher.crosshairPickEntity);
    }

    /**
     * Only the base check runs here, unlike Minecraft, which also renders a mob whose leash holder
     * is in view and draws the leash.
     */
    @Override
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return super.shouldRender(entity, frustum, camX, camY, camZ);
    }
}
