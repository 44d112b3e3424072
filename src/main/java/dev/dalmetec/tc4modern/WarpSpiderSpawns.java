/*
 * Spawns mind spiders at random offsets around a player. A spot is accepted only if its floor
 * passes supportsSpider, a rule WarpRuntime.mist also uses. A spawn can be real or a harmless one
 * bound to the player's name.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

public final class WarpSpiderSpawns {
    private WarpSpiderSpawns() {
    }

    /**
     * Spawns up to 50 spiders, each with 50 attempts to find a spot; returns how many the level
     * accepted.
     */
    public static int spawn(ServerPlayer player, int count, boolean real) {
        var level = player.serverLevel();
        var random = level.random;
        // The base position is taken once, so every spider is placed around where the player stood
        // when the call began.
        var x = Mth.floor(player.getX());
        var y = Mth.floor(player.getY());
        var z = Mth.floor(player.getZ());
        var spawned = 0;
        for (var n = 0; n < Math.min(50, count); n++) {
            var spider = new MindSpider(WarpEntities.MIND_SPIDER.get(), level);
            var success = false;
            for (var attempt = 0; attempt < 50; attempt++) {
                // The offset is 7 to 24 times -1, 0 or 1, e.g. 20 * 1 = +20, or 0 when the
                // multiplier is 0.
                var sx = x + Mth.nextInt(random, 7, 24) * Mth.nextInt(random, -1, 1);
                var sy = y + Mth.nextInt(random, 7, 24) * Mth.nextInt(random, -1, 1);
                var sz = z + Mth.nextInt(random, 7, 24) * Mth.nextInt(random, -1, 1);
                var floor = new BlockPos(sx, sy - 1, sz);
                if (supportsSpider(level.getBlockState(floor), level, floor)) {
                    spider.setPos(sx, sy, sz);
                    // The spider must fit without colliding and must not overlap any liquid.
                    if (level.isUnobstructed(spider) && level.noCollision(spider) && !level.containsAnyLiquid(spider.getBoundingBox())) {
                        success = true;
                        break;
                    }
                }
            }
            // A spider that found no spot in 50 attempts is dropped without being added.
            if (success) {
                spider.setTarget(player);
                // A non-real spider records the viewer's name and is marked harmless.
                if (!real) {
                    spider.setViewer(player.getGameProfile().getName());
                    spider.setHarmless(true);
                }
                if (level.addFreshEntity(spider))
                    spawned++;
            }
        }
        return spawned;
    }

    /**
     * A floor counts when it renders solid, or is a top-half stair or slab, a hopper, or snow with
     * all 8 layers; a bottom slab or 7-layer snow fails.
     */
    static boolean supportsSpider(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.isSolidRender(level, pos))
            return true;
        if (state.getBlock() instanceof StairBlock)
            return state.getValue(StairBlock.HALF) == Half.TOP;
        if (state.getBlock() instanceof SlabBlock)
            return state.getValue(SlabBlock.TYPE) == SlabType.TOP;
        if (state.getBlock() instanceof HopperBlock)
            return true;
        return state.getBlock() instanceof SnowLayerBlock
                && state.getValue(SnowLayerBlock.LAYERS) == 8;
    }
}
