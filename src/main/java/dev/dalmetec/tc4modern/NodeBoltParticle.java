/*
 * Draws a branching lightning bolt as a client particle between two points. The constructor builds
 * an FXLightningBoltCommon from a seed and finalizes its segments. tick advances that bolt and
 * removes the particle once the bolt's age reaches its maximum. render turns each revealed segment
 * into camera-facing quads, with caps at the free ends. spawn adds two particles per bolt, pass 0
 * and pass 1, which differ in texture, colour row and fade curve, so each bolt is drawn as two
 * layers.
 */
package dev.dalmetec.tc4modern;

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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import thaumcraft.client.fx.WRVector3;
import thaumcraft.client.fx.bolt.FXLightningBoltCommon;

public final class NodeBoltParticle extends Particle {
   private final FXLightningBoltCommon bolt;
   /**
    * Layer index, 0 or 1: it picks the texture in getRenderType and the first index of COLORS, so
    * any other value throws when rendering.
    */
   private final int pass;
   /**
    * Colour index into COLORS, valid from 0 to 6; values of 5 or more also switch to the
    * translucent render types.
    */
   private final int type;
   private final float width;
   /**
    * Indexed by pass plus 2 when translucent: 0 and 1 use the large and small textures, and 2 and
    * 3 use the same textures with the translucent blend.
    */
   private static final ParticleRenderType[] TYPES = {
      type("p_large", false),
      type("p_small", false),
      type("p_large", true),
      type("p_small", true)
   };

