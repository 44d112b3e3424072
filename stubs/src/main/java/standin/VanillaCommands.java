// Part of the stand-in host (not Minecraft or NeoForge code): the vanilla commands the game registers before the mods
// add theirs: /locate biome and /fillbiome.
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
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

/**
 * Registers /locate biome and /fillbiome, both needing permission level 2, using this class's own
 * coordinate and biome id argument types rather than the game's.
 */
public final class VanillaCommands {
    private VanillaCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("locate").requires(s -> s.hasPermission(2))
                .then(Commands.literal("biome").then(Commands.argument("biome", new BiomeId()).executes(VanillaCommands::locateBiome))));
        // Unlike the game's /fillbiome, this one takes no trailing replace filter, so every cell
        // in the box gets the biome.
        dispatcher.register(Commands.literal("fillbiome").requires(s -> s.hasPermission(2))
                .then(Commands.argument("from", new Coordinates()).then(Commands.argument("to", new Coordinates())
                .then(Commands.argument("biome", new BiomeId()).executes(VanillaCommands::fillBiome)))));
    }

    /**
     * As the game: sets every 4x4x4 biome cell of the box to the biome (at most 32768 blocks). The stand-in level keeps
     * one biome per quart column, so the whole column of each cell in the box takes it.
     */
    static int fillBiome(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ResourceLocation id = context.getArgument("biome", ResourceLocation.class);
        Holder<Biome> biome = source.getServer().registryAccess().registryOrThrow(Registries.BIOME)
                .getHolder(ResourceKey.create(Registries.BIOME, id)).orElseThrow(() -> new CommandSyntaxException("Invalid ID"));
        BlockPos a = context.getArgument("from", Coordinates.class).resolve(source.getPosition());
        BlockPos b = context.getArgument("to", Coordinates.class).resolve(source.getPosition());
        BlockPos min = BlockPos.min(a, b), max = BlockPos.max(a, b);
        long volume = (long) (max.getX() - min.getX() + 1) * (max.getY() - min.getY() + 1) * (max.getZ() - min.getZ() + 1);
        if (volume > 32768) throw new CommandSyntaxException("Too many blocks in the specified area (maximum 32768, specified " + volume + ")");
        ServerLevel level = source.getLevel();
        int cells = 0, height = (max.getY() >> 2) - (min.getY() >> 2) + 1;
        for (int qx = min.getX() >> 2; qx <= max.getX() >> 2; qx++) {
            for (int qz = min.getZ() >> 2; qz <= max.getZ() >> 2; qz++) {
                level.setNoiseBiome(qx, qz, biome);
                cells += height;
            }
        }
        int count = cells;
        source.sendSuccess(() -> Component.literal(count + " biome entries set between " + min.getX() + ", " + min.getY() + ", "
                + min.getZ() + " and " + max.getX() + ", " + max.getY() + ", " + max.getZ()), true);
        return count;
    }

    /** Three block coordinates, each absolute or relative to the source ({@code ~} or {@code ~n}). */
    public static class Coordinates implements ArgumentType<Coordinates> {
        public double[] values = new double[3];
        public boolean[] relative = new boolean[3];

        @Override
        public Coordinates parse(StringReader reader) throws CommandSyntaxException {
            Coordinates parsed = new Coordinates();
            for (int i = 0; i < 3; i++) {
                if (i > 0) {
                    if (!reader.canRead() || reader.peek() != ' ') throw CommandSyntaxException.at(reader, "Incomplete (expected 3 coordinates)");
                    reader.skip();
                }
                // Only absolute and ~ forms are read; the game's block position argument also
                // takes local ^ coordinates, which fail here because readDouble cannot read '^'.
                if (reader.canRead() && reader.peek() == '~') {
                    parsed.relative[i] = true;
                    reader.skip();
                    if (!reader.canRead() || reader.peek() == ' ') continue;
                }
                parsed.values[i] = reader.readDouble();
            }
            return parsed;
        }

        public BlockPos resolve(Vec3 from) {
            return BlockPos.containing(values[0] + (relative[0] ? from.x : 0), values[1] + (relative[1] ? from.y : 0),
                    values[2] + (relative[2] ? from.z : 0));
        }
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
            // A biome tag such as #minecraft:is_forest gives null here (# is not allowed in an id)
            // and so Invalid ID, while the game's /locate biome accepts tags and suggests them.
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
