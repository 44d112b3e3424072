// Stand-in for net.minecraft.network.codec.StreamEncoder (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network.codec;

/** Writes a value into a buffer. */
@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
