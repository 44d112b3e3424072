/*
 * Decides whether a biome should use the blue colours. This happens only when the config option is
 * on and the biome is the magical forest taken from the current client level's registry. The
 * lookup is done again only when the client level object changes.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;

public final class MagicalForestColors {
    public static final int BLUE_GRASS = 0x66AACC;
    public static final int BLUE_FOLIAGE = 0x77CCEE;

    private static volatile Object level;
    private static volatile Biome biome;

    private MagicalForestColors() {
    }

    public static boolean blue(Biome candidate) {
        if (!WarpClientConfig.blueMagicalForest()) return false;
        ClientLevel current = Minecraft.getInstance().level;
        if (current == null) return false;
        // The comparison is by identity. If the registry has no magical forest entry, the cached
        // value becomes null.
        if (current != level) {
            biome = current.registryAccess().registryOrThrow(Registries.BIOME)
                    .getOptional(MagicalForestContent.BIOME).orElse(null);
            level = current;
        }
        return candidate == biome;
    }
}
