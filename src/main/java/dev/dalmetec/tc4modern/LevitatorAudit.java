/*
 * Runs a levitator self-test from the client tick, only when the system property
 * tc4modern.lifterAuditOnly is true. Counting ticks with a player and level present, it runs
 * prepare on the integrated server at tick 80. It then checks textures, natural lift and the
 * research page, and stops the game at 160. prepare builds a test area and calls LifterEntity.tick
 * directly to check range, ceiling, power and lift values. It leaves a dropped item in the column
 * for the later natural-tick check. check throws on the first failure and prints a PASS line
 * otherwise.
 */
package dev.dalmetec.tc4modern;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchCategoryList;
import thaumcraft.api.research.ResearchItem;

/** Client/server audit of the levitator: stack range, opaque-ceiling and power stops,
 * entity lift, recipe gate, textures and the research page. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class LevitatorAudit {
    /**
     * item and initial are written and read on the server thread; the volatile flags carry
     * completion from the server thread to the client tick.
     */
    static final BlockPos POS = FocalAudit.BASE.offset(32, 1, 64);
    static int ticks;
    static volatile boolean prepared, lifted;
    static ItemEntity item;
    static double initial;

    static void check(boolean cond, String message) {
        if (!cond) {
            throw new IllegalStateException("TC4_LIFTER FAIL " + message);
        }
        System.out.println("TC4_LIFTER PASS " + message);
    }

    /**
     * Must run on the server thread. Each direct tick call follows a fresh placement or sets
     * requiresUpdate, so the measurement branch runs instead of waiting for the 100-tick refresh.
     */
    static void prepare(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        player.setGameMode(GameType.CREATIVE);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        player.removeAllEffects();
        player.getInventory().clearContent();
        // Grants every research key in every category, so the recipe and book checks are not held
        // back by missing knowledge.
        for (ResearchCategoryList categoryList : ResearchCategories.researchCategories.values()) {
            for (ResearchItem knowledge : categoryList.research.values()) {
                DevCommands.grant(player.getPersistentData(), knowledge.key, new HashSet<>());
            }
        }
        ThaumometerItem.sync(player, "");
        // Clears a 9 by 9 area from three below to 32 above the lifter, with stone at the bottom,
        // leaving room for the 30-block column checked below.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                for (int dy = -3; dy <= 32; dy++) {
                    level.setBlock(POS.offset(dx, dy, dz),
                            dy == -3 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        level.setBlock(POS, Levitator.BLOCK.get().defaultBlockState(), 3);
        Levitator.LifterEntity lifter = (Levitator.LifterEntity) level.getBlockEntity(POS);
        // The new block entity still has requiresUpdate true, so this call measures; with no
        // lifters below the range is 10.
        Levitator.LifterEntity.tick(level, POS, level.getBlockState(POS), lifter);
        check(lifter.rangeAbove == 10, "single levitator reaches10blocks");
        // Lifters one and two below sit just above the stone floor, making a stack of three: 10 +
        // 10 + 10 = 30.
        level.setBlock(POS.below(), Levitator.BLOCK.get().defaultBlockState(), 3);
        level.setBlock(POS.below(2), Levitator.BLOCK.get().defaultBlockState(), 3);
        lifter.requiresUpdate = true;
        Levitator.LifterEntity.tick(level, POS, level.getBlockState(POS), lifter);
        check(lifter.rangeAbove == 30, "three-block stack reaches30blocks");
        level.setBlock(POS.above(8), Blocks.STONE.defaultBlockState(), 3);
        lifter.requiresUpdate = true;
        Levitator.LifterEntity.tick(level, POS, level.getBlockState(POS), lifter);
        check(lifter.rangeAbove == 7, "opaque ceiling truncates lift column");
        level.removeBlock(POS.above(8), false);
        // Redstone beside the first lifter below powers it, so the downward walk stops there and
        // the range falls back to 10.
        level.setBlock(POS.below().east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        lifter.requiresUpdate = true;
        Levitator.LifterEntity.tick(level, POS, level.getBlockState(POS), lifter);
        check(lifter.rangeAbove == 10, "powered lower levitator stops stack height contribution");
        level.removeBlock(POS.below().east(), false);

        lifter.requiresUpdate = true;
        item = new ItemEntity(level, POS.getX() + 0.5, POS.getY() + 1.3, POS.getZ() + 0.5,
                new ItemStack(Items.DIAMOND));
        item.setDeltaMovement(Vec3.ZERO);
        item.fallDistance = 9;
        level.addFreshEntity(item);
        Levitator.LifterEntity.tick(level, POS, level.getBlockState(POS), lifter);
        check(Math.abs(item.getDeltaMovement().y - 0.1f) < 1e-4 && item.fallDistance == 0,
                "item accelerates by.1 and resets fall damage");
        // 0.34 is under 0.35, so the push still applies and speed ends near 0.44.
        item.setDeltaMovement(0, 0.34, 0);
        Levitator.LifterEntity.tick(level, POS, level.getBlockState(POS), lifter);
        check(item.getDeltaMovement().y > 0.43, "original.35 check permits overshoot to.44");
        // Redstone beside the block above the lifter makes gettingPower true through its second
        // check, so motion stays 0 without any re-measure.
        level.setBlock(POS.above().east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        item.setDeltaMovement(Vec3.ZERO);
        Levitator.LifterEntity.tick(level, POS, level.getBlockState(POS), lifter);
        check(item.getDeltaMovement().y == 0 && lifter.gettingPower(), "power adjacent to block above disables lift");
        level.removeBlock(POS.above().east(), false);

        // A cow is pushable, so it passes the entity filter; it is discarded afterwards, leaving
        // only the item for the natural-tick check.
        Cow livingTarget = new Cow(EntityType.COW, level);
        livingTarget.moveTo(POS.getX() + 0.5, POS.getY() + 2, POS.getZ() + 0.5);
        level.addFreshEntity(livingTarget);
        Levitator.LifterEntity.tick(level, POS, level.getBlockState(POS), lifter);
        check(livingTarget.getDeltaMovement().y > 0.09, "pushable living target lifted");
        livingTarget.discard();
        item.setDeltaMovement(Vec3.ZERO);
        // The item must rise more than 5 blocks above this height by client tick 130.
        initial = item.getY();
        player.connection.teleport(POS.getX() + 5, POS.getY() + 4, POS.getZ() - 6, 40F, 25F);
        player.getInventory().setItem(0, new ItemStack(Levitator.BLOCK.get()));
        player.getInventory().selected = 8;
        // orElseThrow aborts if no arcane recipe has key Levitator. The full input takes the first
        // option of each ingredient and must match with LEVITATOR research and fail with none.
        var recipe = ArcaneRecipes.entries().stream()
                .filter(entry -> entry.key().equals("Levitator")).findFirst().orElseThrow();
        var complete = recipe.ingredients().stream()
                .map(ingredient -> ingredient.getItems()[0].copy()).toList();
        check(recipe.matches(complete, Set.of("LEVITATOR"))
                && !recipe.matches(complete, Set.of()), "original levitator recipe with research gate");
        prepared = true;
    }

    /**
     * Stages are keyed to exact tick counts 10 to 40 apart, so each assumes the previous one
     * finished within that gap; prepared and lifted check this.
     */
    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.lifterAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        if (ticks == 80) server.execute(() -> prepare(server.getPlayerList().getPlayer(id)));
        if (ticks == 120) {
            check(prepared, "server setup complete");
            var state = mc.level.getBlockState(POS);
            List<BakedQuad> quads = mc.getBlockRenderer().getBlockModel(state)
                    .getQuads(state, null, RandomSource.create());
            check(quads.stream().noneMatch(quad ->
                            quad.getSprite().contents().name().getPath().equals("missingno")),
                    "original levitator textures resolved");
            LiquidDeathAudit.shot(mc, "levitator-stack.png");
        }
        // Runs on the server thread, where item and initial were written.
        if (ticks == 130) server.execute(() -> {
            check(item.getY() > initial + 5, "actual natural ticks lift dropped item up stack");
            lifted = true;
        });
        if (ticks == 140) {
            check(lifted, "natural lift complete");
            var inv = mc.player.getInventory();
            // Opens the LEVITATOR research entry so the screenshot at tick 150 shows it.
            var screen = new ThaumonomiconScreen(new ThaumonomiconMenu(0, inv), inv, Component.empty());
            screen.auditOpen(ResearchCategories.getResearch("LEVITATOR"), 0);
            mc.setScreen(screen);
        }
        if (ticks == 150) LiquidDeathAudit.shot(mc, "levitator-book.png");
        if (ticks == 160) mc.stop();
    }
}
