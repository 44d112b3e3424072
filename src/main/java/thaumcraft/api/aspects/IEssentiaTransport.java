package thaumcraft.api.aspects;

import net.minecraft.core.Direction;

/**
 * The contract between blocks that move essentia: tubes, jars, buffers, furnaces and machines.
 * Essentia flows from the side with less suction to the side with more, so each block reports,
 * per face, whether it connects, what it holds and how strongly (and for which aspect) it pulls.
 * The neighbour searches in EssentiaTransport and the tube, jar and buffer state classes do the
 * moving through these calls.
 */
public interface IEssentiaTransport {
    /** Whether a tube may attach on this face at all. */
    boolean isConnectable(Direction face);

    /** Whether essentia may enter through this face. */
    boolean canInputFrom(Direction face);

    /** Whether essentia may leave through this face. */
    boolean canOutputTo(Direction face);

    /** Sets the block's own suction; blocks that compute suction from their state ignore it. */
    void setSuction(Aspect aspect, int amount);

    /** The aspect this face pulls for, or null when it pulls for any aspect. */
    Aspect getSuctionType(Direction face);

    /** How strongly this face pulls; essentia moves towards the higher value. */
    int getSuctionAmount(Direction face);

    /** Removes up to the amount of the aspect through the face and returns how much left. */
    int takeEssentia(Aspect aspect, int amount, Direction face);

    /** Accepts up to the amount of the aspect through the face and returns how much went in. */
    int addEssentia(Aspect aspect, int amount, Direction face);

    /** The aspect held behind this face, or null when empty. */
    Aspect getEssentiaType(Direction face);

    /** The amount held behind this face. */
    int getEssentiaAmount(Direction face);

    /** The suction a neighbour must exceed before this block hands essentia to it. */
    int getMinimumSuction();

    /** Whether the tube model should stretch further to reach this block's opening. */
    boolean renderExtendedTube();
}
