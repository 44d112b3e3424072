// Stand-in for net.minecraft.world.level.chunk.status.ChunkType (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.chunk.status;

public enum ChunkType {
    PROTOCHUNK, LEVELCHUNK;
}
