// Stand-in for net.minecraft.client.player.AbstractClientPlayer (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.player;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    public final net.minecraft.client.multiplayer.ClientLevel clientLevel;

    public AbstractClientPlayer(net.minecraft.client.multiplayer.ClientLevel level, com.mojang.authlib.GameProfile profile) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.clientLevel = level;
    }
}
