package thaumcraft.common.tiles;

import java.util.random.RandomGenerator;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * The contents of a crucible and the rules that heat it: water in millibuckets, heat, and the
 * aspects of everything dissolved in it. CrucibleEntity keeps the Minecraft side (finding the heat
 * source, throwing items in, spilling flux) and hands it in here.
 */
public final class CrucibleState {
    /** Tank size in millibuckets, the same as the fluid handler's capacity. */
    public static final int MAX_WATER = 1000;
    /** Heat from which the water boils and thrown items dissolve. */
    public static final short BOILING_HEAT = 150;
    /** Heat the crucible settles at over a heat source. */
    public static final short MAX_HEAT = 200;
    /** Water each crafted item uses up. */
    public static final int CRAFT_WATER = 50;
    /** Essentia the crucible holds; whatever boils over this spills out as flux, a point a tick. */
    public static final int MAX_ESSENTIA = 500;
    /** Ticks between the regular resyncs that the entity sends when counter is back at 0. */
    private static final int SYNC_INTERVAL = 100;
    /** Essentia at which the fluid takes on the full tint of its aspects. */
    private static final int FULL_TINT_ESSENTIA = 100;
    /** Share of the aspect colour in the fluid at full tint; the rest stays the water's own. */
    private static final float MAX_TINT = 0.8F;

    public int water;
    public short heat;
    public AspectList aspects = new AspectList();
    /** Ticks since the last regular resync; reset to 0 every SYNC_INTERVAL ticks. */
    public long counter;

    /**
     * One server tick. Over a heat source with water in it the crucible warms by one step plus one
     * per bellows beside it, up to MAX_HEAT; otherwise it cools, five times as fast when dry.
     * While boiling, essentia above MAX_ESSENTIA boils over: one random point leaves per tick and
     * the spill callback places its flux.
     */
    public void tick(boolean heated, int bellows, RandomGenerator random, Runnable spill) {
        if (++counter >= SYNC_INTERVAL) counter = 0;
        if (heated && water > 0) {
            heat = (short) Math.min(MAX_HEAT, heat + 1 + Math.max(0, bellows));
        } else if (heat > 0) {
            heat = (short) Math.max(0, heat - (water > 0 ? 1 : 5));
        }
        if (boiling() && tagAmount() > MAX_ESSENTIA) {
            Aspect[] held = aspects.getAspects();
            aspects.remove(held[random.nextInt(held.length)], 1);
            spill.run();
        }
    }

    /** Whether there is water and it is hot enough to dissolve items. */
    public boolean boiling() {
        return water > 0 && heat >= BOILING_HEAT;
    }

    /** Total essentia dissolved, all aspects together. */
    public int tagAmount() {
        return aspects.visSize();
    }

    /** Adds the aspects of an item that has just dissolved. */
    public void dissolve(AspectList itemAspects) {
        aspects.add(itemAspects);
    }

    /**
     * Takes over the aspects left after a recipe removed its own (CrucibleRecipe.removeMatching
     * returns that list) and uses up the water of one craft.
     */
    public void crafted(AspectList remaining) {
        aspects = remaining;
        water = Math.max(0, water - CRAFT_WATER);
    }

    /**
     * Empties the crucible: every point of essentia runs the spill callback once, which turns some
     * of it into flux, and water and essentia are gone.
     */
    public void empty(Runnable spill) {
        for (int i = tagAmount(); i > 0; i--) spill.run();
        aspects = new AspectList();
        water = 0;
    }

    /**
     * Height of the fluid surface within the block, from 0.3 for a trace of water to 0.85 when
     * full; the renderer draws the surface and the bubbles rise to it.
     */
    public float fluidHeight() {
        return 0.3F + 0.55F * Math.clamp(water, 0, MAX_WATER) / MAX_WATER;
    }

    /**
     * RGB (0..1) tint of the fluid: white for clear water, drawn towards the amount-weighted mean
     * colour of the dissolved aspects as the essentia grows.
     */
    public float[] fluidColor() {
        float[] colour = {1.0F, 1.0F, 1.0F};
        int total = tagAmount();
        if (total <= 0) return colour;
        float r = 0.0F, g = 0.0F, b = 0.0F;
        for (Aspect aspect : aspects.getAspects()) {
            int amount = aspects.getAmount(aspect);
            int rgb = aspect.getColor();
            r += (rgb >> 16 & 255) / 255.0F * amount;
            g += (rgb >> 8 & 255) / 255.0F * amount;
            b += (rgb & 255) / 255.0F * amount;
        }
        float tint = Math.min(1.0F, total / (float) FULL_TINT_ESSENTIA) * MAX_TINT;
        colour[0] = 1.0F - tint + tint * r / total;
        colour[1] = 1.0F - tint + tint * g / total;
        colour[2] = 1.0F - tint + tint * b / total;
        return colour;
    }
}
