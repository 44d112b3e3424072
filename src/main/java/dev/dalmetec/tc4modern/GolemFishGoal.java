/*
 * Fishing behaviour for a golem whose core is 11. `canUse` picks a random water cell near home,
 * throws a bobber entity and records a bite chance from the water around it. While the goal runs,
 * `tick` rolls that chance every tick. A bite calls `result` and `roll` to build one or two
 * stacks, optionally smelts and ignites them, and tosses them toward the golem. Clearing the
 * target and the bobber then ends the goal until the next cast. The static counters are shared by
 * all instances and read by the audit.
 */
package dev.dalmetec.tc4modern;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * Golem fishing. Finds open water near home, throws a bobber entity and rolls
 * for a bite every tick; a bite yields junk, treasure or fish. More open,
 * exposed and deeper water raises the odds of a bite and of treasure.
 */
final class GolemFishGoal extends Goal {
    final StrawGolem g;
    /**
     * Base per-tick bite chance for the current target; the golem material's strength adds to it
     * in `tick`.
     */
    float quality;
    /**
     * Ticks left before giving up on the current cast. `stop` sets it to -1 so `canUse` is not
     * blocked by a positive leftover.
     */
    int count;
    BlockPos target;
    GolemBobber bobber;
    /**
     * Running totals across every golem, never reset here, so callers compare them against
     * minimums.
     */
    static int casts;
    static int catches;

    GolemFishGoal(StrawGolem golem) {
        g = golem;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * Fishing needs both core 11 and the golem's working state.
     */
    boolean active() {
        return g.core() == 11 && g.working();
    }

    boolean water(BlockPos pos) {
        return g.level().getFluidState(pos).is(FluidTags.WATER);
    }

    /**
     * Adds `open` for each horizontal neighbour that is water with an empty block above, plus
     * `sky` if that block sees the sky, plus `deep` for each of the three blocks below it that is
     * water. The largest value is 4 × (open + sky + 3 × deep).
     */
    float quality(BlockPos pos, float open, float sky, float deep) {
        float quality = 0;

        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos offset = pos.relative(dir);
            if (water(offset) && g.level().isEmptyBlock(offset.above())) {
                quality += open;

                if (g.level().canSeeSky(offset.above())) {
                    quality += sky;
                }

                for (int i = 1; i <= 3; i++) {
                    if (water(offset.below(i))) {
                        quality += deep;
                    }
                }
            }
        }

        return quality;
    }

    @Override
    public boolean canUse() {
        // Casts only when idle, with no target and no countdown left, on a tick that is a multiple
        // of the configured delay, and after navigation has finished.
        if (!active() || target != null || count > 0 || g.tickCount % GolemConfig.delay() > 0
                || !g.getNavigation().isDone()) {
            return false;
        }

        // Removes a bobber left over from an earlier cast before a new one is thrown.
        if (bobber != null) {
            bobber.discard();
        }

        BlockPos pos = find();
        if (pos == null) {
            return false;
        }

        target = pos;
        // An open-sky pond at least three deep on all sides gives 4.2e-4 per tick, about one bite
        // per 2400 ticks before material strength is added. That is longer than the 300 to 499
        // tick window from `start`, so many casts can end without a bite.
        quality = quality(pos, 0.00003f, 0.00003f, 0.000015f);
        g.playSound(SoundEvents.FISHING_BOBBER_THROW, 0.5f,
                0.4f / (g.getRandom().nextFloat() * 0.4f + 0.8f));
        bobber = new GolemBobber(g, pos);
        casts++;
        return g.level().addFreshEntity(bobber);
    }

    @Override
    public boolean canContinueToUse() {
        // The post-decrement spends one tick of `count` on each check. The goal also ends as soon
        // as a bite clears `target` or the bobber dies.
        return active() && bobber != null && bobber.isAlive() && target != null && count-- > 0;
    }

    @Override
    public void start() {
        count = 300 + g.getRandom().nextInt(200);
        g.act();
    }

