// Stand-in for net.minecraft.network.codec.StreamDecoder (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network.codec;

/** Reads a value from a buffer. */
@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
