/*
 * Builds a client config spec whose settings all sit in one "general" section, once, in the static
 * initializer. Each public accessor returns the live value once the spec is loaded. Before that,
 * it returns the same default the spec defines, so rendering code can call any accessor early.
 * Shaders, crooked labels and glowing taint default to true, the other switches to false. Golem
 * link quality also folds low values to zero.
 */
package dev.dalmetec.tc4modern;

import net.neoforged.neoforge.common.ModConfigSpec;

/// Client-only presentation switches, kept out of gameplay configuration.
public final class WarpClientConfig {
  /**
   * Assigned last in the static block, after every value is defined; every accessor checks
   * isLoaded on it before calling get on a value.
   */
  public static final ModConfigSpec SPEC;

  private static final ModConfigSpec.BooleanValue SHADERS;
  static final ModConfigSpec.BooleanValue DISPLAY_ASPECTS;
  static final ModConfigSpec.BooleanValue DIAL_BOTTOM;
  static final ModConfigSpec.BooleanValue CROOKED;
  static final ModConfigSpec.BooleanValue GLOWING_TAINT;
  static final ModConfigSpec.BooleanValue BLUE_MAGICAL_FOREST;
  static final ModConfigSpec.BooleanValue COLOR_BLIND;
  /**
   * Bounded to 4 through 3,600,000 milliseconds, so a loaded value can never reach zero.
   */
  static final ModConfigSpec.IntValue NOTIFICATION_DELAY;
  static final ModConfigSpec.IntValue NOTIFICATION_MAX;
  static final ModConfigSpec.IntValue GOLEM_LINK_QUALITY;

  private WarpClientConfig() {}

  /**
   * Falls back to 16 before the config loads; a loaded 3 returns 0, while 4 through 128 pass
   * through unchanged.
   */
  public static int golemLinkQuality() {
    // Values below four are reported as zero, which disables the link lines.
    int quality = SPEC.isLoaded() ? GOLEM_LINK_QUALITY.get() : 16;
    return quality < 4 ? 0 : quality;
  }

  public static boolean dialBottom() {
    // The && short-circuits, so an unloaded spec yields false and DIAL_BOTTOM is never read early.
    return SPEC.isLoaded() && DIAL_BOTTOM.get();
  }

  public static boolean crooked() {
    // The negated isLoaded makes the unloaded result true, matching the default defined below.
    return !SPEC.isLoaded() || CROOKED.get();
  }

  public static int notificationDelay() {
    return SPEC.isLoaded() ? NOTIFICATION_DELAY.get() : 5000;
  }

  public static int notificationMax() {
    return SPEC.isLoaded() ? NOTIFICATION_MAX.get() : 15;
  }

  public static boolean colorBlind() {
    return SPEC.isLoaded() && COLOR_BLIND.get();
  }

  public static boolean blueMagicalForest() {
    return SPEC.isLoaded() && BLUE_MAGICAL_FOREST.get();
  }

  public static boolean glowingTaint() {
    return !SPEC.isLoaded() || GLOWING_TAINT.get();
  }

  public static boolean displayAspects() {
    return SPEC.isLoaded() && DISPLAY_ASPECTS.get();
  }

  public static boolean shaders() {
    return !SPEC.isLoaded() || SHADERS.get();
  }

  static {
    var b = new ModConfigSpec.Builder();
    // Everything between this push and the pop is keyed under "general"; the pop must precede
    // build.
    b.push("general");
    SHADERS = b.comment("Enable original Thaumcraft post-processing shaders. Disable to reduce rendering cost.")
        .define("shaders", true);
    DISPLAY_ASPECTS = b.comment("Show scanned item aspects in container screens by default; holding Shift hides them instead of revealing them.")
        .define("display_aspects", false);
    DIAL_BOTTOM = b.comment("Place the original wand vis dial at the bottom-left instead of top-left.")
        .define("wand_dial_bottom", false);
    CROOKED = b.comment("Tilt original jar labels slightly; disable for straight labels.")
        .define("crooked", true);
    NOTIFICATION_DELAY = b.comment("Original research/aspect notification duration in milliseconds. Minimum four keeps the quarter-duration arrival animation defined.")
        .defineInRange("notification_delay", 5_000, 4, 3_600_000);
    // Zero is allowed here, unlike the delay, since it only hides notifications.
    NOTIFICATION_MAX = b.comment("Maximum visible research/aspect notifications; zero hides notifications without changing knowledge.")
        .defineInRange("notification_max", 15, 0, 100);
    GOLEM_LINK_QUALITY = b.comment("Original flowing-link quality, shared by golem bell ribbons and cultist ritual beams. Values below four disable lines while keeping markers.")
        .defineInRange("golem_link_quality", 16, 0, 128);
    GLOWING_TAINT = b.comment("Setting this to false will remove the glowing purple nodules from taint fibres. Applies when chunks are rebuilt.")
        .define("glowing_taint", true);
    BLUE_MAGICAL_FOREST = b.comment("Set this to true to get the old blue magical forest back. Applies when chunks are rebuilt.")
        .define("blue_magical_forest", false);
    COLOR_BLIND = b.comment("Setting this to true will make certain colors higher contrast or darker to prevent them from being 'invisible' to color blind people.")
        .define("color_blind", false);
    b.pop();
    // Built after every value has been defined, so each field above is assigned before SPEC
    // exists.
    SPEC = b.build();
  }
}