    @Override
    public void stop() {
        if (bobber != null) {
            bobber.discard();
        }

        target = null;
        // -1 rather than 0 lets `canUse` accept a new cast right away.
        count = -1;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (target == null) {
            return;
        }

        Level level = g.level();
        RandomSource random = g.getRandom();
        g.getLookControl().setLookAt(target.getX() + 0.5, target.getY() + 1, target.getZ() + 0.5, 30, 30);

        // Per-tick bite chance is `quality` + strength × 0.00015; any total of 1 or more bites on
        // every tick.
        if (random.nextFloat() >= quality + g.material().strength * 0.00015f) {
            return;
        }

        g.act();
        // This local shadows the countdown field; it is the number of stacks to throw.
        int count = 1;

        // Upgrade 0 adds a second stack with chance level/10, for example 30% at level 3.
        if (g.upgrades(0) > 0 && random.nextInt(10) < g.upgrades(0)) {
            count++;
        }

        for (int i = 0; i < count; i++) {
            ItemStack stack = result();

            // With upgrade 3, each stack is replaced by a copy of its smelting result if one
            // exists; items without a recipe, such as pufferfish, stay as they are.
            if (g.upgrades(3) > 0 && level instanceof ServerLevel server) {
                var cooked = server.getRecipeManager()
                        .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(stack), server)
                        .map(holder -> holder.value().getResultItem(server.registryAccess()));
                if (cooked.isPresent() && !cooked.get().isEmpty()) {
                    stack = cooked.get().copy();
                }
            }

            ItemEntity item = new ItemEntity(level, target.getX() + 0.5, target.getY() + 1, target.getZ() + 0.5, stack);
            if (g.upgrades(3) > 0) {
                item.igniteForSeconds(2);
            }
            // The 20-tick pickup delay stops the golem or a player grabbing the stack while it is
            // in flight.
            item.setPickUpDelay(20);
            // Velocity points from the target cell toward the golem with up to ±1 of jitter on x
            // and z, scaled by 0.1, plus an upward arc of sqrt(distance) × 0.08. For a golem 4
            // blocks east and 1 up, that is about (0.4, 0.1 + 0.16, 0).
            double x = g.getX() + random.nextFloat() - random.nextFloat() - target.getX() - 0.5;
            double y = g.getY() - target.getY() + 1;
            double z = g.getZ() + random.nextFloat() - random.nextFloat() - target.getZ() - 0.5;
            double distance = Math.sqrt(x * x + y * y + z * z);
            item.setDeltaMovement(x * 0.1, y * 0.1 + Math.sqrt(distance) * 0.08, z * 0.1);
            level.addFreshEntity(item);
            catches++;
        }

        if (bobber != null) {
            bobber.playSound(SoundEvents.FISHING_BOBBER_SPLASH, 0.15f, 1 + (random.nextFloat() - random.nextFloat()) * 0.4f);

            if (level instanceof ServerLevel server) {
                server.sendParticles(ParticleTypes.SPLASH, bobber.getX(), bobber.getY() + 0.5, bobber.getZ(),
                        20 + random.nextInt(20), 0.1, 0, 0.1, 0);
            }

            bobber.discard();
        }

