package thaumcraft.common.lib.research;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.common.lib.utils.HexUtils;

/**
 * Research notes and the rules for combining aspects. A note is a hex grid on which the research's
 * aspects sit at the rim; the player solves it by filling cells so that every given aspect is
 * joined to the others through a chain of neighbours, each one a component of the next or made
 * from it. The note is stored in the item's custom data under the keys below.
 */
public final class ResearchManager {
    private static final String KEY = "key";
    private static final String COLOR = "color";
    private static final String COMPLETE = "complete";
    private static final String COPIES = "copies";
    private static final String GRID = "hexgrid";

    private ResearchManager() {
    }

    /**
     * One cell of a note. Type 0 is an empty cell, 1 a given aspect that cannot be changed and 2 an
     * aspect the player placed; an empty cell has no aspect.
     */
    public static class HexEntry {
        public Aspect aspect;
        public int type;

        public HexEntry(Aspect aspect, int type) {
            this.aspect = aspect;
            this.type = type;
        }
    }

    /**
     * The list with every compound split down to primals: each point of a compound becomes one
     * point of each of its two components, repeatedly, so the result holds primals only.
     */
    public static AspectList reduceToPrimals(AspectList aspects) {
        AspectList out = new AspectList();
        if (aspects == null) return out;
        for (Aspect aspect : aspects.getAspects()) addPrimals(out, aspect, aspects.getAmount(aspect));
        return out;
    }

    private static void addPrimals(AspectList out, Aspect aspect, int amount) {
        if (aspect.isPrimal()) {
            out.add(aspect, amount);
            return;
        }
        for (Aspect component : aspect.getComponents()) addPrimals(out, component, amount);
    }

    /** The compound made of the two aspects, in either order, or null when they make none. */
    public static Aspect getCombinationResult(Aspect first, Aspect second) {
        if (first == null || second == null) return null;
        for (Aspect aspect : Aspect.aspects.values()) {
            Aspect[] parts = aspect.getComponents();
            if (parts == null) continue;
            if (parts[0] == first && parts[1] == second || parts[0] == second && parts[1] == first) return aspect;
        }
        return null;
    }

    /**
     * Writes a fresh note for the research into the tag and returns it, or returns null when no
     * research has the key. The grid is a hexagon whose size grows with the number of aspects; the
     * aspects are spread round its rim at random offsets.
     */
    public static CompoundTag createNote(CompoundTag tag, String key, Random random) {
        ResearchItem research = ResearchCategories.getResearch(key);
        if (research == null) return null;
        Aspect[] given = research.tags.getAspectsSortedAmount();
        ResearchNoteData note = new ResearchNoteData();
        note.key = key;
        note.color = given.length == 0 ? 0xFFFFFF : given[0].getColor();
        int radius = given.length <= 3 ? 3 : 4;
        HexUtils.Hex centre = new HexUtils.Hex(0, 0);
        for (int q = -radius; q <= radius; q++) {
            for (int r = -radius; r <= radius; r++) {
                HexUtils.Hex hex = new HexUtils.Hex(q, r);
                if (hex.distance(centre) > radius) continue;
                note.hexes.put(hex.toString(), hex);
                note.hexEntries.put(hex.toString(), new HexEntry(null, 0));
            }
        }
        List<HexUtils.Hex> rim = ring(radius);
        int start = random.nextInt(rim.size());
        for (int i = 0; i < given.length; i++) {
            // Evenly spaced round the rim, with up to one cell of jitter that never reaches the
            // next aspect's slot.
            int spacing = rim.size() / given.length;
            int jitter = spacing > 2 ? random.nextInt(3) - 1 : 0;
            HexUtils.Hex hex = rim.get(Math.floorMod(start + i * spacing + jitter, rim.size()));
            note.hexEntries.put(hex.toString(), new HexEntry(given[i], 1));
        }
        updateData(tag, note);
        return tag;
    }

    /** The cells at exactly the given distance from the centre, in order round the ring. */
    private static List<HexUtils.Hex> ring(int radius) {
        List<HexUtils.Hex> out = new ArrayList<>();
        HexUtils.Hex hex = new HexUtils.Hex(0, 0);
        for (int i = 0; i < radius; i++) hex = hex.getNeighbour(4);
        for (int side = 0; side < 6; side++) {
            for (int step = 0; step < radius; step++) {
                out.add(hex);
                hex = hex.getNeighbour(side);
            }
        }
        return out;
    }

