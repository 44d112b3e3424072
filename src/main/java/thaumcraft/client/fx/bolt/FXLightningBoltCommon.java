package thaumcraft.client.fx.bolt;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.multiplayer.ClientLevel;

import thaumcraft.client.fx.WRVector3;

/**
 * The shape and life of one lightning bolt, drawn by {@code NodeBoltParticle}. The bolt starts as
 * one straight line from the source to the target; {@link #defaultFractal()} breaks it into a
 * jagged path with side branches, and {@link #finalizeBolt()} turns the paths into numbered
 * {@link Segment}s with the joint data the renderer needs. Everything random comes from the seed,
 * so two bolts built from one seed (the renderer's two passes) are identical.
 *
 * <p>The bolt grows: its age starts below zero and the renderer shows segments up to a number
 * that rises with age, reaching the whole main path at age 0; from then on it fades until
 * {@link #particleMaxAge}.
 */
public class FXLightningBoltCommon {
    /** Drawing style chosen by the caller (colour set); the bolt keeps it with its shape. */
    public int type;
    /** Age in ticks; negative while the bolt is still growing toward its target. */
    public int particleAge;
    /** Age at which the bolt is gone. */
    public int particleMaxAge;
    /** Straight-line distance from source to target. */
    public float length;
    /** Number of segments in the main path, which the renderer's growth is measured in. */
    public int numsegments0;
    /** All segments, filled by {@link #finalizeBolt()}. */
    public List<Segment> segments = new ArrayList<>();

    private final Random rand;
    private final float multi;
    private final List<Branch> branches = new ArrayList<>();

    /**
     * @param seed     seed of every random choice in the shape
     * @param duration ticks the grown bolt lasts
     * @param multi    jaggedness: the side-to-side offsets scale with it (4 is the usual value)
     * @param speed    growth speed: at 5 the bolt takes length x 3 ticks to reach its target,
     *                 exactly the renderer's growth window; higher values start it further grown
     */
    public FXLightningBoltCommon(ClientLevel level, double x, double y, double z, double tx, double ty, double tz,
                                 long seed, int duration, float multi, int speed) {
        this.rand = new Random(seed);
        this.multi = multi;
        WRVector3 start = new WRVector3(x, y, z);
        WRVector3 end = new WRVector3(tx, ty, tz);
        this.length = end.copy().sub(start).length();
        this.particleMaxAge = duration;
        this.particleAge = -(int) (length * 15.0F / Math.max(1, speed));
        Branch main = new Branch(1.0F, 0);
        main.points.add(start);
        main.points.add(end);
        branches.add(main);
    }

    /**
     * Five halving passes with shrinking offsets; the first four may grow side branches at ever
     * wider angles, the last only roughens the line.
     */
    public void defaultFractal() {
        float base = length * multi / 40.0F;
        fractal(2, base, 0.6F, 0.25F, 45.0F);
        fractal(2, base * 0.6F, 0.5F, 0.2F, 50.0F);
        fractal(2, base * 0.4F, 0.4F, 0.15F, 55.0F);
        fractal(2, base * 0.25F, 0.3F, 0.1F, 60.0F);
        fractal(2, base * 0.15F, 0.0F, 0.0F, 0.0F);
    }

    /**
     * Splits every piece of every path into {@code splits} parts, moving each new point sideways
     * by up to {@code amount} (less on fainter branches); each new point may, with
     * {@code splitChance}, start a branch of {@code splitLength} x bolt length turned up to
     * {@code splitAngle} degrees off the path. The path ends never move.
     */
    public void fractal(int splits, float amount, float splitChance, float splitLength, float splitAngle) {
        List<Branch> grown = new ArrayList<>();
        for (Branch branch : branches) {
            List<WRVector3> points = new ArrayList<>();
            points.add(branch.points.getFirst());
            for (int i = 0; i + 1 < branch.points.size(); i++) {
                WRVector3 a = branch.points.get(i);
                WRVector3 b = branch.points.get(i + 1);
                WRVector3 step = b.copy().sub(a);
                for (int k = 1; k < splits; k++) {
                    WRVector3 point = a.copy().add(step.copy().scale((float) k / splits))
                            .add(sideways(step).scale(amount * branch.light * (rand.nextFloat() * 2.0F - 1.0F)));
                    points.add(point);
                    if (splitLength > 0.0F && branch.light > 0.3F && rand.nextFloat() < splitChance) {
                        Branch side = new Branch(branch.light * 0.7F, branch.start * splits + points.size() - 1);
                        side.points.add(point);
                        side.points.add(point.copy().add(turned(step, splitAngle).normalize().scale(length * splitLength)));
                        grown.add(side);
                    }
                }
                points.add(b);
            }
            branch.points = points;
            branch.start *= splits;
        }
        branches.addAll(grown);
    }

