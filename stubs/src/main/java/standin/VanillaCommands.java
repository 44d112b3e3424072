// Part of the stand-in host (not Minecraft or NeoForge code): the vanilla commands the game registers before the mods
// add theirs. Only /locate biome so far.
package standin;

import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.datafixers.util.Pair;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class VanillaCommands {
    private VanillaCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("locate").requires(s -> s.hasPermission(2))
                .then(Commands.literal("biome").then(Commands.argument("biome", new BiomeId()).executes(VanillaCommands::locateBiome))));
    }

    /** As the game: the nearest column of the biome within 6400 blocks, sampled every 32 blocks. */
    static int locateBiome(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ResourceLocation id = context.getArgument("biome", ResourceLocation.class);
        CommandSourceStack source = context.getSource();
        if (source.getServer().registryAccess().registryOrThrow(Registries.BIOME).get(id) == null) throw new CommandSyntaxException("Invalid ID");
        BlockPos from = BlockPos.containing(source.getPosition());
        Pair<BlockPos, Holder<Biome>> found = source.getLevel().findClosestBiome3d(h -> h.is(id), from, 6400, 32, 64);
        if (found == null) throw new CommandSyntaxException("Could not find a biome of type " + id + " within a reasonable distance");
        BlockPos at = found.getFirst();
        int distance = (int) Math.floor(Math.sqrt(at.distSqr(new BlockPos(from.getX(), at.getY(), from.getZ()))));
        source.sendSuccess(() -> Component.literal("The nearest " + id + " is at [" + at.getX() + ", " + at.getY() + ", "
                + at.getZ() + "] (" + distance + " blocks away)"), false);
        return distance;
    }

    /** A biome id, suggested from the biome registry (with or without its namespace typed). */
    public static class BiomeId implements ArgumentType<ResourceLocation> {
        @Override
        public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            ResourceLocation id = ResourceLocation.tryParse(reader.getString().substring(start, reader.getCursor()));
            if (id == null) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Invalid ID");
            }
            return id;
        }

        @Override
        public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
            if (context.getSource() instanceof CommandSourceStack source) {
                String typed = builder.getRemaining();
                for (ResourceLocation id : source.getServer().registryAccess().registryOrThrow(Registries.BIOME).keySet()) {
                    if (id.toString().startsWith(typed) || id.getPath().startsWith(typed)) builder.suggest(id.toString());
                }
            }
            return builder.buildFuture();
        }
    }
}
