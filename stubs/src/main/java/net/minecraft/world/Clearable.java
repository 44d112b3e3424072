// Stand-in for net.minecraft.world.Clearable (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world;

public interface Clearable {
    void clearContent();

    static void tryClear(Object object) {
        if (object instanceof Clearable clearable) {
            clearable.clearContent();
        }
    }
}
