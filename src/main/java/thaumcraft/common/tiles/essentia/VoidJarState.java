package thaumcraft.common.tiles.essentia;

import thaumcraft.api.aspects.Aspect;

/**
 * A void jar: a jar that never fills up. Essentia it accepts beyond MAX_AMOUNT is destroyed, so it
 * keeps pulling (at the unlabeled strength) when full, and it pulls a little weaker than a labeled
 * jar so that ordinary labeled jars fill first.
 */
public class VoidJarState extends JarState {
    /** Suction of a labeled void jar with room. */
    public static final int LABELED_VOID_SUCTION = 48;

    /** Accepts all of an accepted aspect; what does not fit is voided. */
    @Override
    public int addToContainer(Aspect added, int count) {
        int left = super.addToContainer(added, count);
        return doesContainerAccept(added) ? 0 : left;
    }

    /** 48 labeled with room, else 32, also when full. */
    @Override
    public int getSuctionAmount() {
        return aspectFilter != null && amount < MAX_AMOUNT ? LABELED_VOID_SUCTION : UNLABELED_SUCTION;
    }

    @Override
    public int getMinimumSuction() {
        return aspectFilter != null ? LABELED_VOID_SUCTION : UNLABELED_SUCTION;
    }
}
