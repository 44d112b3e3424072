/*
 * Holds a vis relay's chosen colour, saved offsets and the pulse that brightens its beam.
 * consumePulse turns a primal aspect into a colour index and starts a five-tick pulse, and
 * receivePulse loads that colour from COLORS. On the client, tick fades the beam back to dim
 * white.
 */
package thaumcraft.common.tiles;

import net.minecraft.nbt.CompoundTag;

import thaumcraft.api.aspects.Aspect;

/** Colour and pulse state for a vis relay. */
public final class VisRelayState {
    public short orientation = 1;
    /**
     * Ranges from -1 to 5, and cycleColor wraps back to -1 after 5.
     */
    public byte color = -1;
    public int pulse;
    public int px, py, pz;
    public float red = 0.5F, green = 0.5F, blue = 0.5F, beamOpacity = 0.3F;

    /**
     * Packed 0xRRGGBB values, indexed in the order consumePulse assigns.
     */
    public static final int[] COLORS = {16777086, 16727041, 37119, 40960, 15650047, 5592439};

    public void cycleColor() {
        color++;
        if (color > 5) color = -1;
    }

    /** Starts a pulse for a primal aspect and returns its colour index, or -1 if none starts. */
    public int consumePulse(Aspect aspect) {
        int c = aspect == Aspect.AIR ? 0 : aspect == Aspect.FIRE ? 1 : aspect == Aspect.WATER ? 2 :
            aspect == Aspect.EARTH ? 3 : aspect == Aspect.ORDER ? 4 : aspect == Aspect.ENTROPY ? 5 : -1;
        // A pulse still running blocks a new one, so a relay starts at most one every five ticks.
        if (c < 0 || pulse != 0) return -1;
        pulse = 5;
        return c;
    }

    public void receivePulse(int c) {
        if (c < 0 || c >= COLORS.length) return;
        pulse = 5;
        beamOpacity = 0.8F;
        int rgb = COLORS[c];
        // Unpacks 0xRRGGBB: 40960 is 0x00A000, which gives red 0, green about 0.63 and blue 0.
        red = ((rgb >> 16) & 255) / 255F;
        green = ((rgb >> 8) & 255) / 255F;
        blue = (rgb & 255) / 255F;
    }

    public void tick(boolean client) {
        if (client) {
            // A pulse holds opacity at 0.775, and afterwards it drops 0.025 per tick to the 0.3
            // floor. Each colour channel rises 0.025 per tick back toward 1.
            beamOpacity = Math.max(0.3F, (pulse > 0 ? 0.8F : beamOpacity) - 0.25F * 0.1F);
            red = Math.min(1F, red + 0.25F * 0.1F);
            green = Math.min(1F, green + 0.25F * 0.1F);
            blue = Math.min(1F, blue + 0.25F * 0.1F);
        }
        if (pulse > 0) pulse--;
    }

    public void read(CompoundTag tag) {
        // Only orientation, colour and the offsets are saved, and the offsets go out as single
        // bytes.
        orientation = tag.getShort("orientation");
        color = tag.getByte("color");
        px = tag.getByte("px");
        py = tag.getByte("py");
        pz = tag.getByte("pz");
    }

    public void write(CompoundTag tag) {
        tag.putShort("orientation", orientation);
        tag.putByte("color", color);
        tag.putByte("px", (byte) px);
        tag.putByte("py", (byte) py);
        tag.putByte("pz", (byte) pz);
    }
}
