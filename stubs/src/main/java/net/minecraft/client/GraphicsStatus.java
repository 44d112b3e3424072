// Stand-in for net.minecraft.client.GraphicsStatus (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client;

public enum GraphicsStatus {
    FAST(0, "options.graphics.fast"),
    FANCY(1, "options.graphics.fancy"),
    FABULOUS(2, "options.graphics.fabulous");

    public final int id;
    public final String key;

    GraphicsStatus(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
