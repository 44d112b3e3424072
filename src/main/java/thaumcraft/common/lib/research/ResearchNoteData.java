package thaumcraft.common.lib.research;

import java.util.HashMap;

import thaumcraft.common.lib.utils.HexUtils;

/**
 * The decoded contents of a research note: which research it is for, its hex grid with the given
 * and placed aspects, and whether the puzzle is solved. ResearchManager reads it from a note's
 * data and writes it back; both maps are keyed by the hex's "q:r" string.
 */
public class ResearchNoteData {
    /** Key of the research the note is for. */
    public String key;
    /** RGB colour of the note's ribbon. */
    public int color;
    /** Set once every given aspect is linked to the others. */
    public boolean complete;
    /** How many copies have been made of the solved note; each costs more. */
    public int copies;
    /** What each cell of the grid holds. */
    public HashMap<String, ResearchManager.HexEntry> hexEntries = new HashMap<>();
    /** The cells of the grid. */
    public HashMap<String, HexUtils.Hex> hexes = new HashMap<>();

    public boolean isComplete() {
        return complete;
    }
}
