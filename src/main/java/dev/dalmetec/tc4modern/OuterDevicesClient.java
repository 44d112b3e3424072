/*
 * Client-side drawing for the Outer Lands devices: a block entity renderer for vents, the
 * particles the vent tick asks for, and the bolt and sound for a TrapZap payload. The renderer
 * draws only vents, turning a shared OBJ model to match the block's FACING. vent is called from
 * the client tick in OuterDevices, and zap runs on the main thread through the payload handler.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class OuterDevicesClient {

    /**
     * The vent's OBJ model is loaded once and shared by all vents.
     */
    static final ObjParts VENT = new ObjParts(AlchemyContent.id("models/crabvent.obj"));

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(OuterDevices.TYPE.get(), c -> new BlockEntityRenderer<OuterDevices.Device>() {
            @Override
            public void render(OuterDevices.Device tile, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
                // Traps share the block entity type but draw only through their block model, so
                // the renderer returns early for them.
                if (!tile.getBlockState().is(OuterDevices.VENT.get())) {
                    return;
                }
                pose.pushPose();
                // Rotations pivot on the block centre.
                pose.translate(0.5, 0.5, 0.5);
                // SOUTH needs no rotation, so the model's own opening faces south; the other five
                // facings are rotated to match.
                switch (tile.facing()) {
                    case DOWN -> pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(90.0F));
                    case UP -> pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-90.0F));
                    case NORTH -> pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180.0F));
                    case WEST -> pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(-90.0F));
                    case EAST -> pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(90.0F));
                    default -> {
                    }
                }
                VENT.renderAll(RenderType.entityCutoutNoCull(AlchemyContent.id("textures/models/crabvent.png")),
                        pose, buffers, light, overlay, 0xFFFFFFFF);
                pose.popPose();
            }
        });
    }

    static void vent(OuterDevices.Device tile) {
        ClientLevel l = (ClientLevel) tile.getLevel();
        BlockPos p = tile.getBlockPos();
        Direction d = tile.facing();
        RandomSource r = l.random;
        // Each particle starts near the block centre with up to 0.15 of jitter per axis, shifted
        // step/2.1 (about 0.48) toward the facing side, and moves at step/3 plus up to 0.1 of
        // jitter; facing UP starts about 0.98 above the block's base and rises at about 0.33 per
        // tick.
        Minecraft.getInstance().particleEngine.add(new VentParticle(l,
                p.getX() + 0.5 + 0.15 - r.nextFloat() * 0.3 + d.getStepX() / 2.1,
                p.getY() + 0.5 + 0.15 - r.nextFloat() * 0.3 + d.getStepY() / 2.1,
                p.getZ() + 0.5 + 0.15 - r.nextFloat() * 0.3 + d.getStepZ() / 2.1,
                d.getStepX() / 3.0 + 0.1 - r.nextFloat() * 0.2,
                d.getStepY() / 3.0 + 0.1 - r.nextFloat() * 0.2,
                d.getStepZ() / 3.0 + 0.1 - r.nextFloat() * 0.2));
    }

    static void zap(OuterDevices.TrapZap packet) {
        ClientLevel l = Minecraft.getInstance().level;
        // Payloads may arrive when no level is loaded.
        if (l == null) {
            return;
        }
        // The id is looked up in the client level; a victim the client doesn't track gets no bolt.
        Entity target = l.getEntity(packet.entity());
        if (target == null) {
            return;
        }
        BlockPos p = packet.from();
        // The bolt runs from the trap's centre to the victim's eye height.
        NodeBoltParticle.spawn(l, p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5,
                target.getX(), target.getEyeY(), target.getZ());
        // The zap is quiet (volume 0.1) with a pitch from 1.0 to 1.2.
        l.playLocalSound(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, FociContent.sound("zap"),
                SoundSource.BLOCKS, 0.1F, 1.0F + l.random.nextFloat() * 0.2F, false);
    }
}
