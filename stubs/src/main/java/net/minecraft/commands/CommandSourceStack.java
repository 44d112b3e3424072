// Stand-in for net.minecraft.commands.CommandSourceStack (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/** Who runs a command, where, with which permission level, and where its feedback goes. Immutable: the with* methods copy. */
public class CommandSourceStack {
    public CommandSource source;
    public Vec3 worldPosition;
    public Vec2 rotation;
    public ServerLevel level;
    public int permissionLevel;
    public String textName;
    public Component displayName;
    public MinecraftServer server;
    public boolean silent;
    @Nullable
    public Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel,
                              String textName, Component displayName, MinecraftServer server, @Nullable Entity entity) {
        this(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, false);
    }

    protected CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel,
                                 String textName, Component displayName, MinecraftServer server, @Nullable Entity entity,
                                 boolean silent) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack withSource(CommandSource source) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withEntity(Entity entity) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, entity.getName().getString(),
                entity.getDisplayName(), server, entity, silent);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(source, position, rotation, level, permissionLevel, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withRotation(Vec2 rotation) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, true);
    }

    public CommandSourceStack withPermission(int permissionLevel) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withMaximumPermission(int permissionLevel) {
        return permissionLevel > this.permissionLevel ? withPermission(permissionLevel) : this;
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        // Keeps the position unchanged; the game's class scales x and z by the two dimensions'
        // teleport scale and returns this when the level is the same.
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, silent);
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Vec3 getPosition() {
        return worldPosition;
    }

    public Vec2 getRotation() {
        return rotation;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getTextName() {
        return textName;
    }

    public Component getDisplayName() {
        return displayName;
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) {
            // A fixed English message here; the game's class throws its translated requires-entity
            // error, as getPlayerOrException does with requires-player.
            throw new CommandSyntaxException("An entity is required to run this command here");
        }
        return entity;
    }

    @Nullable
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public boolean isPlayer() {
        return entity instanceof ServerPlayer;
    }

    public BlockPos getBlockPosition() {
        return BlockPos.containing(worldPosition);
    }

    public void sendSystemMessage(Component message) {
        // Silent drops the message and it always goes to source here; the game's class sends it to
        // the entity when that is a player, else to source.
        if (!silent) {
            source.sendSystemMessage(message);
        }
    }

    /** Sends the message to the source if it accepts feedback (the supplier is only called then). */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        // allowLogging is ignored; the game's class also broadcasts to operators when it is set
        // and the source informs admins.
        if (!silent && (source.acceptsSuccess() || source.alwaysAccepts())) {
            source.sendSystemMessage(message.get());
        }
    }

    public void sendFailure(Component message) {
        // Sent unstyled; the game's class colors the failure red.
        if (!silent && (source.acceptsFailure() || source.alwaysAccepts())) {
            source.sendSystemMessage(message);
        }
    }

    public Collection<String> getOnlinePlayerNames() {
        List<String> names = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            names.add(player.getGameProfile().getName());
        }
        return names;
    }

    public Set<ResourceKey<Level>> levels() {
        return server.levelKeys();
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }
}
