package thaumcraft.common.tiles.essentia;

import java.util.Random;

import net.minecraft.core.Direction;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.IEssentiaTransport;

/**
 * The logic of a plain essentia tube; the variants in TubeVariants change single rules of it.
 * A tube carries one point of essentia at a time. Every tick it takes its suction from the
 * neighbour that pulls hardest (one less than that neighbour, and that neighbour's aspect), then,
 * when empty, draws a point every DRAW_TICKS ticks from a neighbour that pulls less than it does. Suction so runs back
 * from jars and machines along a line, and essentia runs down it towards them; a tube cut off from
 * what pulled it loses its suction step by step.
 */
public class TubeState {
    /** Essentia a tube holds. */
    public static final int CAPACITY = 1;
    /** Ticks between two draws of an empty tube under suction, so a line moves a point per 5 ticks. */
    static final int DRAW_TICKS = 5;
    /** Ticks a tube keeps essentia that nothing along the line asks for before venting it. */
    static final int VENT_DELAY = 40;
    /** One tick in this many a tube under suction creaks. */
    static final int CREAK_CHANCE = 3000;

    /** Sides (by 3D data value) the tube is open to; a wand closes and opens them. */
    public final boolean[] openSides = {true, true, true, true, true, true};
    /** The direction variants care about: a one-way tube's input, a valve's handle. */
    public Direction facing = Direction.NORTH;
    public Aspect essentiaType;
    public int essentiaAmount;
    /** The aspect the tube asks for, or null for any. */
    public Aspect suctionType;
    public int suction;
    private int unwanted;
    private int drawWait;

    /** What the tube needs from its block entity. */
    public interface Host {
        /** The transport on that side that connects back to the tube, or null. */
        IEssentiaTransport connectable(Direction side);

        Random random();

        /** Lets essentia escape as a puff, coloured by the aspect's AspectOrder number. */
        void vent(int aspectIndex);

        void creak();

        void changed();
    }

    /** One server tick: works out the suction, then draws essentia, then vents what is stuck. */
    public void serverTick(Host host) {
        updateSuction(host);
        if (suction > 0 && essentiaAmount < CAPACITY && ++drawWait >= DRAW_TICKS) {
            drawWait = 0;
            draw(host);
        }
        ventUnwanted(host);
        if (suction > 0 && host.random().nextInt(CREAK_CHANCE) == 0) host.creak();
    }

    /**
     * Takes the suction of the neighbour that pulls hardest over a side essentia may leave by,
     * passed on through passSuction and passType.
     */
    void updateSuction(Host host) {
        int best = 0;
        Aspect bestType = null;
        for (Direction side : Direction.values()) {
            if (!canOutputTo(side)) continue;
            IEssentiaTransport neighbour = host.connectable(side);
            if (neighbour == null) continue;
            Direction face = side.getOpposite();
            Aspect type = neighbour.getSuctionType(face);
            if (!passes(type)) continue;
            int passed = passSuction(neighbour.getSuctionAmount(face));
            if (passed > best) {
                best = passed;
                bestType = passType(type);
            }
        }
        if (best != suction || bestType != suctionType) {
            suction = best;
            suctionType = best > 0 ? bestType : null;
            host.changed();
        }
    }

    /** Draws one point from the first neighbour that holds wanted essentia and pulls less. */
    void draw(Host host) {
        for (Direction side : Direction.values()) {
            if (!canInputFrom(side)) continue;
            IEssentiaTransport neighbour = host.connectable(side);
            if (neighbour == null) continue;
            Direction face = side.getOpposite();
            if (!neighbour.canOutputTo(face)) continue;
            Aspect type = neighbour.getEssentiaType(face);
            if (type == null || neighbour.getEssentiaAmount(face) <= 0 || !accepts(type)) continue;
            if (suctionType != null && type != suctionType) continue;
            if (essentiaAmount > 0 && type != essentiaType) continue;
            if (neighbour.getSuctionAmount(face) >= suction || neighbour.getMinimumSuction() >= suction) continue;
            int taken = neighbour.takeEssentia(type, CAPACITY - essentiaAmount, face);
            if (taken > 0) {
                essentiaType = type;
                essentiaAmount += taken;
                host.changed();
                return;
            }
        }
    }

    /** Vents essentia after VENT_DELAY ticks in which the line asks for another aspect. */
    void ventUnwanted(Host host) {
        if (essentiaAmount > 0 && suctionType != null && suctionType != essentiaType) {
            if (++unwanted >= VENT_DELAY) {
                unwanted = 0;
                host.vent(AspectOrder.indexOf(essentiaType));
                essentiaType = null;
                essentiaAmount = 0;
                host.changed();
            }
        } else {
            unwanted = 0;
        }
    }

    /** Suction this tube takes from a neighbour's: one less. */
    protected int passSuction(int neighbourSuction) {
        return neighbourSuction - 1;
    }

    /** Whether a neighbour asking for this aspect (null for any) may lend its suction. */
    protected boolean passes(Aspect type) {
        return true;
    }

    /** The aspect this tube then asks for. */
    protected Aspect passType(Aspect type) {
        return type;
    }

    /** Whether the tube carries this aspect at all. */
    protected boolean accepts(Aspect type) {
        return true;
    }

    public boolean isConnectable(Direction face) {
        return openSides[face.get3DDataValue()];
    }

    public boolean canInputFrom(Direction face) {
        return openSides[face.get3DDataValue()];
    }

    public boolean canOutputTo(Direction face) {
        return openSides[face.get3DDataValue()];
    }

    public void setSuction(Aspect aspect, int amount) {
        suctionType = aspect;
        suction = amount;
    }

    public Aspect getSuctionType(Direction face) {
        return suctionType;
    }

    /** The suction shown on a side essentia can come in by; 0 on the others. */
    public int getSuctionAmount(Direction face) {
        return canInputFrom(face) ? suction : 0;
    }

    /** Gives up to the amount of the aspect through a side essentia may leave by. */
    public int takeEssentia(Aspect aspect, int amount, Direction face) {
        if (!canOutputTo(face) || essentiaAmount <= 0 || aspect != essentiaType || amount <= 0) return 0;
        int taken = Math.min(amount, essentiaAmount);
        essentiaAmount -= taken;
        if (essentiaAmount <= 0) essentiaType = null;
        return taken;
    }

    /** Accepts up to the free room of an aspect the tube carries and holds (or is empty). */
    public int addEssentia(Aspect aspect, int amount, Direction face) {
        if (aspect == null || amount <= 0 || !canInputFrom(face) || !accepts(aspect)) return 0;
        if (essentiaAmount > 0 && aspect != essentiaType) return 0;
        int added = Math.min(amount, CAPACITY - essentiaAmount);
        if (added <= 0) return 0;
        essentiaType = aspect;
        essentiaAmount += added;
        return added;
    }

    public Aspect getEssentiaType(Direction face) {
        return essentiaAmount > 0 ? essentiaType : null;
    }

    public int getEssentiaAmount(Direction face) {
        return essentiaAmount;
    }

    /** Tubes give to anything that pulls at all. */
    public int getMinimumSuction() {
        return 0;
    }

    public boolean renderExtendedTube() {
        return false;
    }
}
