/*
 * A client particle with two modes. A burst is a fixed white flash with an animated texture strip
 * and its own additive render type. A glow mote is small, tinted by the wisp's aspect, drifts down
 * under gravity and swells then shrinks. The static tick(Wisp) is called once for each wisp tick
 * and spawns both kinds.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/** Client-only wisp glow and burst motes; these are derived visuals, never persisted state. */
final class WispMoteParticle extends Particle {
        private final boolean burst;
        private final float size;
        WispMoteParticle(ClientLevel level, double x, double y, double z, int color, boolean burst) {
            super(level, x, y, z);
            this.burst = burst;
            this.xd = this.yd = this.zd = 0;
            this.hasPhysics = !burst;
            // The base is 0.5–1.0, doubled to 1–2; glow motes are then scaled by 0.1 to 0.1–0.2.
            this.size = (this.random.nextFloat() * 0.5F + 0.5F) * 2.0F * (burst ? 1.0F : 0.1F);
            // A glow mote lives 36/(0.7..1.0), which is 36 to 51 ticks. A burst lives 31 ticks, so
            // its age steps through the strip's frames once.
            this.lifetime = burst ? 31 : (int) (36 / (Math.random() * 0.3 + 0.7));
            this.rCol = burst ? 1.0F : (color >> 16 & 255) / 255.0F;
            // A colour with no red component gets full red.
            if (!burst && this.rCol == 0) this.rCol = 1.0F;
            this.gCol = burst ? 1.0F : (color >> 8 & 255) / 255.0F;
            this.bCol = burst ? 1.0F : (color & 255) / 255.0F;
            this.setSize(burst ? 0.01F : 0.1F, burst ? 0.01F : 0.1F);
        }

        @Override
        public ParticleRenderType getRenderType() {
            return burst ? BURST : FociFx.ADDITIVE;
        }

        @Override
        public void tick() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            // Age post-increments, so removal happens on the tick age reaches the lifetime. The
            // movement below still runs on that tick.
            if (this.age++ >= this.lifetime) {
                this.remove();
            }
            // A burst never moves. A glow mote gains 0.0008 downward speed each tick, loses 2%
            // speed to drag, and loses a further 30% horizontal speed while on the ground.
            if (!this.burst) {
                this.yd -= 0.0008;
                this.move(this.xd, this.yd, this.zd);
                this.xd *= 0.98;
                this.yd *= 0.98;
                this.zd *= 0.98;
                if (this.onGround) {
                    this.xd *= 0.7;
                    this.zd *= 0.7;
                }
            }
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTick) {
            // lifetime/2 uses integer division. For a lifetime of 40, age 10 gives 0.5 and age 30
            // gives 1.5, which is folded to 0.5, so the mote grows until mid-life and then shrinks
            // back.
            float scale = burst ? 1.0F : (float) this.age / (this.lifetime / 2);
            if (!burst && scale > 1.0F) {
                scale = 2.0F - scale;
            }
            float radius = this.size * scale * (burst ? 1.0F : 0.5F);
            // The burst's u moves one 1/32 frame per tick along the strip at v 0.96875. A glow
            // mote always uses the 1/8 cell at u 0, v 0.875.
            float u = burst ? (this.age % 32) / 32.0F : 0.0F;
            float v = burst ? 0.96875F : 0.875F;
            float width = burst ? 0.03125F : 0.125F;
            Vec3 cam = camera.getPosition();
            float amount = partialTick;
            // The position is interpolated between the last two ticks, then made relative to the
            // camera as the vertex buffer expects.
            float dx = (float) (this.xo + (this.x - this.xo) * amount - cam.x);
            float dy = (float) (this.yo + (this.y - this.yo) * amount - cam.y);
            float dz = (float) (this.zo + (this.z - this.zo) * amount - cam.z);
            // Each row holds the quad-corner x and y offsets and that corner's u and v. The left
            // corners take the high u.
            float[][] corners = {
                    {-1, -1, u + width, v + width}, {1, -1, u, v + width},
                    {1, 1, u, v}, {-1, 1, u + width, v}
            };
            for (float[] corner : corners) {
                // The offset is rotated by the camera rotation so the quad always faces the
                // viewer.
                Vector3f offset = new Vector3f(corner[0] * radius, corner[1] * radius, 0)
                        .rotate(camera.rotation());
                // A light value of 240 is full block light, so motes glow at their own colour in
                // the dark.
                buffer.addVertex(dx + offset.x, dy + offset.y, dz + offset.z)
                        .setUv(corner[2], corner[3])
                        .setColor(rCol, gCol, bCol, 1)
                        .setLight(240);
            }
        }

        /**
         * Casts the wisp's level to ClientLevel, so this may only be called on the client side.
         */
        static void tick(Wisp wisp) {
            Minecraft minecraft = Minecraft.getInstance();
            ClientLevel level = (ClientLevel) wisp.level();
            RandomSource random = level.random;
            // A burst marks both the wisp's first tick and the first tick of its death animation.
            if (wisp.tickCount == 1 || wisp.deathTime == 1) {
                minecraft.particleEngine.add(new WispMoteParticle(level, wisp.getX(), wisp.getY() + 0.45,
                        wisp.getZ(), 0xFFFFFF, true));
            }
            // A glow mote appears on about half of the living ticks, and never when the wisp has
            // no aspect. Each difference of two random floats falls in -1..1, which puts the mote
            // within ±0.7 of a point 0.45 above the wisp's feet.
            if (wisp.isAlive() && random.nextBoolean() && wisp.aspect() != null) {
                minecraft.particleEngine.add(new WispMoteParticle(level,
                        wisp.getX() + (random.nextFloat() - random.nextFloat()) * 0.7,
                        wisp.getY() + 0.45 + (random.nextFloat() - random.nextFloat()) * 0.7,
                        wisp.getZ() + (random.nextFloat() - random.nextFloat()) * 0.7,
                        wisp.aspect().getColor(), false));
            }
        }

        /**
         * Draws with depth testing but no depth writes, and with SRC_ALPHA/ONE additive blending,
         * using the nodes texture as quads in the particle vertex format.
         */
        private static final ParticleRenderType BURST = new ParticleRenderType() {
            @Override
            public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
                RenderSystem.setShader(GameRenderer::getParticleShader);
                RenderSystem.setShaderTexture(0, AlchemyContent.id("textures/misc/nodes.png"));
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                RenderSystem.depthMask(false);
                return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
            }
        };
    }
