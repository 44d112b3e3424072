/*
 * Adds the client-side look of the hygiene content: pure water's fluid textures and translucent
 * layer, the spa menu's screen, and two callbacks stored in static fields on Hygiene that other
 * code calls to make bubbles and sounds. Both callbacks go through bubble(), which queues a Bubble
 * particle with the game's particle engine. Each Bubble wraps a thaumcraft FXBubble: the wrapper
 * advances it every tick, copies its position back and draws it as a textured quad facing the
 * camera. Two static counters record how many bubbles and finished soap effects this client has
 * produced.
 */
package dev.dalmetec.tc4modern;

import java.util.random.RandomGenerator;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HygieneClient {
    /**
     * Incremented once for each soap effect run with completed set to true.
     */
    static int finishes;

    @SubscribeEvent
    static void extensions(RegisterClientExtensionsEvent event) {
        // The flowing texture returns the still texture, so still and flowing pure water look the
        // same.
        event.registerFluidType(new IClientFluidTypeExtensions() {
            public ResourceLocation getStillTexture() {
                return AlchemyContent.id("blocks/fluidpure");
            }
            public ResourceLocation getFlowingTexture() {
                return getStillTexture();
            }
        }, PureWater.TYPE.get());
    }

    @SubscribeEvent
    static void screens(RegisterMenuScreensEvent event) {
        event.register(Hygiene.SPA_MENU.get(), (menu, inventory, title) ->
            new SpaScreen(menu, inventory, title));
    }

    @SubscribeEvent
    static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the render-layer change and the callback assignments to the main
        // thread instead of the parallel setup thread.
        event.enqueueWork(() -> {
            ItemBlockRenderTypes.setRenderLayer(PureWater.FLUID.get(), RenderType.translucent());
            // The callback casts level to ClientLevel, so it must only be handed a client level.
            Hygiene.pureBubbles = (level, position) -> {
                RandomSource random = level.random;
                int decay = level.getBlockState(position).getValue(PureWater.DECAY);
                // The bubble height follows the fluid's DECAY state: decay 0 gives y + 1.0, decay
                // 4 gives y + 0.5.
                bubble((net.minecraft.client.multiplayer.ClientLevel) level,
                    position.getX() + random.nextFloat(),
                    position.getY() + 0.125D * (8 - decay),
                    position.getZ() + random.nextFloat(), 0, 1, 1, 1, .25f);
                // Roughly one call in 25 also plays a quiet lava pop at a random point on the
                // block's top.
                if (random.nextInt(25) == 0) {
                    level.playLocalSound(position.getX() + random.nextFloat(),
                        position.getY() + 1, position.getZ() + random.nextFloat(),
                        SoundEvents.LAVA_POP, SoundSource.BLOCKS, .1f + random.nextFloat() * .1f,
                        .9f + random.nextFloat() * .15f, false);
                }
            };
            // A completed call plays the craftstart sound once; any other call plays the roots
            // sound with a 20% chance.
            Hygiene.soapEffects = (entity, completed) -> {
                net.minecraft.client.multiplayer.ClientLevel level = (net.minecraft.client.multiplayer.ClientLevel)
                    entity.level();
                RandomSource random = level.random;
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                // Bubble count scales with the particle setting: none, some or all
                int multiplier = mc.options.particles().get() == net.minecraft.client.ParticleStatus.MINIMAL ? 0
                    : mc.options.particles().get() == net.minecraft.client.ParticleStatus.DECREASED ? 1 : 2;
                if (completed) {
                    finishes++;
                    level.playLocalSound(entity.getX(), entity.getY(), entity.getZ(),
                        FociContent.sound("craftstart"), SoundSource.PLAYERS, .25f, 1, false);
                } else if (random.nextFloat() < .2f) {
                    level.playLocalSound(entity.getX(), entity.getY(), entity.getZ(),
                        TC4Modern.ROOTS.get(), SoundSource.PLAYERS, .1f, 1.5f + random.nextFloat() * .2f, false);
                }
                // Example: a completed call at the full particle setting spawns 20 * 2 = 40
                // bubbles, an unfinished call at the decreased setting spawns 5, and the minimal
                // setting spawns none.
                for (int bubble = 0;
                     bubble < (completed ? 20 : 5) * multiplier; bubble++) {
                    bubble(level,
                        (float) entity.getX() - .5f + random.nextFloat() * (completed ? 1.5f : 1),
                        (float) entity.getBoundingBox().minY + random.nextFloat() * entity.getBbHeight(),
                        (float) entity.getZ() - .5f + random.nextFloat() * (completed ? 1.5f : 1),
                        1, 1, completed ? .7f : .8f, .9f, 1);
                }
            };
        });
    }

    /**
     * Incremented by bubble() for every particle it queues.
     */
    static int bubbles;

    /**
     * Builds the particle and hands it straight to the client particle engine, so it must be
     * called on the client thread.
     */
    static void bubble(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z,
                       int particle, float red, float green, float blue, float scale) {
        net.minecraft.client.Minecraft.getInstance().particleEngine.add(
            new Bubble(level, x, y, z, particle, red, green, blue, scale));
        bubbles++;
    }

    /**
     * The wrapped FXBubble owns the motion, size, sprite index and lifetime; this class only
     * mirrors its position and draws it.
     */
    static final class Bubble extends Particle {
        final thaumcraft.client.fx.particles.FXBubble original;
        // Feeds the particle's own random source to the wrapped bubble logic
        final RandomGenerator rng = new RandomGenerator() {
            public long nextLong() {
                return random.nextLong();
            }
            public float nextFloat() {
                return random.nextFloat();
            }
            public double nextDouble() {
                return random.nextDouble();
            }
        };

        Bubble(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z,
               int particle, float red, float green, float blue, float scale) {
            super(level, x, y, z);
            // rng is a field initializer and runs right after super(), so Particle's random exists
            // before FXBubble's constructor draws from it.
            this.original = new thaumcraft.client.fx.particles.FXBubble(x, y, z, particle, rng);
            this.original.scale *= scale;
            setColor(red, green, blue);
        }

        /**
         * The old position is saved before advancing so render can interpolate between the last
         * two ticks; the particle is removed once FXBubble reports itself dead.
         */
        public void tick() {
            xo = x;
            yo = y;
            zo = z;
            original.tick(rng);
            x = original.x;
            y = original.y;
            z = original.z;
            if (original.dead) {
                remove();
            }
        }

        public ParticleRenderType getRenderType() {
            return LiquidDeathClient.BUBBLE_TYPE;
        }

        public void render(com.mojang.blaze3d.vertex.VertexConsumer out, net.minecraft.client.Camera camera,
                           float partial) {
            // The sprite index selects a cell in a 16-by-16 grid: index 17 gives u = 1/16 and v =
            // 1/16, since the integer division runs before the float division.
            float u = original.particle % 16 / 16f;
            float v = original.particle / 16 / 16f;
            float size = original.scale * .1f;
            net.minecraft.world.phys.Vec3 eye = camera.getPosition();
            float cx = (float) (net.minecraft.util.Mth.lerp(partial, xo, x) - eye.x);
            float cy = (float) (net.minecraft.util.Mth.lerp(partial, yo, y) - eye.y);
            float cz = (float) (net.minecraft.util.Mth.lerp(partial, zo, z) - eye.z);
            // Each row holds a corner in quad space and its texture coordinate; the corners with x
            // = -1 take the larger u value.
            float[][] vertices = {
                {-1, -1, u + .0624375f, v + .0624375f},
                {-1, 1, u + .0624375f, v},
                {1, 1, u, v},
                {1, -1, u, v + .0624375f}
            };
            for (float[] p : vertices) {
                // Rotating the corner by the camera's rotation keeps the quad facing the viewer at
                // every camera angle.
                org.joml.Vector3f rotated = new org.joml.Vector3f(p[0] * size, p[1] * size, 0)
                    .rotate(camera.rotation());
                out.addVertex(cx + rotated.x, cy + rotated.y, cz + rotated.z)
                    .setUv(p[2], p[3]).setColor(rCol, gCol, bCol, 1f).setLight(getLightColor(partial));
            }
        }
    }
}
