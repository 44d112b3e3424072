// Stand-in for net.minecraft.commands.arguments.selector.EntitySelector (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A parsed entity argument: a player name, or a selector kind ({@code s} self, {@code p} nearest player, {@code a} all
 * players, {@code r} a random player, {@code e} all entities, which here means the players and the source entity).
 */
public class EntitySelector {
    public char kind;
    public String playerName;
    public boolean playersOnly;

    public EntitySelector(char kind, String playerName, boolean playersOnly) {
        this.kind = kind;
        this.playerName = playerName;
        this.playersOnly = playersOnly;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> online = new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            return player == null ? List.of() : List.of(player);
        }
        switch (kind) {
            case 's':
                return source.getEntity() instanceof ServerPlayer self ? List.of(self) : List.of();
            case 'p': {
                Vec3 at = source.getPosition();
                return online.stream().filter(p -> p.level() == source.getLevel())
                        .min(Comparator.comparingDouble(p -> p.distanceToSqr(at))).map(List::of).orElse(List.of());
            }
            case 'r':
                return online.isEmpty() ? List.of() : List.of(online.get(source.getLevel().random.nextInt(online.size())));
            default:
                // In this stub @a and @e, like any other kind, give every online player of every
                // level; in Minecraft, @e also matches non-player entities.
                return online;
        }
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) {
        List<Entity> found = new ArrayList<>(findPlayers(source));
        if (kind == 's' && found.isEmpty() && source.getEntity() != null && !playersOnly) {
            found.add(source.getEntity());
        }
        return found;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) {
            throw new CommandSyntaxException("No player was found");
        }
        return players.get(0);
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> entities = findEntities(source);
        if (entities.isEmpty()) {
            throw new CommandSyntaxException("No entity was found");
        } else if (entities.size() > 1) {
            throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
        }
        return entities.get(0);
    }
}
