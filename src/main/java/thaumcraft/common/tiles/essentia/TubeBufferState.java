package thaumcraft.common.tiles.essentia;

import java.util.Random;

import net.minecraft.core.Direction;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.aspects.IEssentiaTransport;

/**
 * An essentia buffer: a tube junction that stores up to CAPACITY points of any aspects. It pulls
 * weakly (suction 1), so it soaks up essentia that nothing else wants and gives it to any tube
 * pulling harder. Bellows blowing into it make it pull harder; each side can be choked with a
 * wand: choke 1 keeps that side at the weak base suction, choke 2 stops it pulling at all (it
 * still gives).
 */
public final class TubeBufferState {
    /** Essentia a buffer holds, all aspects together. */
    public static final int CAPACITY = 8;
    /** Suction of an unchoked side without bellows. */
    public static final int BASE_SUCTION = 1;
    /** Suction each bellows adds on unchoked sides. */
    public static final int BELLOWS_SUCTION = 32;

    public final AspectList aspects = new AspectList();
    /** Choke per side (3D data value): 0 none, 1 weak, 2 no suction. */
    public byte[] chokedSides = new byte[6];
    /** Sides (by 3D data value) the buffer is open to. */
    public final boolean[] openSides = {true, true, true, true, true, true};
    /** Bellows counted at the last server tick. */
    private int bellows;

    /** What the buffer needs from its block entity. */
    public interface Host {
        IEssentiaTransport connectable(Direction side);

        Random random();

        int countBellows();

        void changed();
    }

    /**
     * One tick; only the server (server true) does anything: it counts the bellows and, while
     * there is room, draws one point from a neighbour that holds essentia and pulls less than the
     * side it touches. Sides are tried from a random one on, so no side is favoured.
     */
    public void tick(Host host, boolean server) {
        if (!server) return;
        bellows = Math.max(0, host.countBellows());
        if (aspects.visSize() >= CAPACITY) return;
        Direction[] sides = Direction.values();
        int start = host.random().nextInt(sides.length);
        for (int i = 0; i < sides.length; i++) {
            Direction side = sides[(start + i) % sides.length];
            int pull = getSuctionAmount(side);
            if (pull <= 0) continue;
            IEssentiaTransport neighbour = host.connectable(side);
            if (neighbour == null) continue;
            Direction face = side.getOpposite();
            if (!neighbour.canOutputTo(face)) continue;
            Aspect type = neighbour.getEssentiaType(face);
            if (type == null || neighbour.getEssentiaAmount(face) <= 0) continue;
            if (neighbour.getSuctionAmount(face) >= pull || neighbour.getMinimumSuction() >= pull) continue;
            int taken = neighbour.takeEssentia(type, 1, face);
            if (taken > 0) {
                aspects.add(type, taken);
                host.changed();
                return;
            }
        }
    }

    public boolean isConnectable(Direction side) {
        return openSides[side.get3DDataValue()];
    }

    public boolean canInputFrom(Direction side) {
        return openSides[side.get3DDataValue()];
    }

    public boolean canOutputTo(Direction side) {
        return openSides[side.get3DDataValue()];
    }

    /** 0 on closed or fully choked sides, the base on weakly choked ones, else base plus bellows. */
    public int getSuctionAmount(Direction side) {
        int index = side.get3DDataValue();
        if (!openSides[index] || chokedSides[index] >= 2) return 0;
        if (chokedSides[index] == 1) return BASE_SUCTION;
        return BASE_SUCTION + bellows * BELLOWS_SUCTION;
    }

    /** Gives up to the amount of the aspect through an open side; returns what left. */
    public int takeEssentia(Host host, Aspect aspect, int amount, Direction side) {
        if (!canOutputTo(side) || amount <= 0) return 0;
        int taken = Math.min(amount, aspects.getAmount(aspect));
        if (taken <= 0) return 0;
        aspects.remove(aspect, taken);
        host.changed();
        return taken;
    }

    /** Accepts up to the free room through an open side; returns what went in. */
    public int addEssentia(Host host, Aspect aspect, int amount, Direction side) {
        if (aspect == null || !canInputFrom(side) || amount <= 0) return 0;
        int added = Math.min(amount, CAPACITY - aspects.visSize());
        if (added <= 0) return 0;
        aspects.add(aspect, added);
        host.changed();
        return added;
    }
}
