package thaumcraft.common.tiles;

import java.util.List;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * The bonus aspects a research table draws from its surroundings. Every little while the table
 * looks around (light and sky above it, its height in the world, and a random sample of blocks
 * nearby) and tops each aspect the surroundings offer up to the number of sources found, at most
 * MAX_BONUS. Researchers spend bonus points when their own pool runs out (ResearchKnowledge), and
 * the table's menu shows and syncs bonusAspects.
 */
public final class ResearchTableBonus {
    /** Most bonus points of one aspect the surroundings can stock. */
    public static final int MAX_BONUS = 4;
    /** Shortest wait, in ticks, between two looks around; a random extra of up to as much again. */
    private static final int RECHECK_TICKS = 100;
    /** Blocks sampled per look. */
    private static final int SAMPLES = 40;
    /** Horizontal and vertical reach of the sample around the table. */
    private static final int REACH = 8;
    private static final int REACH_Y = 4;
    /** Light above the table from which a sunlit table counts as bright, and below which as dark. */
    private static final int BRIGHT = 12;
    private static final int DARK = 4;

    /** The stock of bonus points, shared with the open menu. */
    public final AspectList bonusAspects = new AspectList();
    private int cooldown;

    /** A block special to the table: its value says which shard or how many thoughts it holds. */
    public enum Block {
        OTHER, CRYSTAL, ORE, BOOKSHELF, BRAIN_JAR
    }

    /** What an ordinary block is made of, as far as the bonus cares. */
    public enum Material {
        OTHER, FIRE, LAVA, GROUND, WATER, PISTON, CIRCUITS
    }

    /**
     * One sampled block: its special kind with a value (a crystal cluster's variant 0-6, a shard
     * ore's variant plus one, 1 for a brain jar) and its material.
     */
    public record Sample(Block block, int value, Material material) {
    }

    /** The world around the table, as ResearchTableEnvironment reads it. */
    public interface Environment {
        boolean daytime();

        /** Light level one block above the table. */
        int lightAbove();

        boolean skyAbove();

        int y();

        int minY();

        int maxY();

        /** A random value in [0, bound). */
        int nextInt(int bound);

        /** The block at this offset from the table. */
        Sample sample(int dx, int dy, int dz);
    }

    /**
     * One server tick of the table; looks around when the wait is over. Returns true when the
     * stock grew.
     */
    public boolean tick(Environment environment) {
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        cooldown = RECHECK_TICKS + environment.nextInt(RECHECK_TICKS);
        return recalculate(environment);
    }

    /**
     * Looks around once and raises each offered aspect to min(sources found, MAX_BONUS); stock
     * already above that is kept. Returns true when anything was raised.
     */
    public boolean recalculate(Environment environment) {
        AspectList offered = survey(environment);
        boolean raised = false;
        for (Aspect aspect : offered.getAspects()) {
            int target = Math.min(MAX_BONUS, offered.getAmount(aspect));
            if (bonusAspects.getAmount(aspect) < target) {
                bonusAspects.merge(aspect, target);
                raised = true;
            }
        }
        return raised;
    }

    /**
     * Counts sources per aspect: sunlight gives lux and night sky or a dark room tenebrae; the
     * upper part of the world gives aer and the depths terra; crystal clusters and shard ores give
     * their primal (the balanced variant a random one), bookshelves and brain jars cognitio; fire
     * and lava ignis, soil terra, water aqua, pistons machina and redstone parts potentia.
     */
    private static AspectList survey(Environment environment) {
        AspectList offered = new AspectList();
        if (environment.skyAbove()) {
            if (environment.daytime() && environment.lightAbove() >= BRIGHT) offered.add(Aspect.LIGHT, 1);
            else if (!environment.daytime()) offered.add(Aspect.DARKNESS, 1);
        } else if (environment.lightAbove() <= DARK) {
            offered.add(Aspect.DARKNESS, 1);
        }
        int height = environment.maxY() - environment.minY();
        if (height > 0) {
            float level = (environment.y() - environment.minY()) / (float) height;
            if (level >= 0.6F) offered.add(Aspect.AIR, 1);
            else if (level <= 0.25F) offered.add(Aspect.EARTH, 1);
        }
        List<Aspect> primals = Aspect.getPrimalAspects();
        for (int i = 0; i < SAMPLES; i++) {
            Sample sample = environment.sample(environment.nextInt(2 * REACH + 1) - REACH,
                    environment.nextInt(2 * REACH_Y + 1) - REACH_Y, environment.nextInt(2 * REACH + 1) - REACH);
            if (sample == null) continue;
            switch (sample.block()) {
                case CRYSTAL -> offered.add(primal(primals, sample.value(), environment), 1);
                case ORE -> offered.add(primal(primals, sample.value() - 1, environment), 1);
                case BOOKSHELF -> offered.add(Aspect.MIND, 1);
                case BRAIN_JAR -> offered.add(Aspect.MIND, Math.max(1, sample.value()));
                case OTHER -> {
                    Aspect aspect = switch (sample.material()) {
                        case FIRE, LAVA -> Aspect.FIRE;
                        case GROUND -> Aspect.EARTH;
                        case WATER -> Aspect.WATER;
                        case PISTON -> Aspect.MECHANISM;
                        case CIRCUITS -> Aspect.ENERGY;
                        case OTHER -> null;
                    };
                    if (aspect != null) offered.add(aspect, 1);
                }
            }
        }
        return offered;
    }

    /** The primal of a shard variant (0-5 in primal order); any other variant is balanced. */
    private static Aspect primal(List<Aspect> primals, int variant, Environment environment) {
        return variant >= 0 && variant < primals.size() ? primals.get(variant) : primals.get(environment.nextInt(primals.size()));
    }
}
