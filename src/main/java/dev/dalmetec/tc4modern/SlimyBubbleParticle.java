/*
 * Draws a purple slime bubble as a camera-facing quad animated through cells of a 16x16 sprite
 * sheet. tick chooses a frame by age in three phases: swelling, rising with increasing speed, then
 * slowing to a pop. The custom render type sets blending, depth-test and texture state. render
 * interpolates the position and maps the frame index to UVs.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.GlStateManager.DestFactor;
import com.mojang.blaze3d.platform.GlStateManager.SourceFactor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

// Purple bubble that swells, rises and pops, animated from the shared particle sheet.
final class SlimyBubbleParticle extends Particle {
    /**
     * Half-width of the quad, because the corners lie at ±1 times this value.
     */
    final float scale;
    /**
     * Sheet cell index: 144 is row 9, column 0 of the 16-per-row grid.
     */
    int frame = 144;
    static final ParticleRenderType TYPE = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
            // Depth test stays on but depth writes are off, so the translucent bubbles are hidden
            // behind solid geometry without hiding each other.
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.setShader(GameRenderer::getParticleShader);
            RenderSystem.setShaderTexture(0, FociFx.PARTICLES);
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(SourceFactor.SRC_ALPHA, DestFactor.ONE_MINUS_SRC_ALPHA);
            RenderSystem.depthMask(false);
            return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }
    };

    SlimyBubbleParticle(double x, double y, double z, float scale) {
        super(Minecraft.getInstance().level, x, y, z);
        this.scale = scale;
        xd = yd = zd = 0;
        // Lives 15 to 19 ticks; red falls in 0.4..0.6 and blue in 0.6..0.8 with no green, which
        // gives a purple tint.
        lifetime = 15 + level.random.nextInt(5);
        alpha = .8F;
        rCol = .6F - level.random.nextFloat() * .2F;
        gCol = 0;
        bCol = .6F + level.random.nextFloat() * .2F;
        hasPhysics = false;
        setSize(.01F, .01F);
    }

    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        // remove() only marks the particle as removed, so the rest of this tick still runs.
        if (age++ >= lifetime) remove();
        // Swelling phase for ages 1 to 6: age/2 steps the frame 144, 145, 145, 146, 146, 147, and
        // at age 5 the bubble jumps up 0.1.
        if (age - 1 < 6) {
            frame = 144 + age / 2;
            if (age == 5) y += .1;
        } else if (age < lifetime - 4) {
            // Rising phase: upward speed grows by 0.005 per tick and age%4/2 alternates frames 147
            // and 148 every two ticks.
            yd += .005;
            frame = 147 + age % 4 / 2;
        } else {
            yd /= 2;
            // Last four ticks: speed halves each tick and lifetime-age going 4,3,2,1,0 gives
            // frames 148, 149, 149, 150, 150.
            frame = 150 - (lifetime - age) / 2;
        }
        y += yd;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return TYPE;
    }

    @Override
    public void render(VertexConsumer out, Camera camera, float partial) {
        // Column is frame%16 and row is frame/16, each cell being 1/16 = 0.0625 of the texture.
        float u = (frame % 16) / 16F;
        float v = (frame / 16) / 16F;
        Vec3 cameraPos = camera.getPosition();
        // Interpolates between the previous and current position and subtracts the camera, since
        // particle vertices are camera-relative.
        float x0 = (float) (xo + (x - xo) * partial - cameraPos.x);
        float y0 = (float) (yo + (y - yo) * partial - cameraPos.y);
        float z0 = (float) (zo + (z - zo) * partial - cameraPos.z);
        for (float[] corner : new float[][]{{-1, -1, u + .0625F, v + .0625F}, {-1, 1, u + .0625F, v},
                {1, 1, u, v}, {1, -1, u, v + .0625F}}) {
            Vector3f p = new Vector3f(corner[0] * scale, corner[1] * scale, 0).rotate(camera.rotation());
            out.addVertex(x0 + p.x, y0 + p.y, z0 + p.z).setUv(corner[2], corner[3])
                    .setColor(rCol, gCol, bCol, alpha).setLight(getLightColor(partial));
        }
    }
}
