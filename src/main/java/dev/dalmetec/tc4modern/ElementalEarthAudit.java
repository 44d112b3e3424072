/*
 * Runs a client-driven, in-game check of the earth shovel and hoe. A client tick counter schedules
 * each step. At tick 80 the server thread runs prepare, which builds test sites, drives the tools
 * through their real use and dig paths, and asserts on blocks, drops, items and durability. Later
 * ticks press the G key, take screenshots, run the two infusion showcases and open research pages.
 * The static stage field passes progress from server-thread steps to client-side checks, and any
 * failed check throws and ends the run.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.research.ResearchCategories;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class ElementalEarthAudit {
    /**
     * Counts only ticks where a player and level exist, so every scheduled step is measured from
     * the moment the world is loaded.
     */
    static int ticks;
    /**
     * Volatile because the server thread writes it inside server.execute and the client thread
     * reads it in tick.
     */
    static volatile int stage;
    static final BlockPos POS = InfusionAudit.POS;
    static final BlockPos SHOW = POS.offset(-6, -2, 8);
    /**
     * Shared with the client-side G-key check at tick 200, which expects this same stack to have
     * toggled to orientation 1.
     */
    static ItemStack shovel;

    /**
     * Prints a PASS line on success; a failure throws instead, so the first failing check aborts
     * the rest of the sequence.
     */
    static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("TC4_EARTH FAIL " + message);
        }
        System.out.println("TC4_EARTH PASS " + message);
    }

    /**
     * Calls the held item's useOn directly with a hit at the block centre, skipping the normal
     * click path, so the returned result is exactly what the tool decided.
     */
    static InteractionResult use(ServerPlayer player, BlockPos pos, Direction side) {
        UseOnContext context = new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), side, pos, false));
        return player.getMainHandItem().getItem().useOn(context);
    }

    /**
     * Lays a 3x3 floor of the block and clears the layer above it, so tilling and digging tests
     * always start from the same nine blocks with open air overhead.
     */
    static void patch(ServerLevel level, BlockPos center, Block block) {
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                level.setBlock(center.offset(x, 0, z), block.defaultBlockState(), 3);
                level.setBlock(center.offset(x, 1, z), Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    /**
     * Clears a 19x19 column 33 blocks tall with a grass floor one below the root, giving the tree
     * features room to succeed; flag 2 sends the change to clients without neighbour updates.
     */
    static void treeSpace(ServerLevel level, BlockPos root) {
        for (int x = -9; x <= 9; x++) {
            for (int z = -9; z <= 9; z++) {
                for (int y = -1; y <= 32; y++) {
                    level.setBlock(root.offset(x, y, z),
                            y == -1 ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
    }

    /**
     * Must run on the server thread; it turns the infusion matrix's crafting off and clears runic
     * state left by the shared setup before testing.
     */
    static void prepare(ServerPlayer player) {
        player.getInventory().selected = 0;
        InfusionAudit.prepare(player);
        InfusionAudit.matrix.logic.crafting = false;
        RunicAudit.clear(player);
        ServerLevel level = player.serverLevel();
        // Day time 6000 with clear weather keeps lighting constant for the later screenshots.
        level.setDayTime(6000L);
        level.setWeatherParameters(10000, 0, false, false);
        shovel = new ItemStack(ElementalTools.item("shovel"));
        ItemStack hoe = new ItemStack(ElementalTools.item("hoe"));
        // The expected numbers are the tool's max durability and its enchantability; the hoe's 5
        // matches ElementalHoe.getEnchantmentValue.
        check(shovel.getMaxDamage() == 1500 && shovel.getEnchantmentValue() == 18
                && hoe.getMaxDamage() == 1500 && hoe.getEnchantmentValue() == 5,
                "shovel1500/18 hoe1500/5 original rarity+material");
        player.setItemInHand(InteractionHand.MAIN_HAND, shovel);
        player.setYRot(0F);

        BlockPos at = POS.offset(8, -1, 8);
        BlockState state = Blocks.OAK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.EAST).setValue(StairBlock.HALF, Half.TOP);
        level.setBlock(at, state, 3);
        // Each pass checks one orientation, then toggles it at the end, so the loop index doubles
        // as the expected orientation.
        for (int orientation = 0; orientation < 3; orientation++) {
            for (int x = -2; x <= 2; x++) {
                for (int y = -2; y <= 2; y++) {
                    for (int z = -3; z <= 0; z++) {
                        // Clears the 5x5x4 area around the source stair, keeping the stair itself,
                        // so placements from the previous orientation don't block this one.
                        if (!at.offset(x, y, z).equals(at)) {
                            level.setBlock(at.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                        }
                    }
                }
            }
            player.getInventory().setItem(2, new ItemStack(Items.OAK_STAIRS, 9));
            shovel.setDamageValue(0);
            check(ElementalShovel.orientation(shovel) == orientation, "G orientation state " + orientation);
            // The shovel returns PASS even after placing blocks, so the result is checked
            // separately from the placements.
            check(use(player, at, Direction.NORTH) == InteractionResult.PASS,
                    "placement keeps originalPASS " + orientation);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    // Recomputes each of the nine target cells with the shovel's own offset
                    // function at distance 2, shifted north to match the clicked NORTH face, and
                    // expects an exact copy of the stair state.
                    BlockPos target = at.offset(ElementalShovel.offset(dx, dy, 2, orientation, player)).north();
                    check(level.getBlockState(target).equals(state),
                            "actual placement exact copiedstairsstate " + orientation + "/" + dx + "/" + dy);
                }
            }
            // Expects 9 stairs used and 9 durability for orientation 0, but one stair left and 8
            // durability for orientations 1 and 2.
            check(player.getInventory().getItem(2).getCount() == (orientation == 0 ? 0 : 1)
                            && shovel.getDamageValue() == (orientation == 0 ? 9 : 8),
                    "actual placement original9-or8 items+durability " + orientation);
            ElementalShovel.toggle(shovel);
        }
        check(ElementalShovel.orientation(shovel) == 0, "orientation3 wraps to0");

        BlockPos grass = POS.offset(-8, -1, 8);
        level.setBlock(grass, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        player.getInventory().setItem(2, new ItemStack(Items.DIRT, 9));
        shovel.setDamageValue(0);
        use(player, grass, Direction.UP);
        // Grass isn't copied as itself: nine dirt from the inventory are placed instead, costing 9
        // durability.
        check(player.getInventory().getItem(2).isEmpty() && shovel.getDamageValue() == 9
                        && level.getBlockState(grass.above()).is(Blocks.DIRT),
                "grass copies dirtfallback +9durability");

        BlockPos chest = POS.offset(9, -1, -7);
        level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
        player.getInventory().setItem(2, new ItemStack(Items.CHEST, 9));
        shovel.setDamageValue(0);
        use(player, chest, Direction.UP);
        // A chest source must place nothing above, use none of the nine chests and cost no
        // durability.
        check(level.isEmptyBlock(chest.above()) && player.getInventory().getItem(2).getCount() == 9
                        && shovel.getDamageValue() == 0,
                "source tileentity cannot be copied");

        BlockPos dig = POS.offset(-8, -1, -8);
        patch(level, dig, Blocks.DIRT);
        player.getInventory().setItem(2, ItemStack.EMPTY);
        // Pitch 90 looks straight down at the patch before the dig, since the 3x3 dig depends on
        // the player's view.
        player.connection.teleport(dig.getX() + 0.5, dig.getY() + 3, dig.getZ() + 0.5, 0F, 90F);
        player.setShiftKeyDown(false);
        shovel.setDamageValue(0);
        player.gameMode.destroyBlock(dig);
        // Breaking the 3x3 costs 8: the extra eight blocks are charged and the centre block isn't.
        check(shovel.getDamageValue() == 8, "nonsneak dig centerfree original8extra durability");
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                check(level.isEmptyBlock(dig.offset(x, 0, z)), "actual gameMode3x3 harvest " + x + "/" + z);
            }
        }
        List<ElementalTools.FollowingItem> followers = level.getEntitiesOfClass(
                ElementalTools.FollowingItem.class, new AABB(dig).inflate(3));
        // Only the eight extra blocks yield FollowingItem drops with particle type 3; get(0) below
        // is reached only after this check has confirmed eight exist.
        check(followers.size() == 8 && followers.stream().allMatch(
                        item -> item.getEntityData().get(ElementalTools.FollowingItem.PARTICLE) == 3),
                "eight actual drops homing green type3");
        // Saves and reloads one drop into a fresh entity to prove the particle type survives NBT.
        CompoundTag saved = followers.get(0).saveWithoutId(new CompoundTag());
        ElementalTools.FollowingItem copy = new ElementalTools.FollowingItem(
                (EntityType) ElementalTools.FOLLOWING.get(), level);
        copy.load(saved);
        check(copy.getEntityData().get(ElementalTools.FollowingItem.PARTICLE) == 3,
                "followingitem originaltype NBT");

        patch(level, dig, Blocks.DIRT);
        player.setShiftKeyDown(true);
        shovel.setDamageValue(0);
        player.gameMode.destroyBlock(dig);
        // While sneaking, only the centre breaks for 1 durability, so the block to the east stays
        // dirt.
        check(shovel.getDamageValue() == 1 && level.getBlockState(dig.east()).is(Blocks.DIRT),
                "sneak ordinary singleblock1durability");
        player.setShiftKeyDown(false);

        player.setItemInHand(InteractionHand.MAIN_HAND, hoe);
        BlockPos field = POS.offset(8, -1, -8);
        patch(level, field, Blocks.DIRT);
        // Tilling all nine dirt blocks charges 1 each, giving 9.
        use(player, field, Direction.UP);
        check(hoe.getDamageValue() == 9, "hoe3x3 uses9durability");
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                check(level.getBlockState(field.offset(x, 0, z)).is(Blocks.FARMLAND),
                        "actual3x3 farmland " + x + "/" + z);
            }
        }
        patch(level, field, Blocks.DIRT);
        player.setShiftKeyDown(true);
        hoe.setDamageValue(0);
        use(player, field, Direction.UP);
        check(hoe.getDamageValue() == 1 && level.getBlockState(field.east()).is(Blocks.DIRT),
                "sneak tills exactlyone");
        player.setShiftKeyDown(false);

        patch(level, field, Blocks.FARMLAND);
        BlockPos wheat = field.above();
        level.setBlock(wheat, Blocks.WHEAT.defaultBlockState(), 3);
        hoe.setDamageValue(0);
        // Clicking the wheat tills nothing, since the nine cells at its height are the crop and
        // air, so the hoe falls through to bonemeal at a cost of 1.
        use(player, wheat, Direction.UP);
        check(level.getBlockState(wheat).getValue(CropBlock.AGE) > 0 && hoe.getDamageValue() == 1,
                "actual virtual bonemeal growscrop costs1");
        check(hoe.getDestroySpeed(Blocks.OAK_LEAVES.defaultBlockState()) == 1F,
                "original hoe has no modern leafmining bonus");

        BlockPos failed = POS.offset(6, -1, -8);
        // Stone under the sapling is used to make the tree growth fail here.
        level.setBlock(failed.below(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(failed, TC4Modern.GREATWOOD_SAPLING.get().defaultBlockState(), 3);
        // With max durability 1500, damage 1481 plus the 20 greatwood margin gives 1501, which
        // exceeds 1500, so the hoe must pass and charge nothing.
        hoe.setDamageValue(1481);
        check(use(player, failed, Direction.UP) == InteractionResult.PASS
                        && hoe.getDamageValue() == 1481, "greatwood guard needs20durability");
        // At 1480, 1480 + 20 = 1500 passes the margin; growth fails, yet 5 is still charged (1485)
        // and the sapling is put back.
        hoe.setDamageValue(1480);
        use(player, failed, Direction.UP);
        check(hoe.getDamageValue() == 1485
                        && level.getBlockState(failed).is(TC4Modern.GREATWOOD_SAPLING.get()),
                "original failedgreatwood growth still costs5 after20guard");
        level.setBlock(failed, SilverwoodContent.SAPLING.get().defaultBlockState(), 3);
        // Silverwood uses a 150 margin: 1351 + 150 = 1501 is refused, while 1350 + 150 = 1500 is
        // allowed and charges 25 (1375).
        hoe.setDamageValue(1351);
        check(use(player, failed, Direction.UP) == InteractionResult.PASS
                        && hoe.getDamageValue() == 1351, "silverwood guard needs150durability");
        hoe.setDamageValue(1350);
        use(player, failed, Direction.UP);
        check(hoe.getDamageValue() == 1375
                        && level.getBlockState(failed).is(SilverwoodContent.SAPLING.get()),
                "original failedsilverwood growth still costs25 after150guard");

        for (boolean silver : new boolean[]{false, true}) {
            // Greatwood grows at x-30 and silverwood at x+30; the tick handler later teleports to
            // these same roots for screenshots.
            BlockPos root = POS.offset(silver ? 30 : -30, -2, 25);
            treeSpace(level, root);
            level.setBlock(root, silver ? SilverwoodContent.SAPLING.get().defaultBlockState()
                    : TC4Modern.GREATWOOD_SAPLING.get().defaultBlockState(), 3);
            hoe.setDamageValue(0);
            use(player, root, Direction.UP);
            check(hoe.getDamageValue() == (silver ? 25 : 5)
                            && level.getBlockState(root).is(silver
                                    ? SilverwoodContent.LOG.get() : TC4Modern.GREATWOOD_LOG.get()),
                    "actual successful magicaltree growth " + silver);
        }

        ElementalToolsAudit.start(player, "ElementalShovel");
        for (int x = -2; x <= 2; x++) {
            for (int z = -3; z <= 1; z++) {
                level.setBlock(SHOW.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
                level.setBlock(SHOW.offset(x, 1, z), Blocks.AIR.defaultBlockState(), 3);
            }
        }
        // The stone at SHOW.above() gives the shovel a block to aim at during the G-key and
        // overlay step.
        level.setBlock(SHOW.above(), Blocks.STONE.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, shovel);
        shovel.setDamageValue(0);
        // Flying keeps the player at the teleport height for the screenshot view.
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        player.connection.teleport(SHOW.getX() + 0.5, SHOW.getY() + 1, SHOW.getZ() - 3, 0F, 20F);
        // Stage 1 is set only if every check above passed, since any failure throws before this
        // point.
        stage = 1;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // The whole sequence runs only when this system property is set; otherwise each tick
        // returns at once.
        if (!Boolean.getBoolean("tc4modern.earthAuditOnly")) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        if (ticks == 80) {
            // The player is looked up by UUID on the server so that prepare acts on the
            // server-side ServerPlayer, not the client copy.
            server.execute(() -> prepare(server.getPlayerList().getPlayer(id)));
        }
        if (ticks == 180) {
            check(stage == 1, "server earthtool mechanics passed");
            // Shift stays held while G is clicked and is released only at tick 210, after the
            // overlay check.
            mc.options.keyShift.setDown(true);
            // 71 is the GLFW key code for G
            KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(71));
        }
        if (ticks == 200) {
            server.execute(() -> {
                // Runs on the server to read the real stack; the wrap check left it at 0, so one G
                // press must give 1.
                check(ElementalShovel.orientation(shovel) == 1, "actual G packet changes shovelorientation");
                stage = 2;
            });
        }
        if (ticks == 210) {
            // Requires both the server-side stage and a nonzero count of architect overlay renders
            // on the client.
            check(stage == 2 && WardingClient.architectRendered > 0,
                    "G synchronizedserver and actual shovel architectoverlay rendered");
            LiquidDeathAudit.shot(mc, "elemental-shovel-architect.png");
            mc.options.keyShift.setDown(false);
        }
        if (ticks == 230) {
            server.execute(() -> {
                BlockPos root = POS.offset(-30, -2, 25);
                // Views the greatwood tree grown in prepare, ahead of the screenshot 20 ticks
                // later.
                server.getPlayerList().getPlayer(id).connection.teleport(
                        root.getX() + 6, root.getY() + 4, root.getZ() - 9, 35F, -20F);
            });
        }
        if (ticks == 250) {
            LiquidDeathAudit.shot(mc, "elemental-hoe-greatwood.png");
        }
        if (ticks == 270) {
            server.execute(() -> {
                BlockPos root = POS.offset(30, -2, 25);
                server.getPlayerList().getPlayer(id).connection.teleport(
                        root.getX() + 6, root.getY() + 4, root.getZ() - 9, 35F, -20F);
            });
        }
        if (ticks == 290) {
            LiquidDeathAudit.shot(mc, "elemental-hoe-silverwood.png");
        }
        if (ticks == 310) {
            server.execute(() -> server.getPlayerList().getPlayer(id).connection.teleport(
                    POS.getX() + 7, POS.getY() + 2, POS.getZ() - 8, 40F, 25F));
        }
        // The quick mode stops after the tool and tree checks and skips the long infusion and book
        // steps.
        if (ticks == 330 && Boolean.getBoolean("tc4modern.earthQuickAuditOnly")) {
            mc.stop();
            return;
        }
        // The shovel's infusion showcase is given from tick 80 to 850, and the hoe's from 850 to
        // 1600.
        if (ticks == 850) {
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                ElementalToolsAudit.finish(player, "ElementalShovel");
                ElementalToolsAudit.start(player, "ElementalHoe");
                stage = 3;
            });
        }
        if (ticks == 1600) {
            server.execute(() -> {
                ElementalToolsAudit.finish(server.getPlayerList().getPlayer(id), "ElementalHoe");
                stage = 4;
            });
        }
        // Every 20 ticks from 1620 opens one page: i=0 is the shovel research at page 0, i=1 the
        // shovel at page 2, i=2 the hoe at page 0, and i=3 (tick 1680) stops the client.
        if (ticks >= 1620 && (ticks - 1620) % 20 == 0) {
            check(stage == 4, "both natural earthtoolinfusions complete");
            int i = (ticks - 1620) / 20;
            if (i >= 3) {
                mc.stop();
                return;
            }
            Inventory inv = mc.player.getInventory();
            ThaumonomiconScreen book = new ThaumonomiconScreen(
                    new ThaumonomiconMenu(0, inv), inv, Component.empty());
            book.auditOpen(ResearchCategories.getResearch(i < 2 ? "ELEMENTALSHOVEL" : "ELEMENTALHOE"),
                    i == 1 ? 2 : 0);
            mc.setScreen(book);
        }
        // Each screenshot is taken 5 ticks after its page opens, so the screen has time to render;
        // index 0 is taken at tick 1625.
        if (ticks >= 1625 && (ticks - 1625) % 20 == 0) {
            LiquidDeathAudit.shot(mc, "elemental-earth-book-" + ((ticks - 1625) / 20) + ".png");
        }
    }
}
