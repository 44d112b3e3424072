/*
 * Client-side particles that swarm around a living entity and follow it. The static update entry
 * points are called for each entity and keep that entity's list in SWARMS topped up toward a
 * desired count, adding at most one particle per call to both the list and the particle engine;
 * clear drops a list and removes its particles. Each tick a particle copies its velocity into
 * SwarmEscape, which pushes it out of blocks through a callback view of the level, then moves and
 * damps, and while the target is present steers it back through SwarmMotion. Rendering draws a
 * camera-facing textured quad using the custom TYPE render state.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.random.RandomGenerator;

import net.minecraft.client.Camera;
import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import thaumcraft.client.fx.particles.SwarmBuzz;
import thaumcraft.client.fx.particles.SwarmEscape;
import thaumcraft.client.fx.particles.SwarmMotion;
import thaumcraft.common.entities.monster.EntityTaintSpore;
import thaumcraft.common.entities.monster.EntityTaintSporeSwarmer;
import thaumcraft.common.entities.monster.EntityTaintSwarm;

/** Swarming spore particle that follows a taint spore, spore swarmer or taint swarm. */
public final class SporeSwarmParticle extends Particle {
   private final LivingEntity target;
   private final float speed, turn;
   private final SwarmMotion motion = new SwarmMotion();
   private final SwarmEscape escape = new SwarmEscape();
   /**
    * Random size factor in [1, 1.5), fed to SwarmMotion.radius when rendering.
    */
   private final float scale;
   /**
    * Keyed weakly by entity, but each particle references its entity, so update() drops lists whose
    * entity belongs to another level. The particles themselves also stay in the particle engine.
    */
   private static final WeakHashMap<LivingEntity, ArrayList<SporeSwarmParticle>> SWARMS = new WeakHashMap<>();

   public SporeSwarmParticle(ClientLevel level, double x, double y, double z, LivingEntity target,
         float red, float green, float blue, float speed, float turn, float gravity) {
      super(level, x, y, z);
      this.target = target;
      this.speed = speed;
      this.turn = turn;
      this.rCol = red;
      this.gCol = green;
      this.bCol = blue;
      this.scale = random.nextFloat() * 0.5F + 1F;
      // Each component is the difference of two uniform floats times 0.2, so it lies in (-0.2,
      // 0.2) and clusters around zero.
      xd = (random.nextFloat() - random.nextFloat()) * .2F;
      yd = (random.nextFloat() - random.nextFloat()) * .2F;
      zd = (random.nextFloat() - random.nextFloat()) * .2F;
      this.gravity = gravity;
      this.hasPhysics = true;

      Minecraft mc = Minecraft.getInstance();
      // Spawns farther than 64 blocks from the player (32 on FAST graphics) are removed at once;
      // the check uses squared distance, e.g. 64*64 = 4096. update() still stores such a particle,
      // and it is pruned later like any dead one.
      int visible = mc.options.graphicsMode().get() != GraphicsStatus.FAST ? 64 : 32;
      if (mc.player != null && mc.player.distanceToSqr(x, y, z) > visible * visible) remove();
   }

   public static void update(EntityTaintSpore target) {
      // Integer division, e.g. a spore size of 7 gives a target of 2 particles.
      update(target, target.getSporeSize() / 3, 0.1F, 10F, 0F);
   }

   public static void updateSwarmer(EntityTaintSporeSwarmer target) {
      // For example, spawnCounter 250 gives (500-250)/25 = 10; a counter above 500 gives a
      // negative target, so nothing is added.
      update(target, (500 - target.spawnCounter) / 25, 0.1F, 10F, 0F);
   }

   public static void updateSwarm(EntityTaintSwarm target) {
      int setting = Minecraft.getInstance().options.particles().get().getId();
      // Setting 2 maps to 0, setting 1 to 25 and any other to 50, then the floor of 10 applies, so
      // setting 2 still yields 10.
      int desired = Math.max(setting == 2 ? 0 : setting == 1 ? 25 : 50, 10);
      update(target, desired, 0.22F, 15F, 0.08F);
   }

   public static void clear(LivingEntity target) {
      var list = SWARMS.remove(target);
      if (list != null) list.forEach(Particle::remove);
   }

