package thaumcraft.common.lib.vis;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.nodes.NodeModifier;
import thaumcraft.api.nodes.NodeType;

/**
 * Everything about an aura node apart from its block: the vis it holds (aspects) and the most it
 * can hold (aspectsBase), its modifier, and its timers. AuraNodeEntity ticks it and saves it;
 * NodePredation, NodeWorldEffects, the stabilizers, wands and pedestals change it directly.
 *
 * <p>A node slowly refills: every regeneration ticks one point of a random aspect below its base
 * comes back. A node that was robbed waits before refilling. An aspect drained to nothing fades:
 * every DECAY_TICKS ticks it loses a point of base, and when a node's last aspect is gone the node
 * is destroyed. A stabilizer below (lock 1, advanced lock 2) stops the fading but slows the refill.
 */
public final class NodeReservoir {
    /** Ticks between two refill points of a node without modifier or lock. */
    public static final int BASE_REGENERATION = 600;
    /** Ticks between two fading steps of an empty aspect. */
    public static final int DECAY_TICKS = 1200;
    /** Refill slows by this factor under a stabilizer (lock 1) and an advanced one (lock 2). */
    private static final int LOCK_SLOWDOWN = 2;
    private static final int ADVANCED_LOCK_SLOWDOWN = 20;
    /** Real milliseconds per game tick, for catching up on time spent unloaded. */
    private static final long MILLIS_PER_TICK = 50L;
    /** Vis in a wand per point drawn from a node, in centivis. */
    private static final int CENTIVIS_PER_POINT = 100;
    /** Most points of one aspect a scan of the node gives. */
    private static final int SCAN_CAP = 4;

    /** Vis held now. */
    public AspectList aspects = new AspectList();
    /** The most vis of each aspect the node holds. */
    public AspectList aspectsBase = new AspectList();
    /** Null for an ordinary node. */
    public NodeModifier modifier;
    /** Ticks between refill points; -1 means "work it out again" (after a lock or modifier change). */
    public int regeneration = -1;
    /** Ticks the node has run; drives every periodic rule. */
    public int count;
    /** Stabilizer below: 0 none, 1 stabilizer, 2 advanced stabilizer. */
    public int lock;
    /** Ticks a robbed node still waits before refilling. */
    public int wait;
    /** Real time (millis) of the last refill check; saved, so a reloaded node can catch up. */
    public long lastActive;
    /** Set on load when the node was active before; the next check catches up on the time away. */
    public boolean catchUp;
    /** Set when the node faded away; the entity then removes its block. */
    public boolean destroyed;
    private final Random random;

    public NodeReservoir(Random random) {
        this.random = random;
    }

    /** Gives the node these aspects, both as its vis and as its base. */
    public void setAspects(AspectList list) {
        aspects = list.copy();
        aspectsBase = list.copy();
    }

    public AspectList getAspects() {
        return aspects;
    }

    public int getNodeVisBase(Aspect aspect) {
        return aspectsBase.getAmount(aspect);
    }

    /**
     * Sets the base of an aspect. A base of 0 or less removes the aspect from the node; vis above
     * a lowered base is cut down to it.
     */
    public void setNodeVisBase(Aspect aspect, short amount) {
        if (aspect == null) return;
        if (amount <= 0) {
            aspectsBase.remove(aspect);
            aspects.remove(aspect);
            return;
        }
        aspectsBase.aspects.put(aspect, (int) amount);
        if (aspects.getAmount(aspect) > amount) aspects.aspects.put(aspect, (int) amount);
    }

    /** Takes exactly the amount of the aspect, or nothing when less is held; the entry stays at 0. */
    public boolean takeFromContainer(Aspect aspect, int amount) {
        if (aspect == null || amount < 0 || aspects.getAmount(aspect) < amount) return false;
        aspects.reduce(aspect, amount);
        return true;
    }

    /** Adds vis of the aspect; callers check the base first where it matters. */
    public void addToContainer(Aspect aspect, int amount) {
        aspects.add(aspect, amount);
    }

    /**
     * One server tick of refilling and fading, with the real time now. Catches up after a reload;
     * every DECAY_TICKS ticks each aspect at 0 fades by a point of base (not under a stabilizer),
     * the node being destroyed with its last aspect; a robbed node then only counts down its
     * wait; otherwise every regeneration ticks one random aspect below its base gains a point.
     * Returns true when the vis changed, so the entity syncs.
     */
    public boolean recharge(long now) {
        if (regeneration < 0) regeneration = regenerationFor(modifier, lock);
        boolean changed = false;
        if (catchUp) {
            catchUp = false;
            if (lastActive > 0 && now > lastActive && regeneration > 0) {
                long points = (now - lastActive) / MILLIS_PER_TICK / regeneration;
                for (long i = 0; i < points && refillOne(); i++) changed = true;
            }
        }
        lastActive = now;
        if (count % DECAY_TICKS == 0 && lock == 0) changed |= fade();
        if (destroyed) return true;
        if (wait > 0) {
            wait--;
            return changed;
        }
        if (regeneration > 0 && count % regeneration == 0) changed |= refillOne();
        return changed;
    }

