// Stand-in for net.minecraft.server.level.ServerPlayer (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The server's player. Its tick runs the game mode, the open menu's change broadcast and the player tick ({@link #doTick}), then
 * hands its state to the client player linked in {@link #standinClientPlayer}. {@link #openMenu} creates the server menu and,
 * with a client, the client menu from the same extra data and its screen. Messages land in {@link #standinChat}.
 */
public class ServerPlayer extends Player {
    /** Called after the player moved to another level (the launcher switches the client level here). */
    public static Consumer<ServerPlayer> standinOnDimensionChange;

    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    public int containerCounter;
    public boolean isChangingDimension;
    public boolean wonGame;
    public BlockPos respawnPosition;
    public ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    public float respawnAngle;
    public boolean respawnForced;
    public int spawnInvulnerableTime = 60;
    public LocalPlayer standinClientPlayer;
    public final List<Component> standinChat = new ArrayList<>();
    public final java.util.Set<Entity> standinTracked = new java.util.HashSet<>();
    public Component standinActionBar;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    /**
     * The ClientInformation argument is ignored here; the real class applies it as the player's
     * client options.
     */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        this(server, level, profile);
    }

    @Override
    protected ItemCooldowns createItemCooldowns() {
        return new ItemCooldowns() {
            @Override
            protected void onCooldownStarted(Item item, int ticks) {
                if (standinClientPlayer != null) {
                    standinClientPlayer.getCooldowns().addCooldown(item, ticks);
                }
            }

            @Override
            protected void onCooldownEnded(Item item) {
                if (standinClientPlayer != null) {
                    standinClientPlayer.getCooldowns().removeCooldown(item);
                }
            }
        };
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level;
    }

    public void setServerLevel(ServerLevel level) {
        setLevel(level);
        gameMode.setLevel(level);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    /** Changes the game mode and the abilities that go with it (creative flight and instant building, spectator flight). */
    public boolean setGameMode(GameType type) {
        // The abilities are applied, synced and riding stopped even when the mode was already set;
        // the real class returns false early in that case and changes nothing.
        boolean changed = gameMode.changeGameModeForPlayer(type);
        applyGameModeAbilities(type);
        onUpdateAbilities();
        if (type == GameType.SPECTATOR) {
            stopRiding();
        }
        return changed;
    }

    public void applyGameModeAbilities(GameType type) {
        if (type == GameType.CREATIVE) {
            abilities.mayfly = true;
            abilities.instabuild = true;
            abilities.invulnerable = true;
        } else if (type == GameType.SPECTATOR) {
            abilities.mayfly = true;
            abilities.instabuild = false;
            abilities.invulnerable = true;
            abilities.flying = true;
        } else {
            abilities.mayfly = false;
            abilities.instabuild = false;
            abilities.invulnerable = false;
            abilities.flying = false;
        }
        abilities.mayBuild = !type.isBlockPlacingRestricted();
    }

    @Override
    public void onUpdateAbilities() {
        if (standinClientPlayer != null) {
            standinClientPlayer.getAbilities().copyFrom(abilities);
        }
    }

    @Override
    public int getPermissionLevel() {
        return server != null ? server.getProfilePermissions(getGameProfile()) : 0;
    }

    // ---- tick -------------------------------------------------------------------------------------------------------

    @Override
    public void tick() {
        gameMode.tick();
        if (spawnInvulnerableTime > 0) {
            spawnInvulnerableTime--;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        containerMenu.broadcastChanges();
        if (!containerMenu.stillValid(this)) {
            closeContainer();
            containerMenu = inventoryMenu;
        }
        doTick();
        updateTracking();
        standin.PlayerSync.sync(this);
    }

    /** Calls {@code startSeenByPlayer}/{@code stopSeenByPlayer} as entities enter and leave their tracking range of this player. */
    public void updateTracking() {
        java.util.Set<Entity> now = new java.util.HashSet<>();
        if (!isRemoved()) {
            for (Entity e : level.getEntities(this, getBoundingBox().inflate(160.0), e -> !e.isRemoved())) {
                double range = Math.max(1, e.getType().clientTrackingRange()) * 16.0;
                if (e.distanceToSqr(this) <= range * range) {
                    now.add(e);
                }
            }
        }
        for (Entity e : new ArrayList<>(standinTracked)) {
            if (!now.contains(e)) {
                standinTracked.remove(e);
                e.stopSeenByPlayer(this);
            }
        }
        for (Entity e : now) {
            if (standinTracked.add(e)) {
                e.startSeenByPlayer(this);
            }
        }
    }

    /** The player's own tick: effects, items in use, movement, food, cooldowns, item ticks and pick-up. */
    public void doTick() {
        super.tick();
    }

    // ---- damage and death -------------------------------------------------------------------------------------------

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || isChangingDimension;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) {
            return false;
        }
        if (spawnInvulnerableTime > 0 && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof Player other && !canHarmPlayer(other)) {
            return false;
        }
        return super.hurt(source, amount);
    }

    /**
     * Only the server's PvP setting is checked; the real class also asks Player.canHarmPlayer, so
     * team friendly-fire rules are not applied in this stub.
     */
    @Override
    public boolean canHarmPlayer(Player other) {
        return server == null || server.isPvpAllowed();
    }

    // ---- menus ------------------------------------------------------------------------------------------------------

    public void nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null);
    }

    /** Opens the provider's menu; the extra data is written once and handed to the client menu's factory, as NeoForge does. */
    @Override
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        standin.MenuOpening.openOnClient(this, menu, provider.getDisplayName(), extraData);
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        standin.MenuOpening.closeOnClient(this);
        doCloseContainer();
    }

    // ---- messages ---------------------------------------------------------------------------------------------------

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /**
     * Messages are kept in standinChat or standinActionBar and passed to PlayerSync; the real
     * class sends them to the client as a system chat packet.
     */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) {
            standinActionBar = message;
        } else {
            standinChat.add(message);
        }
        standin.PlayerSync.message(this, message, overlay);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    /**
     * Always true here; the real class returns the sendCommandFeedback game rule.
     */
    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    // ---- experience -------------------------------------------------------------------------------------------------

    public void setExperienceLevels(int level) {
        experienceLevel = level;
    }

    public void setExperiencePoints(int points) {
        float max = getXpNeededForNextLevel();
        float limit = (max - 1.0F) / max;
        experienceProgress = Math.max(0.0F, Math.min(points / max, limit));
    }

    // ---- moving between places --------------------------------------------------------------------------------------

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setCamera(this);
        stopRiding();
        if (level == this.level) {
            moveTo(x, y, z, yRot, xRot);
            setYHeadRot(yRot);
            if (connection != null) {
                connection.teleport(x, y, z, yRot, xRot);
            }
        } else {
            changeDimension(new DimensionTransition(level, new Vec3(x, y, z), Vec3.ZERO, yRot, xRot, DimensionTransition.DO_NOTHING));
        }
    }

    /**
     * The relative-movement set is ignored and the result is always true; the real class applies
     * those flags to the position and rotation.
     */
    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relative, float yRot, float xRot) {
        teleportTo(level, x, y, z, yRot, xRot);
        return true;
    }

    @Override
    public void teleportTo(double x, double y, double z) {
        teleportTo(serverLevel(), x, y, z, getYRot(), getXRot());
    }

    /**
     * Empty in this stub; the real class switches the player's camera entity and tells the client.
     */
    public void setCamera(Entity entity) {
    }

    /** Moves this same player object into the new level, posting {@code PlayerChangedDimensionEvent}. */
    @Override
    public Entity changeDimension(DimensionTransition transition) {
        if (isRemoved()) {
            return null;
        }
        ServerLevel from = serverLevel();
        ServerLevel to = transition.newLevel();
        if (to == from) {
            moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
            setDeltaMovement(transition.speed());
            transition.postDimensionTransition().onTransition(this);
            return this;
        }
        isChangingDimension = true;
        from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
        unsetRemoved();
        setServerLevel(to);
        moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        setDeltaMovement(transition.speed());
        to.addDuringTeleport(this);
        isChangingDimension = false;
        transition.postDimensionTransition().onTransition(this);
        if (standinOnDimensionChange != null) {
            standinOnDimensionChange.accept(this);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), to.dimension()));
        return this;
    }

    public void hasChangedDimension() {
    }

    /**
     * The sendMessage flag is ignored; the real class sends the player a spawn-set message when it
     * is true and the spawn point changes.
     */
    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        respawnDimension = dimension;
        respawnPosition = pos;
        respawnAngle = angle;
        respawnForced = forced;
    }

    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    /** Copies what survives a respawn (inventory, experience and persistent data only when {@code keepEverything}). */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        if (keepEverything) {
            inventory.replaceWith(that.inventory);
            setHealth(that.getHealth());
            foodData = that.foodData;
            experienceLevel = that.experienceLevel;
            totalExperience = that.totalExperience;
            experienceProgress = that.experienceProgress;
        } else if (level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY) || that.isSpectator()) {
            inventory.replaceWith(that.inventory);
            experienceLevel = that.experienceLevel;
            totalExperience = that.totalExperience;
            experienceProgress = that.experienceProgress;
        }
        enchantmentSeed = that.enchantmentSeed;
        if (that.persistentData != null) {
            getPersistentData().merge(that.persistentData);
        }
        setGameMode(that.gameMode.getGameModeForPlayer());
        standinClientPlayer = that.standinClientPlayer;
        respawnPosition = that.respawnPosition;
        respawnDimension = that.respawnDimension;
    }

    /**
     * Only Player.die runs; the real class also broadcasts the death message and does the other
     * server-side death handling.
     */
    @Override
    public void die(DamageSource source) {
        super.die(source);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("playerGameType", gameMode.getGameModeForPlayer().getId());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("playerGameType")) {
            setGameMode(GameType.byId(tag.getInt("playerGameType")));
        }
    }
}
