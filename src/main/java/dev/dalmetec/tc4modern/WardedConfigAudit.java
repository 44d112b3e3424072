/*
 * Runs a one-shot self-test when the server starts with the JVM property
 * tc4modern.wardedConfigAudit set to true. It first confirms that a config with warded stone and
 * mirrors disabled leaves the gated research and the mirror infusion recipes unregistered, while
 * unrelated research and recipes remain. It then builds a small test area in the overworld and
 * places warded glass, a pressure plate and a two-block door owned by one fake player. A second
 * fake player in survival mode then mines these blocks and removes them with a wand. Each
 * expectation goes through check, and the server is halted afterwards whether the run passed or
 * failed.
 */
package dev.dalmetec.tc4modern;

import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import thaumcraft.api.research.ResearchCategories;
import thaumcraft.common.config.ConfigResearchData;

@EventBusSubscriber(modid = "tc4modern")
final class WardedConfigAudit {
    /**
     * Throws on the first failed expectation, so later checks in started never run and the
     * exception propagates out through the finally block. Every line it prints carries the
     * TC4_WARDED_CONFIG prefix, so results can be found in the log.
     */
    static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("TC4_WARDED_CONFIG FAIL " + message);
        System.out.println("TC4_WARDED_CONFIG PASS " + message);
    }

    // Counts and removes dropped items of the given kind around the position.
    static int drops(ServerLevel level, BlockPos pos, Item item) {
        int count = 0;
        // The search box is the block's unit cube grown by 2 on every side. At glass it reaches
        // the plate two blocks east, so discarding each counted drop keeps later counts limited to
        // items dropped since the previous call.
        for (var entity : level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2.0))) {
            if (entity.getItem().is(item)) {
                // Sums stack sizes rather than entities, so a single entity holding two items adds
                // 2.
                count += entity.getItem().getCount();
                entity.discard();
            }
        }
        return count;
    }

    @SubscribeEvent
    static void started(ServerStartedEvent event) {
        // Without the property the handler returns before the try, so the server is not halted.
        if (!Boolean.getBoolean("tc4modern.wardedConfigAudit")) return;
        var server = event.getServer();
        try {
            check(WarpConfig.SPEC.isLoaded() && !WarpConfig.wardedStone(), "actual TOML disables allow_warded_stone");
            // Research registration must run before the lookups below, which depend on what it
            // registers.
            ConfigResearchData.init();
            check(ResearchCategories.getResearch("WARDEDARCANA") == null
                && ResearchCategories.getResearch("FOCUSWARDING") == null
                && ResearchCategories.getResearch("FOCUSEXCAVATION") != null, "WARDEDARCANA and FOCUSWARDING are not registered, other research remains");
            check(WarpConfig.SPEC.isLoaded() && !WarpConfig.allowMirrors(), "actual TOML disables allow_mirrors");
            check(Stream.of("MIRROR", "MIRRORHAND", "MIRRORESSENTIA").allMatch(k -> ResearchCategories.getResearch(k) == null)
                && ResearchCategories.getResearch("INFUSION") != null, "mirror research is not registered");
            check(InfusionItemRecipes.all().stream().noneMatch(recipe -> recipe.key().startsWith("Mirror"))
                && InfusionItemRecipes.all().stream().anyMatch(recipe -> recipe.key().equals("ElementalAxe")), "mirror infusion recipes are not added, other infusion recipes remain");

            ServerLevel level = server.overworld();
            BlockPos base = new BlockPos(0, 180, 0);
            // Clears an 8 by 3 by 3 volume (x from -1 to 6, y from 0 to 2, z from -1 to 1) above a
            // stone floor, so the blocks at x 0, 2 and 4 have support and no leftover blocks
            // interfere.
            for (int x = -1; x <= 6; x++) for (int z = -1; z <= 1; z++) {
                level.setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
                for (int y = 0; y < 3; y++) level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
            }
            // nameUUIDFromBytes gives the same UUID for the same name on every run, so each
            // profile identity is stable.
            FakePlayer owner = FakePlayerFactory.get(level, new GameProfile(UUID.nameUUIDFromBytes("tc4-ward-owner".getBytes()), "WardOwner"));
            FakePlayer other = FakePlayerFactory.get(level, new GameProfile(UUID.nameUUIDFromBytes("tc4-ward-other".getBytes()), "Stranger"));
            // In survival mode, mining goes through the normal destroy path instead of creative
            // instant removal.
            other.setGameMode(GameType.SURVIVAL);

            BlockPos glass = base, plate = base.east(2), door = base.east(4);
            level.setBlock(glass, WardedArcana.GLASS.get().defaultBlockState(), 3);
            // Each warded block is placed first and only then passed to assign with the owner.
            // Both door halves are assigned separately.
            WardedArcana.assign(level, glass, owner);
            level.setBlock(plate, WardedArcana.PLATE.get().defaultBlockState(), 3);
            WardedArcana.assign(level, plate, owner);
            level.setBlock(door, WardedArcana.DOOR.get().defaultBlockState(), 3);
            level.setBlock(door.above(), WardedArcana.DOOR.get().defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
            WardedArcana.assign(level, door, owner);
            WardedArcana.assign(level, door.above(), owner);

            check(level.getBlockState(glass).getDestroySpeed(level, glass) == 5.0F
                && level.getBlockState(plate).getDestroySpeed(level, plate) == 2.0F
                && level.getBlockState(door).getDestroySpeed(level, door) == 15.0F, "cosmetic hardness follows the original 5 / 2 / 15");
            // A positive progress value means the stranger is not blocked from mining, even though
            // the block is owned by someone else.
            check(level.getBlockState(glass).getDestroyProgress(other, level, glass) > 0.0F, "a stranger makes real mining progress on warded glass");
            check(other.gameMode.destroyBlock(glass) && level.getBlockState(glass).isAir()
                && drops(level, glass, WardedArcana.GLASS.get().asItem()) == 1, "a stranger breaks warded glass and it drops itself");
            check(other.gameMode.destroyBlock(plate) && level.getBlockState(plate).isAir()
                && drops(level, plate, WardedArcana.PLATE.get().asItem()) == 1, "a stranger breaks the arcane pressure plate and it drops itself");
            // Only the upper half is broken, yet the next check requires the lower half to be gone
            // too and exactly one door to drop.
            boolean doorBreak = other.gameMode.destroyBlock(door.above());
            check(doorBreak && level.getBlockState(door).isAir() && level.getBlockState(door.above()).isAir()
                && drops(level, door, WardedArcana.DOOR.get().asItem()) == 1, "breaking the upper door half removes both halves and drops one arcane door");

            // The glass was destroyed by the previous checks, so it is placed and assigned again
            // before the wand test.
            level.setBlock(glass, WardedArcana.GLASS.get().defaultBlockState(), 3);
            WardedArcana.assign(level, glass, owner);
            ItemStack wand = WandParts.make(WandParts.CAPS.get("iron"), WandParts.RODDEFS.get("wood"));
            other.setItemInHand(InteractionHand.MAIN_HAND, wand);
            // The use context aims at the centre of the glass block from its top face, as a player
            // click would.
            var ctx = new UseOnContext(other, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(glass), Direction.UP, glass, false));
            check(WardedArcana.removeWithWand(wand, ctx) && level.getBlockState(glass).isAir()
                && drops(level, glass, WardedArcana.GLASS.get().asItem()) == 1, "any player removes cosmetic warded glass with a wand, as the original !wardedStone check allows");

            // Each pass rebuilds and reassigns the whole door because the previous pass removed
            // it. Requiring exactly one drop for either clicked half means removing one half must
            // not drop a second door.
            for (BlockPos clicked : new BlockPos[] {door, door.above()}) {
                level.setBlock(door, WardedArcana.DOOR.get().defaultBlockState(), 3);
                level.setBlock(door.above(), WardedArcana.DOOR.get().defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
                WardedArcana.assign(level, door, owner);
                WardedArcana.assign(level, door.above(), owner);
                var doorCtx = new UseOnContext(other, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(clicked), Direction.SOUTH, clicked, false));
                check(WardedArcana.removeWithWand(wand, doorCtx) && level.getBlockState(door).isAir()
                    && level.getBlockState(door.above()).isAir()
                    && drops(level, door, WardedArcana.DOOR.get().asItem()) == 1,
                    "wand removal of the " + (clicked.equals(door) ? "lower" : "upper") + " door half by a stranger yields exactly one door");
            }

            // Reached only when every check above has passed.
            System.out.println("TC4_WARDED_CONFIG ALL PASS cosmetic warded blocks, ordinary drops, wand removal, gated research and no mirrors");
        } finally {
            // Runs even when a check threw. It stops the server without waiting for shutdown to
            // finish.
            server.halt(false);
        }
    }
}