    /** The note in the tag, or null when the tag holds no note. */
    public static ResearchNoteData getData(CompoundTag tag) {
        if (tag == null || !tag.contains(KEY)) return null;
        ResearchNoteData note = new ResearchNoteData();
        note.key = tag.getString(KEY);
        note.color = tag.getInt(COLOR);
        note.complete = tag.getBoolean(COMPLETE);
        note.copies = tag.getInt(COPIES);
        ListTag grid = tag.getList(GRID, Tag.TAG_COMPOUND);
        for (int i = 0; i < grid.size(); i++) {
            CompoundTag cell = grid.getCompound(i);
            HexUtils.Hex hex = new HexUtils.Hex(cell.getInt("hexq"), cell.getInt("hexr"));
            Aspect aspect = Aspect.getAspect(cell.getString("aspect"));
            int type = cell.getByte("type");
            // A cell whose aspect is no longer known reads as empty rather than as a broken entry.
            note.hexes.put(hex.toString(), hex);
            note.hexEntries.put(hex.toString(), aspect == null && type != 0 ? new HexEntry(null, 0) : new HexEntry(aspect, type));
        }
        return note;
    }

    /** Writes the note into the tag, replacing any note already there. */
    public static void updateData(CompoundTag tag, ResearchNoteData note) {
        tag.putString(KEY, note.key);
        tag.putInt(COLOR, note.color);
        tag.putBoolean(COMPLETE, note.complete);
        tag.putInt(COPIES, note.copies);
        ListTag grid = new ListTag();
        for (HexUtils.Hex hex : note.hexes.values()) {
            HexEntry entry = note.hexEntries.get(hex.toString());
            CompoundTag cell = new CompoundTag();
            cell.putInt("hexq", hex.q);
            cell.putInt("hexr", hex.r);
            cell.putByte("type", (byte) (entry == null ? 0 : entry.type));
            if (entry != null && entry.aspect != null) cell.putString("aspect", entry.aspect.getTag());
            grid.add(cell);
        }
        tag.put(GRID, grid);
    }

    /**
     * Marks the note complete once every given aspect is joined to the first one through cells
     * whose aspects the player has discovered and where each step is a component link. The tag is
     * updated to match.
     */
    public static void checkResearchCompletion(CompoundTag tag, ResearchNoteData note, String player,
            PlayerKnowledge knowledge) {
        if (note.complete) return;
        List<String> roots = new ArrayList<>();
        for (var e : note.hexEntries.entrySet()) if (e.getValue().type == 1) roots.add(e.getKey());
        if (roots.isEmpty()) return;
        Set<String> reached = new HashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        HexEntry first = note.hexEntries.get(roots.get(0));
        if (!knowledge.hasDiscoveredAspect(player, first.aspect)) return;
        reached.add(roots.get(0));
        queue.add(roots.get(0));
        while (!queue.isEmpty()) {
            String cell = queue.poll();
            HexUtils.Hex hex = note.hexes.get(cell);
            HexEntry entry = note.hexEntries.get(cell);
            if (hex == null) continue;
            for (int side = 0; side < 6; side++) {
                String next = hex.getNeighbour(side).toString();
                HexEntry nextEntry = note.hexEntries.get(next);
                if (reached.contains(next) || nextEntry == null || nextEntry.type < 1
                        || !knowledge.hasDiscoveredAspect(player, nextEntry.aspect)
                        || !linked(entry.aspect, nextEntry.aspect)) continue;
                reached.add(next);
                queue.add(next);
            }
        }
        if (reached.containsAll(roots)) {
            note.complete = true;
            updateData(tag, note);
        }
    }

    /** True when one of the two aspects is a component of the other. */
    private static boolean linked(Aspect first, Aspect second) {
        if (first == null || second == null) return false;
        return !first.isPrimal() && (first.getComponents()[0] == second || first.getComponents()[1] == second)
                || !second.isPrimal() && (second.getComponents()[0] == first || second.getComponents()[1] == first);
    }
}
