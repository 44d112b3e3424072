// Stand-in for net.minecraft.server.packs.resources.IoSupplier (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
