// Stand-in for net.minecraft.network.codec.StreamMemberEncoder (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network.codec;

/** Writes a value into a buffer, value first (fits {@code Payload::write} methods). */
@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