   /**
    * State shared by every particle of one type: depth test on with depth writes off, face culling
    * off so quads show from both sides, and blending on; translucent changes only the destination
    * blend factor.
    */
   private static ParticleRenderType type(String texture, boolean translucent) {
      return new ParticleRenderType() {
         public BufferBuilder begin(Tesselator tessellator, TextureManager textures) {
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515);
            RenderSystem.setShader(GameRenderer::getParticleShader);
            RenderSystem.setShaderTexture(0, ResourceLocation.fromNamespaceAndPath("tc4modern", "textures/misc/" + texture + ".png"));
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(770, translucent ? 771 : 1);
            RenderSystem.depthMask(false);
            return tessellator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
         }
      };
   }

   public NodeBoltParticle(ClientLevel level, double x, double y, double z, double tx, double ty, double tz, long seed, int pass) {
      // Defaults are duration 10, multi 4, speed 5, colour type 0 and width 0.03.
      this(level, x, y, z, tx, ty, tz, seed, pass, 10, 4.0F, 5, 0, 0.03F);
   }

   public NodeBoltParticle(
      ClientLevel level,
      double x,
      double y,
      double z,
      double tx,
      double ty,
      double tz,
      long seed,
      int pass,
      int duration,
      float multi,
      int speed,
      int type,
      float width
   ) {
      super(level, x, y, z);
      this.pass = pass;
      this.type = type;
      this.width = width;
      this.hasPhysics = false;
      this.bolt = new FXLightningBoltCommon(level, x, y, z, tx, ty, tz, seed, duration, multi, speed);
      // The type is copied to the bolt before its segments are built; render reads the segments
      // built here and never rebuilds them.
      this.bolt.type = type;
      this.bolt.defaultFractal();
      this.bolt.finalizeBolt();
      // The box spans both endpoints with 2 blocks of margin on every side.
      this.setBoundingBox(new AABB(x, y, z, tx, ty, tz).inflate(2.0));
   }

   public void tick() {
      // Age lives in the bolt, not in Particle.age, so lifetime follows the duration given to
      // FXLightningBoltCommon.
      this.bolt.onUpdate();
      if (this.bolt.particleAge >= this.bolt.particleMaxAge) {
         this.remove();
      }
   }

   public ParticleRenderType getRenderType() {
      // Example: pass 1 with type 6 gives index 3, the small texture with the translucent blend.
      return TYPES[this.pass + (this.type >= 5 ? 2 : 0)];
   }

   public void render(VertexConsumer vertices, Camera camera, float partial) {
      Vec3 eye = camera.getPosition();
      // Bolts more than 100 blocks from the camera (squared distance 10000) emit no vertices.
      if (eye.distanceToSqr(this.x, this.y, this.z) > 10000.0) {
         return;
      }

      Vector3f look = new Vector3f(0.0F, 0.0F, 1.0F).rotate(camera.rotation());
      WRVector3 view = new WRVector3(look.x, look.y, look.z);
      float age = this.bolt.particleAge >= 0 ? (float)this.bolt.particleAge / this.bolt.particleMaxAge : 0.0F;
      // Pass 0 fades from 0.4 to 0 and pass 1 from 1 to 0.5; at half age they are 0.2 and 0.75.
      float alpha = this.pass == 0 ? (1.0F - age) * 0.4F : 1.0F - age * 0.5F;
      int delay = (int)(this.bolt.length * 3.0F);
      // Count of segments revealed so far: at age 0 it equals numsegments0, then it grows by
      // numsegments0 every delay ticks; for a bolt length of 2, delay is 6 and age 3 gives 1.5 ×
      // numsegments0.
      int length = (int)((this.bolt.particleAge + partial + delay) / delay * this.bolt.numsegments0);

      for (FXLightningBoltCommon.Segment segment : this.bolt.segments) {
         if (segment.segmentno > length) {
            continue;
         }

         // Width grows with distance from the eye and with segment light: base 0.03, 10 blocks
         // away and light 1 gives 0.03 × 3 × 1 = 0.09.
         float width = this.width * (new WRVector3(eye.x - segment.startpoint.point.x, eye.y - segment.startpoint.point.y, eye.z - segment.startpoint.point.z).length() / 5.0F + 1.0F) * (1.0F + segment.light) * 0.5F;
         // Offsets lie perpendicular to both the view and the segment direction, scaled by width
         // over the segment's sinprev or sinnext.
         WRVector3 prevOffset = WRVector3.crossProduct(view, segment.prevdiff).scale(width / segment.sinprev);
         WRVector3 nextOffset = WRVector3.crossProduct(view, segment.nextdiff).scale(width / segment.sinnext);
         WRVector3 start = segment.startpoint.point;
         WRVector3 end = segment.endpoint.point;
         float edgeAlpha = alpha * segment.light;
         // Body quad: sign -1 and +1 pick the two sides, v runs 0 to 1 across the ribbon, and u
         // stays at 0.5.
         this.vertex(vertices, eye, end, nextOffset, -1, 0.5F, 0.0F, edgeAlpha);
         this.vertex(vertices, eye, start, prevOffset, -1, 0.5F, 0.0F, edgeAlpha);
         this.vertex(vertices, eye, start, prevOffset, 1, 0.5F, 1.0F, edgeAlpha);
         this.vertex(vertices, eye, end, nextOffset, 1, 0.5F, 1.0F, edgeAlpha);
         // A segment with no next gets a cap quad reaching width further along its direction, with
         // u falling to 0 at the tip; the prev check below does the same backwards.
         if (segment.next == null) {
            WRVector3 cap = end.copy().add(segment.diff.copy().normalize().scale(width));
            this.vertex(vertices, eye, cap, nextOffset, -1, 0.0F, 0.0F, edgeAlpha);
            this.vertex(vertices, eye, end, nextOffset, -1, 0.5F, 0.0F, edgeAlpha);
            this.vertex(vertices, eye, end, nextOffset, 1, 0.5F, 1.0F, edgeAlpha);
            this.vertex(vertices, eye, cap, nextOffset, 1, 0.0F, 1.0F, edgeAlpha);
         }

         if (segment.prev == null) {
            WRVector3 cap = start.copy().sub(segment.diff.copy().normalize().scale(width));
            this.vertex(vertices, eye, start, prevOffset, -1, 0.5F, 0.0F, edgeAlpha);
            this.vertex(vertices, eye, cap, prevOffset, -1, 0.0F, 0.0F, edgeAlpha);
            this.vertex(vertices, eye, cap, prevOffset, 1, 0.0F, 1.0F, edgeAlpha);
            this.vertex(vertices, eye, start, prevOffset, 1, 0.5F, 1.0F, edgeAlpha);
         }
      }
   }

   /**
    * Emits one vertex relative to the camera, pushed to one side of the ribbon by sign times
    * offset and coloured from COLORS[pass][type].
    */
   private void vertex(VertexConsumer consumer, Vec3 eye, WRVector3 point, WRVector3 offset, int sign, float u, float v, float alpha) {
      consumer
         .addVertex(
            (float)(point.x + sign * offset.x - eye.x), (float)(point.y + sign * offset.y - eye.y), (float)(point.z + sign * offset.z - eye.z)
         )
         .setUv(u, v)
         .setColor(COLORS[this.pass][this.type][0], COLORS[this.pass][this.type][1], COLORS[this.pass][this.type][2], alpha)
         .setLight(15728880);
   }

   private static final float[][][] COLORS = {
      {
         {0.6F, 0.3F, 0.6F},
         {0.6F, 0.6F, 0.1F},
         {0.1F, 0.1F, 0.6F},
         {0.1F, 1.0F, 0.1F},
         {0.6F, 0.1F, 0.1F},
         {0.6F, 0.2F, 0.6F},
         {0.75F, 1.0F, 1.0F}
      },
      {
         {1.0F, 0.6F, 1.0F},
         {1.0F, 1.0F, 0.1F},
         {0.1F, 0.1F, 1.0F},
         {0.1F, 0.6F, 0.1F},
         {1.0F, 0.1F, 0.1F},
         {0.0F, 0.0F, 0.0F},
         {0.75F, 1.0F, 1.0F}
      }
   };

   /**
    * Both passes take one seed from the level's random source, so the two layers are built from
    * the same bolt input.
    */
   public static void spawn(ClientLevel level, double x, double y, double z, double tx, double ty, double tz, int duration, float multi, int speed, int type, float width) {
      long seed = level.random.nextLong();

      for (int pass = 0; pass < 2; pass++) {
         Minecraft.getInstance().particleEngine.add(new NodeBoltParticle(level, x, y, z, tx, ty, tz, seed, pass, duration, multi, speed, type, width));
      }
   }

   public static void spawn(ClientLevel level, double x, double y, double z, double tx, double ty, double tz) {
      long seed = level.random.nextLong();

      for (int pass = 0; pass < 2; pass++) {
         Minecraft.getInstance().particleEngine.add(new NodeBoltParticle(level, x, y, z, tx, ty, tz, seed, pass));
      }
   }
}
