// Stand-in for net.minecraft.world.damagesource.DamageTypes (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = key("in_fire");
    ResourceKey<DamageType> ON_FIRE = key("on_fire");
    ResourceKey<DamageType> LAVA = key("lava");
    ResourceKey<DamageType> CACTUS = key("cactus");
    ResourceKey<DamageType> DROWN = key("drown");
    ResourceKey<DamageType> IN_WALL = key("in_wall");
    ResourceKey<DamageType> LIGHTNING_BOLT = key("lightning_bolt");
    ResourceKey<DamageType> STARVE = key("starve");
    ResourceKey<DamageType> FALL = key("fall");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    ResourceKey<DamageType> GENERIC = key("generic");
    ResourceKey<DamageType> MAGIC = key("magic");
    ResourceKey<DamageType> WITHER = key("wither");
    ResourceKey<DamageType> DRAGON_BREATH = key("dragon_breath");
    ResourceKey<DamageType> FALLING_BLOCK = key("falling_block");
    ResourceKey<DamageType> FALLING_ANVIL = key("falling_anvil");
    ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    ResourceKey<DamageType> ARROW = key("arrow");
    ResourceKey<DamageType> FIREBALL = key("fireball");
    ResourceKey<DamageType> UNATTRIBUTED_FIREBALL = key("unattributed_fireball");
    ResourceKey<DamageType> THROWN = key("thrown");
    ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    ResourceKey<DamageType> THORNS = key("thorns");
    ResourceKey<DamageType> EXPLOSION = key("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    ResourceKey<DamageType> CRAMMING = key("cramming");
    ResourceKey<DamageType> FLY_INTO_WALL = key("fly_into_wall");
    ResourceKey<DamageType> OUTSIDE_BORDER = key("outside_border");
    ResourceKey<DamageType> HOT_FLOOR = key("hot_floor");
    ResourceKey<DamageType> SWEET_BERRY_BUSH = key("sweet_berry_bush");
    ResourceKey<DamageType> FREEZE = key("freeze");
    ResourceKey<DamageType> STALAGMITE = key("stalagmite");
    ResourceKey<DamageType> DRY_OUT = key("dry_out");
    ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    ResourceKey<DamageType> SONIC_BOOM = key("sonic_boom");
    ResourceKey<DamageType> BAD_RESPAWN_POINT = key("bad_respawn_point");

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(path));
    }

    /** Registers the vanilla damage types (the game ships them in its own datapack). */
    static void bootstrap(BootstrapContext<DamageType> context) {
        // The game gives in_fire, on_fire, lava, hot_floor, fireball and unattributed_fireball the
        // burning effect, drown drowning, sweet_berry_bush poking and freeze freezing; here all of
        // these keep the hurt default.
        context.register(IN_FIRE, new DamageType("inFire", 0.1F));
        context.register(ON_FIRE, new DamageType("onFire", 0.0F));
        context.register(LAVA, new DamageType("lava", 0.1F));
        context.register(CACTUS, new DamageType("cactus", 0.1F));
        context.register(DROWN, new DamageType("drown", 0.0F));
        context.register(IN_WALL, new DamageType("inWall", 0.0F));
        context.register(LIGHTNING_BOLT, new DamageType("lightningBolt", 0.1F));
        context.register(STARVE, new DamageType("starve", 0.0F));
        context.register(FALL, new DamageType("fall", "when_caused_by_living_non_player", 0.0F, "hurt", "fall_variants"));
        context.register(FELL_OUT_OF_WORLD, new DamageType("outOfWorld", 0.0F));
        context.register(GENERIC, new DamageType("generic", 0.0F));
        context.register(MAGIC, new DamageType("magic", 0.0F));
        context.register(WITHER, new DamageType("wither", 0.0F));
        context.register(DRAGON_BREATH, new DamageType("dragonBreath", 0.0F));
        context.register(FALLING_BLOCK, new DamageType("fallingBlock", 0.1F));
        context.register(FALLING_ANVIL, new DamageType("anvil", 0.1F));
        context.register(MOB_ATTACK, new DamageType("mob", 0.1F));
        context.register(PLAYER_ATTACK, new DamageType("player", 0.1F));
        context.register(ARROW, new DamageType("arrow", 0.1F));
        context.register(FIREBALL, new DamageType("fireball", 0.1F));
        context.register(UNATTRIBUTED_FIREBALL, new DamageType("onFire", 0.1F));
        context.register(THROWN, new DamageType("thrown", 0.1F));
        context.register(INDIRECT_MAGIC, new DamageType("indirectMagic", 0.0F));
        context.register(THORNS, new DamageType("thorns", "when_caused_by_living_non_player", 0.1F, "thorns", "default"));
        context.register(EXPLOSION, new DamageType("explosion", "always", 0.1F));
        context.register(PLAYER_EXPLOSION, new DamageType("explosion.player", "always", 0.1F));
        context.register(GENERIC_KILL, new DamageType("genericKill", 0.0F));
        context.register(CRAMMING, new DamageType("cramming", 0.0F));
        context.register(FLY_INTO_WALL, new DamageType("flyIntoWall", 0.0F));
        context.register(OUTSIDE_BORDER, new DamageType("outsideBorder", 0.0F));
        context.register(HOT_FLOOR, new DamageType("hotFloor", 0.1F));
        context.register(SWEET_BERRY_BUSH, new DamageType("sweetBerryBush", 0.1F));
        context.register(FREEZE, new DamageType("freeze", 0.0F));
        context.register(STALAGMITE, new DamageType("stalagmite", 0.0F));
        context.register(DRY_OUT, new DamageType("dryout", 0.1F));
        context.register(MOB_PROJECTILE, new DamageType("mob", 0.1F));
        // The game registers sonic_boom with scaling always; the two-argument constructor here
        // gives when_caused_by_living_non_player.
        context.register(SONIC_BOOM, new DamageType("sonic_boom", 0.0F));
        context.register(BAD_RESPAWN_POINT, new DamageType("badRespawnPoint", "always", 0.1F, "hurt", "intentional_game_design"));
    }
}
