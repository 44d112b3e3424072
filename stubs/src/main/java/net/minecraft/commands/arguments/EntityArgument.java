// Stand-in for net.minecraft.commands.arguments.EntityArgument (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** A player name or a selector (@s, @p, @a, @r, @e). */
public class EntityArgument implements ArgumentType<EntitySelector> {
    public boolean single;
    public boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() {
        return new EntityArgument(true, false);
    }

    public static EntityArgument entities() {
        return new EntityArgument(false, false);
    }

    public static EntityArgument player() {
        return new EntityArgument(true, true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false, true);
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSingleEntity(context.getSource());
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        Collection<? extends Entity> found = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
        if (found.isEmpty()) {
            throw new CommandSyntaxException("No entity was found");
        }
        return found;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (found.isEmpty()) {
            throw new CommandSyntaxException("No player was found");
        }
        return found;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead() || "spare".indexOf(reader.peek()) < 0) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Unknown selector type");
            }
            char kind = reader.read();
            if (kind == 'e' && playersOnly) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Only players may be affected by this command, but the provided selector includes entities");
            }
            // The selector is marked players-only for every kind except e, so @s run by a
            // non-player entity never yields that entity; in Minecraft, @s in an entity argument
            // resolves to the source entity of any type.
            selector = new EntitySelector(kind, null, playersOnly || kind != 'e');
        } else {
            // Any unquoted word is taken as a player name; Minecraft also accepts a UUID here, and
            // it reads [...] filters after a selector, which this stub does not, so @a and @e are
            // refused for single arguments whatever limit they would carry.
            String name = reader.readUnquotedString();
            if (name.isEmpty()) {
                throw CommandSyntaxException.at(reader, "Invalid name or UUID");
            }
            selector = new EntitySelector('\0', name, true);
        }
        if (single && (selector.kind == 'a' || selector.kind == 'e')) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, single && playersOnly
                    ? "Only one player is allowed, but the provided selector allows more than one"
                    : "Only one entity is allowed, but the provided selector allows more than one");
        }
        return selector;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> choices = new ArrayList<>(List.of("@p", "@r", "@s"));
        if (!single) {
            choices.add("@a");
            if (!playersOnly) {
                choices.add("@e");
            }
        }
        if (context.getSource() instanceof CommandSourceStack source) {
            choices.addAll(source.getOnlinePlayerNames());
        }
        for (String choice : choices) {
            if (choice.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
                builder.suggest(choice);
            }
        }
        return builder.buildFuture();
    }
}
