// Stand-in for net.minecraft.world.level.GameRules (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** The game rules with their vanilla defaults; one set per server. */
public class GameRules {
    /** Every rule key with the factory of its default value, in registration order. */
    public static final Map<Key<?>, Supplier<? extends Value<?>>> GAME_RULE_TYPES = new LinkedHashMap<>();

    public static final Key<BooleanValue> RULE_DOFIRETICK = bool("doFireTick", Category.UPDATES, true);
    public static final Key<BooleanValue> RULE_MOBGRIEFING = bool("mobGriefing", Category.MOBS, true);
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = bool("keepInventory", Category.PLAYER, false);
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = bool("doMobSpawning", Category.SPAWNING, true);
    public static final Key<BooleanValue> RULE_DOMOBLOOT = bool("doMobLoot", Category.DROPS, true);
    public static final Key<BooleanValue> RULE_DOBLOCKDROPS = bool("doTileDrops", Category.DROPS, true);
    public static final Key<BooleanValue> RULE_DOENTITYDROPS = bool("doEntityDrops", Category.DROPS, true);
    public static final Key<BooleanValue> RULE_COMMANDBLOCKOUTPUT = bool("commandBlockOutput", Category.CHAT, true);
    public static final Key<BooleanValue> RULE_NATURAL_REGENERATION = bool("naturalRegeneration", Category.PLAYER, true);
    public static final Key<BooleanValue> RULE_DAYLIGHT = bool("doDaylightCycle", Category.UPDATES, true);
    public static final Key<BooleanValue> RULE_LOGADMINCOMMANDS = bool("logAdminCommands", Category.CHAT, true);
    public static final Key<BooleanValue> RULE_SHOWDEATHMESSAGES = bool("showDeathMessages", Category.CHAT, true);
    public static final Key<IntegerValue> RULE_RANDOMTICKING = integer("randomTickSpeed", Category.UPDATES, 3);
    public static final Key<BooleanValue> RULE_SENDCOMMANDFEEDBACK = bool("sendCommandFeedback", Category.CHAT, true);
    public static final Key<BooleanValue> RULE_REDUCEDDEBUGINFO = bool("reducedDebugInfo", Category.MISC, false);
    public static final Key<IntegerValue> RULE_SPAWN_RADIUS = integer("spawnRadius", Category.PLAYER, 10);
    public static final Key<IntegerValue> RULE_MAX_ENTITY_CRAMMING = integer("maxEntityCramming", Category.MOBS, 24);
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = bool("doWeatherCycle", Category.UPDATES, true);
    public static final Key<BooleanValue> RULE_LIMITED_CRAFTING = bool("doLimitedCrafting", Category.PLAYER, false);
    public static final Key<BooleanValue> RULE_DO_IMMEDIATE_RESPAWN = bool("doImmediateRespawn", Category.PLAYER, false);
    public static final Key<BooleanValue> RULE_DROWNING_DAMAGE = bool("drowningDamage", Category.PLAYER, true);
    public static final Key<BooleanValue> RULE_FALL_DAMAGE = bool("fallDamage", Category.PLAYER, true);
    public static final Key<BooleanValue> RULE_FIRE_DAMAGE = bool("fireDamage", Category.PLAYER, true);
    public static final Key<BooleanValue> RULE_FREEZE_DAMAGE = bool("freezeDamage", Category.PLAYER, true);
    public static final Key<BooleanValue> RULE_DO_PATROL_SPAWNING = bool("doPatrolSpawning", Category.SPAWNING, true);
    public static final Key<BooleanValue> RULE_DO_TRADER_SPAWNING = bool("doTraderSpawning", Category.SPAWNING, true);
    public static final Key<IntegerValue> RULE_PLAYERS_SLEEPING_PERCENTAGE = integer("playersSleepingPercentage", Category.PLAYER, 100);
    public static final Key<BooleanValue> RULE_BLOCK_EXPLOSION_DROP_DECAY = bool("blockExplosionDropDecay", Category.DROPS, true);
    public static final Key<BooleanValue> RULE_MOB_EXPLOSION_DROP_DECAY = bool("mobExplosionDropDecay", Category.DROPS, true);
    public static final Key<BooleanValue> RULE_TNT_EXPLOSION_DROP_DECAY = bool("tntExplosionDropDecay", Category.DROPS, false);
    public static final Key<IntegerValue> RULE_SNOW_ACCUMULATION_HEIGHT = integer("snowAccumulationHeight", Category.UPDATES, 1);
    public static final Key<BooleanValue> RULE_WATER_SOURCE_CONVERSION = bool("waterSourceConversion", Category.UPDATES, true);
    public static final Key<BooleanValue> RULE_LAVA_SOURCE_CONVERSION = bool("lavaSourceConversion", Category.UPDATES, false);
    public static final Key<BooleanValue> RULE_DO_VINES_SPREAD = bool("doVinesSpread", Category.UPDATES, true);

    public Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        for (Map.Entry<Key<?>, Supplier<? extends Value<?>>> e : GAME_RULE_TYPES.entrySet()) {
            rules.put(e.getKey(), e.getValue().get());
        }
    }

    public static <T extends Value<T>> Key<T> register(String name, Category category, Supplier<T> defaultValue) {
        Key<T> key = new Key<>(name, category);
        GAME_RULE_TYPES.put(key, defaultValue);
        return key;
    }

    public static Key<BooleanValue> bool(String name, Category category, boolean value) {
        return register(name, category, () -> new BooleanValue(value));
    }

    public static Key<IntegerValue> integer(String name, Category category, int value) {
        return register(name, category, () -> new IntegerValue(value));
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.get(key);
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public int getInt(Key<IntegerValue> key) {
        return getRule(key).get();
    }

    public Map<Key<?>, Value<?>> all() {
        return Collections.unmodifiableMap(rules);
    }

    public enum Category {
        PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC
    }

    public static class Key<T extends Value<T>> {
        public String id;
        public Category category;

        public Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        public String getId() {
            return id;
        }

        public Category getCategory() {
            return category;
        }

        public String getDescriptionId() {
            return "gamerule." + id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public abstract static class Value<T extends Value<T>> {
        public abstract String serialize();

        public abstract void deserialize(String value);

        public abstract int getCommandResult();

        @Override
        public String toString() {
            return serialize();
        }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        public boolean value;

        public BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        /**
         * The server argument is ignored in this stub. In the game, set also runs the rule's
         * change callback with the server, so nothing that listens for changes to this rule hears
         * of the new value here.
         */
        public void set(boolean value, MinecraftServer server) {
            this.value = value;
        }

        @Override
        public String serialize() {
            return Boolean.toString(value);
        }

        @Override
        public void deserialize(String value) {
            this.value = Boolean.parseBoolean(value);
        }

        @Override
        public int getCommandResult() {
            return value ? 1 : 0;
        }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        public int value;

        public IntegerValue(int value) {
            this.value = value;
        }

        public int get() {
            return value;
        }

        /**
         * As with the boolean rule, the server is ignored and no change callback runs, unlike in
         * the game.
         */
        public void set(int value, MinecraftServer server) {
            this.value = value;
        }

        @Override
        public String serialize() {
            return Integer.toString(value);
        }

        @Override
        public void deserialize(String value) {
            try {
                this.value = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
                // the game keeps the old value for text that is not a number
            }
        }

        @Override
        public int getCommandResult() {
            return value;
        }
    }
}
