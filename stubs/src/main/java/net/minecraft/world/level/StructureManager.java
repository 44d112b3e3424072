// Stand-in for net.minecraft.world.level.StructureManager (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level;

/** The structure starts of a level; the flat stand-in world generates none, so it only names its level. */
public class StructureManager {
    public LevelAccessor level;

    public StructureManager(LevelAccessor level) {
        this.level = level;
    }
}