        // Clearing the target makes `canContinueToUse` fail, so `stop` runs and the next cast
        // waits for `canUse`.
        target = null;
    }

    /**
     * Samples up to `range` × 2 random cells around home, where `range` is half the golem's range
     * rounded up. The x and z offsets run from -range to +range and the y offset over about half
     * that span. It returns the first water cell with an empty block above, or null if no sample
     * hits.
     */
    BlockPos find() {
        float range = Mth.ceil(g.range() / 2f);
        RandomSource random = g.getRandom();
        BlockPos home = g.home;

        for (int i = 0; i < range * 2; i++) {
            BlockPos pos = new BlockPos(
                    (int) (home.getX() + random.nextInt((int) (1 + range * 2)) - range),
                    (int) (home.getY() + random.nextInt((int) (1 + range)) - range / 2f),
                    (int) (home.getZ() + random.nextInt((int) (1 + range * 2)) - range));

            if (g.level().getFluidState(pos).is(FluidTags.WATER) && g.level().isEmptyBlock(pos.above())) {
                return pos;
            }
        }

        return null;
    }

    ItemStack result() {
        RandomSource random = g.getRandom();
        float roll = random.nextFloat();
        // Upgrade 5 lowers junk by 0.025 per level and upgrade 4 raises treasure by 0.0125 per
        // level.
        float junk = 0.1f - g.upgrades(5) * 0.025f;
        float treasure = 0.05f + g.upgrades(4) * 0.0125f;

        // The same neighbour survey as `quality`, but each open side lowers junk by 0.005 and
        // raises treasure by 0.00125, each sky-visible side does both again, and each water block
        // below a side adds 0.001 treasure.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos offset = target.relative(dir);
            if (water(offset) && g.level().isEmptyBlock(offset.above())) {
                junk -= 0.005f;
                treasure += 0.00125f;

                if (g.level().canSeeSky(offset.above())) {
                    junk -= 0.005f;
                    treasure += 0.00125f;
                }

                for (int i = 1; i <= 3; i++) {
                    if (water(offset.below(i))) {
                        treasure += 0.001f;
                    }
                }
            }
        }

        junk = Mth.clamp(junk, 0, 1);
        treasure = Mth.clamp(treasure, 0, 1);

        // One roll splits into bands in this order: below `junk` gives junk, the next `treasure`
        // width gives treasure, and the rest gives fish. With junk 0.06 and treasure 0.072, fish
        // take every roll from 0.132 upward.
        if (roll < junk) {
            return roll(CRAP);
        }

        if (roll - junk < treasure) {
            return roll(RARE);
        }

        return roll(FISH);
    }

    /**
     * Weighted pick: subtract weights until the draw goes negative. For `FISH` (total 100), draws
     * 0 to 59 give cod, 60 to 84 salmon, 85 to 86 tropical fish and 87 to 99 pufferfish. The
     * template stack is copied so the shared table is never changed.
     */
    ItemStack roll(List<Loot> table) {
        RandomSource random = g.getRandom();
        int total = table.stream().mapToInt(Loot::weight).sum();
        int selection = random.nextInt(total);
        Loot loot = table.get(0);

        for (Loot option : table) {
            selection -= option.weight();
            if (selection < 0) {
                loot = option;
                break;
            }
        }

        ItemStack stack = loot.stack().copy();

        if (loot.damage() > 0 && stack.isDamageableItem()) {
            int damage = (int) (stack.getMaxDamage() * loot.damage());
            // `damage` caps wear at that fraction of max durability. The nested `nextInt` calls
            // keep most results close to full wear, and the clamp holds them between 1 and the
            // cap. For leather boots (65 durability, 0.9), the cap is 58 and results fall from 8
            // to 58.
            int value = stack.getMaxDamage() - random.nextInt(1 + random.nextInt(Math.max(1, damage)));
            stack.setDamageValue(Mth.clamp(value, 1, damage));
        }

        if (loot.enchant()) {
            // Enchants at level 30; a plain book comes back as an enchanted book.
            stack = EnchantmentHelper.enchantItem(random, stack, 30, g.level().registryAccess(), Optional.empty());
        }

        return stack;
    }

    static final List<Loot> CRAP = List.of(
            new Loot(new ItemStack(Items.LEATHER_BOOTS), 10, 0.9f, false),
            new Loot(new ItemStack(Items.LEATHER), 10, 0, false),
            new Loot(new ItemStack(Items.BONE), 10, 0, false),
            new Loot(new ItemStack(Items.POTION), 10, 0, false),
            new Loot(new ItemStack(Items.STRING), 5, 0, false),
            new Loot(new ItemStack(Items.FISHING_ROD), 2, 0.9f, false),
            new Loot(new ItemStack(Items.BOWL), 10, 0, false),
            new Loot(new ItemStack(Items.STICK), 5, 0, false),
            new Loot(new ItemStack(Items.INK_SAC, 10), 5, 0, false),
            new Loot(new ItemStack(Blocks.TRIPWIRE_HOOK), 10, 0, false),
            new Loot(new ItemStack(Items.ROTTEN_FLESH), 10, 0, false));
    static final List<Loot> RARE = List.of(
            new Loot(new ItemStack(Blocks.LILY_PAD), 1, 0, false),
            new Loot(new ItemStack(Items.NAME_TAG), 1, 0, false),
            new Loot(new ItemStack(Items.SADDLE), 1, 0, false),
            new Loot(new ItemStack(Items.BOW), 1, 0.25f, true),
            new Loot(new ItemStack(Items.FISHING_ROD), 1, 0.25f, true),
            new Loot(new ItemStack(Items.BOOK), 1, 0, true));
    static final List<Loot> FISH = List.of(
            new Loot(new ItemStack(Items.COD), 60, 0, false),
            new Loot(new ItemStack(Items.SALMON), 25, 0, false),
            new Loot(new ItemStack(Items.TROPICAL_FISH), 2, 0, false),
            new Loot(new ItemStack(Items.PUFFERFISH), 13, 0, false));

    /**
     * `stack` is a template copied on every roll, `weight` is its share within its table, `damage`
     * is the largest fraction of durability worn away (0 for none), and `enchant` asks for a
     * level-30 enchantment.
     */
    record Loot(ItemStack stack, int weight, float damage, boolean enchant) {
    }
}
