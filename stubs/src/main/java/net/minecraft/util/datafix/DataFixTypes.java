// Stand-in for net.minecraft.util.datafix.DataFixTypes (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.util.datafix;

/** The kinds of saved data the game can upgrade; the stand-in upgrades nothing. */
public enum DataFixTypes {
    LEVEL, PLAYER, CHUNK, STRUCTURE, SAVED_DATA_COMMAND_STORAGE, SAVED_DATA_RANDOM_SEQUENCES
}
