// Stand-in for net.minecraft.client.renderer.entity.LivingEntityRenderer (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer.entity;

import com.google.common.collect.Lists;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import java.util.List;

/**
 * Draws a living entity with its model: poses the stack (body yaw, death flip, model flip and scale), lets the model
 * set up its animation, puts it into the buffer for {@link #getRenderType}, then draws the layers.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    public M model;
    public final List<RenderLayer<T, M>> layers = Lists.newArrayList();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight) {
        // No NeoForge living-render events are fired around this draw, unlike the real renderer.
        poseStack.pushPose();
        model.attackTime = getAttackAnim(entity, partialTicks);
        model.riding = entity.isPassenger();
        model.young = entity.isBaby();
        float bodyRot = Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot);
        float headRot = Mth.rotLerp(partialTicks, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headRot - bodyRot;
        float headPitch = Mth.lerp(partialTicks, entity.xRotO, entity.getXRot());
        float scale = entity.getScale();
        poseStack.scale(scale, scale, scale);
        float bob = getBob(entity, partialTicks);
        setupRotations(entity, poseStack, bob, bodyRot, partialTicks, scale);
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        scale(entity, poseStack, partialTicks);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        float walkSpeed = 0.0F;
        float walkPos = 0.0F;
        if (!entity.isPassenger() && entity.isAlive()) {
            walkSpeed = Math.min(1.0F, entity.walkAnimation.speed(partialTicks));
            walkPos = entity.walkAnimation.position(partialTicks);
            if (entity.isBaby()) {
                walkPos *= 3.0F;
            }
        }
        model.prepareMobModel(entity, walkPos, walkSpeed, partialTicks);
        model.setupAnim(entity, walkPos, walkSpeed, bob, netHeadYaw, headPitch);
        boolean visible = isBodyVisible(entity);
        Minecraft minecraft = Minecraft.getInstance();
        boolean translucent = !visible && minecraft.player != null && !entity.isInvisibleTo(minecraft.player);
        RenderType renderType = getRenderType(entity, visible, translucent, entity.isCurrentlyGlowing());
        if (renderType != null) {
            VertexConsumer vertices = buffer.getBuffer(renderType);
            int overlay = getOverlayCoords(entity, getWhiteOverlayProgress(entity, partialTicks));
            model.renderToBuffer(poseStack, vertices, packedLight, overlay, translucent ? 0x27FFFFFF : -1);
        }
        if (!entity.isSpectator()) {
            for (RenderLayer<T, M> layer : layers) {
                layer.render(poseStack, buffer, packedLight, entity, walkPos, walkSpeed, partialTicks, bob, netHeadYaw,
                        headPitch);
            }
        }
        poseStack.popPose();
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    protected RenderType getRenderType(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        ResourceLocation texture = getTextureLocation(entity);
        if (translucent) {
            return RenderType.entityTranslucent(texture);
        } else if (bodyVisible) {
            return model.renderType(texture);
        } else {
            // An invisible but glowing entity gets the translucent type here, where Minecraft uses
            // the outline render type.
            return glowing ? RenderType.entityTranslucent(texture) : null;
        }
    }

    public static int getOverlayCoords(LivingEntity entity, float u) {
        return OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
    }

    protected boolean isBodyVisible(T entity) {
        return !entity.isInvisible();
    }

    protected boolean isShaking(T entity) {
        return entity.isFullyFrozen();
    }

    /**
     * Only the freeze shake, body yaw and death tip are applied here, while Minecraft also turns
     * spin-attacking, sleeping and upside-down-named entities.
     */
    protected void setupRotations(T entity, PoseStack poseStack, float bob, float yBodyRot, float partialTick,
            float scale) {
        if (isShaking(entity)) {
            yBodyRot += (float) (Math.cos(entity.tickCount * 3.25) * Math.PI * 0.4F);
        }
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yBodyRot));
        if (entity.deathTime > 0) {
            float flip = (entity.deathTime + partialTick - 1.0F) / 20.0F * 1.6F;
            flip = Math.min(1.0F, Mth.sqrt(flip));
            poseStack.mulPose(Axis.ZP.rotationDegrees(flip * getFlipDegrees(entity)));
        }
    }

    protected float getAttackAnim(T entity, float partialTick) {
        return entity.getAttackAnim(partialTick);
    }

    protected float getBob(T entity, float partialTick) {
        return entity.tickCount + partialTick;
    }

    protected float getFlipDegrees(T entity) {
        return 90.0F;
    }

    protected float getWhiteOverlayProgress(T entity, float partialTicks) {
        return 0.0F;
    }

    protected void scale(T entity, PoseStack poseStack, float partialTick) {
    }

    @Override
    protected boolean shouldShowName(T entity) {
        return super.shouldShowName(entity) && !entity.isInvisible();
    }
}
