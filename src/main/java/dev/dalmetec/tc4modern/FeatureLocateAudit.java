/*
 * Runs an end-to-end check of the locate commands when the JVM property
 * tc4modern.featureLocateAudit is true, printing a PASS line for each check or throwing on the
 * first failure. On server start it checks completions, the permission requirement and every
 * rejection path, and stops early on a flat world. Otherwise, begin issues the search for the
 * first id, and tick polls the captured messages until a Found line appears, verifies the
 * structure blocks there, then moves on to the next id. The results file is written on the first
 * run and compared on later runs, along with a block fingerprint taken before each search. The
 * server is halted on success and on failure.
 */
package dev.dalmetec.tc4modern;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "tc4modern")
final class FeatureLocateAudit {
    /**
     * Holds the text of each message sent to sink, in order; begin clears it so a previous id's
     * Found line is not read again.
     */
    static final java.util.List<String> messages = new java.util.ArrayList<>();
    /**
     * Output target for source; because it accepts both success and failure, sendSuccess and
     * sendFailure text both end up in messages.
     */
    static final net.minecraft.commands.CommandSource sink = new net.minecraft.commands.CommandSource() {
        public void sendSystemMessage(net.minecraft.network.chat.Component c) {
            messages.add(c.getString());
            System.out.println("TC4_LOCATE MESSAGE " + c.getString());
        }
        public boolean acceptsSuccess() { return true; }
        public boolean acceptsFailure() { return true; }
        public boolean shouldInformAdmins() { return false; }
    };
    /**
     * SHA-256 of the area around the previously saved coordinates for the current id, or null on a
     * run with no results file.
     */
    static String beforeState;
    static net.minecraft.commands.CommandSourceStack source;
    /**
     * current indexes FeatureLocate.IDS for the search in progress; ticks counts server ticks
     * since that search began.
     */
    static int current, ticks;
    /**
     * Gates tick, so polling happens only after started enables it, and it stops after the last id
     * or a failure.
     */
    static boolean active;
    /**
     * Maps each id to the coordinate text of its verified result; stored or compared once all ids
     * are done.
     */
    static final java.util.Properties results = new java.util.Properties();

    /**
     * Failure throws AssertionError, which the callers' catch blocks turn into a server halt
     * before rethrowing.
     */
    static void check(boolean value, String text) {
        if (!value) throw new AssertionError("TC4_LOCATE FAIL " + text);
        System.out.println("TC4_LOCATE PASS " + text);
    }

