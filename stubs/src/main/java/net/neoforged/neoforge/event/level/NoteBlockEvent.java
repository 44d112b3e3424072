// Stand-in for net.neoforged.neoforge.event.level.NoteBlockEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class NoteBlockEvent extends BlockEvent {
    /**
     * Public here, unlike NeoForge, where the note id is private.
     */
    public int noteId;

    protected NoteBlockEvent(Level level, BlockPos pos, BlockState state, int note) {
        super(level, pos, state);
        this.noteId = note;
    }

    /** The note, 0 to 24. */
    public int getVanillaNoteId() {
        return noteId;
    }

    /** Posted when a note block plays; cancelling silences it. */
    public static class Play extends NoteBlockEvent implements ICancellableEvent {
        public NoteBlockInstrument instrument;

        public Play(Level level, BlockPos pos, BlockState state, int note, NoteBlockInstrument instrument) {
            super(level, pos, state, note);
            this.instrument = instrument;
        }

        public NoteBlockInstrument getInstrument() {
            return instrument;
        }

        public void setInstrument(NoteBlockInstrument instrument) {
            this.instrument = instrument;
        }
    }
}
