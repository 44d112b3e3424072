package thaumcraft.common.tiles.essentia;

import net.minecraft.core.Direction;

import thaumcraft.api.aspects.Aspect;

/**
 * The special essentia tubes, each a TubeState with one rule changed: the filtered tube, the
 * one-way tube, the restricted tube and the valve.
 */
public final class TubeVariants {
    private TubeVariants() {
    }

    /**
     * A filtered tube: labeled with an aspect, it carries only that aspect and passes on only
     * suction for it (or for any aspect), asking for its own aspect in turn. Without a label it is
     * a plain tube.
     */
    public static class Filter extends TubeState {
        public Aspect aspectFilter;

        @Override
        protected boolean passes(Aspect type) {
            return aspectFilter == null || type == null || type == aspectFilter;
        }

        @Override
        protected Aspect passType(Aspect type) {
            return aspectFilter != null ? aspectFilter : type;
        }

        @Override
        protected boolean accepts(Aspect type) {
            return aspectFilter == null || type == aspectFilter;
        }
    }

    /**
     * A one-way tube: essentia comes in only by its facing side and leaves only by the opposite
     * one, so it takes suction only from behind and shows it only in front.
     */
    public static class Oneway extends TubeState {
        @Override
        public boolean canInputFrom(Direction face) {
            return face == facing && super.canInputFrom(face);
        }

        @Override
        public boolean canOutputTo(Direction face) {
            return face == facing.getOpposite() && super.canOutputTo(face);
        }
    }

    /** A restricted tube: passes on only half the suction it gets, instead of one less. */
    public static class Restrict extends TubeState {
        @Override
        protected int passSuction(int neighbourSuction) {
            return neighbourSuction / 2;
        }
    }

    /**
     * A valve: a tube that can be shut. Shut, nothing goes in or out and its suction drops to 0;
     * it still connects, so the line stays drawn. A player opens and shuts it by hand, and a
     * redstone signal shuts it when it comes and opens it when it goes.
     */
    public static class Valve extends TubeState {
        /** Degrees of handle turn per client tick while opening or shutting. */
        private static final float TURN = 20.0F;
        /** Handle turn of a fully shut valve. */
        private static final float SHUT = 360.0F;

        public boolean allowFlow = true;
        /** Whether the valve was powered last tick; saved, so a reload is no power edge. */
        public boolean wasPoweredLastTick;
        /** Handle turn for the renderer: 0 open, 360 shut. */
        public float rotation;

        /** The tube host plus what a valve needs for redstone. */
        public interface PowerHost extends TubeState.Host {
            boolean powered();

            void squeek();

            /** Sends the new open state to clients. */
            void sync();
        }

        /** Follows a change in redstone power (shut on, open off), then runs as a tube. */
        public void serverTick(PowerHost host) {
            boolean powered = host.powered();
            if (powered != wasPoweredLastTick) {
                wasPoweredLastTick = powered;
                allowFlow = !powered;
                host.squeek();
                host.sync();
            }
            super.serverTick(host);
        }

        /** Turns the handle towards open or shut. */
        public void clientTick() {
            if (allowFlow) rotation = Math.max(0.0F, rotation - TURN);
            else rotation = Math.min(SHUT, rotation + TURN);
        }

        @Override
        public boolean canInputFrom(Direction face) {
            return allowFlow && super.canInputFrom(face);
        }

        @Override
        public boolean canOutputTo(Direction face) {
            return allowFlow && super.canOutputTo(face);
        }
    }
}