    @SubscribeEvent
    static void started(net.neoforged.neoforge.event.server.ServerStartedEvent e) throws Exception {
        if (!Boolean.getBoolean("tc4modern.featureLocateAudit")) return;
        var server = e.getServer();
        // Fixing the position at 0, 80, 0 centres every search on the same point, so results can
        // be compared across runs.
        source = server.createCommandSourceStack().withSource(sink).withPosition(new net.minecraft.world.phys.Vec3(0.0, 80.0, 0.0));
        try {
            var d = server.getCommands().getDispatcher();
            for (String prefix : java.util.List.of("locate structure ", "locate structure tc4modern:")) {
                // Both the bare and the namespaced prefix must complete to every tc4modern id.
                var suggestions = d.getCompletionSuggestions(d.parse(prefix, source)).get().getList();
                for (String id : FeatureLocate.IDS) check(suggestions.stream().anyMatch(s -> s.getText().equals("tc4modern:" + id)), "native completion " + prefix + id);
            }
            var biome = d.getCompletionSuggestions(d.parse("locate biome minecraft:pl", source)).get().getList();
            check(biome.stream().anyMatch(s -> s.getText().equals("minecraft:plains")), "vanilla locate biome completion retained");
            boolean denied = false;
            // At permission 1 the requirement hides the branch, so parsing fails and execute
            // throws CommandSyntaxException instead of returning a value.
            try { d.execute("locate structure tc4modern:mound", source.withPermission(1)); }
            catch (com.mojang.brigadier.exceptions.CommandSyntaxException expected) { denied = true; }
            check(denied, "permission level 2 enforced");
            // A return of 0 means start refused before creating a job.
            check(d.execute("locate structure tc4modern:mound", source.withLevel(server.getLevel(net.minecraft.world.level.Level.NETHER))) == 0, "Nether rejected without search");
            check(d.execute("locate structure tc4modern:mound", source.withLevel(server.getLevel(net.minecraft.world.level.Level.END))) == 0, "End rejected without search");
            // The config is switched back on right away so that the later searches can run.
            WorldgenConfig.STRUCTURES.set(false);
            check(d.execute("locate structure tc4modern:mound", source) == 0, "disabled structure config rejected");
            WorldgenConfig.STRUCTURES.set(true);
            check(server.getLevel(OuterDimension.KEY) != null, "Outer Lands dimension available");
            check(d.execute("locate structure tc4modern:mound", source.withLevel(server.getLevel(OuterDimension.KEY))) == 0, "Outer Lands rejected without search");
            // On a flat generator every id must be rejected; no search can run, so the audit ends
            // here.
            if (source.getLevel().getChunkSource().getGenerator() instanceof net.minecraft.world.level.levelgen.FlatLevelSource) {
                for (String id : FeatureLocate.IDS) {
                    check(d.execute("locate structure tc4modern:" + id, source) == 0, "flat world rejected " + id);
                }
                System.out.println("TC4_LOCATE FLAT ALL PASS");
                server.halt(false);
                return;
            }
            // Set before begin so tick starts polling on the next server tick.
            active = true;
            begin();
        } catch (Throwable ex) {
            server.halt(false);
            throw ex;
        }
    }

