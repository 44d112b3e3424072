/*
 * Finds grown crops around the golem's home and breaks them, then optionally replants from item
 * drops nearby. canUse first drains the adjacent queue filled by the previous harvest, and
 * otherwise checks one random column from the shuffled columns list. start walks to the chosen
 * target, and tick counts down work ticks while showing break cracks. It then breaks the block
 * only if it still matches the state seen at selection, and queues grown neighbours. The columns,
 * adjacent, scanHome and scanRange fields survive between activations, so the scan resumes where
 * it stopped. They are reset only when the home or range changes.
 */
package dev.dalmetec.tc4modern;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Harvests grown crops near the home and, with the upgrade, replants them from nearby drops. */
final class GolemHarvestGoal extends Goal {
    final StrawGolem golem;
    /**
     * The crop currently being worked; null between harvests, which ends the goal through
     * canContinueToUse.
     */
    BlockPos target;
    /** The crop block observed as grown; harvest aborts if it changes or is no longer grown. */
    BlockState expected;
    /**
     * Work ticks left at the target; -1 means not yet computed, and it is set on the first tick in
     * reach.
     */
    int work = -1;
    /**
     * Starting value of work, used to turn the remaining work into a crack stage.
     */
    int total;
    /**
     * Ticks left before canContinueToUse gives up; set to 200 in start.
     */
    int timeout;
    /** Shuffled (x,z) scan columns still to visit; cleared when home or range changes. */
    final java.util.List<BlockPos> columns = new java.util.ArrayList<>();
    /**
     * FIFO queue of positions found grown after the last harvest, consumed before the column scan.
     */
    final java.util.ArrayDeque<BlockPos> adjacent = new java.util.ArrayDeque<>();
    /**
     * Home and column radius that columns was built for; a mismatch in canUse rebuilds the scan.
     */
    BlockPos scanHome;
    int scanRange;