   private static void update(LivingEntity target, int desired, float speed, float turn, float gravity) {
      Minecraft mc = Minecraft.getInstance();
      if (mc.level == null) return;
      // Lists for entities in a different level than the current one are dropped before this
      // entity's list is looked up.
      SWARMS.keySet().removeIf(e -> e.level() != mc.level);
      var swarm = SWARMS.computeIfAbsent(target, __ -> new ArrayList<>());
      // Removes at most one dead particle per call.
      for (int i = 0; i < swarm.size(); i++) if (!swarm.get(i).isAlive()) { swarm.remove(i); break; }
      // Adds only one particle per call, so a swarm grows by one per update until it reaches the
      // desired count.
      if (swarm.size() < desired) {
         RandomSource r = mc.level.random;
         SporeSwarmParticle particle = new SporeSwarmParticle(mc.level,
               target.getX() + (r.nextFloat() - r.nextFloat()) * 2,
               target.getY() + (r.nextFloat() - r.nextFloat()) * 2,
               target.getZ() + (r.nextFloat() - r.nextFloat()) * 2,
               target, .8F + r.nextFloat() * .2F, r.nextFloat() * .4F, 1F - r.nextFloat() * .2F,
               speed, turn, gravity);
         swarm.add(particle);
         mc.particleEngine.add(particle);
      }
   }

   @Override
   public void tick() {
      // The previous position is kept so render can interpolate between ticks.
      xo = x;
      yo = y;
      zo = z;
      age++;
      // A dead or removed target drops its list from SWARMS, but the particles stay in the engine
      // and keep ticking here.
      boolean missing = target.isRemoved() || target.deathTime > 0;
      if (missing) SWARMS.remove(target);
      motion.vx = xd;
      motion.vy = yd;
      motion.vz = zd;
      // With no target, only the vertical velocity from targetMissing is taken back, and the
      // particle is removed once motion reports it is no longer alive.
      if (missing) {
         motion.targetMissing(gravity);
         yd = motion.vy;
         if (!motion.alive) remove();
      } else yd += gravity;

      escape.vx = xd;
      escape.vy = yd;
      escape.vz = zd;
      escape.pushOutOfBlocks(x, y, z, new SwarmEscape.World() {
         public boolean fibres(int x, int y, int z) { return level.getBlockState(new BlockPos(x, y, z)).is(TC4Modern.TAINT_FIBRES.get()); }
         public boolean air(int x, int y, int z) { return level.isEmptyBlock(new BlockPos(x, y, z)); }
         public boolean liquidInBounds() {
            AABB box = getBoundingBox();
            int minX = Mth.floor(box.minX), minY = Mth.floor(box.minY), minZ = Mth.floor(box.minZ);
            // For a negative minimum the scan starts one block lower than the floor, e.g. minX
            // -0.3 floors to -1 and the scan begins at -2.
            if (box.minX < 0) minX--;
            if (box.minY < 0) minY--;
            if (box.minZ < 0) minZ--;
            // Upper bounds are exclusive at floor(max + 1), e.g. maxX 3.2 scans x up to 3.
            for (int x = minX; x < Mth.floor(box.maxX + 1); x++)
               for (int y = minY; y < Mth.floor(box.maxY + 1); y++)
                  for (int z = minZ; z < Mth.floor(box.maxZ + 1); z++)
                     if (level.getBlockState(new BlockPos(x, y, z)).getBlock() instanceof LiquidBlock) return true;
            return false;
         }
         public boolean opaqueNormalCube(int x, int y, int z) {
            BlockPos pos = new BlockPos(x, y, z);
            // Positions beyond ±30,000,000 on x or z, or in unloaded chunks, count as opaque.
            return x < -30000000 || z < -30000000 || x >= 30000000 || z >= 30000000 ||
                  !level.hasChunkAt(pos) || level.getBlockState(pos).isSolidRender(level, pos);
         }
      }, rng);
      xd = escape.vx;
      yd = escape.vy;
      zd = escape.vz;
      move(xd, yd, zd);
      // Velocity loses 1.5% per tick after the move.
      xd *= .985;
      yd *= .985;
      zd *= .985;

      if (!missing) {
         double dx = target.getX() - x, dz = target.getZ() - z;
         // Vertical offset compares the centres of the two bounding boxes.
         double dy = (target.getBoundingBox().minY + target.getBoundingBox().maxY) / 2.0 -
               (getBoundingBox().minY + getBoundingBox().maxY) / 2.0;
         // Squared distance uses the feet-level y difference, not dy; the x term equals dx
         // squared.
         double distance = (target.getX() - x) * (target.getX() - x) +
               (target.getY() - y) * (target.getY() - y) + dz * dz;
         // Steering receives the target's width and whether it is currently hurt.
         motion.steer(dx, dy, dz, distance, target.getBbWidth(), target.hurtTime > 0, turn, speed, rng);
         xd = motion.vx;
         yd = motion.vy;
         zd = motion.vz;
      }

      // The buzz is played only when a player is within 8 blocks, at volume 0.03.
      SwarmBuzz.tick(rng, () -> level.getNearestPlayer(x, y, z, 8.0, false) != null,
            pitch -> level.playLocalSound(x, y, z, TC4Modern.FLY.get(), SoundSource.NEUTRAL,
                  0.03F, (float) pitch, false));
   }

