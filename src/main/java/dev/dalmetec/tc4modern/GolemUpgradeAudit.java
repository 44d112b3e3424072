package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;

/**
 * Registered for the client side only, so tick runs on the client thread, while setup, advance and
 * finish are handed to the integrated server through execute.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class GolemUpgradeAudit {
    /**
     * Fixed arena origin; every crop position is an offset from it in a row two blocks apart at
     * z+3.
     */
    static final BlockPos BASE = new BlockPos(170, 121, -90);
    static final BlockPos WHEAT = BASE.offset(-4, 0, 3);
    static final BlockPos CARROT = BASE.offset(-2, 0, 3);
    static final BlockPos WART = BASE.offset(0, 0, 3);
    /**
     * Cocoa and the mana pod sit one block higher because each hangs from a log, placed east of
     * the cocoa and above the pod in setup.
     */
    static final BlockPos COCOA = BASE.offset(2, 1, 3);
    static final BlockPos POD = BASE.offset(4, 1, 3);
    /**
     * Counts client ticks since a player existed; the schedule in tick keys every step on exact
     * values of it.
     */
    static int ticks;
    /**
     * Index into the five crop positions used by advance, from 0 to 5, where 5 means every crop
     * was replanted; only touched on the server thread.
     */
    static int stage;
    static boolean produceChecked;
    /**
     * Golems created in setup and read by later steps, including the status printer every 200
     * ticks.
     */
    static StrawGolem fire;
    static StrawGolem order;
    static StrawGolem entropy;
    /**
     * Volatile because setup and finish write these on the server thread while tick reads them on
     * the client thread.
     */
    static volatile boolean ready;
    static volatile boolean done;

    /**
     * Every assertion funnels through here, so a failure throws with a FAIL prefix and a success
     * prints a matching PASS line with the same message.
     */
    static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("TC4_UPGRADE FAIL " + message);
        System.out.println("TC4_UPGRADE PASS " + message);
    }

    /**
     * Builds a tallow golem homed on the given block, centred on it, facing yaw 180, with the core
     * byte stored in entity data; a core of -1 becomes byte -1.
     */
    static StrawGolem make(ServerPlayer player, BlockPos home, int core) {
        StrawGolem golem = new StrawGolem(Golemancy.ENTITY.get(), player.level());
        golem.material(GolemMaterial.TALLOW, true);
        golem.home = home;
        golem.homeFace = Direction.UP;
        golem.moveTo(home.getX() + .5, home.getY(), home.getZ() + .5, 180, 0);
        golem.getEntityData().set(StrawGolem.CORE, (byte) core);
        // The leash radius is the golem's range rounded up, read before any upgrade is installed,
        // so later range upgrades do not widen it.
        golem.restrictTo(home, (int) Math.ceil(golem.range()));
        player.level().addFreshEntity(golem);
        return golem;
    }

    /**
     * Runs once on the server thread; the later client and advance steps depend on the golems,
     * crops, inventory and open menu it leaves behind.
     */
    static void setup(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        player.removeAllEffects();
        player.setHealth(player.getMaxHealth());
        player.setGameMode(GameType.CREATIVE);
        player.getInventory().clearContent();
        // The player is moved outside the arena, in creative and flying, so it does not stand on
        // or trample the crops.
        player.connection.teleport(BASE.getX() + 7, BASE.getY() + 3, BASE.getZ() - 6, 45, 20);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        level.setDayTime(6000);
        // Random ticking is set to 0 so crops change only when advance sets their age, and mob
        // spawning is off so nothing wanders into the arena.
        level.getGameRules().getRule(GameRules.RULE_RANDOMTICKING).set(0, level.getServer());
        level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, level.getServer());
        for (Entity entity : level.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(22))) {
            if (!(entity instanceof Player)) entity.discard();
        }
        // Clears a box 23 by 19 blocks and six layers high around BASE, with stone on the lowest
        // layer and air above it; flag 3 updates neighbours and clients.
        for (int x = -10; x <= 12; x++) for (int z = -8; z <= 10; z++) for (int y = -1; y <= 4; y++) {
            level.setBlock(BASE.offset(x, y, z), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
        }
        level.getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(22)).forEach(Entity::discard);
        Holder.Reference<Biome> biome = level.registryAccess().registryOrThrow(Registries.BIOME)
                .getHolderOrThrow(MagicalForestContent.BIOME);
        // Paints the 3 by 3 chunks around BASE with the magical forest biome; the shift turns
        // block coordinates into chunk ones, for example x 170 gives chunk 10 and z -90 floors to
        // chunk -6, and setUnsaved marks each chunk for saving.
        for (int cx = -1; cx <= 1; cx++) for (int cz = -1; cz <= 1; cz++) {
            LevelChunk chunk = level.getChunk((BASE.getX() >> 4) + cx, (BASE.getZ() >> 4) + cz);
            chunk.fillBiomesFromNoise((x, y, z, sampler) -> biome, level.getChunkSource().randomState().sampler());
            chunk.setUnsaved(true);
        }

        // An old save stored upgrades as a single byte; the value 32 must come back as two of
        // upgrade 2, raising range from 16 to 24.
        CompoundTag legacy = new CompoundTag();
        legacy.putByte("Upgrades", (byte) 32);
        StrawGolem migrated = new StrawGolem(Golemancy.ENTITY.get(), level);
        migrated.material(GolemMaterial.TALLOW, true);
        migrated.restoreData(legacy);
        check(migrated.upgrades(2) == 2 && migrated.range() == 24,
                "0.17.71 byte save keeps two water upgrades");
        migrated.restoreUpgrades(0);
        check(migrated.upgradeCount() == 0 && migrated.range() == 16, "clearing upgrades refreshes attributes and range");

        fire = make(player, BASE.offset(0, 0, -2), 2);
        // Three upgrade items of kind 3 and three interactions: two install and the third is
        // refused, leaving one item in hand and 18 filters.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Golemancy.upgrade(3), 3));
        fire.mobInteract(player, InteractionHand.MAIN_HAND);
        fire.mobInteract(player, InteractionHand.MAIN_HAND);
        fire.mobInteract(player, InteractionHand.MAIN_HAND);
        check(fire.upgrades(3) == 2 && fire.filterCount() == 18
                && player.getMainHandItem().getCount() == 1, "actual two fire upgrades give18 filters and reject third");
        // With 18 filters on three pages of six, index 6 is the first slot of page two, 12 the
        // first of page three and 17 the last slot; the menu checks in tick and finish rely on
        // exactly these.
        fire.filters.setItem(0, new ItemStack(Items.OAK_PLANKS));
        fire.filters.setItem(6, new ItemStack(Items.IRON_INGOT));
        fire.filters.setItem(12, new ItemStack(Items.GOLD_INGOT));
        fire.filters.setItem(17, new ItemStack(Items.EMERALD));
        check(fire.accepts(new ItemStack(Items.EMERALD)) && !fire.accepts(new ItemStack(Items.DIAMOND)),
                "gather uses filters on third page");
        // Round trip through entity save data, then through the item form the golem turns into,
        // both of which must keep upgrades and the last filter.
        CompoundTag serialized = new CompoundTag();
        fire.addAdditionalSaveData(serialized);
        StrawGolem copy = new StrawGolem(Golemancy.ENTITY.get(), level);
        copy.readAdditionalSaveData(serialized);
        check(copy.upgrades(3) == 2 && copy.filters.getItem(17).is(Items.EMERALD),
                "new integer upgrade data and18 filters survive save");
        ItemStack placer = fire.asItem();
        StrawGolem returned = new StrawGolem(Golemancy.ENTITY.get(), level);
        returned.material(GolemMaterial.TALLOW, true);
        returned.restoreItem(placer);
        check(returned.upgrades(3) == 2 && returned.filters.getItem(17).is(Items.EMERALD),
                "fire pages survive bell item payload");

        entropy = make(player, BASE.offset(-6, 0, -2), -1);
        check(entropy.installUpgrade(5) && entropy.installUpgrade(5),
                "two entropy upgrades install");
        entropy.filters.setItem(0, new ItemStack(Items.OAK_PLANKS));
        // Two entropy upgrades let an oak plank filter accept birch planks but not iron, while a
        // golem with no upgrades only takes the exact item.
        check(entropy.accepts(new ItemStack(Items.BIRCH_PLANKS)) && !entropy.accepts(new ItemStack(Items.IRON_INGOT)),
                "entropy matches wood OreDictionary equivalent only");
        StrawGolem strict = new StrawGolem(Golemancy.ENTITY.get(), level);
        strict.filters.setItem(0, new ItemStack(Items.OAK_PLANKS));
        check(!strict.accepts(new ItemStack(Items.BIRCH_PLANKS)), "without entropy filter stays exact");
        Zombie attacker = new Zombie(EntityType.ZOMBIE, level);
        attacker.setPos(entropy.position().add(1, 0, 0));
        // No AI, so the zombie neither moves nor attacks between the two hurt calls.
        attacker.setNoAi(true);
        level.addFreshEntity(attacker);
        float hp = attacker.getHealth();
        // A 1-point mob attack must cost the attacker between 3 and 7 health, the range left after
        // zombie armour.
        entropy.hurt(level.damageSources().mobAttack(attacker), 1);
        float reflected = hp - attacker.getHealth();
        check(reflected >= 3 && reflected <= 7, "entropy reflects original4to7 damage adjusted by zombie armor");
        float stable = attacker.getHealth();
        // Clearing the hurt cooldown from the first hit lets this thorns hit actually land, so an
        // unchanged zombie health proves thorns is not reflected rather than ignored.
        entropy.invulnerableTime = 0;
        entropy.hurt(level.damageSources().thorns(attacker), 1);
        check(attacker.getHealth() == stable, "thorns damage does not recursively reflect");
        attacker.discard();

        Pig pig = new Pig(EntityType.PIG, level);
        pig.setPos(fire.position().add(1, 0, 0));
        pig.setNoAi(true);
        level.addFreshEntity(pig);
        // 160 fire ticks is 8 seconds at 20 ticks per second.
        check(fire.doHurtTarget(pig) && pig.getRemainingFireTicks() == 160,
                "fire upgrade attack ignites for8 seconds");
        pig.discard();

        order = make(player, BASE.offset(0, 0, 2), 3);
        check(order.installUpgrade(4), "order upgrade installs on harvester");
        // Each crop gets its own support: farmland under wheat and carrots, soul sand under wart,
        // a jungle log east of cocoa facing east, a greatwood log above the pod.
        level.setBlock(WHEAT.below(), Blocks.FARMLAND.defaultBlockState(), 3);
        // Only the wheat starts mature; the other crops start at age 0 and advance matures them
        // one at a time.
        level.setBlock(WHEAT, ((CropBlock) Blocks.WHEAT).getStateForAge(7), 3);
        level.setBlock(CARROT.below(), Blocks.FARMLAND.defaultBlockState(), 3);
        level.setBlock(CARROT, ((CropBlock) Blocks.CARROTS).getStateForAge(0), 3);
        level.setBlock(WART.below(), Blocks.SOUL_SAND.defaultBlockState(), 3);
        level.setBlock(WART, Blocks.NETHER_WART.defaultBlockState().setValue(NetherWartBlock.AGE, 0), 3);
        level.setBlock(COCOA.east(), Blocks.JUNGLE_LOG.defaultBlockState(), 3);
        level.setBlock(COCOA, Blocks.COCOA.defaultBlockState()
                .setValue(CocoaBlock.FACING, Direction.EAST)
                .setValue(CocoaBlock.AGE, 0), 3);
        level.setBlock(POD.above(), TC4Modern.GREATWOOD_LOG.get().defaultBlockState(), 3);
        level.setBlock(POD, BasicsContent.MANA_POD.get().defaultBlockState().setValue(ManaPodBlock.AGE, 0), 3);
        ((ManaPodEntity) level.getBlockEntity(POD)).aspect = Aspect.FIRE;
        // A real wheat seed dropped with no motion on the wheat block supplies the replant.
        ItemEntity seed = new ItemEntity(level, WHEAT.getX() + .5, WHEAT.getY() + .1, WHEAT.getZ() + .5,
                new ItemStack(Items.WHEAT_SEEDS));
        seed.setDeltaMovement(Vec3.ZERO);
        level.addFreshEntity(seed);

        // An empty hand and three diamonds in inventory slot 1; finish checks the count is still 3
        // after the ghost-filter edit.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.getInventory().setItem(1, new ItemStack(Items.DIAMOND, 3));
        player.connection.teleport(fire.getX() + 2, fire.getY() + 1, fire.getZ() - 2, 45, 15);
        // The golem's entity id is written into the menu-opening data so the client can bind the
        // menu to this golem.
        player.openMenu(fire, buf -> buf.writeVarInt(fire.getId()));
        ready = true;
    }

    /**
     * Called every 20 ticks after tick 200; it waits at one crop until that crop shows the
     * replanted state, then moves on.
     */
    static void advance(ServerPlayer player) {
        if (stage >= 5) return;
        ServerLevel level = player.serverLevel();
        BlockPos current = List.of(WHEAT, CARROT, WART, COCOA, POD).get(stage);
        BlockState state = level.getBlockState(current);
        // A crop counts as replanted only at age 0; cocoa must also still face east and the pod
        // must keep the FIRE aspect.
        boolean replanted = switch (stage) {
            case 0 -> state.is(Blocks.WHEAT) && state.getValue(CropBlock.AGE) == 0;
            case 1 -> state.is(Blocks.CARROTS) && state.getValue(CropBlock.AGE) == 0;
            case 2 -> state.is(Blocks.NETHER_WART) && state.getValue(NetherWartBlock.AGE) == 0;
            case 3 -> state.is(Blocks.COCOA) && state.getValue(CocoaBlock.AGE) == 0
                    && state.getValue(CocoaBlock.FACING) == Direction.EAST;
            default -> state.is(BasicsContent.MANA_POD.get()) && state.getValue(ManaPodBlock.AGE) == 0
                    && ((ManaPodEntity) level.getBlockEntity(POD)).aspect == Aspect.FIRE;
        };
        if (!replanted) return;
        check(true, "natural mature crop harvested and replanted stage " + stage + " " + state);
        // Wheat produce must still be lying on the ground after the seed was used for replanting.
        if (stage == 0) {
            produceChecked = level.getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(12)).stream()
                    .anyMatch(entity -> entity.getItem().is(Items.WHEAT));
            check(produceChecked, "wheat produce remains after replanting");
        }
        if (stage == 3) {
            // Counts all dropped cocoa beans; two must remain, the message stating that one of
            // three went into replanting.
            int beans = level.getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(12)).stream()
                    .filter(entity -> entity.getItem().is(Items.COCOA_BEANS))
                    .mapToInt(entity -> entity.getItem().getCount()).sum();
            check(beans == 2, "replanting consumes exactly one of three real cocoa beans");
        }
        // Dropped items are removed so the next stage's counts start from zero.
        level.getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(12)).forEach(Entity::discard);
        // The next crop is matured in this same call; carrots, wart, cocoa and pod start at age 0,
        // so otherwise the next call would count them as replanted at once.
        stage++;
        switch (stage) {
            case 1 -> level.setBlock(CARROT, ((CropBlock) Blocks.CARROTS).getStateForAge(7), 3);
            case 2 -> level.setBlock(WART, Blocks.NETHER_WART.defaultBlockState()
                    .setValue(NetherWartBlock.AGE, 3), 3);
            case 3 -> level.setBlock(COCOA, Blocks.COCOA.defaultBlockState()
                    .setValue(CocoaBlock.FACING, Direction.EAST)
                    .setValue(CocoaBlock.AGE, 2), 3);
            case 4 -> {
                level.setBlock(POD, BasicsContent.MANA_POD.get().defaultBlockState()
                        .setValue(ManaPodBlock.AGE, 7), 3);
                ((ManaPodEntity) level.getBlockEntity(POD)).aspect = Aspect.FIRE;
            }
            default -> {
            }
        }
    }

    /**
     * Runs at tick 4000 on the server thread and sets done only if every check passes, so a slow
     * harvest fails here instead of hanging.
     */
    static void finish(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        for (BlockPos at : List.of(WHEAT, CARROT, WART, COCOA, POD)) {
            System.out.println("TC4_UPGRADE crop " + at + " " + level.getBlockState(at));
        }
        check(level.getBlockState(WHEAT).is(Blocks.WHEAT)
                && level.getBlockState(WHEAT).getValue(CropBlock.AGE) == 0,
                "order naturally replants wheat using real seeds");
        check(level.getBlockState(CARROT).is(Blocks.CARROTS)
                && level.getBlockState(CARROT).getValue(CropBlock.AGE) == 0,
                "order naturally replants carrots");
        check(level.getBlockState(WART).is(Blocks.NETHER_WART)
                && level.getBlockState(WART).getValue(NetherWartBlock.AGE) == 0,
                "order naturally replants nether wart");
        check(level.getBlockState(COCOA).is(Blocks.COCOA)
                && level.getBlockState(COCOA).getValue(CocoaBlock.AGE) == 0
                && level.getBlockState(COCOA).getValue(CocoaBlock.FACING) == Direction.EAST,
                "order replants cocoa facing its original log");
        check(level.getBlockState(POD).is(BasicsContent.MANA_POD.get())
                && level.getBlockState(POD).getValue(ManaPodBlock.AGE) == 0
                && ((ManaPodEntity) level.getBlockEntity(POD)).aspect == Aspect.FIRE,
                "order replants mana bean with original aspect");
        check(stage == 5 && produceChecked, "all five natural planting stages finished");
        // Only filter index 6, the first slot of page two, changed to a diamond; pages one and
        // three are untouched and the player still holds all three diamonds.
        check(fire.filters.getItem(6).is(Items.DIAMOND) && fire.filters.getItem(0).is(Items.OAK_PLANKS)
                && fire.filters.getItem(12).is(Items.GOLD_INGOT)
                && player.getInventory().getItem(1).getCount() == 3,
                "page edit changes only selected filter and consumes no real item");
        done = true;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // The whole sequence is inert unless the JVM property tc4modern.golemUpgradeAuditOnly is
        // true.
        if (!Boolean.getBoolean("tc4modern.golemUpgradeAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        ticks++;
        if (ticks == 10 && mc.player.isDeadOrDying()) mc.player.respawn();
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        // Setup runs on the server thread, looking the player up by UUID because client and server
        // hold separate player objects.
        if (ticks == 40) server.execute(() -> setup(server.getPlayerList().getPlayer(id)));
        // Tick 100 leaves 60 ticks after setup for the menu to open on the client; button 67 then
        // moves to the next page.
        if (ticks == 100) {
            check(ready && mc.screen instanceof GolemClient.Screen, "real upgraded golem GUI opens");
            GolemMenu menu = (GolemMenu) mc.player.containerMenu;
            check(menu.pages() == 3 && menu.getSlot(0).getItem().is(Items.OAK_PLANKS),
                    "client sees three pages and first filter");
            mc.gameMode.handleInventoryButtonClick(menu.containerId, 67);
        }
        if (ticks == 120) {
            GolemMenu menu = (GolemMenu) mc.player.containerMenu;
            check(menu.page == 1 && menu.getSlot(0).getItem().is(Items.IRON_INGOT),
                    "real next-page packet shows second-page filter");
            // Picks up the stack at menu slot 34, clicks filter slot 0 with it, then puts the
            // stack back at slot 34.
            mc.gameMode.handleInventoryMouseClick(menu.containerId, 34, 0, ClickType.PICKUP, mc.player);
            mc.gameMode.handleInventoryMouseClick(menu.containerId, 0, 0, ClickType.PICKUP, mc.player);
            mc.gameMode.handleInventoryMouseClick(menu.containerId, 34, 0, ClickType.PICKUP, mc.player);
        }
        if (ticks == 140) {
            GolemMenu menu = (GolemMenu) mc.player.containerMenu;
            // The filter holds a single diamond, a ghost copy, while the carried stack returned to
            // slot 34.
            check(menu.getSlot(0).getItem().is(Items.DIAMOND) && menu.getSlot(0).getItem().getCount() == 1,
                    "ghost filter edited on second page");
            LiquidDeathAudit.shot(mc, "golem-fire-filter-pages.png");
            mc.gameMode.handleInventoryButtonClick(menu.containerId, 67);
        }
        if (ticks == 160) {
            GolemMenu menu = (GolemMenu) mc.player.containerMenu;
            check(menu.page == 2 && menu.getSlot(0).getItem().is(Items.GOLD_INGOT),
                    "third page contents stay separate");
            // Button 67 on the last page, page 2, must leave the page unchanged.
            mc.gameMode.handleInventoryButtonClick(menu.containerId, 67);
        }
        if (ticks == 180) {
            GolemMenu menu = (GolemMenu) mc.player.containerMenu;
            check(menu.page == 2, "page cannot exceed maximum");
            // Two presses of button 66 step from page 2 back to page 0.
            mc.gameMode.handleInventoryButtonClick(menu.containerId, 66);
            mc.gameMode.handleInventoryButtonClick(menu.containerId, 66);
        }
        if (ticks == 200) {
            GolemMenu menu = (GolemMenu) mc.player.containerMenu;
            check(menu.page == 0 && menu.getSlot(0).getItem().is(Items.OAK_PLANKS),
                    "previous-page packets restore first filter");
            // The menu is closed and the player is returned to the viewing spot before the harvest
            // stages begin.
            mc.player.closeContainer();
            server.execute(() -> server.getPlayerList().getPlayer(id).connection.teleport(
                    BASE.getX() + 7, BASE.getY() + 3, BASE.getZ() - 6, 45, 20));
        }
        // Harvest polling starts at tick 220, every 20 ticks.
        if (ticks > 200 && ticks % 20 == 0) server.execute(() -> advance(server.getPlayerList().getPlayer(id)));
        if (ticks == 600) LiquidDeathAudit.shot(mc, "golem-order-harvest.png");
        // Every 200 ticks the server prints the order golem's state, whether POD counts as
        // magical, whether a log is above it, and every crop state for diagnosis.
        if (ticks % 200 == 0) server.execute(() -> {
            System.out.println("TC4_UPGRADE state working=" + order.working() + " alive=" + order.isAlive()
                    + " age=" + order.tickCount + " biome=" + ManaPodBlock.magical(order.level(), POD)
                    + " support=" + order.level().getBlockState(POD.above()).is(BlockTags.LOGS));
            System.out.println("TC4_UPGRADE progress " + order.position() + " crops="
                    + java.util.List.of(WHEAT, CARROT, WART, COCOA, POD).stream()
                    .map(at -> at + ":" + order.level().getBlockState(at)).toList());
        });
        if (ticks == 4000) server.execute(() -> finish(server.getPlayerList().getPlayer(id)));
        // Twenty ticks after finish is queued, done must be set; the recipe checks then require a
        // vis cost of 10 and a research icon for each of the three upgrades before the client
        // stops.
        if (ticks == 4020) {
            check(done, "all upgrade checks finished");
            for (String name : java.util.List.of("Fire", "Order", "Entropy")) {
                ArcaneRecipes.Entry recipe = ArcaneRecipes.entries().stream()
                        .filter(entry -> entry.key().equals("Upgrade" + name)).findFirst().orElseThrow();
                check(recipe.cost().visSize() == 10
                        && BasicsBookRecipes.researchIcon("UPGRADE" + name.toUpperCase()) != null,
                        "original recipe and research icon " + name);
            }
            System.out.println("TC4_UPGRADE ALL PASS");
            mc.stop();
        }
    }
}
