/*
 * Registers the client-only parts of the death fluid, its crystal item and the thrown taint bottle
 * on the mod event bus: fluid textures, an item tint, a thrown-item renderer and a translucent
 * render layer. During client setup it fills two hooks held by other classes, LiquidDeath.bubbles
 * and BottleTaint.burst, so code outside this class can trigger these effects. The bubble hook
 * spawns Bubble particles drawn through BUBBLE_TYPE. The burst hook counts the impact and then
 * runs burst, which spawns TaintFragment particles, item particles and a sound.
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
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import org.joml.Vector3f;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LiquidDeathClient {
    @SubscribeEvent
    static void extensions(RegisterClientExtensionsEvent event) {
        event.registerFluidType(new IClientFluidTypeExtensions() {
            @Override
            public ResourceLocation getStillTexture() {
                return AlchemyContent.id("blocks/fluiddeath");
            }

            @Override
            public ResourceLocation getFlowingTexture() {
                // The flowing texture reuses the still one, so moving and resting fluid look the
                // same.
                return getStillTexture();
            }
        }, LiquidDeath.TYPE.get());
    }

    @SubscribeEvent
    static void colors(RegisterColorHandlersEvent.Item event) {
        // A stack with no aspects cycles through every registered aspect, moving to the next one
        // every 500 ms; with 4 aspects at 1500 ms, 1500 / 500 = 3 and 3 % 4 = 3, so index 3 is
        // shown. Otherwise the first aspect's colour is used. The OR with 0xFF000000 forces the
        // alpha to fully opaque.
        event.register((stack, tint) -> {
            AspectList a = EssentiaItems.getAspects(stack);
            Aspect[] all = Aspect.aspects.values().toArray(Aspect[]::new);
            return 0xFF000000 | (a == null
                    ? all[(int) ((System.currentTimeMillis()) / 500 % all.length)]
                    : a.getAspects()[0]).getColor();
        }, LiquidDeath.CRYSTAL.get());
    }

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(BottleTaint.ENTITY.get(), ThrownItemRenderer::new);
    }

    @SubscribeEvent
    static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            ItemBlockRenderTypes.setRenderLayer(LiquidDeath.FLUID.get(), RenderType.translucent());
            // Bubbles start 0.1 above the block floor and rise 0.225 for each AMOUNT level above
            // 1, so they track the fluid height; AMOUNT 3 gives meta 2 and a height of 0.55. The
            // colour is randomised within a purple range, and about one call in 50 also plays a
            // quiet lava pop.
            LiquidDeath.bubbles = (level, pos) -> {
                RandomSource r = level.random;
                int meta = level.getBlockState(pos).getValue(LiquidDeath.AMOUNT) - 1;
                Bubble bubble = new Bubble((ClientLevel) level,
                        pos.getX() + r.nextFloat(),
                        pos.getY() + 0.1 + 0.225 * meta,
                        pos.getZ() + r.nextFloat(),
                        0.075F + r.nextFloat() * 0.075F);
                bubble.setColor(0.3F - r.nextFloat() * 0.1F, 0.0F, 0.4F + r.nextFloat() * 0.1F);
                Minecraft.getInstance().particleEngine.add(bubble);
                if (r.nextInt(50) == 0) {
                    level.playLocalSound(pos.getX() + r.nextFloat(), pos.getY() + 1, pos.getZ() + r.nextFloat(),
                            SoundEvents.LAVA_POP, SoundSource.BLOCKS, 0.1F + r.nextFloat() * 0.1F,
                            0.9F + r.nextFloat() * 0.15F, false);
                }
            };
            // The impact is counted in LiquidDeathAudit before the visual burst runs.
            BottleTaint.burst = p -> { LiquidDeathAudit.impacts++; burst(p); };
        });
    }

    /**
     * Bubbles are drawn depth-tested against the world but with depth writes off and default
     * blending, so overlapping translucent bubbles don't hide each other. They are textured from
     * the FociFx.PARTICLES sheet as quads in the particle vertex format.
     */
    static final ParticleRenderType BUBBLE_TYPE = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator t, TextureManager textures) {
            RenderSystem.enableDepthTest();
            // GL_LEQUAL
            RenderSystem.depthFunc(515);
            RenderSystem.setShader(GameRenderer::getParticleShader);
            RenderSystem.setShaderTexture(0, FociFx.PARTICLES);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(false);
            return t.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }
    };

    static final class Bubble extends Particle {
        final float size;
        /**
         * Cell index into a 16-by-16 grid of the particle sheet; 144 is row 9, column 0.
         */
        int frame = 144;

        Bubble(ClientLevel level, double x, double y, double z, float size) {
            super(level, x, y, z);
            this.size = size;
            this.alpha = 0.8F;
            this.lifetime = 15 + level.random.nextInt(5);
            this.zd = this.yd = this.xd = 0;
            this.setSize(0.01F, 0.01F);
        }

        @Override
        public void tick() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            // The age check happens before the increment, and removal does not end this tick, so
            // the frame and position are still updated once more.
            if (this.age++ >= this.lifetime) this.remove();
            // In the first six ticks the frame steps from 144 to 147, and at age 5 the bubble
            // jumps up 0.1. In the middle phase it accelerates upward by 0.005 per tick and flips
            // between 147 and 148 every two ticks. In the last four ticks the frame climbs toward
            // 150 (lifetime 17: age 13 gives 148, age 17 gives 150) and the speed halves each
            // tick.
            if (this.age - 1 < 6) {
                this.frame = 144 + this.age / 2;
                if (this.age == 5) this.y += 0.1;
            } else if (this.age < this.lifetime - 4) {
                this.yd += 0.005;
                this.frame = 147 + this.age % 4 / 2;
            } else {
                this.frame = 150 - (this.lifetime - this.age) / 2;
                this.yd /= 2.0;
            }
            this.y += this.yd;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return BUBBLE_TYPE;
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partial) {
            // Column is frame % 16 and row is frame / 16, each cell 1/16 of the sheet; frame 147
            // gives column 3 and row 9, so u = 0.1875 and v = 0.5625.
            float u = frame % 16 / 16.0F;
            float v = frame / 16 / 16.0F;
            Vec3 eye = camera.getPosition();
            // The interpolated position is made relative to the camera, because vertices are
            // emitted in camera-relative space.
            float cx = (float) (Mth.lerp(partial, this.xo, this.x) - eye.x);
            float cy = (float) (Mth.lerp(partial, this.yo, this.y) - eye.y);
            float cz = (float) (Mth.lerp(partial, this.zo, this.z) - eye.z);
            // Each row holds the x and y sign of a corner and its UV. U runs opposite to x, which
            // matches the negation of c[0] when the offset is built.
            float[][] corners = {
                    {-1, -1, u + 0.0625F, v + 0.0625F},
                    {-1, 1, u + 0.0625F, v},
                    {1, 1, u, v},
                    {1, -1, u, v + 0.0625F},
            };
            for (var c : corners) {
                // Rotating the offset by the camera rotation keeps the quad facing the viewer,
                // with a half-width equal to size.
                Vector3f o = new Vector3f(-c[0] * size, c[1] * size, 0).rotate(camera.rotation());
                out.addVertex(cx + o.x, cy + o.y, cz + o.z)
                        .setUv(c[2], c[3])
                        .setColor(this.rCol, this.gCol, this.bCol, this.alpha)
                        .setLight(getLightColor(partial));
            }
        }
    }

    /**
     * The fragment count follows the particle setting: 0 for minimal, 100 for decreased and 200
     * otherwise. Fragments start at random heights within the projectile's bounding box. Eight
     * item particles of the bottle are added with random velocities, and then the break sound
     * plays.
     */
    static void burst(BottleTaint.Projectile entity) {
        ClientLevel level = (ClientLevel) entity.level();
        RandomSource r = level.random;
        int count = Minecraft.getInstance().options.particles().get() == ParticleStatus.MINIMAL ? 0
                : Minecraft.getInstance().options.particles().get() == ParticleStatus.DECREASED ? 100 : 200;
        for (int i = 0; i < count; i++)
            Minecraft.getInstance().particleEngine.add(new TaintFragment(level, entity.getX(),
                    entity.getY() + r.nextFloat() * entity.getBbHeight(), entity.getZ()));
        for (int i = 0; i < 8; i++)
            level.addParticle(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(BottleTaint.ITEM.get())),
                    entity.getX(), entity.getY(), entity.getZ(),
                    r.nextGaussian() * 0.15, r.nextDouble() * 0.2, r.nextGaussian() * 0.15);
        level.playLocalSound(entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SPLASH_POTION_BREAK,
                SoundSource.NEUTRAL, 1.0F, r.nextFloat() * 0.1F + 0.9F, false);
    }

    /**
     * A purple fleck cut from the slime ball particle icon. It falls under full gravity, and its
     * size and alpha both shrink linearly to zero over its lifetime.
     */
    static final class TaintFragment extends TextureSheetParticle {
        final float initial;
        final float jitterU;
        final float jitterV;

        TaintFragment(ClientLevel level, double x, double y, double z) {
            super(level, x, y, z);
            setSprite(Minecraft.getInstance().getItemRenderer().getModel(new ItemStack(Items.SLIME_BALL), level, null, 0).getParticleIcon());
            // The starting quad size is between 0.05 and 0.1.
            this.initial = (this.random.nextFloat() * 0.5F + 0.5F) * 0.1F;
            // The jitter values lie in [0, 3), so the UV overrides below select a quarter-width,
            // quarter-height window that stays inside the sprite.
            this.jitterU = this.random.nextFloat() * 3;
            this.jitterV = this.random.nextFloat() * 3;
            this.gravity = 1.0F;
            if (level.random.nextBoolean()) {
                setColor(0.6F, 0, 0.3F);
                this.alpha = 0.4F;
            } else {
                setColor(0.3F, 0, 0.3F);
                this.alpha = 0.6F;
            }
            // A random direction is normalised and scaled by (u1 + u2 + 1) * 0.15 * 0.964, giving
            // a speed between about 0.145 and 0.434, and then gets an extra 0.1 upward.
            Vec3 d = new Vec3(this.random.nextDouble() * 2 - 1,
                    this.random.nextDouble() * 2 - 1,
                    this.random.nextDouble() * 2 - 1)
                    .normalize()
                    .scale((this.random.nextDouble() + this.random.nextDouble() + 1) * 0.15 * 0.964F);
            this.xd = d.x;
            this.yd = d.y + 0.1;
            this.zd = d.z;
            // Dividing by a value from 0.1 to 1.0 gives a lifetime of 66 to 660 ticks; a random
            // value of 0.5 gives 66 / 0.55 = 120.
            this.lifetime = (int) (66 / (level.random.nextFloat() * 0.9F + 0.1F));
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.TERRAIN_SHEET;
        }

        @Override
        public float getQuadSize(float partial) {
            // The size falls linearly and reaches zero at the end of the lifetime.
            return initial * (1.0F - (this.age + partial) / this.lifetime);
        }

        @Override
        protected float getU0() {
            return sprite.getU(jitterU / 4);
        }

        @Override
        protected float getU1() {
            return sprite.getU((jitterU + 1) / 4);
        }

        @Override
        protected float getV0() {
            return sprite.getV(jitterV / 4);
        }

        @Override
        protected float getV1() {
            return sprite.getV((jitterV + 1) / 4);
        }

        @Override
        public void render(VertexConsumer out, Camera camera, float partial) {
            // Alpha is scaled only for this draw and then restored, so the fade does not compound
            // from frame to frame.
            float old = alpha;
            alpha *= 1.0F - (float) age / lifetime;
            super.render(out, camera, partial);
            alpha = old;
        }
    }
}
