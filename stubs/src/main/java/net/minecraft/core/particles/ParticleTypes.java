// Stand-in for net.minecraft.core.particles.ParticleTypes (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.core.particles;

import java.util.LinkedHashMap;
import java.util.Map;

/** The game's particle types, by their registry names (without the namespace). */
public class ParticleTypes {
    /** Every type declared here, in order, keyed by path. */
    public static final Map<String, ParticleType<?>> ALL = new LinkedHashMap<>();

    private static SimpleParticleType simple(String name, boolean overrideLimiter) {
        return named(name, new SimpleParticleType(overrideLimiter));
    }

    /**
     * Unlike Minecraft, whose ParticleTypes adds each type to the particle type registry, this
     * stub only sets the type's name and stores it in ALL, so BuiltInRegistries.PARTICLE_TYPE gets
     * none of these types from here.
     */
    private static <T extends ParticleType<?>> T named(String name, T type) {
        type.name = "minecraft:" + name;
        ALL.put(name, type);
        return type;
    }

    public static final SimpleParticleType ANGRY_VILLAGER = simple("angry_villager", false);
    public static final SimpleParticleType BUBBLE = simple("bubble", false);
    public static final SimpleParticleType CLOUD = simple("cloud", false);
    public static final SimpleParticleType CRIT = simple("crit", false);
    public static final SimpleParticleType DAMAGE_INDICATOR = simple("damage_indicator", false);
    public static final SimpleParticleType DRIPPING_WATER = simple("dripping_water", false);
    public static final SimpleParticleType DRIPPING_LAVA = simple("dripping_lava", false);
    public static final SimpleParticleType ENCHANT = simple("enchant", false);
    public static final SimpleParticleType ENCHANTED_HIT = simple("enchanted_hit", false);
    public static final SimpleParticleType END_ROD = simple("end_rod", false);
    public static final SimpleParticleType EXPLOSION = simple("explosion", false);
    public static final SimpleParticleType EXPLOSION_EMITTER = simple("explosion_emitter", true);
    public static final SimpleParticleType FIREWORK = simple("firework", false);
    public static final SimpleParticleType FLAME = simple("flame", false);
    public static final SimpleParticleType SOUL_FIRE_FLAME = simple("soul_fire_flame", false);
    public static final SimpleParticleType HAPPY_VILLAGER = simple("happy_villager", false);
    public static final SimpleParticleType HEART = simple("heart", false);
    public static final SimpleParticleType INSTANT_EFFECT = simple("instant_effect", false);
    public static final SimpleParticleType LARGE_SMOKE = simple("large_smoke", false);
    public static final SimpleParticleType LAVA = simple("lava", false);
    public static final SimpleParticleType NOTE = simple("note", false);
    public static final SimpleParticleType POOF = simple("poof", false);
    public static final SimpleParticleType PORTAL = simple("portal", false);
    public static final SimpleParticleType RAIN = simple("rain", false);
    public static final SimpleParticleType SMOKE = simple("smoke", false);
    public static final SimpleParticleType SNEEZE = simple("sneeze", false);
    public static final SimpleParticleType SPIT = simple("spit", false);
    public static final SimpleParticleType SPLASH = simple("splash", false);
    public static final SimpleParticleType SQUID_INK = simple("squid_ink", false);
    public static final SimpleParticleType SWEEP_ATTACK = simple("sweep_attack", false);
    public static final SimpleParticleType WITCH = simple("witch", false);
    public static final SimpleParticleType DRAGON_BREATH = simple("dragon_breath", false);
    public static final SimpleParticleType EFFECT = simple("effect", false);
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = simple("campfire_cosy_smoke", false);
    public static final SimpleParticleType ASH = simple("ash", false);
    public static final SimpleParticleType WHITE_ASH = simple("white_ash", false);
    public static final SimpleParticleType GLOW = simple("glow", false);
    public static final SimpleParticleType ELECTRIC_SPARK = simple("electric_spark", true);
    public static final SimpleParticleType SCRAPE = simple("scrape", false);
    public static final SimpleParticleType WAX_ON = simple("wax_on", false);
    public static final SimpleParticleType WAX_OFF = simple("wax_off", false);
    public static final SimpleParticleType TOTEM_OF_UNDYING = simple("totem_of_undying", false);
    public static final SimpleParticleType SOUL = simple("soul", false);
    public static final SimpleParticleType BUBBLE_POP = simple("bubble_pop", false);
    public static final SimpleParticleType FISHING = simple("fishing", false);
    public static final SimpleParticleType MYCELIUM = simple("mycelium", false);
    public static final SimpleParticleType NAUTILUS = simple("nautilus", false);
    public static final SimpleParticleType COMPOSTER = simple("composter", false);
    public static final SimpleParticleType SNOWFLAKE = simple("snowflake", false);
    public static final SimpleParticleType FALLING_WATER = simple("falling_water", false);
    public static final SimpleParticleType DOLPHIN = simple("dolphin", false);
    public static final SimpleParticleType UNDERWATER = simple("underwater", false);
    public static final SimpleParticleType CRIMSON_SPORE = simple("crimson_spore", false);
    public static final SimpleParticleType WARPED_SPORE = simple("warped_spore", false);
    public static final SimpleParticleType REVERSE_PORTAL = simple("reverse_portal", false);
    public static final SimpleParticleType ITEM_SLIME = simple("item_slime", false);
    public static final SimpleParticleType ITEM_SNOWBALL = simple("item_snowball", false);
    public static final SimpleParticleType SCULK_SOUL = simple("sculk_soul", false);
    public static final SimpleParticleType TRIAL_SPAWNER_DETECTED_PLAYER = simple("trial_spawner_detected_player", false);
    public static final SimpleParticleType OMINOUS_SPAWNING = simple("ominous_spawning", false);
    public static final SimpleParticleType WHITE_SMOKE = simple("white_smoke", false);
    public static final SimpleParticleType SMALL_FLAME = simple("small_flame", false);
    public static final SimpleParticleType INFESTED = simple("infested", false);
    public static final SimpleParticleType GUST = simple("gust", false);
    public static final ParticleType<BlockParticleOption> BLOCK = named("block", new ParticleType<BlockParticleOption>(false) {
    });
    public static final ParticleType<BlockParticleOption> BLOCK_MARKER = named("block_marker", new ParticleType<BlockParticleOption>(true) {
    });
    public static final ParticleType<BlockParticleOption> FALLING_DUST = named("falling_dust", new ParticleType<BlockParticleOption>(false) {
    });
    public static final ParticleType<BlockParticleOption> DUST_PILLAR = named("dust_pillar", new ParticleType<BlockParticleOption>(false) {
    });
    public static final ParticleType<ItemParticleOption> ITEM = named("item", new ParticleType<ItemParticleOption>(false) {
    });
    public static final ParticleType<ColorParticleOption> ENTITY_EFFECT = named("entity_effect", new ParticleType<ColorParticleOption>(false) {
    });
}