    /** A random unit vector square to the direction. */
    private WRVector3 sideways(WRVector3 direction) {
        WRVector3 d = direction.copy().normalize();
        WRVector3 r = new WRVector3(rand.nextFloat() - 0.5F, rand.nextFloat() - 0.5F, rand.nextFloat() - 0.5F);
        return r.sub(d.scale((float) r.dotProduct(d))).normalize();
    }

    /** The direction turned by a random angle of up to {@code degrees} toward a random side. */
    private WRVector3 turned(WRVector3 direction, float degrees) {
        double angle = Math.toRadians(degrees * rand.nextFloat());
        WRVector3 d = direction.copy().normalize();
        return d.scale((float) Math.cos(angle)).add(sideways(direction).scale((float) Math.sin(angle)));
    }

    /**
     * Builds the segments: numbered along each path from where the path leaves its parent,
     * linked to their neighbours, with the joint directions and the factors that keep the drawn
     * width even round bends.
     */
    public void finalizeBolt() {
        segments.clear();
        for (Branch branch : branches) {
            Segment prev = null;
            for (int i = 0; i + 1 < branch.points.size(); i++) {
                Segment segment = new Segment(branch.points.get(i), branch.points.get(i + 1), branch.light, branch.start + i);
                segment.prev = prev;
                if (prev != null) prev.next = segment;
                segments.add(segment);
                prev = segment;
            }
        }
        numsegments0 = branches.getFirst().points.size() - 1;
        for (Segment segment : segments) segment.joints();
    }

    /** Advances the bolt one tick. */
    public void onUpdate() {
        particleAge++;
    }

    /** One path of the bolt: the main path or a side branch. */
    private static final class Branch {
        List<WRVector3> points = new ArrayList<>();
        final float light;
        /** Segment number at which this path leaves its parent, in the current resolution. */
        int start;

        Branch(float light, int start) {
            this.light = light;
            this.start = start;
        }
    }

    /** One end of a segment. */
    public static class BoltPoint {
        public WRVector3 point;

        public BoltPoint(WRVector3 point) {
            this.point = point;
        }
    }

    /** One straight piece of the bolt. */
    public static class Segment {
        public BoltPoint startpoint;
        public BoltPoint endpoint;
        /** End minus start. */
        public WRVector3 diff;
        /** Unit direction of the joint with the previous segment (this one's own at a path start). */
        public WRVector3 prevdiff;
        /** Unit direction of the joint with the next segment (this one's own at a path end). */
        public WRVector3 nextdiff;
        /**
         * Cosine of half the bend at the start joint, the sine of the angle between this segment
         * and the joint's cut; the renderer divides the width by it so both sides meet.
         */
        public float sinprev;
        /** The same for the end joint. */
        public float sinnext;
        /** Brightness, 1 on the main path and fainter on branches; also widens the drawn segment. */
        public float light;
        /** Position along the bolt, counted from the source; the renderer reveals by it. */
        public int segmentno;
        /** Neighbours on the same path, null at the ends. */
        public Segment prev;
        public Segment next;

        public Segment(WRVector3 start, WRVector3 end, float light, int segmentno) {
            this.startpoint = new BoltPoint(start);
            this.endpoint = new BoltPoint(end);
            this.diff = end.copy().sub(start);
            this.light = light;
            this.segmentno = segmentno;
        }

        void joints() {
            WRVector3 own = diff.copy().normalize();
            prevdiff = prev == null ? own.copy() : prev.diff.copy().normalize().add(own).normalize();
            nextdiff = next == null ? own.copy() : next.diff.copy().normalize().add(own).normalize();
            sinprev = cut(prevdiff, own);
            sinnext = cut(nextdiff, own);
        }

        /** cos of the angle between joint and segment, kept off zero for hairpin bends. */
        private static float cut(WRVector3 joint, WRVector3 own) {
            return Math.max(0.1F, (float) Math.cos(WRVector3.angle(joint, own)));
        }
    }
}
