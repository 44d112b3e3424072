package thaumcraft.common.tiles.essentia;

import java.util.Random;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * The alchemical furnace: it burns fuel to melt items into their aspects, holding up to MAX_VIS
 * essentia, and lets the essentia rise, a point at a time, into the alembics stacked on top of it.
 * Bellows blowing into it melt faster and distil faster; alumentum as fuel doubles the melting
 * speed while it burns.
 */
public final class AlchemyFurnaceState {
    /** Essentia the furnace holds; the screen's gauge spans the same 50. */
    public static final int MAX_VIS = 50;
    /** Ticks to melt one item without bellows or alumentum. */
    public static final int BASE_SMELT_TIME = 40;
    /** Ticks each bellows takes off the melting time, down to MIN_SMELT_TIME. */
    private static final int BELLOWS_SMELT_SAVING = 5;
    private static final int MIN_SMELT_TIME = 10;
    /** Ticks between two points rising into the alembics without bellows. */
    private static final int BASE_DISTIL_TIME = 10;
    /** Ticks each bellows takes off the distilling time, down to one point a tick. */
    private static final int BELLOWS_DISTIL_SAVING = 2;

    /** Ticks spent melting the current item. */
    public int furnaceCookTime;
    /** Ticks of fuel left. */
    public int furnaceBurnTime;
    /** Full burn time of the fuel burning now, for the flame gauge. */
    public int currentItemBurnTime;
    /** Ticks to melt an item at the current bellows and fuel; never 0, the screen divides by it. */
    public int smeltTime = BASE_SMELT_TIME;
    /** Essentia held, the total of aspects. */
    public int vis;
    /** Whether the fuel burning now is alumentum. */
    public boolean speedBoost;
    public AspectList aspects = new AspectList();
    private int distilTime;

    /** An alembic above the furnace, seen from the furnace. */
    public interface Alembic {
        /**
         * Puts essentia in as far as the alembic accepts it and has room, and returns the part
         * left over (0 when all went in). Implementations save and sync their block entity when
         * essentia went in.
         */
        int addToContainer(Aspect aspect, int amount);
    }

    /** What the furnace needs from its block entity and the world. */
    public interface Host {
        /** The alembic deep blocks above the furnace (1 is right on top), or null. */
        Alembic alembic(int deep);

        /** Aspects of the item in the input slot, or null when it has none. */
        AspectList inputTags();

        int fuelBurnTime();

        boolean fuelIsAlumentum();

        void consumeFuel();

        void consumeInput();

        int countBellows();

        Random random();

        /** Saves and sends the new contents to clients. */
        void markForUpdate();
    }

    public boolean isBurning() {
        return furnaceBurnTime > 0;
    }

    /**
     * One server tick: the fire burns down; new fuel is lit only when there is an item whose
     * aspects fit; while burning, that item melts after smeltTime ticks; and every few ticks one
     * point of essentia rises into the lowest alembic of the stack that takes it. Returns true
     * when anything was saved-worthy changed.
     */
    public boolean serverTick(Host host) {
        boolean changed = false;
        boolean wasBurning = isBurning();
        if (furnaceBurnTime > 0) furnaceBurnTime--;
        AspectList input = host.inputTags();
        boolean fits = input != null && input.visSize() > 0 && vis + input.visSize() <= MAX_VIS;
        if (!isBurning() && fits) {
            int burn = host.fuelBurnTime();
            if (burn > 0) {
                speedBoost = host.fuelIsAlumentum();
                currentItemBurnTime = burn;
                furnaceBurnTime = burn;
                host.consumeFuel();
                changed = true;
            }
        }
        int bellows = Math.max(0, host.countBellows());
        smeltTime = Math.max(MIN_SMELT_TIME, BASE_SMELT_TIME - bellows * BELLOWS_SMELT_SAVING);
        if (speedBoost) smeltTime = Math.max(1, smeltTime / 2);
        if (isBurning() && fits) {
            if (++furnaceCookTime >= smeltTime) {
                furnaceCookTime = 0;
                aspects.add(input);
                vis = aspects.visSize();
                host.consumeInput();
                host.markForUpdate();
                changed = true;
            }
        } else if (furnaceCookTime != 0) {
            furnaceCookTime = 0;
            changed = true;
        }
        if (vis > 0 && ++distilTime >= Math.max(1, BASE_DISTIL_TIME - bellows * BELLOWS_DISTIL_SAVING)) {
            distilTime = 0;
            if (distil(host)) {
                host.markForUpdate();
                changed = true;
            }
        }
        return changed || wasBurning != isBurning();
    }

    /**
     * Sends one point of a random held aspect up the alembic stack; the next aspect is tried when
     * no alembic takes that one. Returns true when a point rose.
     */
    private boolean distil(Host host) {
        Aspect[] held = aspects.getAspects();
        if (held.length == 0) return false;
        int start = host.random().nextInt(held.length);
        for (int i = 0; i < held.length; i++) {
            Aspect aspect = held[(start + i) % held.length];
            if (aspects.getAmount(aspect) <= 0) continue;
            for (int deep = 1; ; deep++) {
                Alembic alembic = host.alembic(deep);
                if (alembic == null) break;
                if (alembic.addToContainer(aspect, 1) == 0) {
                    aspects.remove(aspect, 1);
                    vis = aspects.visSize();
                    return true;
                }
            }
        }
        return false;
    }
}
