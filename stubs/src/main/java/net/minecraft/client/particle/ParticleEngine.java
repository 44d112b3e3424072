// Stand-in for net.minecraft.client.particle.ParticleEngine (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.Predicate;

/**
 * Holds the client's live particles per render type. New particles wait in a queue until the next tick; each tick
 * ticks every particle and drops the dead ones. Particles for a type are made by the provider registered for it.
 */
public class ParticleEngine {
    public static final int MAX_PARTICLES_PER_LAYER = 16384;
    public ClientLevel level;
    public final TextureManager textureManager;
    public final Map<ParticleRenderType, Queue<Particle>> particles = new LinkedHashMap<>();
    public final Queue<Particle> particlesToAdd = new ArrayDeque<>();
    public final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();

    public ParticleEngine(ClientLevel level, TextureManager textureManager) {
        this.level = level;
        this.textureManager = textureManager;
        registerProviders();
    }

    /** The game's own providers: plain sprite particles, crumbs for block and item options. */
    private void registerProviders() {
        // Unlike the game, which loads a provider for each type with its own sprites, every simple
        // type here gets the same plain particle.
        for (ParticleType<?> type : ParticleTypes.ALL.values()) {
            if (type instanceof SimpleParticleType simple) {
                float gravity = simple == ParticleTypes.LAVA || simple == ParticleTypes.SPLASH ? 0.75F : 0.0F;
                register(simple, (ParticleProvider<SimpleParticleType>) (options, level, x, y, z, xd, yd, zd) -> new Plain(level, x, y,
                        z, xd, yd, zd, gravity));
            }
        }
        register(ParticleTypes.BLOCK, (ParticleProvider<BlockParticleOption>) (BlockParticleOption options, ClientLevel level, double x, double y, double z,
                double xd, double yd, double zd) -> options.getState().isAir() ? null
                        : new TerrainParticle(level, x, y, z, xd, yd, zd, options.getState()));
        register(ParticleTypes.ITEM, (ParticleProvider<ItemParticleOption>) (ItemParticleOption options, ClientLevel level, double x, double y, double z,
                double xd, double yd, double zd) -> new BreakingItemParticle(level, x, y, z, xd, yd, zd, options.getItem()));
        register(ParticleTypes.ENTITY_EFFECT, (ParticleProvider<ColorParticleOption>) (options, level, x, y, z, xd, yd, zd) -> {
            Plain particle = new Plain(level, x, y, z, xd, yd, zd, 0.0F);
            particle.setColor(options.getRed(), options.getGreen(), options.getBlue());
            particle.setAlpha(options.getAlpha());
            return particle;
        });
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider.Sprite<T> sprite) {
        register(type, (ParticleProvider<T>) (options, level, x, y, z, xd, yd, zd) -> {
            TextureSheetParticle particle = sprite.createParticle(options, level, x, y, z, xd, yd, zd);
            if (particle != null) {
                // Every sprite set here is SPRITES, so the particle always gets the atlas's
                // missing sprite, not the sprite the game loads for its type.
                particle.pickSprite(SPRITES);
            }
            return particle;
        });
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        register(type, registration.create(SPRITES));
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
        clearParticles();
    }

    public void add(Particle particle) {
        particlesToAdd.add(particle);
    }