   @Override public ParticleRenderType getRenderType() { return TYPE; }

   @Override
   public void render(VertexConsumer vertices, Camera camera, float partial) {
      Vec3 eye = camera.getPosition();
      float cx = (float) (xo + (x - xo) * partial - eye.x);
      float cy = (float) (yo + (y - yo) * partial - eye.y);
      float cz = (float) (zo + (z - zo) * partial - eye.z);
      // The sprite index picks a column in a sheet 16 columns wide.
      float u = SwarmMotion.sprite(age) / 16F;
      float radius = SwarmMotion.radius(age, scale);
      // Green and blue are halved while the target is hurt, shifting the swarm toward red.
      float green = target.hurtTime <= 0 ? gCol : gCol / 2;
      float blue = target.hurtTime <= 0 ? bCol : bCol / 2;
      // Each row holds the x and y signs of a corner followed by its u and v; the quad spans a
      // little under 1/16 horizontally and v from .25 to .3124375.
      float[][] corners = {
         {-1, -1, u + .0624375F, .3124375F}, {-1, 1, u + .0624375F, .25F},
         {1, 1, u, .25F}, {1, -1, u, .3124375F}
      };
      for (float[] c : corners) {
         // Corner offsets are rotated by the camera rotation so the quad always faces the viewer.
         var offset = new Vector3f(-c[0] * radius, c[1] * radius, 0)
               .rotate(camera.rotation());
         // Light value 240 renders at full block brightness regardless of the surroundings.
         vertices.addVertex(cx + offset.x, cy + offset.y, cz + offset.z).setUv(c[2], c[3])
               .setColor(rCol, green, blue, motion.alpha()).setLight(240);
      }
   }

   /**
    * Adapts the particle's own random source to RandomGenerator for the swarm helpers, so they
    * draw from the same sequence.
    */
   private final RandomGenerator rng = new RandomGenerator() {
      public long nextLong() { return random.nextLong(); }
      public int nextInt(int bound) { return random.nextInt(bound); }
      public float nextFloat() { return random.nextFloat(); }
      public double nextGaussian() { return random.nextGaussian(); }
      public boolean nextBoolean() { return random.nextBoolean(); }
   };
   private static final ParticleRenderType TYPE = new ParticleRenderType() {
      @Override
      public BufferBuilder begin(Tesselator tessellator, TextureManager textures) {
         RenderSystem.enableDepthTest();
         RenderSystem.depthFunc(515);
         // Enables blending and disables depth writes so the overlapping translucent quads don't
         // hide one another.
         RenderSystem.setShader(GameRenderer::getParticleShader);
         RenderSystem.setShaderTexture(0,
               ResourceLocation.fromNamespaceAndPath("tc4modern", "textures/misc/particles.png"));
         RenderSystem.enableBlend();
         RenderSystem.blendFunc(770, 771);
         RenderSystem.depthMask(false);
         // Quads in the particle format match the four vertices with position, uv, colour and
         // light that render emits.
         return tessellator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
      }
   };
}
