package thaumcraft.common.tiles.essentia;

import thaumcraft.api.aspects.Aspect;

/**
 * A stable numbering of all aspects, so that one can travel as a small int, for example in the
 * parameter of a block event: the registration order of Aspect.aspects (primals first), which is
 * the same on server and client.
 */
public final class AspectOrder {
    private AspectOrder() {
    }

    /** The aspect with this number, or null for a number outside the range. */
    public static Aspect at(int index) {
        if (index < 0 || index >= Aspect.aspects.size()) return null;
        int i = 0;
        for (Aspect aspect : Aspect.aspects.values()) {
            if (i++ == index) return aspect;
        }
        return null;
    }

    /** The number of the aspect, or -1 for null. */
    public static int indexOf(Aspect aspect) {
        int i = 0;
        for (Aspect candidate : Aspect.aspects.values()) {
            if (candidate == aspect) return i;
            i++;
        }
        return -1;
    }
}