    /**
     * Parses text such as 12, 70, -40 from the Found message; the separator must be a comma
     * followed by a space.
     */
    static net.minecraft.core.BlockPos position(String coords) {
        String[] v = coords.split(", ");
        return new net.minecraft.core.BlockPos(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]));
    }

    /**
     * Hashes the block state strings of a 21 by 25 by 21 box (11025 states) around p in a fixed x,
     * y, z order, so any changed block changes the hash.
     */
    static String fingerprint(net.minecraft.core.BlockPos p) throws Exception {
        var digest = java.security.MessageDigest.getInstance("SHA-256");
        for (int x = -10; x <= 10; x++) for (int y = -8; y <= 16; y++) for (int z = -10; z <= 10; z++)
            digest.update(source.getLevel().getBlockState(p.offset(x, y, z)).toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return java.util.HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Resets the per-search state, fingerprints the saved location for the current id when a
     * results file exists, then issues the command, which must return 1. The
     * tc4modern.featureLocateResults property must name the results path.
     */
    static void begin() throws Exception {
        messages.clear();
        ticks = 0;
        beforeState = null;
        var path = java.nio.file.Path.of(System.getProperty("tc4modern.featureLocateResults"));
        if (java.nio.file.Files.exists(path)) {
            var old = new java.util.Properties();
            try (var r = java.nio.file.Files.newBufferedReader(path)) { old.load(r); }
            // Taken before the search starts, so comparing it later at the found position shows
            // whether the search placed the structure a second time.
            beforeState = fingerprint(position(old.getProperty(FeatureLocate.IDS.get(current))));
        }
        check(source.getServer().getCommands().getDispatcher().execute("locate structure tc4modern:" + FeatureLocate.IDS.get(current), source) == 1, "native command accepted " + FeatureLocate.IDS.get(current));
    }

    @SubscribeEvent
    static void tick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) throws Exception {
        if (!active) return;
        try {
            ++ticks;
            // 15000 ticks is 12.5 minutes at 20 ticks per second.
            if (ticks > 15000) throw new AssertionError("search timeout");
            String found = messages.stream().filter(s -> s.startsWith("Found tc4modern:")).findFirst().orElse(null);
            // Until a Found line appears, a failure message ends the audit; otherwise it waits for
            // another tick.
            if (found == null) { checkNoFailure(); return; }
            String id = FeatureLocate.IDS.get(current);
            // The coordinates are the text between the first pair of brackets in the Found
            // message.
            String coords = found.substring(found.indexOf('[') + 1, found.indexOf(']'));
            var p = position(coords);
            var l = source.getLevel();
            // Only on runs with saved results: the area around the found position must hash the
            // same as before the search.
            if (beforeState != null) check(beforeState.equals(fingerprint(p)), id + " repeated native search leaves surrounding block states unchanged (no second placement)");
            check(!l.getBiome(p).is(net.minecraft.tags.BiomeTags.IS_OCEAN), id + " real location is not an ocean biome");
            check(!l.getBlockState(p).isAir(), id + " actual generated block " + l.getBlockState(p) + " at " + p);
            // These per-id checks go beyond the signature in matches, adding loot tables, node
            // entities and extra blueprint blocks.
            switch (id) {
                case "mound" -> {
                    check(l.getBlockEntity(p) instanceof net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity chest && chest.getLootTable() != null, "mound retained loot table");
                    check(l.getBlockState(p.offset(-6, 4, -5)).is(net.minecraft.world.level.block.Blocks.SPAWNER) && l.getBlockState(p.offset(-6, 4, 5)).is(net.minecraft.world.level.block.Blocks.SPAWNER), "mound retained both original spawners");
                    check(l.getBlockEntity(p.offset(-1, 7, 0)) instanceof AuraNodeEntity, "mound retained node");
                    check(l.getBlockState(p.offset(-3, 0, 0)).is(net.minecraft.world.level.block.Blocks.LADDER), "mound original blueprint ladder");
                }
                case "hilltop_stones" -> {
                    check(l.getBlockEntity(p.above(2)) instanceof net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity chest && chest.getLootTable() != null, "hilltop retained loot table");
                    check(l.getBlockEntity(p.above(5)) instanceof AuraNodeEntity, "hilltop retained node");
                    for (int x : new int[]{-3, 3}) for (int z : new int[]{-1, 1}) check(l.getBlockState(p.offset(x, 1, z)).is(ObsidianTotems.PLAIN.get()), "hilltop original pillar " + x + "," + z);
                }
                case "eldritch_ring" -> {
                    check(l.getBlockEntity(p) instanceof CrimsonAltarEntity, "ring retained altar entity");
                    check(l.getBlockEntity(p.above()) instanceof AuraNodeEntity, "ring retained eerie node");
                    for (int y = 3; y <= 6; y++) check(l.getBlockState(p.above(y)).is(CrimsonContent.OBELISK_BODY.get()), "ring original obelisk body " + y);
                }
                case "obsidian_totem" -> check(l.getBlockEntity(p) instanceof AuraNodeEntity, "totem retained charged node");
                default -> { }
            }
            results.setProperty(id, coords);
            System.out.println("TC4_LOCATE RESULT " + id + "=" + coords + " ticks=" + ticks);
            // While ids remain, start the next search and return; the final comparison runs only
            // after the last id.
            if (++current < FeatureLocate.IDS.size()) { begin(); return; }
            var path = java.nio.file.Path.of(System.getProperty("tc4modern.featureLocateResults"));
            // Later runs must reproduce the stored coordinates exactly; the first run only writes
            // them.
            if (java.nio.file.Files.exists(path)) {
                var old = new java.util.Properties();
                try (var r = java.nio.file.Files.newBufferedReader(path)) { old.load(r); }
                check(old.equals(results), "save/reload deterministic coordinates " + results);
            } else try (var w = java.nio.file.Files.newBufferedWriter(path)) { results.store(w, "Native locate results"); }
            System.out.println("TC4_LOCATE ALL PASS");
            active = false;
            e.getServer().halt(false);
        } catch (Throwable ex) {
            active = false;
            e.getServer().halt(false);
            throw ex;
        }
    }

    /**
     * Fails on the two prefixes FeatureLocate sends when a search is exhausted or has thrown.
     */
    static void checkNoFailure() {
        if (messages.stream().anyMatch(s -> s.startsWith("No intact") || s.startsWith("Thaumcraft search failed")))
            throw new AssertionError(messages.toString());
    }
}
