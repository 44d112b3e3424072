package thaumcraft.common.config;

import java.util.LinkedHashMap;
import java.util.Map;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * The mod's own aspects for entities, by entity id. ModernAspectCatalog consults this table
 * first and falls back to aspect_catalog.json for ids it does not list. A tainted mob keeps the
 * aspects of its healthy kind except that taint takes the place of what the creature is at heart
 * (beast, man, entropy), with the same amount.
 */
public final class ConfigEntityAspects {
    private static final Map<String, AspectList> ENTITIES = new LinkedHashMap<>();

    static {
        put("minecraft:cow", new AspectList().add(Aspect.BEAST, 3).add(Aspect.EARTH, 3));
        put("minecraft:pig", new AspectList().add(Aspect.BEAST, 2).add(Aspect.EARTH, 2));
        put("minecraft:sheep", new AspectList().add(Aspect.BEAST, 2).add(Aspect.EARTH, 2));
        put("minecraft:chicken", new AspectList().add(Aspect.BEAST, 2).add(Aspect.FLIGHT, 2).add(Aspect.AIR, 1));
        put("minecraft:villager", new AspectList().add(Aspect.MAN, 3).add(Aspect.AIR, 2));
        put("minecraft:creeper", new AspectList().add(Aspect.ENTROPY, 2).add(Aspect.FIRE, 2));
        put("minecraft:charged_creeper", new AspectList().add(Aspect.ENTROPY, 2).add(Aspect.FIRE, 2).add(Aspect.ENERGY, 2));
        put("minecraft:zombie", new AspectList().add(Aspect.UNDEAD, 2).add(Aspect.FLESH, 2).add(Aspect.MAN, 1));
        put("minecraft:skeleton", new AspectList().add(Aspect.UNDEAD, 3).add(Aspect.DEATH, 1));
        put("minecraft:wither_skeleton", new AspectList().add(Aspect.UNDEAD, 3).add(Aspect.DEATH, 1).add(Aspect.POISON, 2));
        put("minecraft:spider", new AspectList().add(Aspect.BEAST, 2).add(Aspect.ENTROPY, 1).add(Aspect.TRAP, 1));
        put("minecraft:squid", new AspectList().add(Aspect.BEAST, 2).add(Aspect.WATER, 2));
        put("minecraft:bat", new AspectList().add(Aspect.BEAST, 1).add(Aspect.FLIGHT, 1).add(Aspect.DARKNESS, 1));
        put("minecraft:enderman", new AspectList().add(Aspect.ELDRITCH, 4).add(Aspect.TRAVEL, 2));
        // The tainted kinds: taint in place of the healthy kind's first aspect.
        put("tc4modern:taint_cow", new AspectList().add(Aspect.TAINT, 3).add(Aspect.EARTH, 3));
        put("tc4modern:taint_pig", new AspectList().add(Aspect.TAINT, 2).add(Aspect.EARTH, 2));
        put("tc4modern:taint_sheep", new AspectList().add(Aspect.TAINT, 2).add(Aspect.EARTH, 2));
        put("tc4modern:taint_chicken", new AspectList().add(Aspect.TAINT, 2).add(Aspect.FLIGHT, 2).add(Aspect.AIR, 1));
        put("tc4modern:taint_villager", new AspectList().add(Aspect.TAINT, 3).add(Aspect.AIR, 2));
        put("tc4modern:taint_creeper", new AspectList().add(Aspect.TAINT, 2).add(Aspect.FIRE, 2));
    }

    private ConfigEntityAspects() {
    }

    private static void put(String id, AspectList aspects) {
        ENTITIES.put(id, aspects);
    }

    /** A copy of the entity's aspects; an empty list for ids the table does not hold. */
    public static AspectList get(String entityId) {
        AspectList aspects = ENTITIES.get(entityId);
        return aspects == null ? new AspectList() : aspects.copy();
    }

    /** A player is a man like any other, whatever the name; each name is still scanned on its own. */
    public static AspectList player(String name) {
        return new AspectList().add(Aspect.MAN, 4);
    }
}
