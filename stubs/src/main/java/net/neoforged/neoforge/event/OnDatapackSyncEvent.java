// Stand-in for net.neoforged.neoforge.event.OnDatapackSyncEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.Event;
import org.jetbrains.annotations.Nullable;

import java.util.stream.Stream;

/** Posted when data is sent to one joining player, or (player null) to everyone after a reload. */
public class OnDatapackSyncEvent extends Event {
    public PlayerList playerList;
    @Nullable
    public ServerPlayer player;

    public OnDatapackSyncEvent(PlayerList playerList, @Nullable ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    @Nullable
    public ServerPlayer getPlayer() {
        return player;
    }

    public Stream<ServerPlayer> getRelevantPlayers() {
        return player == null ? playerList.getPlayers().stream() : Stream.of(player);
    }
}
