package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client side of runic shielding: each absorbed hit ({@link RunicRingShield.Impact}) shows a
 * rippling hemisphere around the shielded entity, turned toward where the blow came from.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class RunicShieldClient {
    private RunicShieldClient() {
    }

    /** The shield hemisphere, also used for the guardian's sonic ripple. */
    public static final ObjParts MODEL = new ObjParts(AlchemyContent.id("models/shield_hemisphere.obj"));
    /** Impact packets received; only ever grows. */
    public static int received;

    /** Ticks a hemisphere shows. */
    static final int LIFETIME = 15;

    /** One hemisphere: the shielded entity, the facing and its age in ticks. */
    static final class Flash {
        final int entity;
        final float yaw, pitch;
        int age;

        Flash(int entity, float yaw, float pitch) {
            this.entity = entity;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }

    static final List<Flash> FLASHES = new ArrayList<>();

    /**
     * Shows a hemisphere around the entity facing the given yaw and pitch (degrees, as for
     * entities: pitch 90 faces down).
     */
    public static void add(Entity entity, float yaw, float pitch) {
        FLASHES.add(new Flash(entity.getId(), yaw, pitch));
    }

    /**
     * Turns an impact into a hemisphere on the struck entity: toward the striking entity, down for
     * a fall (-2), up for a falling block (-3), or a random way when nothing struck (-1).
     */
    public static void receive(RunicRingShield.Impact impact) {
        received++;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Entity source = level.getEntity(impact.source());
        if (source == null) return;
        float yaw, pitch;
        Entity striker = impact.target() >= 0 ? level.getEntity(impact.target()) : null;
        if (striker != null) {
            Vec3 to = striker.getBoundingBox().getCenter().subtract(source.getBoundingBox().getCenter());
            yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
            pitch = (float) -Math.toDegrees(Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)));
        } else if (impact.target() == -2) {
            yaw = source.getYRot();
            pitch = 90.0F;
        } else if (impact.target() == -3) {
            yaw = source.getYRot();
            pitch = -90.0F;
        } else {
            yaw = level.random.nextFloat() * 360.0F;
            pitch = level.random.nextFloat() * 60.0F - 30.0F;
        }
        add(source, yaw, pitch);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (Minecraft.getInstance().isPaused()) return;
        for (Iterator<Flash> it = FLASHES.iterator(); it.hasNext(); ) {
            if (++it.next().age > LIFETIME) it.remove();
        }
    }

    /**
     * Draws each hemisphere around its entity's middle, sized to the entity, cycling through the
     * fifteen ripple frames as it ages.
     */
    @SubscribeEvent
    static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || FLASHES.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        for (Flash flash : FLASHES) {
            Entity entity = level.getEntity(flash.entity);
            if (entity == null) continue;
            float fade = Math.min(1.0F, (flash.age + partial) / LIFETIME);
            int frame = Math.min(15, (int) (14.0F * fade) + 1);
            RenderType type = NodeRenderTypes.additive(AlchemyContent.id("textures/models/ripple" + frame + ".png"));
            PoseStack pose = new PoseStack();
            pose.mulPose(event.getModelViewMatrix());
            pose.translate(Mth.lerp(partial, entity.xo, entity.getX()) - camera.x,
                    Mth.lerp(partial, entity.yo, entity.getY()) + entity.getBbHeight() / 2.0 - camera.y,
                    Mth.lerp(partial, entity.zo, entity.getZ()) - camera.z);
            pose.mulPose(Axis.YP.rotationDegrees(-flash.yaw));
            pose.mulPose(Axis.XP.rotationDegrees(flash.pitch));
            float size = Math.max(entity.getBbWidth(), entity.getBbHeight()) * 0.6F;
            pose.scale(size, size, size);
            // Fades from full to nothing; the colour keeps the blend additive.
            int alpha = (int) ((1.0F - fade) * 255.0F);
            MODEL.renderAll(type, pose, buffers, 0xF000F0, 0, alpha << 24 | 0xFFFFFF);
            buffers.endBatch(type);
        }
    }

    @SubscribeEvent
    static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        FLASHES.clear();
    }
}
