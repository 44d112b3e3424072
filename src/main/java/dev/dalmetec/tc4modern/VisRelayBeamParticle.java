/*
 * Client particle that owns the beam rendering for one relay. update is called per relay: it
 * refreshes a live beam from the parent position and the relay's pulse and colour, or else creates
 * a new particle, stores it in tile.clientBeam and adds it to the particle engine. Each tick
 * advances the BeamPowerState and removes the particle once the state reports dead. Rendering uses
 * the CUSTOM type, builds a camera-relative pose itself and flushes its two render types
 * immediately.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import thaumcraft.client.fx.beams.BeamPowerState;

final class VisRelayBeamParticle extends Particle {
    private final VisRelayEntity tile;
    private final BeamPowerState state = new BeamPowerState();
    private int px;
    private int py;
    private int pz;
    /**
     * Stays -1 until a relay parent is captured; -1 tells VisRelayBeam to skip the parent offset.
     */
    private int orientation = -1;

    private VisRelayBeamParticle(VisRelayEntity tile) {
        super((ClientLevel) tile.getLevel(), tile.x() + .5, tile.y() + .5, tile.z() + .5);
        this.tile = tile;
        // Turns off collision for the particle.
        hasPhysics = false;
        capture();
    }

    private void capture() {
        var parent = tile.parent();
        // Without a parent the previously captured position and orientation are kept.
        if (parent == null) {
            return;
        }
        px = parent.x();
        py = parent.y();
        pz = parent.z();
        orientation = parent instanceof VisRelayEntity relay ? relay.relay.orientation : -1;
    }

    static void update(VisRelayEntity tile) {
        if (tile.parent() == null) {
            return;
        }
        // A removed particle is replaced rather than revived.
        if (tile.clientBeam instanceof VisRelayBeamParticle beam && beam.isAlive()) {
            beam.capture();
            beam.state.update(tile.relay.pulse > 0, tile.relay.red, tile.relay.green, tile.relay.blue);
        } else {
            var created = new VisRelayBeamParticle(tile);
            tile.clientBeam = created;
            Minecraft.getInstance().particleEngine.add(created);
        }
    }

    @Override
    public void tick() {
        state.tick();
        if (state.dead) {
            remove();
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.CUSTOM;
    }

    @Override
    public void render(VertexConsumer unused, Camera camera, float partial) {
        var poses = new PoseStack();
        var eye = camera.getPosition();
        // Translating by block origin minus eye gives the camera-relative block-local space that
        // VisRelayBeam draws in.
        poses.translate(tile.x() - eye.x, tile.y() - eye.y, tile.z() - eye.z);
        var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        VisRelayBeam.render(tile, px, py, pz, orientation, state, partial, poses, buffers);
        // Both batches are ended here because CUSTOM particles write to the shared buffer source
        // themselves. The texture path is the same one VisRelayBeam uses.
        buffers.endBatch(NodeRenderTypes.additive(ResourceLocation.fromNamespaceAndPath("tc4modern", "textures/misc/beam1.png")));
        buffers.endBatch(NodeRenderTypes.wisp());
    }

    @Override
    public AABB getRenderBoundingBox(float partial) {
        // Spans from the relay centre to the parent centre, grown by 0.6 to cover the beam width
        // and the flare.
        return new AABB(x, y, z, px + .5, py + .5, pz + .5).inflate(.6);
    }

}
