/*
 * Client-side visual effects for the eldritch guardian, each entry point adding particles to the
 * client particle engine and bumping a static counter. orbBurst sprays 30 PrimalWisp particles
 * outward from an entity, wisp adds one dark drifting Wisp near a guardian, and sonic resolves an
 * entity id in the client level and attaches a Sonic ripple to it. Both particle classes use the
 * CUSTOM render type and draw straight into the shared buffer source, flushing their own batch on
 * every render call.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class GuardianClient {
    /**
     * Running totals: one increment per spawned effect, and sonicFrames once per Sonic render
     * call; nothing in this class reads or resets them.
     */
    static int wisps;
    static int sonics;
    static int sonicFrames;
    static int orbBursts;

    static void orbBurst(Entity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        // Precondition: a client level must be loaded, since minecraft.level is used without a
        // null check here.
        RandomSource random = minecraft.level.random;
        for (int index = 0; index < 30; index++) {
            // Each axis offset is the difference of two uniform floats times 0.3, so it lies in
            // (-0.3, 0.3) and clusters near zero.
            float x = (random.nextFloat() - random.nextFloat()) * 0.3f;
            float y = (random.nextFloat() - random.nextFloat()) * 0.3f;
            float z = (random.nextFloat() - random.nextFloat()) * 0.3f;
            PrimalWisp wisp = new PrimalWisp(minecraft.level, entity.getX() + x, entity.getY() + y, entity.getZ() + z, 0.3f, 5, null, 0.02f, false);
            // Aiming at eight times the spawn offset sends every wisp radially outward; an x
            // offset of 0.1 targets a point 0.8 from the centre.
            wisp.towards(entity.getX() + x * 8, entity.getY() + y * 8, entity.getZ() + z * 8);
            minecraft.particleEngine.add(wisp);
        }
        orbBursts++;
    }

    static void wisp(EldritchGuardian guardian) {
        RandomSource random = guardian.getRandom();
    	Minecraft.getInstance().particleEngine.add(new Wisp(guardian,
                guardian.getX() + (random.nextFloat() - random.nextFloat()) * 0.2,
                guardian.getY() + 0.22 * guardian.getBbHeight(),
                guardian.getZ() + (random.nextFloat() - random.nextFloat()) * 0.2));
        wisps++;
    }

    static void sonic(int guardianId) {
        Minecraft minecraft = Minecraft.getInstance();
        // Returns silently when no level is loaded or the id names no entity known to this client.
        if (minecraft.level == null) return;
        Entity guardian = minecraft.level.getEntity(guardianId);
        if (guardian != null) {
            minecraft.particleEngine.add(new Sonic(guardian));
            sonics++;
        }
    }

    /**
     * Small near-black particle that sinks, trails the target's horizontal motion while airborne
     * and is nudged out of solid blocks.
     */
    static final class Wisp extends Particle {
        final Entity target;
        final float size;

    	Wisp(Entity target, double x, double y, double z) {
            super(Minecraft.getInstance().level, x, y, z);
            this.target = target;
            xd = random.nextGaussian() * 0.03;
            yd = -0.05;
            zd = random.nextGaussian() * 0.03;
            size = (random.nextFloat() * .5f + .5f) * .8F;
            // Lifetime is 40 divided by a value in [0.7, 1.0), so about 40 to 57 ticks; a random
            // 0.15 gives 40 / 0.85 = 47.
            lifetime = (int)(40.0 / (Math.random() * 0.3 + 0.7));
            hasPhysics = true;
            setSize(0.01f, 0.01f);
            // Each colour channel stays below 0.05, keeping the wisp almost black.
            rCol = random.nextFloat() * 0.05f;
            gCol = random.nextFloat() * 0.05f;
            bCol = random.nextFloat() * 0.05f;
            Entity camera = Minecraft.getInstance().getCameraEntity();
        	int cutoff = Minecraft.useFancyGraphics() ? 50 : 25;
            // Compares squared distance to cutoff squared, so wisps spawned beyond 50 blocks
            // (fancy graphics) or 25 get lifetime 0 and are removed on their first tick.
            if (camera != null && camera.distanceToSqr(x, y, z) > cutoff * cutoff) lifetime = 0;
        }

        @Override
        public net.minecraft.client.particle.ParticleRenderType getRenderType() {
            return net.minecraft.client.particle.ParticleRenderType.CUSTOM;
        }

        @Override
        public void tick() {
            xo = x;
            yo = y;
            zo = z;
            // Only while airborne is the target's horizontal delta added; vertical motion is not
            // followed.
            if (!onGround) setPos(x + target.getDeltaMovement().x, y, z + target.getDeltaMovement().z);
            // Runs before move so any escape velocity it sets is applied in this same tick.
            pushOut();
            move(xd, yd, zd);
            // Air drag of 2% per tick on every axis, plus 15% extra horizontal friction once
            // grounded.
            xd *= 0.98f;
            yd *= 0.98f;
            zd *= 0.98f;
            if (onGround) {
                xd *= 0.85f;
                zd *= 0.85f;
            }
            if (age++ >= lifetime) remove();
        }

        // Nudges the particle out of a solid block toward the nearest open face.
        void pushOut() {
            BlockPos pos = BlockPos.containing(x, y, z);
            // Acts only when the containing block is non-empty and a redstone conductor and the
            // bounding box touches no liquid.
            if (level.isEmptyBlock(pos) || !level.getBlockState(pos).isRedstoneConductor(level, pos) || level.containsAnyLiquid(getBoundingBox())) return;
            Direction best = null;
            double distance = 9999.0;
            for (Direction direction : new Direction[]{Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH}) {
                BlockPos neighbor = pos.relative(direction);
                if (!level.getBlockState(neighbor).isRedstoneConductor(level, neighbor)) {
                    // Distance to a negative face is the fractional coordinate inside the block,
                    // to a positive face one minus it; an x fraction of 0.2 gives west 0.2 and
                    // east 0.8, so west wins.
                    double component = switch (direction.getAxis()) {
                        case X -> x - pos.getX();
                        case Y -> y - pos.getY();
                        case Z -> z - pos.getZ();
                    };
                    if (direction.getAxisDirection() == Direction.AxisDirection.POSITIVE) component = 1.0 - component;
                    // Strict less-than keeps the earlier direction in the array on ties.
                    if (component < distance) {
                        distance = component;
                        best = direction;
                    }
                }
            }
            // Speed falls in [0.025, 0.075) and tangent in (-0.1, 0.1); both are drawn even when
            // no face turns out to be open.
            float speed = random.nextFloat() * 0.05f + 0.025f;
            float tangent = (random.nextFloat() - random.nextFloat()) * 0.1f;
            // A fully enclosed particle keeps its current velocity.
            if (best == null) return;
            // Every axis gets the same random tangent, then the escape axis is overwritten with
            // speed along that face's normal.
            xd = tangent;
            yd = tangent;
            zd = tangent;
            switch (best.getAxis()) {
                case X -> xd = best.getStepX() * speed;
                case Y -> yd = best.getStepY() * speed;
                case Z -> zd = best.getStepZ() * speed;
            }
        }

        @Override
        public void render(com.mojang.blaze3d.vertex.VertexConsumer vertexConsumers, net.minecraft.client.Camera camera, float tick) {
            // Fade runs from 1 down to 0 over the lifetime; Math.max guards the division when
            // lifetime is 0.
            float fade = 1.0F - age / (float) Math.max(1, lifetime);
            Vec3 position = camera.getPosition();
            // Depth falls linearly with squared distance and hits 0 at 32 blocks; half-faded at 16
            // blocks gives depth 0.75 and alpha (int)(38.25 * 0.5 * 0.5625) = 10.
            float depth = (float) (1.0 - Math.min(1024.0, position.distanceToSqr(x, y, z)) / 1024.0);
            int alpha = (int)(0.15F * 255.0F * fade * depth * depth);
            int color = alpha << 24 | (int)(rCol * 255.0F) << 16 | (int)(gCol * 255.0F) << 8 | (int)(bCol * 255.0F);
            // U steps through 13 cells, each 1/16 of the sheet wide, one per tick of age, on the
            // fixed row at V = 3/16.
            float minU = (age % 13) / 16.0F;
            float minV = 3.0F / 16.0F;
            net.minecraft.client.renderer.RenderType type = NodeRenderTypes.translucent(AlchemyContent.id("textures/misc/particles.png"));
            // Ignores the supplied consumer and draws into the main buffer source, ending the
            // batch immediately so each wisp flushes its own draw.
            MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
            com.mojang.blaze3d.vertex.VertexConsumer consumer = buffers.getBuffer(type);
            // Interpolates between last and current tick positions and subtracts the camera
            // position, since vertices are camera-relative.
            float x = (float) (Mth.lerp(tick, xo, this.x) - position.x);
            float y = (float) (Mth.lerp(tick, yo, this.y) - position.y);
            float z = (float) (Mth.lerp(tick, zo, this.z) - position.z);
            // Corners span ±1, scaled below by half the size so the quad is size wide; the left
            // corners take the larger U, mirroring the texture horizontally.
            float[][] corners = {
                    {-1, -1, minU + 15.984F / 256.0F, minV + 15.984F / 256.0F},
                    {-1, 1, minU + 15.984F / 256.0F, minV},
                    {1, 1, minU, minV},
                    {1, -1, minU, minV + 15.984F / 256.0F}
            };
            for (float[] corner : corners) {
                // Rotating by the camera rotation makes the quad a billboard facing the viewer.
                Vector3f point = new Vector3f(corner[0] * size * 0.5F, corner[1] * size * 0.5F, 0.0F).rotate(camera.rotation());
                consumer.addVertex(x + point.x, y + point.y, z + point.z).setUv(corner[2], corner[3]).setColor(color);
            }
            buffers.endBatch(type);
        }
    }

    /**
     * Ripple drawn in front of an entity's eyes, oriented by the head yaw and pitch captured at
     * spawn.
     */
    static final class Sonic extends Particle {
        final Entity target;
        final float yaw;
        final float pitch;

        Sonic(Entity target) {
            super(Minecraft.getInstance().level, target.getX(), target.getEyeY(), target.getZ());
            this.target = target;
            // Orientation is fixed at construction; only position follows the target afterwards.
            yaw = target.getYHeadRot();
            pitch = target.getXRot();
            // Lives 10 to 14 ticks.
            lifetime = 10 + random.nextInt(5);
            hasPhysics = false;
            zd = yd = xd = 0.0;
        }

        @Override
        public net.minecraft.client.particle.ParticleRenderType getRenderType() {
            return net.minecraft.client.particle.ParticleRenderType.CUSTOM;
        }

        @Override
        public void tick() {
            xo = x;
            yo = y;
            zo = z;
            // Position is still refreshed on the tick that removes the particle.
            if (age++ >= lifetime) remove();
            x = target.getX();
            y = target.getEyeY();
            z = target.getZ();
        }

        @Override
        public void render(com.mojang.blaze3d.vertex.VertexConsumer unused, net.minecraft.client.Camera camera, float tick) {
            sonicFrames++;
            // Progress grows from 0 toward about 1 across the lifetime, including the partial
            // tick.
            float fade = (age + tick) / lifetime;
            PoseStack pose = new PoseStack();
            Vec3 position = camera.getPosition();
            // Builds a fresh pose in camera-relative space, turns it to the captured yaw and
            // pitch, then pushes forward by twice the height plus half the width.
            pose.translate(Mth.lerp(tick, xo, x) - position.x,
                    Mth.lerp(tick, yo, y) - position.y,
                    Mth.lerp(tick, zo, z) - position.z);
            pose.mulPose(Axis.YP.rotationDegrees(-yaw));
            pose.mulPose(Axis.XP.rotationDegrees(pitch));
            pose.translate(0, 0, 2.0F * target.getBbHeight() + target.getBbWidth() / 2.0F);
            float height = target.getBbHeight();
            // The negative z scale flips the model's depth axis relative to the view direction.
            pose.scale(0.25F * height, 0.25F * height, -height);
            // Selects texture frames 1 to 15; fade 0.5 gives (int)7 + 1 = 8, and the min caps any
            // fade reaching 1.
            int frame = Math.min(15, (int)(14.0F * fade) + 1);
            net.minecraft.client.renderer.RenderType type = NodeRenderTypes.additive(
                    AlchemyContent.id("textures/models/ripple" + frame + ".png"));
            MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
            RunicShieldClient.MODEL.renderAll(type, pose, buffers, 0xDC, 0, -8355712);
            buffers.endBatch(type);
        }
    }
}
