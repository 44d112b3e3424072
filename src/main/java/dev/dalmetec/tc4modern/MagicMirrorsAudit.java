/*
 * Runs a scripted in-game test of item mirrors, hand mirrors and essentia mirrors in a
 * singleplayer world, and reports each assertion through check, which prints a PASS line or
 * throws. The client tick handler counts ticks and, at fixed counts, hands prepare, menu and
 * finish to the integrated server thread, looking the player up by UUID. World changes and most
 * assertions therefore run on the server, while screen checks and screenshots run on the client.
 * The static mirror, jar and pedestal fields carry fixtures from prepare into menu and finish, so
 * the three stages must run in that order, and the volatile flags report each stage's completion
 * back to the client thread. At the end it opens research pages, screenshots them and stops the
 * client.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;

/**
 * Registered for the client distribution only, and the handler does nothing unless the
 * tc4modern.mirrorAuditOnly system property is true.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class MagicMirrorsAudit {
    /**
     * Counts client ticks only once a player and level exist, and is touched only on the client
     * thread.
     */
    static int ticks;
    /**
     * Set on the server thread after the last check of a stage and read by the client thread, so
     * volatile makes the write visible there.
     */
    static volatile boolean prepared;
    static volatile boolean menuReady;
    static volatile boolean finished;
    /**
     * Shares the altar position with InfusionAudit, so every offset below is relative to the altar
     * that InfusionAudit.prepare builds.
     */
    static final BlockPos POS = InfusionAudit.POS;
    static MagicMirrors.MirrorEntity source;
    static MagicMirrors.MirrorEntity remote;
    static MagicMirrors.MirrorEntity localEss;
    static MagicMirrors.MirrorEntity remoteEss;
    /**
     * Filled in prepare with one jar per aspect of the Mirror recipe; finish expects each of them
     * to be empty.
     */
    static final List<BlockPos> jars = new ArrayList<>();
    /**
     * A copy of the first four pedestal positions, so later changes here never touch the shared
     * list.
     */
    static final List<BlockPos> peds = new ArrayList<>(TravellerBootsAudit.PEDESTALS.subList(0, 4));

    /**
     * A failure throws immediately, so no later check in the same stage runs and that stage's
     * completion flag stays false.
     */
    static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("TC4_MIRROR FAIL " + message);
        System.out.println("TC4_MIRROR PASS " + message);
    }

    /**
     * Places stone on the side opposite the facing first, so the mirror has a block to attach to.
     * The cast assumes the mirror block creates a MirrorEntity at once.
     */
    static MagicMirrors.MirrorEntity put(ServerLevel level, BlockPos pos, boolean essence, Direction face) {
        level.setBlock(pos.relative(face.getOpposite()), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(pos, (essence ? MagicMirrors.ESSENTIA : MagicMirrors.ITEM).get().defaultBlockState().setValue(BlockStateProperties.FACING, face), 3);
        return (MagicMirrors.MirrorEntity) level.getBlockEntity(pos);
    }

    /**
     * Sets only the from side's link before restore; the check then needs both ends to report
     * valid, so restore has to make the pairing reciprocal.
     */
    static void pair(MagicMirrors.MirrorEntity from, MagicMirrors.MirrorEntity to) {
        from.link = to.getBlockPos();
        from.linkDimension = to.getLevel().dimension();
        from.restore();
        check(from.valid() && to.valid(), "reciprocal same-type pair " + from.essentia());
    }

    /**
     * Starts from InfusionAudit's altar but clears its crafting flag, so the mirror infusion
     * started at the end of this method begins fresh.
     */
    static void prepare(ServerPlayer player) {
        InfusionAudit.prepare(player);
        InfusionAudit.matrix.logic.crafting = false;
        ServerLevel level = player.serverLevel();
        // Removes loose items within 25 blocks so that later counts of diamonds and gold see only
        // items made by this test.
        level.getEntitiesOfClass(ItemEntity.class, new AABB(POS).inflate(25)).forEach(Entity::discard);
        // The wand is copied before the inventory is cleared; orElseThrow aborts if InfusionAudit
        // left no wand.
        ItemStack wand = player.getInventory().items.stream().filter(WandData::isWand).findFirst().orElseThrow().copy();
        player.getInventory().clearContent();
        player.getInventory().setItem(8, wand);
        // Each mirror recipe must match its exact ingredients when its research is known and must
        // match nothing with an empty research set.
        for (String key : List.of("Mirror", "MirrorHand", "MirrorEssentia")) {
            var r = InfusionItemRecipes.all().stream().filter(recipe -> recipe.key().equals(key)).findFirst().orElseThrow();
            check(InfusionItemRecipes.match(r.componentStacks(), new ItemStack(r.central().get()), Set.of(r.research())) == r
                    && InfusionItemRecipes.match(r.componentStacks(), new ItemStack(r.central().get()), Set.of()) == null,
                    "exact recipe and research " + key);
        }
        source = put(level, POS.offset(6, -2, -6), false, Direction.UP);
        // Selecting slot 0 makes setItemInHand write into that slot, which the search for the
        // bound stack below relies on.
        player.getInventory().selected = 0;
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MagicMirrors.ITEM.get()));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(source.getBlockPos()), Direction.UP, source.getBlockPos(), false);
        var c = new UseOnContext(player, InteractionHand.MAIN_HAND, hit);
        check(player.getMainHandItem().getItem().onItemUseFirst(player.getMainHandItem(), c).consumesAction(), "actual mirror use binds unpaired source");
        // Finds the mirror stack that the use on the source wrote linkX into; the copy is what
        // gets placed.
        ItemStack bound = player.getInventory().items.stream().filter(s -> s.is(MagicMirrors.ITEM.get().asItem()) && NoteData.tag(s).contains("linkX")).findFirst().orElseThrow().copy();
        BlockPos next = POS.offset(9, -2, -6);
        level.setBlock(next.below(), Blocks.STONE.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, bound);
        // The hit is the top face of the stone under next, so the block is placed at next itself.
        check(((BlockItem) bound.getItem()).place(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, bound,
                new BlockHitResult(Vec3.atCenterOf(next.below()).add(0, 0.5, 0), Direction.UP, next.below(), false))).consumesAction(),
                "actual bound block placement");
        remote = (MagicMirrors.MirrorEntity) level.getBlockEntity(next);
        check(source.valid() && remote.valid(), "placement restores reciprocal pair");
        // 1.0D / 16.0D is the expected height of the selection box: a one-sixteenth-thick slab
        // with no collision.
        check(source.getBlockState().getCollisionShape(level, source.getBlockPos()).isEmpty()
                && source.getBlockState().getShape(level, source.getBlockPos()).bounds().getYsize() == 1.0D / 16.0D,
                "noncolliding flat1/16 selection");
        // The item sits just above the source and entityInside is called directly, so the transfer
        // happens now rather than on a later collision tick.
        ItemEntity item = new ItemEntity(level, source.getBlockPos().getX() + 0.5, source.getBlockPos().getY() + 0.01,
                source.getBlockPos().getZ() + 0.5, new ItemStack(Items.DIAMOND, 4));
        item.setPickUpDelay(0);
        level.addFreshEntity(item);
        source.getBlockState().entityInside(level, source.getBlockPos(), item);
        // All four diamonds must leave as one queued stack at the remote, and the source's
        // instability must equal the count moved.
        check(item.isRemoved() && remote.output.size() == 1 && remote.output.getFirst().getCount() == 4 && source.instability == 4,
                "actual collision queues full stack with source instability");
        // Round trip through full save and load on a new entity, checking that the queue and the
        // linked flag both survive.
        CompoundTag nbt = remote.saveWithFullMetadata(player.registryAccess());
        MagicMirrors.MirrorEntity loaded = new MagicMirrors.MirrorEntity(next, remote.getBlockState());
        loaded.loadWithComponents(nbt, player.registryAccess());
        check(loaded.output.size() == 1 && loaded.output.getFirst().getCount() == 4 && loaded.linked, "queue and link persist fullNBT");
        // One mirror per direction, at x offsets 5 to 10 by the direction's 3D data value; each is
        // checked right after it is placed.
        for (Direction d : Direction.values()) {
            MagicMirrors.MirrorEntity target = put(level, POS.offset(5 + d.get3DDataValue(), -1, 4), false, d);
            check(target.getBlockState().canSurvive(level, target.getBlockPos()) && target.getBlockState().getCollisionShape(level, target.getBlockPos()).isEmpty(), "attached face " + d);
        }
        ServerLevel nether = player.server.getLevel(Level.NETHER);
        // The Nether end has no player nearby, and menu later expects its queue to have emptied
        // anyway.
        MagicMirrors.MirrorEntity other = put(nether, new BlockPos(64, 90, 64), false, Direction.UP);
        MagicMirrors.MirrorEntity inter = put(level, POS.offset(-8, -2, -7), false, Direction.UP);
        pair(inter, other);
        ItemEntity crossing = new ItemEntity(level, 0, 0, 0, new ItemStack(Items.EMERALD, 2));
        // transport is called directly with an item entity at the origin, so delivery does not
        // depend on where the entity is.
        check(inter.transport(crossing) && other.output.getFirst().getCount() == 2, "cross-dimension full stack delivery queue");
        other.keepTicking();
        localEss = put(level, POS.offset(-4, -2, -5), true, Direction.UP);
        remoteEss = put(level, POS.offset(40, -2, 0), true, Direction.UP);
        pair(localEss, remoteEss);
        // Runs before any jar exists near the remote, so this checks only that an amount of 2 is
        // refused.
        check(!localEss.take(Aspect.TRAVEL, 2), "essentia request greater than one rejected");
        // Removes warded jars across a 21 by 3 by 21 box around the altar so the infusion can draw
        // essentia only through the remote mirror.
        for (int x = -10; x <= 10; x++) for (int y = -2; y <= 0; y++) for (int z = -10; z <= 10; z++) {
            BlockPos at = POS.offset(x, y, z);
            if (level.getBlockEntity(at) instanceof WardedJarEntity) level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
        var r = InfusionItemRecipes.all().stream().filter(recipe -> recipe.key().equals("Mirror")).findFirst().orElseThrow();
        int i = 0;
        // Jars go one block up and two blocks south of the remote, spaced two apart in x: for i =
        // 0, 1, 2 the x offsets are -2, 0 and 2.
        for (Aspect a : r.aspects().getAspects()) {
            BlockPos at = remoteEss.getBlockPos().offset(i++ * 2 - 2, 1, 2);
            level.setBlock(at, EssentiaDevices.JAR.get().defaultBlockState(), 3);
            WardedJarEntity jar = (WardedJarEntity) level.getBlockEntity(at);
            jar.state.aspect = a;
            jar.state.amount = 8;
            jar.changed();
            jars.add(at);
        }
        // Passes only if one of the recipe's aspects is TRAVEL; the jars are then refilled to 8 so
        // the infusion starts from full.
        check(localEss.take(Aspect.TRAVEL, 1), "local mirror pulls one from directional remote jar");
        for (BlockPos at : jars) {
            WardedJarEntity jar = (WardedJarEntity) level.getBlockEntity(at);
            jar.state.amount = 8;
            jar.changed();
        }
        ((InfusionContent.PedestalEntity) level.getBlockEntity(POS.below(2))).setItem(new ItemStack(r.central().get()));
        // Fills the first four pedestals with the first four recipe components, so the recipe
        // needs at least four components.
        for (i = 0; i < 4; i++) {
            level.setBlock(peds.get(i), InfusionContent.PEDESTAL.get().defaultBlockState(), 3);
            ((InfusionContent.PedestalEntity) level.getBlockEntity(peds.get(i))).setItem(r.componentStacks().get(i));
        }
        // Empties every other altar pedestal so that only this recipe's components are present.
        for (BlockPos at : InfusionAudit.components) if (!peds.contains(at) && level.getBlockEntity(at) instanceof InfusionContent.PedestalEntity ped) ped.setItem(ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.MAIN_HAND, wand);
        // Starts the infusion with the wand; finish, 820 ticks later, checks that it completed.
        InfusionAudit.click(player, wand);
        check(InfusionAudit.matrix.logic.crafting && InfusionAudit.matrix.logic.recipeEssentia.visSize() == 24,
                "actual altar starts mirror infusion powered through remote mirror");
        // Moves the player to a fixed viewpoint before the screenshot at tick 160.
        player.connection.teleport(POS.getX() + 8, POS.getY() + 2, POS.getZ() - 12, 0, 28);
        // Set last, so the client sees true only if every check in prepare passed.
        prepared = true;
    }

    /**
     * Runs 120 client ticks after prepare, and relies on the mirrors' natural ticks in that gap to
     * eject their queues.
     */
    static void menu(ServerPlayer player) {
        ServerLevel nether = player.server.getLevel(Level.NETHER);
        MagicMirrors.MirrorEntity across = (MagicMirrors.MirrorEntity) nether.getBlockEntity(new BlockPos(64, 90, 64));
        check(across.output.isEmpty(), "destination in unoccupied Nether ticks and ejects queued items");
        check(remote.output.isEmpty(), "natural ticks eject queue one item per tick");
        // Counts diamonds within 8 blocks of the remote; exactly 4 means none were lost or
        // duplicated.
        int diamonds = player.serverLevel().getEntitiesOfClass(ItemEntity.class, new AABB(remote.getBlockPos()).inflate(8)).stream()
                .filter(i -> i.getItem().is(Items.DIAMOND)).mapToInt(i -> i.getItem().getCount()).sum();
        check(diamonds == 4, "exact four diamond output no duplicates");
        remote.add(new ItemStack(Items.COPPER_INGOT, 2));
        remote.instability = 200;
        // With instability at 200 and count set to 31, the first manual tick below must leave both
        // ingots queued and the second must eject one.
        remote.count = 31;
        MagicMirrors.MirrorEntity.tick(player.level(), remote.getBlockPos(), remote.getBlockState(), remote);
        check(remote.output.getFirst().getCount() == 2, "instability200 slows ejection to squared16ticks");
        MagicMirrors.MirrorEntity.tick(player.level(), remote.getBlockPos(), remote.getBlockState(), remote);
        check(remote.output.getFirst().getCount() == 1, "instability200 ejects one at divisible16tick");
        remote.output.clear();
        remote.instability = 0;
        // Inserting into slot 0 of the source must forward the whole stack to the remote's queue
        // and leave the slot empty.
        source.setItem(0, new ItemStack(Items.COAL, 3));
        check(remote.output.size() == 1 && remote.output.getFirst().getCount() == 3 && source.getItem(0).isEmpty(), "hopper-style insertion forwards stack without exposing output inventory");
        remote.output.clear();
        ItemStack hand = new ItemStack(HandMirror.item());
        player.getInventory().selected = 0;
        player.setItemInHand(InteractionHand.MAIN_HAND, hand);
        var c = new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(source.getBlockPos()), Direction.UP, source.getBlockPos(), false));
        // Binds the hand mirror to the source even though the source is already linked to the
        // remote.
        hand.getItem().onItemUseFirst(hand, c);
        check(NoteData.tag(hand).contains("linkX") && !hand.isEnchanted() && hand.hasFoil(), "actual hand binding to already linked source, original glint");
        hand.use(player.level(), player, InteractionHand.MAIN_HAND);
        check(player.containerMenu instanceof HandMirror.Menu, "actual hand use opens menu");
        // The gold is in inventory slot 1, which the shift-click of menu slot 29 below must move
        // as a whole stack of 16.
        player.getInventory().setItem(1, new ItemStack(Items.GOLD_INGOT, 16));
        HandMirror.Menu m = (HandMirror.Menu) player.containerMenu;
        check(!m.quickMoveStack(player, 29).isEmpty() && m.contents.isEmpty() && player.getInventory().getItem(1).isEmpty(), "actual shiftclick transports full16 stack immediately");
        // The gold must land within 2 blocks of the source the hand mirror is bound to, not at the
        // remote partner.
        check(player.serverLevel().getEntitiesOfClass(ItemEntity.class, new AABB(source.getBlockPos()).inflate(2)).stream()
                .filter(i -> i.getItem().is(Items.GOLD_INGOT)).mapToInt(i -> i.getItem().getCount()).sum() == 16, "full stack arrives at selected source, not linked partner");
        menuReady = true;
    }

    /**
     * Runs 700 client ticks after menu, leaving the altar that long to finish the mirror infusion.
     */
    static void finish(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        player.closeContainer();
        check(!InfusionAudit.matrix.logic.crafting && ((InfusionContent.PedestalEntity) level.getBlockEntity(POS.below(2))).item().is(MagicMirrors.ITEM.get().asItem()), "natural altar creates mirror using remote essentia");
        // Each remote jar held 8, so an amount of 0 means the infusion drew all of it through the
        // mirror pair.
        for (BlockPos at : jars) check(((WardedJarEntity) level.getBlockEntity(at)).state.amount == 0, "exact8remoteessentia consumed " + at);
        for (BlockPos at : peds) check(((InfusionContent.PedestalEntity) level.getBlockEntity(at)).item().isEmpty(), "component consumed " + at);
        BlockState state = source.getBlockState();
        // Passing the block entity lets the drop carry the link, which the check reads as linkX.
        List<ItemStack> drops = Block.getDrops(state, level, source.getBlockPos(), source);
        check(drops.size() == 1 && NoteData.tag(drops.getFirst()).contains("linkX"), "broken linked mirror preserves destination");
        // Removing the source must clear the remote's linked flag, and the hand mirror bound to it
        // must lose its target and its custom data.
        level.setBlock(source.getBlockPos(), Blocks.AIR.defaultBlockState(), 3);
        check(!remote.linked, "breaking mirror invalidates counterpart");
        ItemStack hand = player.getMainHandItem();
        check(HandMirror.target(hand, player) == null && !hand.has(DataComponents.CUSTOM_DATA), "broken hand destination clears binding");
        finished = true;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.mirrorAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (++ticks == 80) {
            IntegratedServer server = mc.getSingleplayerServer();
            UUID id = mc.player.getUUID();
            // The client player object is not the server player, so the server thread resolves the
            // same player by UUID.
            server.execute(() -> prepare(server.getPlayerList().getPlayer(id)));
        }
        if (ticks == 160) {
            // Screenshots only after the server fixtures are done and the mirror renderer has
            // drawn at least once.
            check(prepared && MagicMirrorsClient.rendered > 0, "server fixtures and native renderer complete");
            LiquidDeathAudit.shot(mc, "mirrors-linked-world.png");
        }
        if (ticks == 200) {
            IntegratedServer server = mc.getSingleplayerServer();
            UUID id = mc.player.getUUID();
            server.execute(() -> menu(server.getPlayerList().getPlayer(id)));
        }
        if (ticks == 220) {
            check(menuReady && mc.screen instanceof MagicMirrorsClient.Screen, "actual hand mirror client screen");
            LiquidDeathAudit.shot(mc, "mirrors-hand-menu.png");
        }
        if (ticks == 900) {
            IntegratedServer server = mc.getSingleplayerServer();
            UUID id = mc.player.getUUID();
            server.execute(() -> finish(server.getPlayerList().getPlayer(id)));
        }
        // From tick 920, every 15 ticks opens a research page: i = 0 and 1 show MIRROR, 2
        // MIRRORHAND, 3 and 4 MIRRORESSENTIA, with page 2 for i = 1 and 4. At i = 5, tick 995, the
        // client stops.
        if (ticks >= 920 && (ticks - 920) % 15 == 0) {
            check(finished, "all server transfer and infusion assertions complete");
            int i = (ticks - 920) / 15;
            if (i >= 5) {
                mc.stop();
                return;
            }
            Inventory inv = mc.player.getInventory();
            ThaumonomiconScreen book = new ThaumonomiconScreen(new ThaumonomiconMenu(0, inv), inv, Component.empty());
            book.auditOpen(ResearchCategories.getResearch(i < 2 ? "MIRROR" : i == 2 ? "MIRRORHAND" : "MIRRORESSENTIA"), i == 1 || i == 4 ? 2 : 0);
            mc.setScreen(book);
        }
        // Captures each book page 5 ticks after it opens, naming the files by the same index.
        if (ticks >= 925 && (ticks - 925) % 15 == 0) LiquidDeathAudit.shot(mc, "mirrors-book-" + ((ticks - 925) / 15) + ".png");
    }

}
