package thaumcraft.common.tiles.essentia;

import net.minecraft.core.Direction;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.IEssentiaTransport;

/**
 * The contents of a warded jar: up to MAX_AMOUNT of one aspect, and an optional label that limits
 * the jar to one aspect and makes it pull harder. Jars connect through their top only; each tick a
 * jar draws one point from the tube above when it pulls harder than the tube does.
 */
public class JarState {
    /** Essentia a jar holds. */
    public static final int MAX_AMOUNT = 64;
    /** Suction of a labeled jar with room. */
    public static final int LABELED_SUCTION = 64;
    /** Suction of an unlabeled jar with room. */
    public static final int UNLABELED_SUCTION = 32;

    /** The aspect held; null when empty. */
    public Aspect aspect;
    public int amount;
    /** The label's aspect, or null for no label. */
    public Aspect aspectFilter;
    /** Side the label faces, as a 3D data value 2-5. */
    public int facing = 2;

    /**
     * Whether the aspect may go in, room aside: it must match the label, if any, and the contents,
     * if any.
     */
    public boolean doesContainerAccept(Aspect candidate) {
        if (candidate == null) return false;
        if (aspectFilter != null && aspectFilter != candidate) return false;
        return amount <= 0 || aspect == null || aspect == candidate;
    }

    /**
     * Takes exactly the amount of the aspect, or nothing when the jar holds less of it; an emptied
     * jar forgets its aspect.
     */
    public boolean takeFromContainer(Aspect wanted, int count) {
        if (wanted == null || count < 0 || aspect != wanted || amount < count) return false;
        amount -= count;
        if (amount <= 0) {
            amount = 0;
            aspect = null;
        }
        return true;
    }

    /** Puts essentia in as far as it is accepted and fits; returns the part left over. */
    public int addToContainer(Aspect added, int count) {
        if (count <= 0) return 0;
        if (!doesContainerAccept(added)) return count;
        int fits = Math.min(count, MAX_AMOUNT - Math.max(0, amount));
        if (fits <= 0) return count;
        aspect = added;
        amount = Math.max(0, amount) + fits;
        return count - fits;
    }

    /**
     * One server tick with the transport connected above (or null): draws one point from it when
     * the jar accepts what it holds and out-pulls both its suction and its minimum suction.
     * Returns true when essentia came in.
     */
    public boolean tick(IEssentiaTransport above) {
        int suction = getSuctionAmount();
        if (above == null || suction <= 0 || !above.canOutputTo(Direction.DOWN)) return false;
        Aspect offered = above.getEssentiaType(Direction.DOWN);
        if (offered == null || above.getEssentiaAmount(Direction.DOWN) <= 0 || !doesContainerAccept(offered)) return false;
        if (above.getSuctionAmount(Direction.DOWN) >= suction || above.getMinimumSuction() >= suction) return false;
        int taken = above.takeEssentia(offered, 1, Direction.DOWN);
        if (taken <= 0) return false;
        addToContainer(offered, taken);
        return true;
    }

    /** The aspect the jar asks for: its label, else what it holds, else any (null). */
    public Aspect getSuctionType() {
        if (aspectFilter != null) return aspectFilter;
        return amount > 0 ? aspect : null;
    }

    /** 64 for a labeled jar and 32 for an unlabeled one while there is room; 0 when full. */
    public int getSuctionAmount() {
        if (amount >= MAX_AMOUNT) return 0;
        return aspectFilter != null ? LABELED_SUCTION : UNLABELED_SUCTION;
    }

    /**
     * The suction a neighbour must beat to draw from the jar: the jar's own suction with room, so
     * a labeled jar only gives to something pulling harder than a labeled jar.
     */
    public int getMinimumSuction() {
        return aspectFilter != null ? LABELED_SUCTION : UNLABELED_SUCTION;
    }
}
