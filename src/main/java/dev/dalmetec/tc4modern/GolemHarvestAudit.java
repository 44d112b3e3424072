/*
 * Builds a fixed farm plot on the integrated server, spawns golems with cores and upgrades, lets
 * them work, then checks the results and prints a PASS line per check or throws on the first
 * failure. Only the client tick handler drives the run, and it only does so when the system
 * property tc4modern.golemHarvestAuditOnly is true. It fires each step at an exact tick count:
 * setup at 40, render and item-model checks from 200 to 240, bell marker checks from 900 to 1000,
 * finish at 5000, and the final checks and client stop at 5020. World changes go through
 * server.execute so they run on the server thread. Static fields carry the golems and flags from
 * one step to the next.
 */
package dev.dalmetec.tc4modern;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.crafting.CrucibleRecipe;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class GolemHarvestAudit {
    /**
     * All test positions are fixed offsets from BASE, so the whole layout sits inside the area
     * that setup clears.
     */
    static final BlockPos BASE = new BlockPos(130, 121, -90), CHEST = BASE.offset(0, 0, 9);
    static final BlockPos YOUNG = BASE.offset(4, 0, 4), OUTSIDE = BASE.offset(7, 0, 0);
    static final BlockPos CANE = BASE.offset(-3, 0, -3), CACTUS = BASE.offset(3, 0, -3);
    static final BlockPos COCOA = BASE.offset(-2, 1, 0), POD = BASE.offset(2, 1, 0);
    /**
     * harvester carries the harvest core, gatherer sits on the chest with core 2, and bellGolem is
     * the thaumium golem that the bell step at tick 900 targets.
     */
    static StrawGolem harvester, gatherer, bellGolem;
    /**
     * Each step compares against an exact value, so it fires once; ticks only advance while the
     * property is set and a player exists.
     */
    static int ticks;
    static long clearedLinks;
    static double bellWave;
    /**
     * volatile because setup and finish set these on the server thread, while the client tick
     * reads them.
     */
    static volatile boolean prepared, done;
    /**
     * Every position the harvester must leave empty; finish checks each one. Cane, cactus, YOUNG
     * and OUTSIDE are left out because they must survive.
     */
    static final List<BlockPos> crops = new ArrayList<>();

    /**
     * The PASS line is printed only after the condition holds, so the log lists passes up to the
     * first failure.
     */
    static void check(boolean b, String what) {
        if (!b) throw new IllegalStateException("TC4_HARVEST FAIL " + what);
        System.out.println("TC4_HARVEST PASS " + what);
    }

    /**
     * Places the golem at the centre of the home block and writes the core into synced entity
     * data. It restricts roaming to ceil(range()) as range stands at spawn time. Upgrades
     * installed later are not passed to restrictTo here.
     */
    static StrawGolem golem(ServerPlayer p, GolemMaterial m, BlockPos home, int core) {
        StrawGolem g = new StrawGolem(Golemancy.ENTITY.get(), p.level());
        g.material(m, true); g.home = home; g.homeFace = Direction.UP;
        g.moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 0, 0);
        g.getEntityData().set(StrawGolem.CORE, (byte) core);
        g.restrictTo(home, (int) Math.ceil(g.range()));
        p.level().addFreshEntity(g);
        return g;
    }

    static void setup(ServerPlayer p) {
        ServerLevel l = p.serverLevel();
        p.removeAllEffects();
        p.setHealth(p.getMaxHealth());
        p.setGameMode(GameType.CREATIVE);
        p.getInventory().clearContent();
        // Puts the player above and diagonal to the plot, flying in creative, so screenshots and
        // rendering checks can see the golems.
        p.connection.teleport(BASE.getX() + 8, BASE.getY() + 3, BASE.getZ() - 8, 45, 20);
        p.getAbilities().flying = true; p.onUpdateAbilities();
        l.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, l.getServer());
        // Random ticking is set to 0 so no crop grows by itself; YOUNG stays at age 0 and only
        // golem work can empty the crop positions.
        l.getGameRules().getRule(GameRules.RULE_RANDOMTICKING).set(0, l.getServer());
        l.setDayTime(6000);
        // Removes non-player entities near the plot so stray items or mobs cannot affect counts or
        // pickups.
        for (var e : l.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(32))) if (!(e instanceof Player)) e.discard();
        // Clears a box from x -10 to 23 and z -10 to 13 around BASE, with a stone floor at y -1.
        // The box is wide enough to hold the distant diamond at x +18.
        for (int x = -10; x <= 23; x++) for (int z = -10; z <= 13; z++) for (int y = -1; y <= 4; y++)
            l.setBlock(BASE.offset(x, y, z), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
        // A second sweep removes item entities that appear while the blocks are being cleared.
        l.getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(32)).forEach(Entity::discard);
        for (int x = -3; x <= 3; x++) {
            BlockPos at = BASE.offset(x, 0, 3);
            l.setBlock(at.below(), Blocks.FARMLAND.defaultBlockState(), 3);
            // x from -3 to -1 is wheat, 0 and 1 carrots, 2 and 3 potatoes; each is at full age on
            // farmland in the row z +3.
            CropBlock crop = x < 0 ? (CropBlock) Blocks.WHEAT : x < 2 ? (CropBlock) Blocks.CARROTS : (CropBlock) Blocks.POTATOES;
            l.setBlock(at, crop.getStateForAge(crop.getMaxAge()), 3);
            crops.add(at);
        }
        l.setBlock(YOUNG.below(), Blocks.FARMLAND.defaultBlockState(), 3);
        l.setBlock(YOUNG, Blocks.WHEAT.defaultBlockState(), 3);
        // OUTSIDE is a ripe crop 7 blocks out along x. With the harvester's range of 24, a quarter
        // is 6, so finish expects this crop untouched.
        l.setBlock(OUTSIDE.below(), Blocks.FARMLAND.defaultBlockState(), 3);
        l.setBlock(OUTSIDE, ((CropBlock) Blocks.WHEAT).getStateForAge(7), 3);
        BlockPos wart = BASE.offset(0, 0, -3);
        l.setBlock(wart.below(), Blocks.SOUL_SAND.defaultBlockState(), 3);
        l.setBlock(wart, Blocks.NETHER_WART.defaultBlockState().setValue(NetherWartBlock.AGE, 3), 3); crops.add(wart);
        BlockPos melon = BASE.offset(-4, 0, 0);
        l.setBlock(melon, Blocks.MELON.defaultBlockState(), 3); crops.add(melon);
        // Cane and cactus are three blocks tall on sand over stone. The cane also gets water
        // beside its sand. Finish expects the bottom block kept and the block above it emptied.
        for (BlockPos at : List.of(CANE, CACTUS)) {
            l.setBlock(at.below(2), Blocks.STONE.defaultBlockState(), 3);
            l.setBlock(at.below(), Blocks.SAND.defaultBlockState(), 3);
            if (at.equals(CANE)) l.setBlock(at.below().west(), Blocks.WATER.defaultBlockState(), 3);
            for (int y = 0; y < 3; y++) l.setBlock(at.above(y), (at.equals(CANE) ? Blocks.SUGAR_CANE : Blocks.CACTUS).defaultBlockState(), 3);
        }
        l.setBlock(COCOA.east(), Blocks.JUNGLE_LOG.defaultBlockState(), 3);
        // The cocoa faces east toward the jungle log it hangs on, at age 2; the mana pod hangs
        // under a greatwood log at age 7.
        l.setBlock(COCOA, Blocks.COCOA.defaultBlockState().setValue(CocoaBlock.FACING, Direction.EAST).setValue(CocoaBlock.AGE, 2), 3);
        crops.add(COCOA);
        l.setBlock(POD.above(), TC4Modern.GREATWOOD_LOG.get().defaultBlockState(), 3);
        l.setBlock(POD, BasicsContent.MANA_POD.get().defaultBlockState().setValue(ManaPodBlock.AGE, 7), 3); crops.add(POD);

        harvester = golem(p, GolemMaterial.TALLOW, BASE, -1);
        // A stack of 2 must drop to 1, so installing a core uses an item even in creative mode.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Golemancy.HARVEST.get(), 2));
        harvester.mobInteract(p, InteractionHand.MAIN_HAND);
        check(harvester.core() == 3 && p.getMainHandItem().getCount() == 1, "harvest installation consumes one even creative");
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Golemancy.upgrade(2), 3));
        // Two water upgrades from a stack of 3 must bring range to 24 and leave 1 item. The third
        // interaction must consume nothing.
        harvester.mobInteract(p, InteractionHand.MAIN_HAND); harvester.mobInteract(p, InteractionHand.MAIN_HAND);
        check(harvester.range() == 24 && harvester.upgrades(2) == 2 && p.getMainHandItem().getCount() == 1,
                "water duplicates extend range to24 within two tallow slots");
        harvester.mobInteract(p, InteractionHand.MAIN_HAND);
        check(p.getMainHandItem().getCount() == 1, "third upgrade rejected without consumption");
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Interacting with an empty hand must not open any menu; containerMenu stays the player's
        // inventory menu.
        harvester.mobInteract(p, InteractionHand.MAIN_HAND);
        check(p.containerMenu == p.inventoryMenu, "harvest has no filter inventory in original");

        StrawGolem earth = bellGolem = golem(p, GolemMaterial.THAUMIUM, BASE.offset(-6, 0, 5), -1);
        // Two earth upgrades fill the thaumium slots, so the third install must return false.
        check(earth.installUpgrade(1) && earth.installUpgrade(1) && !earth.installUpgrade(1)
                        && earth.carryLimit() == 64 && earth.strength() == 6
                        && earth.getAttributeValue(Attributes.ATTACK_DAMAGE) == 10,
                "two earth upgrades original carry and strength");
        // Round-trips the upgrades through entity NBT, and separately through the item that asItem
        // produces.
        CompoundTag saved = new CompoundTag();
        earth.addAdditionalSaveData(saved);
        StrawGolem copy = new StrawGolem(Golemancy.ENTITY.get(), l);
        copy.readAdditionalSaveData(saved);
        check(copy.upgrades(1) == 2 && copy.carryLimit() == 64, "upgrades survive entity save/load");
        ItemStack item = earth.asItem();
        StrawGolem restored = new StrawGolem(Golemancy.ENTITY.get(), l);
        // The material is set before restoreItem, as golem() does before its own use.
        restored.material(GolemMaterial.THAUMIUM, true);
        restored.restoreItem(item);
        check(restored.upgrades(1) == 2 && restored.carryLimit() == 64, "upgrades survive bell item payload");
        StrawGolem air = golem(p, GolemMaterial.FLESH, BASE.offset(-5, 0, 5), -1);
        // Compared within 1e-5 rather than exactly, because 1.3 times a double speed can differ in
        // its last bits.
        check(air.installUpgrade(0) && air.installUpgrade(0)
                        && Math.abs(air.getAttributeValue(Attributes.MOVEMENT_SPEED) - GolemMaterial.FLESH.speed * 1.3) < 1e-5,
                "two air upgrades speed +30 percent");

        l.setBlock(CHEST, Blocks.CHEST.defaultBlockState(), 3);
        gatherer = golem(p, GolemMaterial.STRAW, CHEST.above(), 2);
        // Straw accepts only one upgrade, so the air upgrade after the water one is refused, and
        // range ends at 20.
        check(gatherer.installUpgrade(2) && !gatherer.installUpgrade(0) && gatherer.range() == 20,
                "straw one upgrade slot");
        gatherer.filters.setItem(0, new ItemStack(Items.DIAMOND));
        // The diamond lies 18 blocks along x from the chest, with no pickup delay and no motion.
        // Finish expects exactly one diamond in the chest.
        ItemEntity distant = new ItemEntity(l, CHEST.getX() + 18.5, CHEST.getY(), CHEST.getZ() + .5, new ItemStack(Items.DIAMOND));
        distant.setNoPickUpDelay(); distant.setDeltaMovement(Vec3.ZERO); l.addFreshEntity(distant);

        CrucibleRecipe r = CrucibleRecipes.byKey().get("CoreHarvest");
        check(r != null && r.aspects.visSize() == 10 && r.key.equals("COREHARVEST"), "original harvest crucible recipe");
        for (String key : List.of("UpgradeAir", "UpgradeEarth", "UpgradeWater")) {
            var recipe = ArcaneRecipes.entries().stream().filter(e -> e.key().equals(key)).findFirst().orElseThrow();
            // Builds each grid from the first listed option of every ingredient. It must match
            // only when the recipe's research is known.
            List<ItemStack> grid = recipe.ingredients().stream().map(i -> i.getItems()[0].copy()).toList();
            check(recipe.matches(grid, Set.of(recipe.research())) && !recipe.matches(grid, Set.of()),
                    "original arcane upgrade recipe and research " + key);
        }
        // Set last, so it is true only after every setup check has passed.
        prepared = true;
    }

    static void finish(ServerPlayer p) {
        ServerLevel l = p.serverLevel();
        // Leftover crops are all printed before the checks, because the first failed check would
        // stop the loop.
        for (BlockPos at : crops) if (!l.isEmptyBlock(at)) System.out.println("TC4_HARVEST remaining " + at + " " + l.getBlockState(at));
        for (BlockPos at : crops) check(l.isEmptyBlock(at), "natural harvest at " + at);
        check(l.getBlockState(YOUNG).is(Blocks.WHEAT) && l.getBlockState(YOUNG).getValue(CropBlock.AGE) == 0, "young crop untouched");
        check(l.getBlockState(OUTSIDE).is(Blocks.WHEAT), "crop beyond range/4 untouched");
        check(l.getBlockState(CANE).is(Blocks.SUGAR_CANE) && l.isEmptyBlock(CANE.above()), "sugar cane base preserved");
        check(l.getBlockState(CACTUS).is(Blocks.CACTUS) && l.isEmptyBlock(CACTUS.above()), "cactus base preserved");
        // A wheat item still on the ground shows that the harvester drops what it harvests rather
        // than carrying it.
        check(l.getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(10)).stream()
                        .anyMatch(e -> e.getItem().is(Items.WHEAT)),
                "harvest remains dropped for a separate gather golem");
        check(GolemAudit.count((ChestBlockEntity) l.getBlockEntity(CHEST), Items.DIAMOND) == 1,
                "water-upgraded gatherer naturally retrieves item18 blocks away");
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Golemancy.BELL.get()));
        var bell = (Golemancy.Bell) Golemancy.BELL.get();
        // The position is read before the bell click, since the search for the dropped placer item
        // is centred on it.
        BlockPos pos = harvester.blockPosition();
        bell.onLeftClickEntity(p.getMainHandItem(), p, harvester);
        ItemStack placer = l.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(3)).stream()
                .filter(e -> e.getItem().is(Golemancy.placer(GolemMaterial.TALLOW).get())).findFirst().orElseThrow().getItem();
        StrawGolem roundtrip = new StrawGolem(Golemancy.ENTITY.get(), l);
        roundtrip.material(GolemMaterial.TALLOW, true);
        roundtrip.restoreItem(placer);
        // A placer rebuilt from the bell drop must keep core 3 and both water upgrades.
        check(roundtrip.core() == 3 && roundtrip.upgrades(2) == 2, "actual bell retrieves harvest core and upgrades");
        done = true;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post ignored) {
        // Boolean.getBoolean reads a JVM system property, so without
        // -Dtc4modern.golemHarvestAuditOnly=true the handler does nothing.
        if (!Boolean.getBoolean("tc4modern.golemHarvestAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        ticks++;
        if (ticks == 10 && mc.player.isDeadOrDying()) mc.player.respawn();
        IntegratedServer server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        // The server player is looked up by UUID inside each task, because these lambdas run on
        // the server thread.
        if (ticks == 40) server.execute(() -> setup(server.getPlayerList().getPlayer(id)));
        if (ticks == 210) server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ArcaneBore.BORE.get()));
            ItemEntity item = new ItemEntity(p.level(), p.getX() - 2, p.getY() - 1, p.getZ() + 2,
                    new ItemStack(ArcaneBore.BORE.get()));
            // Zero motion, no gravity and a maximal pickup delay keep the bore item floating in
            // view for the tick 240 model check and screenshot.
            item.setDeltaMovement(Vec3.ZERO); item.setNoGravity(true); item.setPickUpDelay(32767);
            p.level().addFreshEntity(item);
        });
        if (ticks == 240) {
            BakedModel model = mc.getItemRenderer().getModel(new ItemStack(ArcaneBore.BORE.get()), mc.level, mc.player, 0);
            // Quads are taken with a null side and must exist, or the bore item would render
            // blank.
            check(!model.getQuads(null, null, RandomSource.create()).isEmpty(), "bore item baked model");
            try (var reader = mc.getResourceManager().openAsReader(AlchemyContent.id("models/item/arcane_bore.json"))) {
                var json = JsonParser.parseReader(reader).getAsJsonObject();
                // Walks every face of every model element and requires each UV coordinate to lie
                // within 0 to 16.
                for (JsonElement el : json.getAsJsonArray("elements"))
                    for (var entry : el.getAsJsonObject().getAsJsonObject("faces").entrySet())
                        for (JsonElement uv : entry.getValue().getAsJsonObject().getAsJsonArray("uv"))
                            check(uv.getAsDouble() >= 0 && uv.getAsDouble() <= 16, "bore item UV stays on texture");
            } catch (IOException ex) { throw new UncheckedIOException(ex); }
            LiquidDeathAudit.shot(mc, "arcane-bore-item-fixed.png");
        }
        // Fires at 200, after setup at 40, so prepared and the golem render counter have had time
        // to change.
        if (ticks == 200) { check(prepared && GolemClient.rendered > 0, "upgraded golems rendered"); LiquidDeathAudit.shot(mc, "golem-harvest-working.png"); }
        // Every 200 ticks the remaining crops are logged from the server thread. The first run is
        // at 200, after setup has set harvester.
        if (ticks % 200 == 0) server.execute(() -> System.out.println("TC4_HARVEST progress remaining=" + crops.stream()
                .filter(at -> !harvester.level().isEmptyBlock(at)).count() + " golem=" + harvester.position()
                + " alive=" + harvester.isAlive() + " left=" + crops.stream().filter(at -> !harvester.level().isEmptyBlock(at)).toList()));

        if (ticks == 900) server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            ItemStack bell = new ItemStack(Golemancy.BELL.get());
            p.setItemInHand(InteractionHand.MAIN_HAND, bell);
            ((Golemancy.Bell) bell.getItem()).interactLivingEntity(bell, p, bellGolem, InteractionHand.MAIN_HAND);
            for (Direction side : List.of(Direction.UP, Direction.EAST, Direction.SOUTH)) {
                BlockPos pos = BASE.offset(-3, 0, 6);
                p.level().setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
                UseOnContext context = new UseOnContext(p, InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(pos), side, pos, false));
                ((Golemancy.Bell) bell.getItem()).onItemUseFirst(bell, context);
            }
            p.connection.teleport(BASE.getX() + 2, BASE.getY() + 3, BASE.getZ() + 12, 135, 25);
            // Pushes the changed bell stack to the client, whose held-item data the marker and
            // link renderer reads.
            p.containerMenu.broadcastChanges();
        });
        if (ticks == 940) {
            check(GolemBellClient.homes > 0 && GolemBellClient.marks > 0 && GolemBellClient.links > 0,
                    "native bell home markers and flowing script rendered");
            // The wave value is kept so that tick 950 can show it has changed.
            bellWave = GolemBellClient.lastWave;
            for (String texture : List.of("misc/home.png", "misc/mark.png", "misc/script.png", "blocks/empty.png"))
                check(mc.getResourceManager().getResource(AlchemyContent.id("textures/" + texture)).isPresent(),
                        "original bell texture " + texture);
            LiquidDeathAudit.shot(mc, "golem-bell-original-effect.png");
        }
        if (ticks == 950) check(bellWave != GolemBellClient.lastWave, "bell ribbons animate between frames");
        if (ticks == 960) server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            Golemancy.Bell.reset(p); p.containerMenu.broadcastChanges();
        });
        if (ticks == 980) {
            // List type 10 is the NBT compound type; after reset, the client copy of the bell
            // holds no markers.
            check(NoteData.tag(mc.player.getMainHandItem()).getList("markers", 10).isEmpty(),
                    "bell reset removes visible markers");
            // A snapshot of the link counter; if it is unchanged at tick 1000, no links were drawn
            // after the reset.
            clearedLinks = GolemBellClient.links;
        }
        if (ticks == 1000) check(GolemBellClient.links == clearedLinks, "reset stops rendering old links");
        // Golems have from setup at tick 40 until tick 5000 to finish harvesting and gathering
        // before finish runs.
        if (ticks == 5000) server.execute(() -> finish(server.getPlayerList().getPlayer(id)));
        if (ticks == 5020) {
            // done is true only if finish got through every check without throwing, 20 ticks after
            // it was posted.
            check(done, "all harvest and upgrade checks finished");
            for (String key : List.of("COREHARVEST", "UPGRADEAIR", "UPGRADEEARTH", "UPGRADEWATER"))
                check(BasicsBookRecipes.researchIcon(key) != null, "research icon " + key);
            LiquidDeathAudit.shot(mc, "golem-harvest-finished.png");
            System.out.println("TC4_HARVEST ALL PASS"); mc.stop();
        }
    }
}
