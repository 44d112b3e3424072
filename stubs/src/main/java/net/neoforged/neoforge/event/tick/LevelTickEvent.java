// Stand-in for net.neoforged.neoforge.event.tick.LevelTickEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.level.LevelEvent;

import java.util.function.BooleanSupplier;

/** Posted around a level's tick, on the server (by MinecraftServer) and on the client. */
public abstract class LevelTickEvent extends LevelEvent {
    public BooleanSupplier haveTime;
    public Level tickedLevel;

    protected LevelTickEvent(BooleanSupplier haveTime, Level level) {
        super(level);
        this.haveTime = haveTime;
        this.tickedLevel = level;
    }

    public boolean hasTime() {
        return haveTime.getAsBoolean();
    }

    @Override
    public Level getLevel() {
        return tickedLevel;
    }

    public static class Pre extends LevelTickEvent {
        public Pre(BooleanSupplier haveTime, Level level) {
            super(haveTime, level);
        }
    }

    public static class Post extends LevelTickEvent {
        public Post(BooleanSupplier haveTime, Level level) {
            super(haveTime, level);
        }
    }
}
