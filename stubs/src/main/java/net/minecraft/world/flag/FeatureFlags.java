// Stand-in for net.minecraft.world.flag.FeatureFlags (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.flag;

/** The vanilla feature flag sets. */
public class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of("minecraft:vanilla");
    public static final FeatureFlagSet DEFAULT_FLAGS = VANILLA_SET;
}
