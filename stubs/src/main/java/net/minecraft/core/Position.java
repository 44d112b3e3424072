// Stand-in for net.minecraft.core.Position (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.core;

/** A point with double coordinates. */
public interface Position {
    double x();

    double y();

    double z();
}
