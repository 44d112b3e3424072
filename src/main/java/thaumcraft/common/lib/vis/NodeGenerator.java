package thaumcraft.common.lib.vis;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.nodes.NodeModifier;
import thaumcraft.api.nodes.NodeType;

/**
 * Rolls a new aura node: its kind, its modifier and its aspects. The biome decides how strong
 * nodes are (its aura, see BiomeAura) and adds its own aspect; the blocks around the spot add
 * theirs (water aqua, lava ignis, stone terra, leaves aer); a few random primals fill the rest.
 * Nodes in silverwood trees are pure and order-minded, eerie ones dark; elsewhere one node in
 * specialRarity is of a special kind.
 */
public final class NodeGenerator {
    /** Special-kind rarity used where the caller gives none (the worldgen default). */
    public static final int DEFAULT_SPECIAL_RARITY = 18;
    /** Blocks of one kind among the 1331 around the spot from which they lend their aspect. */
    private static final int WATER_NEEDED = 100;
    private static final int LAVA_NEEDED = 1;
    private static final int STONE_NEEDED = 500;
    private static final int LEAVES_NEEDED = 100;

    private NodeGenerator() {
    }

    /** A rolled node. The modifier is null for an ordinary node. */
    public record Generated(NodeType type, NodeModifier modifier, AspectList aspects) {
    }

    /** Rolls a node with the default special-kind rarity. */
    public static Generated generate(Random random, int aura, Supplier<Aspect> biomeAspect, int water, int lava,
            int stone, int trees, boolean silverwood, boolean eerie, boolean small) {
        return generate(random, aura, biomeAspect, water, lava, stone, trees, silverwood, eerie, small,
                DEFAULT_SPECIAL_RARITY);
    }

    /**
     * Rolls a node. aura is the biome's strength (about 50 to 140); the ambient counts are blocks
     * of each kind in the 11×11×11 cube around the spot; small nodes are a third as strong and
     * never bright. The total vis is aura/2 plus up to as much again at random, scaled by the
     * modifier, and shared out with the larger part to the first aspect chosen.
     */
    public static Generated generate(Random random, int aura, Supplier<Aspect> biomeAspect, int water, int lava,
            int stone, int trees, boolean silverwood, boolean eerie, boolean small, int specialRarity) {
        NodeType type = type(random, silverwood, eerie, specialRarity);
        NodeModifier modifier = modifier(random, small);

        int strength = Math.max(2, aura / 2 + random.nextInt(Math.max(1, aura / 2)));
        if (small) strength = Math.max(2, strength / 3);
        strength = Math.max(2, Math.round(strength * factor(modifier)));

        List<Aspect> chosen = new ArrayList<>();
        if (silverwood) choose(chosen, Aspect.ORDER);
        if (eerie) choose(chosen, Aspect.ENTROPY);
        choose(chosen, biomeAspect.get());
        if (water >= WATER_NEEDED) choose(chosen, Aspect.WATER);
        if (lava >= LAVA_NEEDED) choose(chosen, Aspect.FIRE);
        if (stone >= STONE_NEEDED) choose(chosen, Aspect.EARTH);
        if (trees >= LEAVES_NEEDED) choose(chosen, Aspect.AIR);
        List<Aspect> primals = Aspect.getPrimalAspects();
        int extra = 1 + random.nextInt(2);
        for (int i = 0; i < extra; i++) choose(chosen, primals.get(random.nextInt(primals.size())));

        AspectList aspects = new AspectList();
        int left = strength;
        for (int i = 0; i < chosen.size(); i++) {
            // The first aspect gets half of what is left, later ones a random share of it; the
            // last one takes the rest. Each gets at least one point.
            int share = i == chosen.size() - 1 ? left
                    : i == 0 ? left / 2 : 1 + random.nextInt(Math.max(1, left / 2));
            share = Math.max(1, Math.min(share, left - (chosen.size() - 1 - i)));
            aspects.add(chosen.get(i), share);
            left -= share;
            if (left <= 0) break;
        }
        return new Generated(type, modifier, aspects);
    }

    /** Adds the aspect unless it is null or already chosen. */
    private static void choose(List<Aspect> chosen, Aspect aspect) {
        if (aspect != null && !chosen.contains(aspect)) chosen.add(aspect);
    }

    private static NodeType type(Random random, boolean silverwood, boolean eerie, int specialRarity) {
        if (silverwood) return NodeType.PURE;
        if (eerie) return NodeType.DARK;
        if (specialRarity > 0 && random.nextInt(specialRarity) == 0) {
            return switch (random.nextInt(10)) {
                case 0, 1, 2, 3 -> NodeType.UNSTABLE;
                case 4, 5 -> NodeType.HUNGRY;
                case 6, 7 -> NodeType.PURE;
                case 8 -> NodeType.DARK;
                default -> NodeType.TAINTED;
            };
        }
        return NodeType.NORMAL;
    }

    /**
     * Most nodes have no modifier; one in eight is bright (never a small one), one in five pale
     * and one in ten fading. Small nodes are at least pale.
     */
    private static NodeModifier modifier(Random random, boolean small) {
        int roll = random.nextInt(40);
        if (roll < 5 && !small) return NodeModifier.BRIGHT;
        if (roll < 13) return NodeModifier.PALE;
        if (roll < 17) return NodeModifier.FADING;
        return small ? NodeModifier.PALE : null;
    }

    private static float factor(NodeModifier modifier) {
        if (modifier == null) return 1.0F;
        return switch (modifier) {
            case BRIGHT -> 1.5F;
            case PALE -> 0.7F;
            case FADING -> 0.5F;
        };
    }
}
