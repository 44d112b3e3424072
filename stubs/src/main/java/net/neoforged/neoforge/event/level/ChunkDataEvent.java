// Stand-in for net.neoforged.neoforge.event.level.ChunkDataEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkType;

/** A chunk's saved data, as it is read (Load) or about to be written (Save); Save listeners may add to it. */
public abstract class ChunkDataEvent extends ChunkEvent {
    public CompoundTag data;

    public ChunkDataEvent(ChunkAccess chunk, LevelAccessor level, CompoundTag data) {
        super(chunk, level);
        this.data = data;
    }

    public CompoundTag getData() {
        return data;
    }

    public static class Load extends ChunkDataEvent {
        public ChunkType status;

        public Load(ChunkAccess chunk, LevelAccessor level, CompoundTag data, ChunkType status) {
            super(chunk, level, data);
            this.status = status;
        }

        public ChunkType getType() {
            return status;
        }
    }

    public static class Save extends ChunkDataEvent {
        public Save(ChunkAccess chunk, LevelAccessor level, CompoundTag data) {
            super(chunk, level, data);
        }
    }
}
