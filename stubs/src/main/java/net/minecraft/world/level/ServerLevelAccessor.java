// Stand-in for net.minecraft.world.level.ServerLevelAccessor (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
}
