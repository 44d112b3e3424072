/*
 * Client-side visual effects: static entry points read the current client level and add custom
 * particles to the particle engine, returning early when no level is loaded. Sparkle, Generic and
 * Spark draw their own camera-facing quads through two additive render types that differ only in
 * sprite sheet, while lightning arcs are handed to NodeBoltParticle. Some entry points scale spawn
 * chance or count by the video particle setting through particleCount. WandBeam is a long-lived
 * beam tracked per player id in BEAMS: beam() creates or retargets it on each call, and its
 * lifetime runs out a few ticks after the last call.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Client-only particle and beam effects.
 */
public final class FociFx {
    private FociFx() {}

    /* ---- sparkle ---- */
    static final ResourceLocation PARTICLES = AlchemyContent.id("textures/misc/particles.png");

    /**
     * Render type shared by Sparkle and Generic; the particle engine calls begin once per batch of
     * particles with this type, so this GL state applies to all of them.
     */
    static final ParticleRenderType ADDITIVE = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tessellator, TextureManager textures) {
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.setShader(GameRenderer::getParticleShader);
            RenderSystem.setShaderTexture(0, PARTICLES);
            RenderSystem.enableBlend();
            // Source-alpha times ONE adds each particle's colour onto what is already drawn, so
            // overlapping particles brighten instead of covering each other.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            // Depth is still tested against the world (LEQUAL) but not written, so translucent
            // particles do not hide particles drawn after them.
            RenderSystem.depthMask(false);
            // QUADS mode matches the four vertices each render call emits.
            return tessellator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }
    };

    /** Additive sparkle particle with an age-driven frame animation; its own camera-facing quad. */
    public static final class Sparkle extends Particle {
        /**
         * Ticks spent on each animation frame; with lifetime set to three of these, the age runs
         * through four frames.
         */
        private final int multiplier;
        private final float scale;
        /**
         * Zero unless gravity() is called, so a plain sparkle keeps only the motion it was given.
         */
        private float gravityValue;

        Sparkle(ClientLevel level, double x, double y, double z, float size, int type, int multiplier) {
            super(level, x, y, z);
            this.multiplier = multiplier;
            this.lifetime = 3 * multiplier;
            // The random factor lies in [1, 2), so a size of 1.5 yields a scale between 1.5 and 3.
            this.scale = (random.nextFloat() * 0.5f + 0.5f) * 2.0f * size;
            this.hasPhysics = false;
            this.setSize(0.01f, 0.01f);
            // Types 5, -1 and any other value not listed fall to white; blockSparkle passes -1 and
            // then sets its own colour.
            switch (type) {
                case 2 -> this.setColor(0.2f, 0.2f, 0.7f + random.nextFloat() * 0.3f);
                case 3 -> this.setColor(0.2f, 0.7f + random.nextFloat() * 0.3f, 0.2f);
                case 4 -> this.setColor(0.7f + random.nextFloat() * 0.3f, 0.2f, 0.2f);
                case 0 -> this.setColor(0.75f + random.nextFloat() * 0.25f, 0.25f + random.nextFloat() * 0.25f, 0.75f + random.nextFloat() * 0.25f);
                case 1 -> this.setColor(0.5f + random.nextFloat() * 0.3f, 0.5f + random.nextFloat() * 0.3f, 0.2f);
                case 6 -> this.setColor(0.8f + random.nextFloat() * 0.2f, 0.8f + random.nextFloat() * 0.2f, 0.8f + random.nextFloat() * 0.2f);
                case 7 -> this.setColor(0.2f, 0.5f + random.nextFloat() * 0.3f, 0.6f + random.nextFloat() * 0.3f);
                default -> this.setColor(1f, 1f, 1f);
            }
        }

        /** @param rgb packed 0xRRGGBB */
        Sparkle rgb(int rgb) {
            // Example: 0xFF8000 unpacks to red 1.0, green 128/255 ≈ 0.502, blue 0.
            this.setColor((rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f);
            return this;
        }

        Sparkle motion(double mx, double my, double mz) {
            this.xd = mx;
            this.yd = my;
            this.zd = mz;
            return this;
        }

        Sparkle gravity(float g) {
            this.gravityValue = g;
            return this;
        }

        @Override
        public void tick() {
            // Previous position is saved first so render can interpolate between the last two
            // ticks.
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            // Post-increment compares the old age, so the particle still moves on the tick that
            // brings age up to lifetime and is removed on the next one.
            if (this.age++ >= this.lifetime) {
                this.remove();
                return;
            }
            // Gravity works as a scale on a fixed pull of 0.04 per tick.
            this.yd -= 0.04 * this.gravityValue;
            this.x += this.xd;
            this.y += this.yd;
            this.z += this.zd;
            // Every motion component decays by 0.908 per tick, e.g. an upward speed of 0.02 drops
            // to about 0.0182 and then 0.0165.
            this.xd *= 0.908;
            this.yd *= 0.908;
            this.zd *= 0.908;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ADDITIVE;
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTick) {
            // Integer division steps the frame every multiplier ticks: with multiplier 6, ages
            // 0..5 give cell 16, ages 12..17 give cell 18, and age 18 gives 19; part % 4 picks the
            // column while v stays on row 4 (0.25).
            int part = 16 + this.age / this.multiplier;
            float u0 = (part % 4) / 16.0F;
            // Slightly less than the 0.0625 cell width, so sampling stays within the cell.
            float u1 = u0 + 0.0624375F;
            float v0 = 0.25F;
            float v1 = v0 + 0.0624375F;
            // Shrinks linearly with remaining life: for lifetime 18 the factor is 19/18 at age 0
            // and 1/18 at age 18.
            float size = 0.1F * this.scale * (this.lifetime - this.age + 1) / this.lifetime;
            Vec3 cam = camera.getPosition();
            // Positions are interpolated by partialTick and made relative to the camera, since
            // particle vertices are given in camera-relative space.
            float cx = (float) (Mth.lerp(partialTick, this.xo, this.x) - cam.x);
            float cy = (float) (Mth.lerp(partialTick, this.yo, this.y) - cam.y);
            float cz = (float) (Mth.lerp(partialTick, this.zo, this.z) - cam.z);
            // Corner offsets with their uv: (-1,-1,u1,v1), (-1,1,u1,v0), (1,1,u0,v0), (1,-1,u0,v1)
            float[][] corners = {{-1, -1, u1, v1}, {-1, 1, u1, v0}, {1, 1, u0, v0}, {1, -1, u0, v1}};
            for (float[] corner : corners) {
                // Each corner offset lies in the view plane and is rotated by the camera rotation
                // so the quad always faces the viewer; x is negated so the u1 side lands on the
                // right.
                Vector3f off = new Vector3f(-corner[0] * size, corner[1] * size, 0f).rotate(camera.rotation());
                // Light value 240 is full block light, so sparkles glow at full brightness
                // regardless of the surrounding light.
                buffer.addVertex(cx + off.x, cy + off.y, cz + off.z)
                        .setUv(corner[2], corner[3])
                        .setColor(this.rCol, this.gCol, this.bCol, 1f)
                        .setLight(240);
            }
        }
    }

    public static void sparkle(double x, double y, double z, int type) {
        ClientLevel level = Minecraft.getInstance().level;
        // Spawn chance out of six equals particleCount(2): 1/6 at MINIMAL, 2/6 at DECREASED, 4/6
        // at ALL.
        if (level == null || level.random.nextInt(6) >= particleCount(2)) return;
        Minecraft.getInstance().particleEngine.add(new Sparkle(level, x, y, z, 1.5f, type, 6));
    }

    /**
     * Same chance gate as the other overload, with a caller-chosen size and downward pull.
     */
    public static void sparkle(double x, double y, double z, float size, int type, float gravity) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level.random.nextInt(6) >= particleCount(2)) return;
        Minecraft.getInstance().particleEngine.add(new Sparkle(level, x, y, z, size, type, 6).gravity(gravity));
    }

    /* ---- lightning ---- */
    /** Lightning arc from a player's hand to a point. */
    public static void shootLightning(Player player, double tx, double ty, double tz) {
        ClientLevel level = (ClientLevel) player.level();
        boolean self = player == Minecraft.getInstance().player;
        // Yaw is turned into radians (3.141593 / 180) and the start is shifted 0.06 sideways from
        // the player's centre.
        double px = player.getX() - Mth.cos(player.getYRot() / 180.0F * 3.141593F) * 0.06F;
        // The local player starts just under the eyes; other players start a quarter block above
        // the middle of their bounding box.
        double py = self ? player.getEyeY() - 0.06F : player.getBoundingBox().minY + player.getBbHeight() / 2.0F + 0.25D;
        double pz = player.getZ() - Mth.sin(player.getYRot() / 180.0F * 3.141593F) * 0.06F;
        Vec3 look = player.getViewVector(1f);
        // Start is pushed 0.3 along the look direction so the arc leaves in front of the player.
        NodeBoltParticle.spawn(level, px + look.x * 0.3, py + look.y * 0.3, pz + look.z * 0.3,
                tx, ty, tz, 6, 0.5f, 8, 2, 0.125f);
    }

    /** Lightning arc between two entities. */
    public static void zap(int entityA, int entityB) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Entity a = level.getEntity(entityA);
        Entity b = level.getEntity(entityB);
        // Nothing is drawn if either entity id is not present in the client level.
        if (a == null || b == null) return;
        // Each end sits at the vertical middle of that entity's bounding box.
        NodeBoltParticle.spawn(level,
                a.getX(), a.getBoundingBox().minY + a.getBbHeight() / 2.0F, a.getZ(),
                b.getX(), b.getBoundingBox().minY + b.getBbHeight() / 2.0F, b.getZ(),
                6, 0.5f, 8, 2, 0.125f);
    }

    /* ---- generic particle ---- */
    /**
     * Generic configurable particle: a camera-facing quad animated through cells of a 16x16 sheet,
     * with additive blending, either looping over its cells or running through them once over its
     * lifetime.
     */
    public static final class Generic extends Particle {
        private final int start;
        private final int num;
        /**
         * Ticks per frame in looping mode; also the divisor there, so it must be positive when
         * loop is set.
         */
        private final int inc;
        /**
         * Ticks at the start of life during which nothing is drawn.
         */
        private final int delay;
        private final boolean loop;
        private final float scale;
        /**
         * Current sheet cell, recomputed every tick and read by render.
         */
        private int cell;

        Generic(ClientLevel level, double x, double y, double z, double mx, double my, double mz,
                float r, float g, float b, float a, boolean loop, int begin, int only, int speed,
                int duration, int staff, float size) {
            super(level, x, y, z);
            this.xd = mx;
            this.yd = my;
            this.zd = mz;
            this.setColor(r, g, b);
            this.alpha = a;
            this.loop = loop;
            this.start = begin;
            this.num = only;
            this.inc = speed;
            this.delay = staff;
            this.scale = size;
            // The hidden delay is added on top of duration, so the visible part still lasts
            // duration ticks.
            this.lifetime = duration + staff;
            this.cell = begin;
            this.hasPhysics = false;
            this.setSize(0.1f, 0.1f);
        }

        @Override
        public void tick() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            if (this.age++ >= this.lifetime) {
                this.remove();
                return;
            }
            // Unlike Sparkle, movement goes through Particle.move, which applies collision only
            // when hasPhysics is set.
            this.move(this.xd, this.yd, this.zd);
            this.xd *= 0.98;
            this.yd *= 0.98;
            this.zd *= 0.98;
            // Extra horizontal friction of 0.7 applies on top of the 0.98 drag while on the
            // ground.
            if (this.onGround) {
                this.xd *= 0.7;
                this.zd *= 0.7;
            }
            if (this.loop) {
                // Example with start 0, num 8, inc 2: age 5 gives 5 / 2 = 2, so cell 2; the cycle
                // repeats every 16 ticks; num must be positive.
                this.cell = this.start + this.age / this.inc % this.num;
            } else {
                // Spreads num cells over the lifetime, capped at the last one: num 4 and lifetime
                // 20 give cell start+2 at age 10 and start+3 at age 20.
                this.cell = (int) (this.start + Math.min(this.num * (this.age / (float) this.lifetime), this.num - 1));
            }
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ADDITIVE;
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTick) {
            // Hidden until the delay has passed.
            if (this.age < this.delay) return;
            // Alpha is halved at age 0 and 1 and on the last tick before removal, softening the
            // pop in and out.
            float a = this.age > 1 && this.age < this.lifetime - 1 ? this.alpha : this.alpha / 2.0f;
            // 16x16 sheet layout: u/v from the cell column/row.
            float u0 = (this.cell % 16) / 16.0F;
            float u1 = u0 + 0.0624375F;
            // Example: cell 37 gives column 5 and row 2, so u0 = 0.3125 and v0 = 0.125.
            float v0 = (this.cell / 16) / 16.0F;
            float v1 = v0 + 0.0624375F;
            Vec3 cam = camera.getPosition();
            float cx = (float) (Mth.lerp(partialTick, this.xo, this.x) - cam.x);
            float cy = (float) (Mth.lerp(partialTick, this.yo, this.y) - cam.y);
            float cz = (float) (Mth.lerp(partialTick, this.zo, this.z) - cam.z);
            float size = 0.1F * this.scale;
            float[][] corners = {{-1, -1, u1, v1}, {-1, 1, u1, v0}, {1, 1, u0, v0}, {1, -1, u0, v1}};
            // Lit by the world at its position, unlike Sparkle's fixed full brightness.
            int light = this.getLightColor(partialTick);
            for (float[] corner : corners) {
                Vector3f off = new Vector3f(-corner[0] * size, corner[1] * size, 0f).rotate(camera.rotation());
                buffer.addVertex(cx + off.x, cy + off.y, cz + off.z)
                        .setUv(corner[2], corner[3])
                        .setColor(this.rCol, this.gCol, this.bCol, a)
                        .setLight(light);
            }
        }
    }

    /**
     * Spawns a generic particle on the client.
     */
    public static void generic(double x, double y, double z, double mx, double my, double mz,
                               float r, float g, float b, float a, boolean loop, int start, int num, int inc,
                               int duration, int delay, float scale) {
        // No chance gate or particle-setting scaling: each call adds exactly one particle when a
        // level is loaded.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Minecraft.getInstance().particleEngine.add(
                new Generic(level, x, y, z, mx, my, mz, r, g, b, a, loop, start, num, inc, duration, delay, scale));
    }

    /* ---- spark ---- */
    static final ResourceLocation PARTICLES2 = AlchemyContent.id("textures/misc/particles2.png");

    /**
     * Same state as ADDITIVE, but bound to PARTICLES2, an 8x8-cell sheet used by Spark.
     */
    static final ParticleRenderType ADDITIVE2 = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tessellator, TextureManager textures) {
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.setShader(GameRenderer::getParticleShader);
            RenderSystem.setShaderTexture(0, PARTICLES2);
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            RenderSystem.depthMask(false);
            return tessellator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }
    };

    /** Short spark flash: frame follows life along a row of the 8x8 sheet, random flip. */
    public static final class Spark extends Particle {
        /**
         * First cell of the chosen sheet row: 0, 8 or 16, i.e. rows 0 to 2.
         */
        private final int row;
        private final boolean flip;
        private final float size;

        Spark(ClientLevel level, double x, double y, double z, float size) {
            super(level, x, y, z);
            this.size = size;
            // Lives 5 to 9 ticks.
            this.lifetime = 5 + level.random.nextInt(5);
            this.row = level.random.nextInt(3) * 8;
            this.flip = level.random.nextBoolean();
            this.setSize(0.01f, 0.01f);
            this.hasPhysics = false;
        }

        /** Sets the particle alpha. */
        void alpha(float a) {
            // Sets the alpha that render passes to every vertex.
            this.setAlpha(a);
        }

        @Override
        public void tick() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            // Sparks never move; tick only ages them.
            if (this.age++ >= this.lifetime) {
                this.remove();
            }
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ADDITIVE2;
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTick) {
            // Frame follows the fraction of life used: lifetime 7 and age 3 give offset 3, so with
            // row 8 the cell is 11, u0 = 0.375, v0 = 0.125.
            int part = this.row + (int) ((this.age / (float) this.lifetime) * 7);
            float u0 = (part % 8) / 8.0F;
            float u1 = u0 + 0.125F;
            float v0 = (part / 8) / 8.0F;
            float v1 = v0 + 0.125F;
            // Swapping u0 and u1 mirrors the sprite horizontally.
            if (this.flip) {
                float t = u0;
                u0 = u1;
                u1 = t;
            }
            Vec3 cam = camera.getPosition();
            float cx = (float) (Mth.lerp(partialTick, this.xo, this.x) - cam.x);
            float cy = (float) (Mth.lerp(partialTick, this.yo, this.y) - cam.y);
            float cz = (float) (Mth.lerp(partialTick, this.zo, this.z) - cam.z);
            float[][] corners = {{-1, -1, u1, v1}, {-1, 1, u1, v0}, {1, 1, u0, v0}, {1, -1, u0, v1}};
            int light = this.getLightColor(partialTick);
            for (float[] corner : corners) {
                // Size is used directly as the half-width, without the 0.1 factor the other
                // particles apply.
                Vector3f off = new Vector3f(-corner[0] * this.size, corner[1] * this.size, 0f).rotate(camera.rotation());
                buffer.addVertex(cx + off.x, cy + off.y, cz + off.z)
                        .setUv(corner[2], corner[3])
                        .setColor(this.rCol, this.gCol, this.bCol, this.alpha)
                        .setLight(light);
            }
        }
    }

    /**
     * Adds one spark per call regardless of the particle setting.
     */
    public static void spark(double x, double y, double z, float scale, float r, float g, float b, float a) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Spark s = new Spark(level, x, y, z, scale);
        s.setColor(r, g, b);
        s.alpha(a);
        Minecraft.getInstance().particleEngine.add(s);
    }

    /** Sparkles around a block; a color of -9999 picks a random color per sparkle. */
    public static void blockSparkle(BlockPos pos, int rgb, int count) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        RandomSource r = level.random;
        // For the -9999 marker these unpacked values are replaced inside the loop before use.
        float br = (rgb >> 16 & 0xFF) / 255f, bg = (rgb >> 8 & 0xFF) / 255f, bb = (rgb & 0xFF) / 255f;
        // Count is scaled by the particle setting; at MINIMAL a count of 1 becomes 0, so no
        // sparkles appear.
        for (int a = 0; a < particleCount(count); a++) {
            // A fresh base colour in [0.33, 1] per channel is rolled for each sparkle.
            if (rgb == -9999) {
                br = 0.33f + r.nextFloat() * 0.67f;
                bg = 0.33f + r.nextFloat() * 0.67f;
                bb = 0.33f + r.nextFloat() * 0.67f;
            }
            // Random spot in a box slightly larger than the block; size 0.7..1.1, multiplier 5..12.
            Sparkle s = new Sparkle(level,
                    pos.getX() - 0.1f + r.nextFloat() * 1.2f,
                    pos.getY() - 0.1f + r.nextFloat() * 1.2f,
                    pos.getZ() - 0.1f + r.nextFloat() * 1.2f,
                    0.7f + r.nextFloat() * 0.4f, -1, 5 + r.nextInt(8))
                    .motion(0, r.nextFloat() * 0.02f, 0);
            // Each channel is jittered by up to ±0.2 around the base and clamped to [0, 1],
            // overriding the white from type -1.
            s.setColor(Mth.clamp(br - 0.2f + r.nextFloat() * 0.4f, 0f, 1f),
                    Mth.clamp(bg - 0.2f + r.nextFloat() * 0.4f, 0f, 1f),
                    Mth.clamp(bb - 0.2f + r.nextFloat() * 0.4f, 0f, 1f));
            Minecraft.getInstance().particleEngine.add(s);
        }
    }

    /** Scales a particle count by the video-settings particle level (MINIMAL halves, ALL doubles). */
    static int particleCount(int base) {
        // Integer division at MINIMAL: 5 becomes 2, 1 becomes 0.
        return switch (Minecraft.getInstance().options.particles().get()) {
            case MINIMAL -> base / 2;
            case DECREASED -> base;
            case ALL -> base * 2;
        };
    }

    /** Shows the vanilla block-break crack overlay for the player. */
    public static void excavate(Player player, BlockPos pos, int stage) {
        // Progress is keyed by the player's entity id.
        Minecraft.getInstance().levelRenderer.destroyBlockProgress(player.getId(), pos, stage);
    }

    /**
     * Live beams by player entity id; client-side only and touched only from these static methods.
     */
    private static final Map<Integer, WandBeam> BEAMS = new HashMap<>();

    /**
     * Beam from a player to a point, textured beam.png (type 0) or beam{type}.png and tinted by
     * color. One beam is kept per player; further calls retarget the live beam and keep it alive.
     */
    public static void beam(Player player, double tx, double ty, double tz, int type, int color, float endMod, int impact) {
        WandBeam beam = BEAMS.get(player.getId());
        // A missing or expired beam is replaced, so a player never has two tracked beams.
        if (beam == null || !beam.isAlive()) {
            // New beams start with a lifetime of 8 ticks.
            beam = new WandBeam((ClientLevel) player.level(), player, tx, ty, tz, color, 8);
            beam.type = type;
            beam.endMod = endMod;
            beam.impact = impact;
            BEAMS.put(player.getId(), beam);
            Minecraft.getInstance().particleEngine.add(beam);
        } else {
            // Retargeting also extends life, so repeated calls keep one particle running.
            beam.update(tx, ty, tz);
            beam.endMod = endMod;
            beam.impact = impact;
        }
    }

    /** Forgets the player's beam; the old particle runs out on its own. */
    public static void stopBeam(Player player) {
        // Only the map entry goes; the particle is no longer extended by beam() and expires when
        // its lifetime runs out.
        BEAMS.remove(player.getId());
    }

    /**
     * Persistent beam from a caster to a target point: rotation derived by {@link #aim()} from the
     * endpoints, origin offset by the caster's eye/body height, impact flare at the target, and
     * end-taper / fade-in / fade-out scaling.
     */
    public static final class WandBeam extends Particle {
        private final Player player;
        /**
         * Height above the player's feet used as the beam origin, fixed when the beam is created.
         */
        private final double offset;
        private double tX, tY, tZ;
        /**
         * Target as of the last tick; render interpolates from it toward a target set by update
         * since then.
         */
        private double ptX, ptY, ptZ;
        private float length;
        private float rotYaw, rotPitch;
        private float prevYaw, prevPitch;
        /**
         * Size used in the previous frame, the start point of the grow-in interpolation.
         */
        private float prevSize;
        int type;
        /**
         * Ticks of impact flare left; counts down by one each tick.
         */
        int impact;
        /**
         * Width factor at the target end of the beam; 1 keeps it the same width as the caster end.
         */
        float endMod = 1f;

        WandBeam(ClientLevel level, Player player, double tx, double ty, double tz, int color, int age) {
            super(level, player.getX(), player.getY(), player.getZ());
            this.player = player;
            // Eye origin for the camera entity, mid-body for everyone else.
            this.offset = player == Minecraft.getInstance().getCameraEntity()
                    ? player.getEyeHeight()
                    : player.getBbHeight() / 2.0F + 0.25D;
            this.setColor((color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F);
            this.hasPhysics = false;
            // Previous and current targets start equal so the first frame does not interpolate
            // from nowhere.
            this.ptX = this.tX = tx;
            this.ptY = this.tY = ty;
            this.ptZ = this.tZ = tz;
            // Previous angles are copied after the first aim so the first frame does not swing in
            // from zero.
            this.aim();
            this.prevYaw = rotYaw;
            this.prevPitch = rotPitch;
            this.lifetime = age;
            Entity camera = Minecraft.getInstance().getCameraEntity();
            // Beams farther than 25 blocks (FAST graphics) or 50 blocks from the camera entity get
            // lifetime 0 and are removed on their first tick.
            int visible = Minecraft.getInstance().options.graphicsMode().get() == GraphicsStatus.FAST ? 25 : 50;
            if (camera != null && camera.distanceTo(player) > visible) this.lifetime = 0;
        }

        /** Derives yaw/pitch + length from the caster to the target. */
        private void aim() {
            // Vector from the target to the caster's origin height.
            float xd = (float) (player.getX() - tX);
            float yd = (float) (player.getY() + this.offset - tY);
            float zd = (float) (player.getZ() - tZ);
            this.length = Mth.sqrt(xd * xd + yd * yd + zd * zd);
            double xy = Math.sqrt(xd * xd + zd * zd);
            // Example: caster origin (0, 65.62, 0) and target (3, 65.62, 4) give length 5, yaw
            // atan2(-3, -4) ≈ -143.13 degrees and pitch 0.
            this.rotYaw = (float) (Math.atan2(xd, zd) * 180.0D / Math.PI);
            this.rotPitch = (float) (Math.atan2(yd, xy) * 180.0D / Math.PI);
        }

        /** Retargets the beam; keeps it alive a few ticks past the last update. */
        void update(double x, double y, double z) {
            // The loop then raises lifetime to age + 4 when less remains, e.g. age 10 with
            // lifetime 8 becomes 14; a longer lifetime is left as is.
            this.tX = x;
            this.tY = y;
            this.tZ = z;
            while (this.lifetime - this.age < 4) this.lifetime++;
        }

        @Override
        public void tick() {
            // Both the target and the angles are snapshotted before aim so render can interpolate
            // across this tick.
            this.ptX = this.tX;
            this.ptY = this.tY;
            this.ptZ = this.tZ;
            this.prevYaw = this.rotYaw;
            this.prevPitch = this.rotPitch;
            this.aim();
            // Wrap angles so the lerp takes the short way around.
            while (this.rotPitch - this.prevPitch < -180.0F) this.prevPitch -= 360.0F;
            while (this.rotPitch - this.prevPitch >= 180.0F) this.prevPitch += 360.0F;
            while (this.rotYaw - this.prevYaw < -180.0F) this.prevYaw -= 360.0F;
            while (this.rotYaw - this.prevYaw >= 180.0F) this.prevYaw += 360.0F;
            // Wrap example: prev 170 and new -170 differ by -340, so prev becomes -190 and the
            // lerp crosses 20 degrees rather than 340.
            if (this.impact > 0) this.impact--;
            // Same post-increment rule as the other particles: removal happens on the tick after
            // age reaches lifetime.
            if (this.age++ >= this.lifetime) this.remove();
        }

        @Override
        public ParticleRenderType getRenderType() {
            // CUSTOM gives no shared buffer setup, so render gets its own buffers from the buffer
            // source.
            return ParticleRenderType.CUSTOM;
        }

        @Override
        public AABB getRenderBoundingBox(float partialTicks) {
            // An infinite box keeps the beam from being culled when its origin is off-screen but
            // part of it is visible.
            return AABB.INFINITE;
        }

        @Override
        public void render(VertexConsumer unused, Camera camera, float partialTicks) {
            Minecraft mc = Minecraft.getInstance();
            // Shared buffer source; everything added to it here is drawn by the endBatch call at
            // the end of render.
            MultiBufferSource.BufferSource builder = mc.renderBuffers().bufferSource();
            Vec3 view = camera.getPosition();

            // Grows over the first 4 ticks; fades out over the last 4.
            float size = Mth.lerp(partialTicks, this.prevSize, Math.min(this.age / 4.0F, 1.0F));
            // Opacity 0.4 drops by 0.1 per tick over the last four: 4 ticks left gives 0.4, 2
            // gives 0.2, 0 gives 0.
            float op = (this.lifetime - this.age) <= 4 ? 0.4F - (4 - (this.lifetime - this.age)) * 0.1F : 0.4F;
            // Half-width at the caster end; the target end's half-width is the same times endMod.
            float end = 0.15F * size;
            float start = 0.15F * size * endMod;

            // Scrolling texture offset.
            float tMin = (mc.player == null ? 0 : mc.player.tickCount) + partialTicks;
            // Example: at time 5 this gives -1 - floor(-0.5) = 0, and at 6 it gives -1.2 + 1 =
            // -0.2.
            float tex = -tMin * 0.2F - Mth.floor(-tMin * 0.1F);
            // Spin around the beam axis, driven by the day time.
            int rotLoops = 5;
            // Day time modulo 72, times 5, spins five degrees per tick and makes a full turn every
            // 72 ticks.
            float rotOffset = this.level.getDayTime() % (360 / rotLoops) * rotLoops + rotLoops * partialTicks;

            // Eye position, slightly forward and down.
            Vec3 lookVec = player.getViewVector(1.0F);
            // Player yaw interpolated and converted to radians (0.017453292 = pi / 180).
            double pyaw = Mth.lerp(partialTicks, player.yRotO, player.getYRot()) * 0.017453292F;
            // Origin is the interpolated player position plus a small sideways shift and 0.3 along
            // the look vector, matching shootLightning's start point.
            double sx = Mth.lerp(partialTicks, player.xo, player.getX()) - Math.cos(pyaw) * 0.066D + lookVec.x * 0.3;
            double sy = Mth.lerp(partialTicks, player.yo, player.getY()) + this.offset - 0.06D + lookVec.y * 0.3;
            double sz = Mth.lerp(partialTicks, player.zo, player.getZ()) - Math.sin(pyaw) * 0.04D + lookVec.z * 0.3;

            // A new stack relative to the camera; the world-to-view transform is not applied here.
            PoseStack matrixStackIn = new PoseStack();
            matrixStackIn.translate(sx - view.x, sy - view.y, sz - view.z);
            float ry = Mth.lerp(partialTicks, this.prevYaw, this.rotYaw);
            float rp = Mth.lerp(partialTicks, this.prevPitch, this.rotPitch);
            // These rotations point the local +Y axis, along which the quads extend, using the
            // interpolated yaw and pitch, then spin it about its own axis.
            matrixStackIn.mulPose(Axis.XP.rotationDegrees(90.0F));
            matrixStackIn.mulPose(Axis.ZN.rotationDegrees(180.0F + ry));
            matrixStackIn.mulPose(Axis.XP.rotationDegrees(rp));
            matrixStackIn.mulPose(Axis.YP.rotationDegrees(rotOffset));

            // Type 0 uses beam.png; any other type n uses beamn.png, e.g. beam3.png.
            RenderType ghost = NodeRenderTypes.additive(AlchemyContent.id(
                    "textures/misc/" + (this.type == 0 ? "beam" : "beam" + this.type) + ".png"));
            VertexConsumer beamBuffer = builder.getBuffer(ghost);

            // Three quads, each turned a further 60 degrees around the beam axis.
            for (int i = 0; i < 3; i++) {
                // Beam length scales with size, so the beam extends from the caster during the
                // first four ticks.
                float vs = this.length * size;
                // Each quad's v starts a third further along, so the three faces do not show the
                // same part of the texture.
                float vo = -1.0F + tex + i / 3.0F;
                float vw = vs + vo;
                // Rotations accumulate, leaving the quads at 60, 120 and 180 degrees about the
                // beam axis.
                matrixStackIn.mulPose(Axis.YP.rotationDegrees(60.0F));
                Matrix4f matrix = matrixStackIn.last().pose();
                int red = (int)(rCol * 255.0F);
                int green = (int)(gCol * 255.0F);
                int blue = (int)(bCol * 255.0F);
                // Negative opacity is clamped to zero.
                int a = (int)(Math.max(op, 0.0F) * 255.0F);
                // Corners at y = 0 use half-width end and those at y = vs use start, so the beam
                // tapers by endMod toward the target.
                beamBuffer.addVertex(matrix, -start, vs, 0.0F).setUv(1, vw).setColor(red, green, blue, a);
                beamBuffer.addVertex(matrix, -end, 0.0F, 0.0F).setUv(1, vo).setColor(red, green, blue, a);
                beamBuffer.addVertex(matrix, end, 0.0F, 0.0F).setUv(0, vo).setColor(red, green, blue, a);
                beamBuffer.addVertex(matrix, start, vs, 0.0F).setUv(0, vw).setColor(red, green, blue, a);
            }

            // Impact flare at the target while impact ticks remain.
            if (this.impact > 0) {
                VertexConsumer flareBuffer = builder.getBuffer(NodeRenderTypes.additive(PARTICLES));
                // The frame steps across row 5 (v 0.3125) of the particle sheet each tick, cycling
                // every 16 ticks.
                float u0 = (this.age % 16) / 16.0F;
                float u1 = u0 + 0.0624375F;
                float v0 = 0.3125F;
                float v1 = v0 + 0.0624375F;
                // Half-size shrinks as impact counts down: with endMod 1, impact 5 gives 0.5 and
                // impact 3 gives about 0.167.
                float m = (this.endMod) / 2.0F / (6 - this.impact);
                double px = Mth.lerp(partialTicks, this.ptX, this.tX) - view.x;
                double py = Mth.lerp(partialTicks, this.ptY, this.tY) - view.y;
                double pz = Mth.lerp(partialTicks, this.ptZ, this.tZ) - view.z;
                float[][] corners = {{-1, -1, u1, v1}, {-1, 1, u1, v0}, {1, 1, u0, v0}, {1, -1, u0, v1}};
                // Identity matrix: the flare position is already camera-relative and billboarded
                // by the camera rotation.
                Matrix4f m4 = new PoseStack().last().pose();
                int red = (int)(rCol * 255.0F);
                int green = (int)(gCol * 255.0F);
                int blue = (int)(bCol * 255.0F);
                for (float[] c : corners) {
                    Vector3f off = new Vector3f(-c[0] * m, c[1] * m, 0f).rotate(camera.rotation());
                    // Fixed flare alpha 0.66, about 168 of 255.
                    flareBuffer.addVertex(m4, (float)px + off.x, (float)py + off.y, (float)pz + off.z)
                            .setUv(c[2], c[3]).setColor(red, green, blue, (int)(0.66F * 255.0F));
                }
            }

            // The buffer source is flushed here because a CUSTOM particle is not flushed by the
            // engine's batch.
            builder.endBatch();
            // Kept per frame, so the next frame's size interpolation starts from this value.
            this.prevSize = size;
        }
    }
}