    /**
     * Lets the wand draw from the node for one tap: a random primal the node holds more of than it
     * must keep (1 with preserve, else 0) and that the wand (its vis tag with this capacity in
     * centivis) has room for. Up to tap points move, each 100 centivis. Returns the aspect drawn,
     * or null when none could be.
     */
    public Aspect charge(CompoundTag wand, int capacity, int tap, boolean preserve) {
        int keep = preserve ? 1 : 0;
        List<Aspect> candidates = new ArrayList<>();
        for (Aspect aspect : aspects.getAspects()) {
            if (aspect.isPrimal() && aspects.getAmount(aspect) > keep
                    && capacity - VisStorage.getVis(wand, aspect) > 0) candidates.add(aspect);
        }
        if (candidates.isEmpty()) return null;
        Aspect aspect = candidates.get(random.nextInt(candidates.size()));
        int room = capacity - VisStorage.getVis(wand, aspect);
        int points = Math.min(Math.max(1, tap), aspects.getAmount(aspect) - keep);
        points = Math.min(points, (room + CENTIVIS_PER_POINT - 1) / CENTIVIS_PER_POINT);
        VisStorage.addRealVis(wand, aspect, points * CENTIVIS_PER_POINT, true, capacity);
        aspects.reduce(aspect, points);
        return aspect;
    }

    /**
     * What a thaumometer learns from the node: each aspect it holds some of, at most SCAN_CAP
     * points however much vis the node holds, and a point of the aspect its kind stands for:
     * exchange for unstable nodes, void for dark ones, poison for tainted ones, motion for hungry
     * ones and order for pure ones.
     */
    public AspectList scanAspects(NodeType type) {
        AspectList scan = new AspectList();
        for (Aspect aspect : aspects.getAspects()) {
            if (aspects.getAmount(aspect) > 0) scan.add(aspect, Math.min(SCAN_CAP, aspects.getAmount(aspect)));
        }
        Aspect kind = switch (type == null ? NodeType.NORMAL : type) {
            case UNSTABLE -> Aspect.EXCHANGE;
            case DARK -> Aspect.VOID;
            case TAINTED -> Aspect.POISON;
            case HUNGRY -> Aspect.MOTION;
            case PURE -> Aspect.ORDER;
            case NORMAL -> null;
        };
        if (kind != null) scan.add(kind, 1);
        return scan;
    }

    /**
     * Refill interval for a modifier and lock: 600 ticks plain, 400 bright, 900 pale, never for a
     * fading node; twice as long under a stabilizer and twenty times under an advanced one.
     */
    private static int regenerationFor(NodeModifier modifier, int lock) {
        int ticks = modifier == null ? BASE_REGENERATION : switch (modifier) {
            case BRIGHT -> BASE_REGENERATION * 2 / 3;
            case PALE -> BASE_REGENERATION * 3 / 2;
            case FADING -> 0;
        };
        if (lock == 1) ticks *= LOCK_SLOWDOWN;
        else if (lock >= 2) ticks *= ADVANCED_LOCK_SLOWDOWN;
        return ticks;
    }

    /** Adds a point to one random aspect below its base; false when all are full. */
    private boolean refillOne() {
        List<Aspect> low = new ArrayList<>();
        for (Aspect aspect : aspectsBase.getAspects()) {
            if (aspects.getAmount(aspect) < aspectsBase.getAmount(aspect)) low.add(aspect);
        }
        if (low.isEmpty()) return false;
        aspects.add(low.get(random.nextInt(low.size())), 1);
        return true;
    }

    /** Empty aspects lose a point of base; the node is destroyed when no aspect is left. */
    private boolean fade() {
        boolean changed = false;
        for (Aspect aspect : aspectsBase.getAspects()) {
            if (aspects.getAmount(aspect) > 0) continue;
            int base = aspectsBase.getAmount(aspect) - 1;
            if (base > 0) {
                aspectsBase.aspects.put(aspect, base);
            } else {
                aspectsBase.remove(aspect);
                aspects.remove(aspect);
            }
            changed = true;
        }
        if (aspectsBase.size() == 0 && aspects.visSize() <= 0) destroyed = true;
        return changed;
    }
}
