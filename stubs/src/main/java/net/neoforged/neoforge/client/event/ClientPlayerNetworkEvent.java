// Stand-in for net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;

/** The client player joining or leaving a world. */
public abstract class ClientPlayerNetworkEvent extends Event {
    public final MultiPlayerGameMode multiPlayerGameMode;
    public final LocalPlayer player;

    /**
     * Unlike NeoForge, whose constructor also takes the network connection and offers it through a
     * getter, this stub keeps only the game mode and the player.
     */
    public ClientPlayerNetworkEvent(MultiPlayerGameMode multiPlayerGameMode, LocalPlayer player) {
        this.multiPlayerGameMode = multiPlayerGameMode;
        this.player = player;
    }

    public MultiPlayerGameMode getMultiPlayerGameMode() {
        return multiPlayerGameMode;
    }

    public LocalPlayer getPlayer() {
        return player;
    }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(MultiPlayerGameMode multiPlayerGameMode, LocalPlayer player) {
            super(multiPlayerGameMode, player);
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(MultiPlayerGameMode multiPlayerGameMode, LocalPlayer player) {
            super(multiPlayerGameMode, player);
        }
    }
}
