package thaumcraft.common.tiles;

import java.util.function.DoubleConsumer;
import java.util.random.RandomGenerator;

/**
 * The rules of a bellows apart from its block entity: the side it blows into, the puffing of its
 * bag and the push it gives a vanilla furnace it is placed against. The alchemical furnace, the
 * infernal furnace and the essentia buffer count the bellows that point at them by orientation,
 * and skip powered ones, so a redstone signal switches a bellows off everywhere.
 */
public final class BellowsState {
    /** Bag fill lost per client tick while the bellows squeezes. */
    private static final float DEFLATE_STEP = 0.075F;
    /** Bag fill regained per client tick while it draws air again, slower than the squeeze. */
    private static final float INFLATE_STEP = 0.025F;
    /** Upper bound (exclusive) of the random rest, in ticks, between two puffs. */
    private static final int MAX_REST = 10;
    /**
     * Highest furnace progress the bellows still adds to. Vanilla furnace recipes cook in 200
     * ticks and the furnace finishes only when its progress equals the total exactly, so the push
     * must stop two short of it: the furnace's own steps then land on 199 and 200.
     */
    private static final int LAST_BOOSTED_PROGRESS = 197;

    /** 3D data value (0-5) of the side the bellows blows into; saved as a byte. */
    public byte orientation;
    /** Whether the block it was placed against was a vanilla furnace. */
    public boolean onVanillaFurnace;
    /** Bag fill for the renderer: 1 is full, 0 squeezed flat. */
    public float inflation = 1.0F;
    private boolean squeezing;
    private int rest;

    /**
     * Animates the bag on the client: it fills, squeezes with a puff of air and rests a few random
     * ticks before the next stroke. A powered bellows stops where it is. The puff callback gets
     * the pitch of the blow sound.
     */
    public void clientTick(boolean powered, RandomGenerator random, DoubleConsumer puff) {
        if (powered) return;
        if (rest > 0) {
            rest--;
            return;
        }
        if (squeezing) {
            inflation -= DEFLATE_STEP;
            if (inflation <= 0.0F) {
                inflation = 0.0F;
                squeezing = false;
            }
        } else {
            inflation += INFLATE_STEP;
            if (inflation >= 1.0F) {
                inflation = 1.0F;
                squeezing = true;
                rest = random.nextInt(MAX_REST);
                puff.accept(0.8F + random.nextFloat() * 0.2F);
            }
        }
    }

    /**
     * Returns the cooking progress the attached vanilla furnace should have after this tick: one
     * step more while it is cooking and the bellows is unpowered, which doubles its speed.
     */
    public int furnaceTick(boolean powered, int progress) {
        if (powered || !onVanillaFurnace || progress <= 0 || progress > LAST_BOOSTED_PROGRESS) return progress;
        return progress + 1;
    }
}