    GolemHarvestGoal(StrawGolem golem) {
        this.golem = golem;
        // MOVE and LOOK keep other goals that claim movement or looking from running at the same
        // time.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Crops use isMaxAge, other crop blocks use fixed age values, and melon and pumpkin blocks
     * always count. Any block not listed here is never grown.
     */
    static boolean grown(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        var block = state.getBlock();
        if (block instanceof CropBlock crop) return crop.isMaxAge(state);
        if (block instanceof NetherWartBlock) return state.getValue(NetherWartBlock.AGE) == 3;
        if (block instanceof CocoaBlock) return state.getValue(CocoaBlock.AGE) == 2;
        if (block instanceof ManaPodBlock) return state.getValue(ManaPodBlock.AGE) == 7;
        if (block == Blocks.MELON || block == Blocks.PUMPKIN) return true;
        //sugar cane and cactus: grown when there is a like block below
        if (block instanceof SugarCaneBlock || block instanceof CactusBlock)
            return level.getBlockState(pos.below()).is(block);
        return false;
    }

    boolean active() {
        return golem.core() == 3 && golem.working();
    }

    @Override
    public boolean canUse() {
        // Only one scan step runs per GolemConfig.delay() ticks.
        if (!active() || golem.tickCount % GolemConfig.delay() != 0) return false;
        // Column radius is the golem range divided by four, rounded up; for example, range 10
        // gives 3, a 7x7 grid of columns.
        int range = (int) Math.ceil(golem.range() / 4.0);
        // On the first call scanHome is null, so equals fails and the state is initialised.
        if (!golem.home.equals(scanHome) || range != scanRange) {
            columns.clear();
            adjacent.clear();
            scanHome = golem.home;
            scanRange = range;
        }
        //grown crops queued around the last harvest come first
        while (!adjacent.isEmpty()) {
            BlockPos pos = adjacent.removeFirst();
            if (grown(golem.level(), pos)) {
                target = pos;
                expected = golem.level().getBlockState(pos);
                return true;
            }
        }
        // Builds (2r+1)^2 columns and shuffles them with a seed taken from the golem's random.
        if (columns.isEmpty()) {
            for (int x = -range; x <= range; x++) {
                for (int z = -range; z <= range; z++) columns.add(golem.home.offset(x, 0, z));
            }
            java.util.Collections.shuffle(columns, new java.util.Random(golem.getRandom().nextLong()));
        }
        // Takes one column per call from the end of the list and tests seven heights, from 3 below
        // the home to 3 above. hasChunkAt keeps the scan from touching unloaded chunks.
        BlockPos column = columns.remove(columns.size() - 1);
        for (int y = -3; y <= 3; y++) {
            BlockPos pos = column.offset(0, y, 0);
            if (golem.level().hasChunkAt(pos) && grown(golem.level(), pos)) {
                target = pos;
                expected = golem.level().getBlockState(pos);
                return true;
            }
        }
        return false;
    }

    void approach() {
        approach(golem, target);
    }

    /** Walks to the closest reachable open side of the target at feet height, standing on solid ground; otherwise to the target itself. */
    static void approach(StrawGolem golem, BlockPos target) {
        // The stand height is the lower of the target's y and the golem's floored y plus 0.1. For
        // example, a golem at y 63.95 counts as standing at 64.
        int feet = Math.min(target.getY(), (int) Math.floor(golem.getY() + 0.1));
        net.minecraft.world.level.pathfinder.Path best = null;
        double bestDist = Double.MAX_VALUE;
        // A side is a candidate only if it has no collision shape and stands on a block that has
        // one. Among reachable paths, the nearest by straight-line distance wins, not the shortest
        // path.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos pos = new BlockPos(target.getX() + side.getStepX(), feet, target.getZ() + side.getStepZ());
            if (golem.level().getBlockState(pos).getCollisionShape(golem.level(), pos).isEmpty()
                    && !golem.level().getBlockState(pos.below()).getCollisionShape(golem.level(), pos.below()).isEmpty()) {
                var path = golem.getNavigation().createPath(pos, 0);
                double d = golem.distanceToSqr(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
                if (path != null && path.canReach() && d < bestDist) {
                    best = path;
                    bestDist = d;
                }
            }
        }
        if (best != null) golem.getNavigation().moveTo(best, 1.0);
        else golem.getNavigation().moveTo(target.getX() + 0.5, feet, target.getZ() + 0.5, 1.0);
    }

    @Override
    public void start() {
        // work is reset so tick recomputes it for the new target.
        timeout = 200;
        work = -1;
        approach();
    }

    @Override
    public boolean canContinueToUse() {
        // Comparing with expected aborts the goal if the crop was replaced or changed age after
        // selection.
        return active() && target != null && timeout > 0
                && golem.level().getBlockState(target).equals(expected) && grown(golem.level(), target);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void stop() {
        // Progress -1 removes the crack overlay drawn by tick.
        if (target != null) golem.level().destroyBlockProgress(golem.getId(), target, -1);
        target = null;
        work = -1;
        golem.getNavigation().stop();
    }

    /** Reseeds the harvested spot from items lying around the golem. */
    void replant() {
        // Planting goes through item use by a fake player, which exists only on a server level.
        if (!(golem.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        var player = net.neoforged.neoforge.common.util.FakePlayerFactory.getMinecraft(level);
        // The fake player's hand item, position and instabuild are saved here and restored in
        // finally, even if planting throws.
        net.minecraft.world.item.ItemStack prior = player.getMainHandItem();
        net.minecraft.world.phys.Vec3 priorPos = player.position();
        boolean priorCreative = player.getAbilities().instabuild;
        try {
            player.setPos(golem.position());
            // With instabuild off, item use consumes the held stack.
            player.getAbilities().instabuild = false;
            // Looks only at item entities within 6 blocks of the golem's bounding box.
            for (var item : level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                    golem.getBoundingBox().inflate(6.0))) {
                net.minecraft.world.item.ItemStack stack = item.getItem();
                if (stack.isEmpty()) continue;
                boolean bean = stack.getItem() instanceof ManaBeanItem;
                boolean cocoa = stack.is(Items.COCOA_BEANS);
                // Beans are used only when the harvested block was the matching pod.
                if ((bean && !(expected.getBlock() instanceof ManaPodBlock))
                        || (cocoa && !(expected.getBlock() instanceof CocoaBlock))) continue;
                // Apart from beans and cocoa, only block items whose block is a BushBlock are
                // planted.
                if (!bean && !cocoa && !(stack.getItem() instanceof net.minecraft.world.item.BlockItem bi
                        && bi.getBlock() instanceof net.minecraft.world.level.block.BushBlock)) continue;
                //fresh drops are nudged toward the golem
                if (item.tickCount < 2) {
                    net.minecraft.world.phys.Vec3 away = item.position()
                            .subtract(golem.position()).normalize();
                    item.setDeltaMovement(away.scale(-0.25).add(0, 0.075, 0));
                }
                // The entity's own stack goes into the hand, so useOn shrinks it directly.
                player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, stack);
                if (bean || cocoa) {
                    //mana beans go on the underside of the block above; cocoa onto the block it faced
                    Direction side = bean ? Direction.DOWN
                            : expected.hasProperty(CocoaBlock.FACING)
                            ? expected.getValue(CocoaBlock.FACING).getOpposite() : null;
                    if (side != null) {
                        BlockPos support = bean ? target.above() : target.relative(side.getOpposite());
                        plant(player, stack, support, side);
                    }
                } else {
                    //the harvested spot first, then its neighbours
                    int[][] order = {{0, 0}, {0, 1}, {1, 0}, {1, 1},
                            {-1, 0}, {0, -1}, {-1, -1}, {-1, 1}, {1, -1}};
                    for (int[] o : order) {
                        if (stack.isEmpty()) break;
                        BlockPos soil = target.offset(o[0], -1, o[1]);
                        plant(player, stack, soil, Direction.UP);
                    }
                }
                // Empty entities are removed; otherwise the reduced stack is written back.
                if (stack.isEmpty()) item.discard();
                else item.setItem(stack);
                // Processing ends after the first bean or cocoa stack, whether or not it was
                // placed.
                if (bean || cocoa) return; // only one spot to replant
            }
        } finally {
            player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, prior);
            player.setPos(priorPos);
            player.getAbilities().instabuild = priorCreative;
        }
    }

    /**
     * Builds a hit on the centre of the clicked face. For example, support (0,63,0) with UP gives
     * the hit point (0.5,64.0,0.5).
     */
    void plant(net.minecraft.server.level.ServerPlayer player, net.minecraft.world.item.ItemStack stack,
               BlockPos support, Direction side) {
        var hit = new net.minecraft.world.phys.BlockHitResult(
                net.minecraft.world.phys.Vec3.atCenterOf(support)
                        .add(net.minecraft.world.phys.Vec3.atLowerCornerOf(side.getNormal()).scale(0.5)),
                side, support, false);
        stack.useOn(new net.minecraft.world.item.context.UseOnContext(player,
                net.minecraft.world.InteractionHand.MAIN_HAND, hit));
    }

    @Override
    public void tick() {
        // timeout drops on every tick, even without a target.
        timeout--;
        if (target == null) return;
        golem.getLookControl().setLookAt(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5, 30, 30);
        // A squared distance above 4 means farther than 2 blocks from the target's centre.
        if (golem.distanceToSqr(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5) > 4.0) {
            // re-plan every 10 ticks while out of reach
            if (golem.tickCount % 10 == 0) approach();
            return;
        }
        golem.getNavigation().stop();
        if (work < 0) {
            // Work ticks are max(10, (20 - strength*2) * destroySpeed). With strength 2 and speed
            // 1 this gives 16; crops with speed 0 get the minimum of 10.
            work = total = (int) Math.max(10.0F, (20 - golem.strength() * 2) * expected.getDestroySpeed(golem.level(), target));
        }
        // Cracks update on every other tick. The stage is 9*(1-work/total), so work 8 of 16 gives
        // stage 4.
        if (--work > 0) {
            if (work % 2 == 0) {
                golem.act();// work animation plus break cracks
                golem.level().destroyBlockProgress(golem.getId(), target, (int) (9 * (1.0F - work / (float) total)));
            }
            return;
        }
        //abort-check: only take the drops when the observed crop is still there and grown
        if (grown(golem.level(), target) && golem.level().getBlockState(target).equals(expected)) {
            golem.level().destroyBlock(target, true, golem);
            // replant still relies on target and expected, which is why it runs before they are
            // cleared.
            if (golem.upgrades(4) > 0) replant();
        }
        // The animation and crack reset run even when the harvest was aborted.
        golem.act();
        golem.level().destroyBlockProgress(golem.getId(), target, -1);
        //queue grown crops around the harvested block
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++)
                for (int y = -1; y <= 1; y++) {
                    BlockPos pos = target.offset(x, y, z);
                    //stay within the scan range of the home
                    if (Math.abs(pos.getX() - golem.home.getX()) <= scanRange
                            && Math.abs(pos.getZ() - golem.home.getZ()) <= scanRange
                            && Math.abs(pos.getY() - golem.home.getY()) <= scanRange
                            && grown(golem.level(), pos) && !adjacent.contains(pos))
                        adjacent.addLast(pos);
                }
        // With no target, canContinueToUse fails, and the next canUse can pick from the adjacent
        // queue.
        target = null;
    }
}