    /** Makes a particle through the provider for the options' type and adds it; null when there is none. */
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Particle particle = makeParticle(options, x, y, z, xd, yd, zd);
        if (particle != null) {
            add(particle);
        }
        return particle;
    }

    @SuppressWarnings("unchecked")
    private <T extends ParticleOptions> Particle makeParticle(T options, double x, double y, double z, double xd,
            double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        return provider == null ? null : provider.createParticle(options, level, x, y, z, xd, yd, zd);
    }

    public void tick() {
        for (Queue<Particle> queue : particles.values()) {
            queue.removeIf(particle -> {
                particle.tick();
                return !particle.isAlive();
            });
        }
        Particle particle;
        while ((particle = particlesToAdd.poll()) != null) {
            Queue<Particle> queue = particles.computeIfAbsent(particle.getRenderType(), t -> new ArrayDeque<>());
            if (queue.size() >= MAX_PARTICLES_PER_LAYER) {
                queue.poll();
            }
            queue.add(particle);
        }
    }

    /** Lets each render type begin a buffer and each particle put its vertices in it; nothing is drawn. */
    public void render(LightTexture lightTexture, Camera camera, float partialTick, Frustum frustum,
            Predicate<ParticleRenderType> renderTypePredicate) {
        // The light texture argument is ignored here, while the game's engine turns its light
        // layer on before drawing and off after.
        for (Map.Entry<ParticleRenderType, Queue<Particle>> entry : particles.entrySet()) {
            ParticleRenderType type = entry.getKey();
            if (type == ParticleRenderType.NO_RENDER || !renderTypePredicate.test(type) || entry.getValue().isEmpty()) {
                continue;
            }
            RenderSystem.setShader(GameRenderer::getParticleShader);
            BufferBuilder builder = type.begin(Tesselator.getInstance(), textureManager);
            if (builder != null) {
                for (Particle particle : entry.getValue()) {
                    if (frustum != null && particle.shouldCull() && !frustum.isVisible(particle.getRenderBoundingBox(partialTick))) {
                        continue;
                    }
                    particle.render(builder, camera, partialTick);
                }
                MeshData mesh = builder.build();
                if (mesh != null) {
                    BufferUploader.drawWithShader(mesh);
                }
            }
        }
    }

    public void render(LightTexture lightTexture, Camera camera, float partialTick) {
        render(lightTexture, camera, partialTick, null, type -> true);
    }

    /** Breaking effects: the block's client extension first, else a 4×4×4 spread of block crumbs. */
    public void destroy(BlockPos pos, BlockState state) {
        if (state.isAir() || level == null) {
            return;
        }
        if (IClientBlockExtensions.of(state).addDestroyEffects(state, level, pos, this)) {
            return;
        }
        // Unlike the game, which spreads crumbs over each box of the block's shape, this always
        // covers the full cube, so slabs and other small shapes also get 64 crumbs.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) {
                    double dx = (i + 0.5) / 4.0;
                    double dy = (j + 0.5) / 4.0;
                    double dz = (k + 0.5) / 4.0;
                    add(new TerrainParticle(level, pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz, dx - 0.5, dy - 0.5,
                            dz - 0.5, state, pos));
                }
            }
        }
    }

    /** One crumb on the hit face of a block being mined. */
    public void crack(BlockPos pos, Direction side) {
        if (level == null) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return;
        }
        // Unlike the game, which places the crumb within the block shape's box inset by 0.1, this
        // places it anywhere in the full cube.
        double x = pos.getX() + level.random.nextDouble();
        double y = pos.getY() + level.random.nextDouble();
        double z = pos.getZ() + level.random.nextDouble();
        switch (side) {
            case DOWN -> y = pos.getY() - 0.1;
            case UP -> y = pos.getY() + 1.1;
            case NORTH -> z = pos.getZ() - 0.1;
            case SOUTH -> z = pos.getZ() + 1.1;
            case WEST -> x = pos.getX() - 0.1;
            case EAST -> x = pos.getX() + 1.1;
        }
        add(new TerrainParticle(level, x, y, z, 0.0, 0.0, 0.0, state, pos).setPower(0.2F).scale(0.6F));
    }

    /** NeoForge: hit effects go to the block's client extension first, then to {@link #crack}. */
    public void addBlockHitEffects(BlockPos pos, BlockHitResult target) {
        if (level == null) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        if (!IClientBlockExtensions.of(state).addHitEffects(state, level, target, this)) {
            crack(pos, target.getDirection());
        }
    }

    public String countParticles() {
        return String.valueOf(particles.values().stream().mapToInt(Queue::size).sum());
    }

    public void clearParticles() {
        particles.clear();
        particlesToAdd.clear();
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** Every sprite set answers the missing sprite of the particle atlas (particle textures are not stitched). */
    public static final SpriteSet SPRITES = new SpriteSet() {
        final TextureAtlasSprite missing = new TextureAtlasSprite(TextureAtlas.LOCATION_PARTICLES,
                TextureAtlas.MISSING_TEXTURE);

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            return missing;
        }

        @Override
        public TextureAtlasSprite get(net.minecraft.util.RandomSource random) {
            return missing;
        }
    };

    /** The game's simple particles: drift, a gravity per type, a short random life. */
    public static class Plain extends TextureSheetParticle {
        public Plain(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, float gravity) {
            super(level, x, y, z, xd, yd, zd);
            this.xd = xd;
            this.yd = yd;
            this.zd = zd;
            this.gravity = gravity;
            this.lifetime = 8 + random.nextInt(32);
            pickSprite(SPRITES);
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
        }
    }
}
