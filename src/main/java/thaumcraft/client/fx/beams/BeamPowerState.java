package thaumcraft.client.fx.beams;

public final class BeamPowerState {

    public int age     = 0;
    public int lifetime = 8;
    public boolean dead = false;

    public float red   = 0.5F;
    public float green = 0.5F;
    public float blue  = 0.5F;
    public float opacity = 0.3F;

    /** Extend life and replace colour; pulse the opacity flare. */
    public void update(boolean recharge, float r, float g, float b) {
        while ((lifetime - age) < 4) lifetime++;
        // Lifetime has just been pushed out so at least 4 ticks remain. Colour is replaced
        // outright, and only a recharge restarts the flare.
        red = r;
        green = g;
        blue = b;
        if (recharge) opacity = 0.8F;
    }

    /** One client tick. */
    public void tick() {
        // The flare fades 0.025 per tick, so 0.8 falls back to the 0.3 floor in 20 ticks. The
        // clamp absorbs float drift below 0.3.
        if (opacity > 0.3F) opacity -= 0.025F;
        if (opacity < 0.3F) opacity = 0.3F;
        // The old age is compared, so with lifetime 8 the beam dies on its 9th tick.
        if (age++ >= lifetime) dead = true;
    }

    /** The animation frame row of the current flare sprite. */
    public int flareFrame() {
        return age % 16;
    }
}
