/*
 * Runs a scripted client-side audit of the elemental axe and pickaxe, and only when the system
 * property tc4modern.elementalAuditOnly is true. A client tick handler counts ticks and, at fixed
 * tick counts, queues work on the integrated server thread: prepare tests the tools' stats, tree
 * felling, homing drops, item pulling, cluster drops, ignition and scanning, then start loads the
 * axe recipe onto a real infusion altar. Later ticks finish that infusion, start and finish the
 * pick one, check the client scan, take screenshots of the scan and Thaumonomicon pages, and stop
 * the client. Every assertion goes through check, and stage passes progress from the server thread
 * to the client thread.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class ElementalToolsAudit {
    /**
     * Client ticks counted once a player and level exist; every timed step in tick is keyed to
     * this value.
     */
    static int ticks;
    /**
     * Volatile because it is written inside server.execute lambdas and read on the client thread:
     * 1 after prepare, 2 after the axe finish and pick start, 3 after the pick finish.
     */
    static volatile int stage;
    /**
     * Shares the altar position with InfusionAudit, so the matrix used there sits above this
     * layout.
     */
    static final BlockPos POS = InfusionAudit.POS;
    /**
     * Holds the homing drop found after the intercepted axe break; only prepare sets it.
     */
    static ElementalTools.FollowingItem following;

    /**
     * A failed condition throws with a FAIL prefix, which ends the current step; a passing one
     * prints a PASS line with the same message.
     */
    static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("TC4_ELEMENTAL FAIL " + message);
        System.out.println("TC4_ELEMENTAL PASS " + message);
    }

    /**
     * Linear search by key; orElseThrow throws if no infusion recipe has that key.
     */
    static InfusionItemRecipes.Recipe recipe(String key) {
        return InfusionItemRecipes.all().stream().filter(candidate -> candidate.key().equals(key)).findFirst().orElseThrow();
    }

    /**
     * Builds a full altar for one recipe, then activates the matrix with a wand from the player's
     * inventory.
     */
    static void start(ServerPlayer player, String key) {
        // Clears the crafting flag first so the check below reflects only this activation.
        InfusionAudit.matrix.logic.crafting = false;

        ServerLevel level = player.serverLevel();
        InfusionItemRecipes.Recipe recipe = recipe(key);

        InfusionContent.PedestalEntity center = (InfusionContent.PedestalEntity) level.getBlockEntity(POS.below(2));
        center.setItem(new ItemStack((ItemLike) recipe.central().get()));
        // Removes every pedestal slot before placing new ones, so components left from the
        // previous recipe cannot join this craft.
        for (BlockPos pos : TravellerBootsAudit.PEDESTALS) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);

        List<ItemStack> parts = recipe.componentStacks();
        // One pedestal per component, in the order of PEDESTALS; a recipe with more components
        // than positions would throw on get.
        for (int i = 0; i < parts.size(); i++) {
            BlockPos pos = TravellerBootsAudit.PEDESTALS.get(i);
            level.setBlock(pos, InfusionContent.PEDESTAL.get().defaultBlockState(), 3);
            ((InfusionContent.PedestalEntity) level.getBlockEntity(pos)).setItem(parts.get(i));
        }

        // Clears the jar row from x -8 to 8, removing any jars from an earlier call.
        for (int x = -8; x <= 8; x++) level.setBlock(POS.offset(x, -2, -4), Blocks.AIR.defaultBlockState(), 3);
        int i = 0;
        for (Aspect aspect : recipe.aspects().getAspects()) {
            // Jars go at x offsets -3, 0, 3, 6 for i = 0..3; finish recomputes the same positions
            // with the same formula.
            BlockPos pos = POS.offset(i++ * 3 - 3, -2, -4);
            level.setBlock(pos, EssentiaDevices.JAR.get().defaultBlockState(), 3);
            WardedJarEntity jar = (WardedJarEntity) level.getBlockEntity(pos);
            jar.state.aspect = aspect;
            // Each jar holds exactly the recipe amount, so finish's zero check proves exact
            // consumption.
            jar.state.amount = recipe.aspects().getAmount(aspect);
            jar.changed();
        }
        // Discards loose items within 30 blocks so earlier drops cannot be counted or consumed.
        level.getEntitiesOfClass(ItemEntity.class, new AABB(POS).inflate(30)).forEach(Entity::discard);

        InfusionAudit.click(player, player.getInventory().items.stream().filter(WandData::isWand).findFirst().orElseThrow());
        // Both audited recipes are expected to need exactly four components and 24 essentia in
        // total.
        check(InfusionAudit.matrix.logic.crafting
                && InfusionAudit.matrix.logic.recipeIngredients.size() == 4
                && InfusionAudit.matrix.logic.recipeEssentia.visSize() == 24,
                "actual altar starts " + key + " four components24essentia");
    }

    /**
     * Runs after the infusion has had time to complete: no crafting, output on the centre
     * pedestal, the first four pedestals empty, every jar empty.
     */
    static void finish(ServerPlayer player, String key) {
        InfusionItemRecipes.Recipe recipe = recipe(key);
        ServerLevel level = player.serverLevel();
        check(!InfusionAudit.matrix.logic.crafting
                        && ((InfusionContent.PedestalEntity) level.getBlockEntity(POS.below(2))).item().is(recipe.output().get()),
                "natural altar crafts " + key);
        for (int i = 0; i < 4; i++) check(((InfusionContent.PedestalEntity) level.getBlockEntity(TravellerBootsAudit.PEDESTALS.get(i)))
                .item().isEmpty(), "actual component consumed " + key + "/" + i);
        for (int i = 0; i < recipe.aspects().size(); i++) check(((WardedJarEntity) level.getBlockEntity(POS.offset(i * 3 - 3, -2, -4)))
                .state.amount == 0, "exact essentia consumed " + key + "/" + i);
    }

    static void prepare(ServerPlayer player) {
        // Slot 0 is selected so setItemInHand places the tools in a known hotbar slot.
        player.getInventory().selected = 0;
        InfusionAudit.prepare(player);
        ServerLevel level = player.serverLevel();
        level.setDayTime(6000);
        // Clear weather for 10000 ticks and a fixed daytime keep the later screenshots consistent.
        level.setWeatherParameters(10000, 0, false, false);
        ItemStack axe = new ItemStack(ElementalTools.item("axe"));
        ItemStack pick = new ItemStack(ElementalTools.item("pickaxe"));
        for (ItemStack stack : List.of(axe, pick)) check(stack.getMaxDamage() == 1500
                        && stack.getEnchantmentValue() == 18
                        && stack.getItem().isValidRepairItem(stack, new ItemStack((ItemLike) TC4Modern.THAUMIUM.get()))
                        && stack.is(TagKey.create(Registries.ITEM, AlchemyContent.id("repairable"))),
                "original1500durability18ench thaumiumrepair+Repairtag " + stack.getItem());

        // Oak logs fill root to root+5, root+6 is left as it stands, and a birch log is placed at
        // root+7.
        BlockPos root = POS.offset(-7, -2, 5);
        for (int i = 0; i < 6; i++) level.setBlock(root.above(i), Blocks.OAK_LOG.defaultBlockState(), 3);
        level.setBlock(root.above(7), Blocks.BIRCH_LOG.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, axe);
        player.setShiftKeyDown(false);
        // furthest must return root+5, the top of the oak column; the birch log is a different
        // block, so it must not be chosen.
        check(ElementalTools.furthest(level, root, Blocks.OAK_LOG).equals(root.above(5)),
                "original greedy same-log furthest acrosstwo-block-neighbours");
        // The intercepted break should remove root+5 instead of the root and cost exactly 1
        // durability.
        player.gameMode.destroyBlock(root);
        check(level.getBlockState(root).is(Blocks.OAK_LOG) && level.isEmptyBlock(root.above(5))
                        && level.getBlockState(root.above(4)).is(Blocks.OAK_LOG)
                        && level.getBlockState(root.above(7)).is(Blocks.BIRCH_LOG)
                        && axe.getDamageValue() == 1,
                "actual gameMode break intercept removes only furthest same-log +1durability");
        following = level.getEntitiesOfClass(ElementalTools.FollowingItem.class, new AABB(root).inflate(10))
                .stream().findFirst().orElseThrow();
        check(following.target() == player && following.getItem().is(Items.OAK_LOG),
                "actual harvest drops become homing originalitemstack");
        // While sneaking the root itself is broken normally, leaving root+1 standing.
        player.setShiftKeyDown(true);
        player.gameMode.destroyBlock(root);
        check(level.isEmptyBlock(root) && level.getBlockState(root.above()).is(Blocks.OAK_LOG),
                "sneaking uses ordinary axe harvest");
        player.setShiftKeyDown(false);

        // A diamond spawned 9 blocks away on each axis and thrown at -2 per axis.
        ItemEntity item = new ItemEntity(level, player.getX() + 9, player.getY() + 9,
                player.getZ() + 9, new ItemStack(Items.DIAMOND));
        level.addFreshEntity(item);
        item.setDeltaMovement(-2, -2, -2);
        // One use tick should clamp each velocity component to -0.35, for example -2 becomes
        // -0.35, including at the far corner of the pull area.
        axe.getItem().onUseTick(level, player, axe, 71999);
        Vec3 motion = item.getDeltaMovement();
        check(Math.abs(motion.x + .35D) < 1.0E-5
                        && Math.abs(motion.y + .35D) < 1.0E-5
                        && Math.abs(motion.z + .35D) < 1.0E-5,
                "axe attraction original10cube including farcorner caps EACHaxis .35");
        // Damage 2 is the 1 from the intercepted break plus 1 from the sneaking break, so pulling
        // added none.
        check(axe.getDamageValue() == 2, "attraction costs no durability after ordinaryharvest");
        item.discard();

        player.setItemInHand(InteractionHand.MAIN_HAND, pick);
        // Expects an iron_cluster drop within 2 blocks after a pick with Fortune 20 breaks iron
        // ore.
        pick.enchant(player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.FORTUNE), 20);
        BlockPos ore = POS.offset(8, -2, 6);
        level.setBlock(ore, Blocks.IRON_ORE.defaultBlockState(), 3);
        player.gameMode.destroyBlock(ore);
        check(level.getEntitiesOfClass(ItemEntity.class, new AABB(ore).inflate(2)).stream()
                        .anyMatch(drop -> drop.getItem().is(BuiltInRegistries.ITEM
                                .get(AlchemyContent.id("iron_cluster")))),
                "actual ore harvest creates nativecluster with fortune chance");

        // Reset to zero so the scan cost can be read directly: damage 5 after useOn.
        pick.setDamageValue(0);
        Husk husk = EntityType.HUSK.create(level);
        husk.moveTo(player.position());
        ((ElementalTools.Pick) pick.getItem()).onLeftClickEntity(pick, player, husk);
        // 40 fire ticks is 2 seconds at 20 ticks per second.
        check(husk.getRemainingFireTicks() == 40, "pick melee ignites2seconds");
        UseOnContext context = new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(root), Direction.UP, root, false));
        check(pick.getItem().useOn(context) == InteractionResult.PASS && pick.getDamageValue() == 5,
                "pick scan retains originalPASS and5durability");

        // Diamond ore, water and lava sit at z+5 with a stone wall at z+3 between them and the
        // player, who is teleported to z-4.
        level.setBlock(POS.offset(0, -1, 5), Blocks.DIAMOND_ORE.defaultBlockState(), 3);
        level.setBlock(POS.offset(-2, -1, 5), Blocks.WATER.defaultBlockState(), 3);
        level.setBlock(POS.offset(2, -1, 5), Blocks.LAVA.defaultBlockState(), 3);
        for (int x = -3; x <= 3; x++) for (int y = -2; y <= 1; y++)
            level.setBlock(POS.offset(x, y, 3), Blocks.STONE.defaultBlockState(), 3);
        // Starts the axe infusion, then makes the player fly at a fixed spot facing the scene.
        start(player, "ElementalAxe");
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        player.connection.teleport(POS.getX() + 4, POS.getY() + 1, POS.getZ() - 4, 15, 15);
        stage = 1;
    }

    /**
     * Timeline: 80 prepare, 150 client scan, 170 scan checks and screenshot, 180 optional quick
     * stop, 850 axe finish and pick start, 1600 pick finish, 1620 to 1680 book pages, stop at
     * 1700.
     */
    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.elementalAuditOnly")) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) return;
        ticks++;
        IntegratedServer server = minecraft.getSingleplayerServer();
        UUID playerId = minecraft.player.getUUID();
        // Server-side work runs on the server thread through execute, finding the player by the
        // client's UUID.
        if (ticks == 80) server.execute(() -> prepare(server.getPlayerList().getPlayer(playerId)));
        if (ticks == 150) {
            // Seventy ticks after prepare was queued, stage must already be 1.
            check(stage == 1, "server mechanics passed");
            minecraft.player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ElementalTools.item("pickaxe")));
            BlockPos at = POS.offset(0, -1, 5);
            UseOnContext context = new UseOnContext(minecraft.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
            minecraft.player.getMainHandItem().getItem().useOn(context);
            // Expects the client scan of (0,-1,5) to have stored 7, -5 and -10 for the ore, water
            // and lava positions.
            check(ElementalToolsClient.scanned.get(at).intValue() == 7
                            && ElementalToolsClient.scanned.get(at.offset(-2, 0, 0)).intValue() == -5
                            && ElementalToolsClient.scanned.get(at.offset(2, 0, 0)).intValue() == -10,
                    "actual client use scans ore water lava behindstone");
        }
        if (ticks == 170) {
            // The stone wall block at (0,-1,3) must not have been recorded.
            check(!ElementalToolsClient.scanned.containsKey(POS.offset(0, -1, 3)),
                    "ore-replaceable stone is NOT an ore");
            check(ElementalToolsClient.rendered > 0, "native throughwall scan quads rendered");
            LiquidDeathAudit.shot(minecraft, "elemental-pick-scan.png");
        }
        // With the quick property set, the audit stops here and skips the long infusion waits.
        if (ticks == 180 && Boolean.getBoolean("tc4modern.elementalQuickAuditOnly")) {
            minecraft.stop();
            return;
        }
        // The axe infusion gets about 770 ticks to finish before it is verified and the pick
        // recipe starts.
        if (ticks == 850) server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            finish(player, "ElementalAxe");
            start(player, "ElementalPick");
            stage = 2;
        });
        if (ticks == 1600) server.execute(() -> {
            finish(server.getPlayerList().getPlayer(playerId), "ElementalPick");
            stage = 3;
        });
        // Every 20 ticks from 1620: i 0 and 1 open ELEMENTALAXE, i 2 and 3 open ELEMENTALPICK,
        // even i on page 0 and odd i on page 2; i = 4 at tick 1700 stops the client.
        if (ticks >= 1620 && (ticks - 1620) % 20 == 0) {
            check(stage == 3, "both natural infusions completed");
            int i = (ticks - 1620) / 20;
            if (i >= 4) {
                minecraft.stop();
                return;
            }
            Inventory inventory = minecraft.player.getInventory();
            ThaumonomiconScreen book = new ThaumonomiconScreen(
                    new ThaumonomiconMenu(0, inventory), inventory, Component.empty());
            book.auditOpen(ResearchCategories.getResearch(i < 2 ? "ELEMENTALAXE" : "ELEMENTALPICK"), i % 2 == 0 ? 0 : 2);
            minecraft.setScreen(book);
        }
        // Screenshot taken 5 ticks after each page opens, numbered by (ticks - 1625) / 20, so tick
        // 1645 writes book-1.
        if (ticks >= 1625 && (ticks - 1625) % 20 == 0) LiquidDeathAudit.shot(minecraft,
                "elemental-tools-book-" + ((ticks - 1625) / 20) + ".png");
    }
}
