// Stand-in for net.minecraft.server.level.ClientInformation (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2);
    }
}
