package dev.dalmetec.tc4modern;

import java.util.Map;

/**
 * Research warp table. Each entry is "completing this research awards X total
 * warp: amount/2 sticky (integer floor) and the rest permanent" - e.g.
 * GOLEMFLESH (3) = 1 sticky + 2 permanent.
 */
public final class ResearchWarp {
    private ResearchWarp() {}

    private static final Map<String, Integer> VALUES = Map.ofEntries(
        Map.entry("FOCUSHELLBAT", 2), Map.entry("ROD_bone", 1), Map.entry("ROD_bone_staff", 1),
        Map.entry("SINSTONE", 2), Map.entry("INFERNALFURNACE", 2), Map.entry("JARBRAIN", 3),
        Map.entry("MASKANGRYGHOST", 1), Map.entry("MASKSIPPINGFIEND", 1), Map.entry("LIQUIDDEATH", 3),
        Map.entry("BOTTLETAINT", 2), Map.entry("GOLEMFLESH", 3), Map.entry("COREBUTCHER", 1),
        Map.entry("ADVANCEDGOLEM", 5), Map.entry("RESEARCHER2", 1), Map.entry("CRIMSON", 3),
        Map.entry("OCULUS", 6), Map.entry("PRIMNODE", 1), Map.entry("CAP_void", 1),
        Map.entry("FOCUSPRIMAL", 2), Map.entry("ROD_primal_staff", 3)
    );

    /**
     * Unknown keys give 0, so sticky and permanent are both 0 and award adds nothing.
     */
    public static int amount(String key) {
        return VALUES.getOrDefault(key, 0);
    }

    /**
     * Integer floor sends the odd unit to permanent. ADVANCEDGOLEM (5) gives 2 sticky and 3
     * permanent; ROD_bone (1) gives 0 sticky and 1 permanent.
     */
    public static int sticky(String key) {
        return amount(key) / 2;
    }

    public static int permanent(String key) {
        return amount(key) - sticky(key);
    }

    /** Applies this key's warp to the player. */
    public static void award(net.minecraft.world.entity.player.Player player, String key) {
        if (WarpConfig.wussMode()) return; // wuss mode awards no research warp
        var permanent = permanent(key);
        var sticky = sticky(key);
        // Only positive parts are added, so a 1-warp research adds no sticky entry.
        if (permanent > 0) PlayerWarp.add(player, WarpState.Kind.PERMANENT, permanent);
        if (sticky > 0) PlayerWarp.add(player, WarpState.Kind.STICKY, sticky);
    }
}
