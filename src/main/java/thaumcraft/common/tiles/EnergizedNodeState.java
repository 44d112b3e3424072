package thaumcraft.common.tiles;

import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.nodes.NodeModifier;
import thaumcraft.api.nodes.NodeType;
import thaumcraft.common.lib.research.ResearchManager;

/**
 * The vis an energized node hands to the vis network. Its aura is turned once into a base amount
 * of each primal (visBase); vis holds what is left of it this cycle, machines and relays draw from
 * vis, and every cycle the node tops vis up to the base again.
 */
public final class EnergizedNodeState {
    /**
     * Ticks between two refills of vis: one, so the base is what the node gives per tick and a
     * charge relay's 5 per tick keeps a wand filling steadily.
     */
    public static final int CYCLE = 1;
    /** Aura points per point of primal vis per cycle. */
    private static final int AURA_PER_VIS = 4;
    /** Network range of a node without modifier; bright nodes reach further, weak ones less. */
    private static final int BASE_RANGE = 8;
    /** Save key of the base list. */
    private static final String BASE_KEY = "VisBase";

    /** Vis left to draw this cycle, per primal. */
    public AspectList vis = new AspectList();
    /** Vis the node gives per cycle, per primal. */
    public final AspectList visBase = new AspectList();
    private int cycle;
    /** Modifier seen at the last setup or tick; it decides the range. */
    private NodeModifier modifier;

    /**
     * Works out the base from the node's aura: every aspect is reduced to its primals, and each
     * primal gives a quarter of its aura points as vis per cycle, scaled by the modifier (bright
     * 1.5, pale 0.75, fading 0.5), plus a random 0 or 1; an unstable node's base swings by up to
     * half either way. Vis starts full.
     */
    public void setup(AspectList aspects, NodeType type, NodeModifier modifier, Random random) {
        this.modifier = modifier;
        visBase.aspects.clear();
        AspectList primals = ResearchManager.reduceToPrimals(aspects);
        for (Aspect primal : primals.getAspects()) {
            int aura = primals.getAmount(primal);
            if (aura <= 0) continue;
            int amount = Math.round(aura * factor(modifier) / AURA_PER_VIS) + random.nextInt(2);
            if (type == NodeType.UNSTABLE) amount += random.nextInt(amount + 1) - amount / 2;
            if (amount > 0) visBase.add(primal, amount);
        }
        vis = visBase.copy();
        cycle = 0;
    }

    /**
     * One server tick. A node with aura but no base yet is set up first. Every CYCLE ticks vis is
     * filled back up to the base (an unstable node refills only every other cycle on average).
     * The callback runs when vis or the base changed, so clients see it.
     */
    public void tick(AspectList aura, NodeType type, NodeModifier modifier, Random random, Runnable changed) {
        this.modifier = modifier;
        if (visBase.size() == 0 && aura.size() > 0) {
            setup(aura, type, modifier, random);
            changed.run();
            return;
        }
        if (++cycle < CYCLE) return;
        cycle = 0;
        if (type == NodeType.UNSTABLE && random.nextInt(2) == 0) return;
        boolean refilled = false;
        for (Aspect aspect : visBase.getAspects()) {
            if (vis.getAmount(aspect) < visBase.getAmount(aspect)) {
                vis.aspects.put(aspect, visBase.getAmount(aspect));
                refilled = true;
            }
        }
        if (refilled) changed.run();
    }

    /** Takes up to the amount of the aspect from this cycle's vis; returns what was given. */
    public int consumeVis(Aspect aspect, int amount) {
        int given = Math.max(0, Math.min(amount, vis.getAmount(aspect)));
        if (given > 0) vis.reduce(aspect, given);
        return given;
    }

    /** Distance in blocks over which relays and machines link to this node. */
    public int getRange() {
        if (modifier == null) return BASE_RANGE;
        return switch (modifier) {
            case BRIGHT -> BASE_RANGE + 2;
            case PALE -> BASE_RANGE - 2;
            case FADING -> BASE_RANGE - 4;
        };
    }

    /**
     * Saves the base as its own list under "VisBase", so it does not collide with the aura list
     * the entity saves under the usual "Aspects" key.
     */
    public void writeVisBase(CompoundTag tag) {
        CompoundTag scratch = new CompoundTag();
        visBase.writeToNBT(scratch);
        tag.put(BASE_KEY, scratch.getList("Aspects", Tag.TAG_COMPOUND));
    }

    /** Loads the base written by writeVisBase; a loaded node starts its cycle with full vis. */
    public void readVisBase(CompoundTag tag) {
        CompoundTag scratch = new CompoundTag();
        scratch.put("Aspects", tag.getList(BASE_KEY, Tag.TAG_COMPOUND));
        visBase.readFromNBT(scratch);
        vis = visBase.copy();
    }

    private static float factor(NodeModifier modifier) {
        if (modifier == null) return 1.0F;
        return switch (modifier) {
            case BRIGHT -> 1.5F;
            case PALE -> 0.75F;
            case FADING -> 0.5F;
        };
    }
}
