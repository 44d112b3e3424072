package dev.dalmetec.tc4modern;

import java.util.Locale;

/**
 * What a golem is made of, which fixes its stats. The ordinal is saved as a byte in the golem's
 * synched data and in its "Material" tag, so the declaration order must not change; new
 * materials go at the end.
 */
public enum GolemMaterial {
    STRAW(10, 0, 1, 1, 0, 50, 0.38, false, false),
    WOOD(20, 6, 4, 1, 1, 75, 0.35, false, false),
    TALLOW(20, 4, 8, 2, 1, 50, 0.35, false, false),
    CLAY(25, 9, 8, 1, 2, 100, 0.33, true, false),
    FLESH(15, 2, 4, 2, 1, 25, 0.38, false, false),
    STONE(30, 12, 16, 1, 3, 100, 0.29, true, true),
    IRON(35, 15, 32, 1, 4, 125, 0.31, true, true),
    THAUMIUM(40, 18, 32, 2, 4, 100, 0.33, true, true);

    /** Maximum health. */
    public final int health;
    /** Armour points before decorations. */
    public final int armor;
    /** Items carried at once before earth upgrades. */
    public final int carry;
    /** Upgrade slots; an advanced golem has one more. */
    public final int upgrades;
    /** Added to the base attack damage and to the strength used for fishing. */
    public final int strength;
    /** Ticks between the one-health regenerations. */
    public final int regenDelay;
    /** Base movement speed attribute. */
    public final double speed;
    /** Whether fire and lava leave the golem unharmed. */
    public final boolean fireResist;
    private final boolean heavy;

    GolemMaterial(int health, int armor, int carry, int upgrades, int strength, int regenDelay, double speed,
                  boolean fireResist, boolean heavy) {
        this.health = health;
        this.armor = armor;
        this.carry = carry;
        this.upgrades = upgrades;
        this.strength = strength;
        this.regenDelay = regenDelay;
        this.speed = speed;
        this.fireResist = fireResist;
        this.heavy = heavy;
    }

    /** Heavy golems sink: they neither swim up nor float while pathing. */
    public boolean heavy() {
        return heavy;
    }

    /** The lower-case name used in item ids ("golem_" + id), textures and translation keys. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The material with this saved ordinal; an unknown value falls back to straw. */
    public static GolemMaterial byId(int id) {
        GolemMaterial[] all = values();
        return id >= 0 && id < all.length ? all[id] : STRAW;
    }
}
