// Stand-in for net.minecraft.client.multiplayer.ClientLevel (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The client side of a dimension. It holds its own copies of blocks, block entities and entities, which the server
 * level of the same dimension ({@link #standinServer}) keeps up to date; terrain nobody set, biomes, time, weather and
 * game rules are read from that server level.
 */
public class ClientLevel extends Level {
    /** The server level of this dimension, or null; set by the launcher (and by the server level when it links). */
    public ServerLevel standinServer;
    public RecipeManager standinRecipeManager;

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess) {
        super(dimension, dimensionType, registryAccess, true, 0L);
    }

    @Override
    public BlockState getBaseState(int x, int y, int z) {
        return standinServer != null ? standinServer.getBaseState(x, y, z) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public int getBaseTop(int x, int z) {
        return standinServer != null ? standinServer.getBaseTop(x, z) : super.getBaseTop(x, z);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return standinServer != null ? standinServer.getNoiseBiome(quartX, quartY, quartZ) : super.getNoiseBiome(quartX, quartY, quartZ);
    }

    @Override
    public GameRules getGameRules() {
        return standinServer != null ? standinServer.getGameRules() : super.getGameRules();
    }

    @Override
    public RecipeManager getRecipeManager() {
        // Gives null when neither this field nor the server level is set, while the game's client
        // level always has its connection's manager.
        if (standinRecipeManager != null) {
            return standinRecipeManager;
        }
        return standinServer != null ? standinServer.getRecipeManager() : null;
    }

    @Override
    public int getSeaLevel() {
        return standinServer != null ? standinServer.getSeaLevel() : super.getSeaLevel();
    }

    /** The client's tick: time and weather follow the server level. */
    public void tick(BooleanSupplier hasTimeLeft) {
        if (standinServer != null) {
            gameTime = standinServer.getGameTime();
            dayTime = standinServer.getDayTime();
            oRainLevel = standinServer.oRainLevel;
            rainLevel = standinServer.rainLevel;
            oThunderLevel = standinServer.oThunderLevel;
            thunderLevel = standinServer.thunderLevel;
            raining = standinServer.raining;
            thundering = standinServer.thundering;
            difficulty = standinServer.getDifficulty();
        } else {
            tickTime();
        }
        updateSkyBrightness();
    }

    /** Ticks the client entities and then the client block entity tickers. */
    @Override
    public void tickEntities() {
        super.tickEntities();
        tickBlockEntities();
    }

    /** Adds an entity unless an {@link EntityJoinLevelEvent} listener cancels it (the client's entity manager posts it too). */
    public void addEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return;
        }
        addEntityDirect(entity);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        // The game also calls onClientRemoval on the entity; this stub only marks it removed and
        // drops it.
        Entity entity = entities.get(id);
        if (entity != null) {
            entity.setRemoved(reason);
            removeEntityDirect(entity);
        }
    }

    public Iterable<Entity> entitiesForRendering() {
        return standinEntities();
    }

    public int getEntityCount() {
        return entities.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<AbstractClientPlayer> players() {
        return (List<AbstractClientPlayer>) (List<?>) super.players();
    }

    public void setServerVerifiedBlockState(BlockPos pos, BlockState state, int flags) {
        // Always writes the state, while the game skips the write as long as a client-side
        // prediction for that position is pending.
        setBlock(pos, state, flags, 512);
    }

    // ---- client effects: the client's particle engine, sound manager and level renderer (added by the client part) ----

    private net.minecraft.client.Minecraft standinClientOf() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Effects go through only when this is Minecraft's current level, while the game's client
        // level always forwards its particles, sounds and break progress.
        return mc != null && mc.level == this ? mc : null;
    }

    @Override
    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx,
            double dy, double dz) {
        net.minecraft.client.Minecraft mc = standinClientOf();
        if (mc != null) {
            mc.particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
        }
    }

    @Override
    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, boolean force, double x, double y, double z,
            double dx, double dy, double dz) {
        // Ignores force and sends the particle straight to the particle engine, skipping the level
        // renderer's distance and particle-setting checks that the game applies.
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void addAlwaysVisibleParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
            double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void addAlwaysVisibleParticle(net.minecraft.core.particles.ParticleOptions particle, boolean force, double x,
            double y, double z, double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    /** Sounds a player causes play on that player's own client at once (the server sends them to the others). */
    @Override
    public void playSeededSound(net.minecraft.world.entity.player.Player player, double x, double y, double z,
            net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch,
            long seed) {
        net.minecraft.client.Minecraft mc = standinClientOf();
        if (mc != null && player == mc.player) {
            // The seed is not passed on, so the sound is seeded from the level's random instead of
            // from the given seed as in the game.
            playLocalSound(x, y, z, sound, source, volume, pitch, false);
        }
    }

    @Override
    public void playSeededSound(net.minecraft.world.entity.player.Player player, double x, double y, double z,
            Holder<net.minecraft.sounds.SoundEvent> sound, net.minecraft.sounds.SoundSource source, float volume, float pitch,
            long seed) {
        playSeededSound(player, x, y, z, sound.value(), source, volume, pitch, seed);
    }

    @Override
    public void playSound(net.minecraft.world.entity.player.Player player, BlockPos pos, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        playSeededSound(player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, 0L);
    }

    @Override
    public void playSound(net.minecraft.world.entity.player.Player player, double x, double y, double z,
            net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        playSeededSound(player, x, y, z, sound, source, volume, pitch, 0L);
    }

    @Override
    public void playSound(net.minecraft.world.entity.player.Player player, double x, double y, double z,
            Holder<net.minecraft.sounds.SoundEvent> sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        playSeededSound(player, x, y, z, sound.value(), source, volume, pitch, 0L);
    }

    @Override
    public void playSound(net.minecraft.world.entity.player.Player player, double x, double y, double z,
            net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source) {
        playSeededSound(player, x, y, z, sound, source, 1.0F, 1.0F, 0L);
    }

    @Override
    public void playSound(net.minecraft.world.entity.player.Player player, Entity entity, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        // Plays at the entity's current position and does not follow it, unlike the game's
        // entity-bound sound.
        playSeededSound(player, entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch, 0L);
    }

    @Override
    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) {
        net.minecraft.client.Minecraft mc = standinClientOf();
        if (mc != null) {
            // Ignores distanceDelay, while the game delays far sounds when it is set.
            mc.getSoundManager().play(new net.minecraft.client.resources.sounds.SimpleSoundInstance(sound, source, volume,
                    pitch, net.minecraft.util.RandomSource.create(random.nextLong()), x, y, z));
        }
    }

    @Override
    public void playLocalSound(BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
            float volume, float pitch, boolean distanceDelay) {
        playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, distanceDelay);
    }

    @Override
    public void playLocalSound(Entity entity, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
            float volume, float pitch) {
        playLocalSound(entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch, false);
    }

    @Override
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        net.minecraft.client.Minecraft mc = standinClientOf();
        if (mc != null) {
            mc.levelRenderer.destroyBlockProgress(breakerId, pos, progress);
        }
    }

    /** Level event 2001 (a block broken) plays the block's break sound and makes its breaking particles. */
    @Override
    public void levelEvent(net.minecraft.world.entity.player.Player player, int type, BlockPos pos, int data) {
        net.minecraft.client.Minecraft mc = standinClientOf();
        // Only event 2001 is handled, while the game passes every other event type to the level
        // renderer.
        if (mc != null && type == 2001) {
            BlockState broken = net.minecraft.world.level.block.Block.stateById(data);
            if (!broken.isAir()) {
                net.minecraft.world.level.block.SoundType sound = broken.getSoundType(this, pos, null);
                playLocalSound(pos, sound.getBreakSound(), net.minecraft.sounds.SoundSource.BLOCKS, (sound.getVolume() + 1.0F) / 2.0F,
                        sound.getPitch() * 0.8F, false);
            }
            mc.particleEngine.destroy(pos, broken);
        }
    }
}
