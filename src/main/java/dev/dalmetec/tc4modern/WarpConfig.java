/*
 * Builds the gameplay config spec: four switches under "general", then sections added to the same
 * builder by seven other config classes before build. Accessors return live values once loaded and
 * defaults before that: wuss mode false, the other three true.
 */
package dev.dalmetec.tc4modern;

import net.neoforged.neoforge.common.ModConfigSpec;

/// Gameplay switches; accessors fall back to their defaults until the config is loaded.
public final class WarpConfig {
  public static final ModConfigSpec SPEC;
  private static final ModConfigSpec.BooleanValue WUSS_MODE;

  private static final ModConfigSpec.BooleanValue HARD_NODES;
  private static final ModConfigSpec.BooleanValue WARDED_STONE;
  private static final ModConfigSpec.BooleanValue MIRRORS;

  private WarpConfig() {}

  public static boolean hardNodes() {
    return !SPEC.isLoaded() || HARD_NODES.get();
  }

  public static boolean wardedStone() {
    return !SPEC.isLoaded() || WARDED_STONE.get();
  }

  public static boolean allowMirrors() {
    return !SPEC.isLoaded() || MIRRORS.get();
  }

  public static boolean wussMode() {
    // False until loaded, so warp from research and events stays on by default.
    return SPEC.isLoaded() && WUSS_MODE.get();
  }

  static {
    var b = new ModConfigSpec.Builder();

    // Only the four switches below are nested in "general"; pop closes it before the other
    // sections are added.
    b.push("general");

    WUSS_MODE = b.comment("Disable warp from research and warp events, as in original Thaumcraft 4.")
      .define("wuss_mode", false);

    HARD_NODES = b.comment("Allow hungry nodes to pull creatures, tainted nodes to spread fibres, and sinister nodes to spawn zombies.")
        .define("hard_mode_nodes", true);
    WARDED_STONE = b.comment("If set to false, warded stone, doors and glass will just be cosmetic in nature and not have its hardened properties (everyone will be able to break it with equal ease).")
        .define("allow_warded_stone", true);
    MIRRORS = b.comment("Setting this to false will disable arcane mirror research and crafting recipes.")
        .define("allow_mirrors", true);
    b.pop();
    // Called after the pop so these sections land at top level; each must run before build, since
    // the spec is immutable afterwards.
    WorldgenConfig.define(b);
    TaintConfig.define(b);
    GolemConfig.define(b);
    RunicConfig.define(b);
    ResearchConfig.define(b);
    SpawnConfig.define(b);
    PortableHoleConfig.define(b);

    SPEC = b.build();
  }
}
