// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeManager;

/** The client's connection: packets it sends are handed straight to the server player's packet listener. */
public class ClientPacketListener {
    public final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The server player of the local player, or null when there is no server side. */
    public ServerPlayer serverPlayer() {
        return minecraft.player == null ? null : minecraft.player.serverPlayer();
    }

    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        ServerPlayer player = serverPlayer();
        if (player != null && player.connection != null) {
            player.connection.handlePacket((Packet<ServerGamePacketListener>) packet);
        }
    }

    public RecipeManager getRecipeManager() {
        return minecraft.level != null ? minecraft.level.getRecipeManager()
                : minecraft.getSingleplayerServer().getRecipeManager();
    }

    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() {
        return minecraft.level.enabledFeatures();
    }

    public ClientLevel getLevel() {
        return minecraft.level;
    }

    public RegistryAccess registryAccess() {
        return minecraft.level != null ? minecraft.level.registryAccess()
                : minecraft.getSingleplayerServer().registryAccess();
    }
}
