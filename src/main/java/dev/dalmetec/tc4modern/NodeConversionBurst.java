/*
 * Shows a short animated flash as one camera-facing square. The constructor fixes its radius and a
 * lifetime of 31. tick ages it and removes it, and render picks one frame per age from a
 * horizontal strip of nodes.png.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class NodeConversionBurst extends Particle {
   private final float radius;

   /**
    * Depth test without depth writes, and blending on; unlike the bolt types, face culling is not
    * changed.
    */
   private static final ParticleRenderType TYPE = new ParticleRenderType() {
      public BufferBuilder begin(Tesselator tessellator, TextureManager textures) {
         RenderSystem.enableDepthTest();
         RenderSystem.depthFunc(515);
         RenderSystem.setShader(GameRenderer::getParticleShader);
         RenderSystem.setShaderTexture(0, ResourceLocation.fromNamespaceAndPath("tc4modern", "textures/misc/nodes.png"));
         RenderSystem.enableBlend();
         RenderSystem.blendFunc(770, 1);
         RenderSystem.depthMask(false);
         return tessellator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
      }
   };

   public NodeConversionBurst(ClientLevel level, double x, double y, double z) {
      this(level, x, y, z, 1.0F);
   }

   public NodeConversionBurst(ClientLevel level, double x, double y, double z, float size) {
      super(level, x, y, z);
      this.hasPhysics = false;
      this.setSize(0.01F, 0.01F);
      // Radius lies between size and 2 × size; size 1 gives 1 to 2 blocks.
      this.radius = (this.random.nextFloat() * 0.5F + 0.5F) * 2.0F * size;
      this.lifetime = 31;
   }

   public void tick() {
      // Post-increment means ages 0 through 31 are rendered, and removal comes on the tick that
      // sees age 31, giving 32 frames.
      if (this.age++ >= this.lifetime) {
         this.remove();
      }
   }

   public ParticleRenderType getRenderType() {
      return TYPE;
   }

   public void render(VertexConsumer vertices, Camera camera, float partial) {
      Vec3 eye = camera.getPosition();
      float cx = (float)(this.x - eye.x);
      float cy = (float)(this.y - eye.y);
      float cz = (float)(this.z - eye.z);
      // Each frame is 1/32 wide, taken from the bottom 1/32 row (v 0.96875 to 1); age 10 gives u
      // from 0.3125 to 0.34375.
      float u = (this.age % 32) / 32.0F;
      float[][] corners = {
         {-1.0F, -1.0F, u + 0.03125F, 1.0F},
         {-1.0F, 1.0F, u + 0.03125F, 0.96875F},
         {1.0F, 1.0F, u, 0.96875F},
         {1.0F, -1.0F, u, 1.0F}
      };

      for (float[] corner : corners) {
         // Negating x puts the u + 1/32 corners on the right, and rotating by the camera rotation
         // faces the quad toward the viewer; position uses x, y and z without interpolating by
         // partial.
         Vector3f offset = new Vector3f(-corner[0] * this.radius, corner[1] * this.radius, 0.0F).rotate(camera.rotation());
         vertices.addVertex(cx + offset.x, cy + offset.y, cz + offset.z)
            .setUv(corner[2], corner[3])
            .setColor(1.0F, 1.0F, 1.0F, 1.0F)
            .setLight(240);
      }
   }
}
