// Stand-in for net.neoforged.neoforge.common.util.FakePlayerFactory (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

/** One fake player per level and profile, made on first request. */
public class FakePlayerFactory {
    public static final GameProfile MINECRAFT = new GameProfile(UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77"), "[Minecraft]");
    public static final Map<ServerLevel, Map<GameProfile, FakePlayer>> FAKE_PLAYERS = new HashMap<>();

    public static FakePlayer getMinecraft(ServerLevel level) {
        return get(level, MINECRAFT);
    }

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        Map<GameProfile, FakePlayer> players = FAKE_PLAYERS.computeIfAbsent(level, l -> new HashMap<>());
        for (Map.Entry<GameProfile, FakePlayer> e : players.entrySet()) {
            if (e.getKey().getId().equals(profile.getId()) && e.getKey().getName().equals(profile.getName())) {
                return e.getValue();
            }
        }
        FakePlayer player = new FakePlayer(level, profile);
        players.put(profile, player);
        return player;
    }

    public static void unloadLevel(ServerLevel level) {
        FAKE_PLAYERS.remove(level);
    }
}
