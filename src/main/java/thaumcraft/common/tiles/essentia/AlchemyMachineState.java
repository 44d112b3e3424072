package thaumcraft.common.tiles.essentia;

import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.IEssentiaTransport;

/**
 * The two essentia machines that work one point at a time. The centrifuge draws a compound aspect
 * from below and splits it into one of the two aspects it is made of, which waits on top until a
 * tube takes it. The crystalizer draws any aspect through its facing side and, over CRYSTAL_STEPS
 * steps, makes a crystal of it that goes out of its back; terra vis from the vis network speeds
 * that up. A redstone signal stops both.
 */
public final class AlchemyMachineState {
    /** Suction on the input side of an idle machine. */
    public static final int SUCTION = 128;
    /** Steps to a crystal. */
    public static final int CRYSTAL_STEPS = 200;
    /** Steps to split an aspect. */
    public static final int SPLIT_STEPS = 4;
    /** Ticks per step. */
    public static final int STEP_TICKS = 5;
    /** Most terra vis a crystalizer asks for per tick; each point granted is one step more. */
    public static final int VIS_PER_TICK = 10;
    /** Fastest spin, in degrees per tick, and its gain and loss per tick. */
    private static final float MAX_SPEED = 20.0F;
    private static final float SPIN_UP = 0.5F;
    private static final float SPIN_DOWN = 1.0F;
    /** Share of the way the crystal colour moves towards its target each client tick. */
    private static final float COLOUR_EASE = 0.1F;

    /** Which machine this is; fixed by the block it was made for. */
    public final boolean crystalizer;
    /** The crystalizer's input side; its crystals leave by the opposite one. */
    public Direction facing = Direction.DOWN;
    public Aspect input;
    /** The centrifuge's split result, waiting to be taken from above. */
    public Aspect output;
    /** Steps done on the current input. */
    public int progress;
    /** Spin of the moving parts, in degrees, and its speed per tick (client). */
    public float rotation;
    public float speed;
    /** Colour of the crystal being grown, 0..1 per channel (client). */
    public float cr = 1.0F;
    public float cg = 1.0F;
    public float cb = 1.0F;
    private int counter;

    public AlchemyMachineState(boolean crystalizer) {
        this.crystalizer = crystalizer;
    }

    /** The side essentia comes in by: the facing for the crystalizer, below for the centrifuge. */
    private Direction inputSide() {
        return crystalizer ? facing : Direction.DOWN;
    }

    /** Whether the machine can take a new point: nothing in hand and, for the centrifuge, nothing waiting. */
    private boolean idle() {
        return input == null && (crystalizer || output == null);
    }

    /**
     * One server tick. Unpowered, an idle machine draws one point from the source on its input
     * side (null when there is none) if the source gives to a suction of SUCTION; a busy one
     * advances a step every STEP_TICKS ticks, and a crystalizer also a step per point of terra vis
     * that drainVis grants (it asks for at most what is left). A finished crystal goes to eject.
     * Returns true when input or output changed.
     */
    public boolean tick(boolean power, IEssentiaTransport source, IntUnaryOperator drainVis, Consumer<Aspect> eject,
            RandomSource random) {
        if (power) return false;
        boolean changed = false;
        if (idle() && source != null) changed = draw(source);
        if (input == null) {
            counter = 0;
            return changed;
        }
        int steps = crystalizer ? CRYSTAL_STEPS : SPLIT_STEPS;
        if (++counter % STEP_TICKS == 0) progress++;
        if (crystalizer && progress < steps) {
            progress += Math.max(0, Math.min(drainVis.applyAsInt(Math.min(VIS_PER_TICK, steps - progress)), steps - progress));
        }
        if (progress < steps) return changed;
        if (crystalizer) {
            Aspect made = input;
            input = null;
            eject.accept(made);
        } else {
            Aspect[] parts = input.getComponents();
            output = parts == null ? input : parts[random.nextInt(parts.length)];
            input = null;
        }
        progress = 0;
        counter = 0;
        return true;
    }

    /** Takes one point from the source; the centrifuge only takes compounds. */
    private boolean draw(IEssentiaTransport source) {
        Direction face = inputSide().getOpposite();
        if (!source.canOutputTo(face)) return false;
        Aspect offered = source.getEssentiaType(face);
        if (offered == null || source.getEssentiaAmount(face) <= 0 || !crystalizer && offered.isPrimal()) return false;
        if (source.getSuctionAmount(face) >= SUCTION || source.getMinimumSuction() >= SUCTION) return false;
        if (source.takeEssentia(offered, 1, face) <= 0) return false;
        input = offered;
        progress = 0;
        counter = 0;
        return true;
    }

    /**
     * Client animation: the parts spin up while the machine works and is unpowered, and slow down
     * otherwise; the crystal colour eases towards the aspect held (white when none).
     */
    public void animate(boolean power) {
        boolean working = !power && input != null;
        speed = working ? Math.min(MAX_SPEED, speed + SPIN_UP) : Math.max(0.0F, speed - SPIN_DOWN);
        rotation = (rotation + speed) % 360.0F;
        Aspect shown = input != null ? input : output;
        int rgb = shown == null ? 0xFFFFFF : shown.getColor();
        cr += ((rgb >> 16 & 255) / 255.0F - cr) * COLOUR_EASE;
        cg += ((rgb >> 8 & 255) / 255.0F - cg) * COLOUR_EASE;
        cb += ((rgb & 255) / 255.0F - cb) * COLOUR_EASE;
    }

    /** SUCTION on the input side of an idle, unpowered machine; 0 everywhere else. */
    public int suction(Direction side, boolean powered) {
        return !powered && side == inputSide() && idle() ? SUCTION : 0;
    }

    /**
     * Accepts one point pushed in through the input side of an idle machine (compounds only for
     * the centrifuge); returns 1 when it went in.
     */
    public int add(Aspect aspect, int amount, Direction side) {
        if (aspect == null || amount <= 0 || side != inputSide() || !idle()) return 0;
        if (!crystalizer && aspect.isPrimal()) return 0;
        input = aspect;
        progress = 0;
        counter = 0;
        return 1;
    }
}
