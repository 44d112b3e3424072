/*
 * When the JVM property tc4modern.golemConfigAudit is true, runs one in-world check of golem
 * config behaviour at server start. It places a chest at (0,180,0) in the overworld with a
 * thaumium straw golem homed on its top face. It then drives the inventory, gather, sorting and
 * use goals directly, setting tickCount and calling tick or deposit. The steps share one golem,
 * chest, static counters and live config values, so their order matters: each check relies on the
 * carried items, chest contents and open state left by the ones before it. The server is halted
 * afterwards whether the checks pass or throw.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "tc4modern")
final class GolemConfigAudit {
    /**
     * Throws on a false condition, so the first failing check aborts every later step; otherwise
     * it prints a PASS line.
     */
    static void check(boolean good, String text) {
        if (!good) throw new IllegalStateException("TC4_GOLEM_CONFIG FAIL " + text);
        System.out.println("TC4_GOLEM_CONFIG PASS " + text);
    }

    @SubscribeEvent
    static void started(ServerStartedEvent event) {
        if (!Boolean.getBoolean("tc4modern.golemConfigAudit")) return;
        var server = event.getServer();
        try {
            // The loaded TOML must give a 7-tick delay and a 12345 ms ignore delay; the tick
            // numbers and deadline bounds below rely on these two values.
            check(WarpConfig.SPEC.isLoaded() && GolemConfig.delay() == 7 && GolemConfig.ignoreDelay() == 12345, "actual TOML loads seven ticks and 12345 milliseconds");
            var level = server.overworld();
            var at = new BlockPos(0, 180, 0);
            level.setBlock(at, Blocks.CHEST.defaultBlockState(), 3);
            var chest = (ChestBlockEntity) level.getBlockEntity(at);
            // Clears the chest so the emptiness checks start from a known state.
            chest.clearContent();
            var golem = new StrawGolem(Golemancy.ENTITY.get(), level);
            golem.material(GolemMaterial.THAUMIUM, true);
            // The home chest's handler is looked up through this same UP face, so the goal sees
            // the block below the golem's home.
            golem.home = at.above(); golem.homeFace = Direction.UP;
            golem.moveTo(0.5, 181, 0.5, 0, 0);
            golem.getEntityData().set(StrawGolem.CORE, (byte) 0);
            golem.carried(new ItemStack(Items.COBBLESTONE, 3));
            var inv = level.getCapability(Capabilities.ItemHandler.BLOCK, at, golem.homeFace);
            var goal = new GolemInventoryGoal(golem);
            // Tick 5 must be skipped and tick 7 must act, bracketing the configured 7-tick
            // interval.
            golem.tickCount = 5;
            goal.deposit(inv, at);
            check(!golem.carried().isEmpty() && chest.isEmpty(), "actual home deposit skips former hardcoded tick five");
            golem.tickCount = 7;
            goal.deposit(inv, at);
            check(golem.carried().isEmpty() && chest.getItem(0).getCount() == 3, "actual home deposit transfers three items on configured tick seven");
            // The open chest is recorded in GolemChests.OPEN for this level under its position
            // with the value 5. The vanilla open count stays 0, so no player viewer was
            // registered.
            check(GolemConfig.chestInteract() && GolemChests.OPEN.get(level) != null && GolemChests.OPEN.get(level).get(at) == 5 &&
                GolemChests.opened == 1 && ChestBlockEntity.getOpenCount(level, at) == 0,
                "default golem_chest_interact opens the home chest on a real deposit without counting a player");
            for (int i = 0; i < 4; i++) GolemChests.tick(new LevelTickEvent.Post(() -> true, level));
            check(GolemChests.OPEN.get(level).containsKey(at) && GolemChests.closed == 0, "chest stays open through the original five-tick countChest");
            GolemChests.tick(new LevelTickEvent.Post(() -> true, level));
            check(!GolemChests.OPEN.get(level).containsKey(at) && GolemChests.closed == 1, "chest closes when the task would reset");
            GolemConfig.CHEST_INTERACT.set(false);
            golem.carried(new ItemStack(Items.COBBLESTONE, 1));
            goal.deposit(inv, at);
            check(golem.carried().isEmpty() && !GolemChests.OPEN.get(level).containsKey(at) && GolemChests.opened == 1,
                "golem_chest_interact false transfers silently without opening");
            GolemConfig.CHEST_INTERACT.set(true);
            chest.clearContent();
            chest.setItem(0, new ItemStack(Items.COBBLESTONE, 3));
            // A pickup-ready log at the golem's spot gives the gather search something to find.
            var item = new ItemEntity(level, .5, 181, .5, new ItemStack(Items.OAK_LOG));
            item.setNoPickUpDelay();
            level.addFreshEntity(item);
            var gather = new StrawGolem.Gather(golem);
            golem.getEntityData().set(StrawGolem.CORE, (byte) 2);
            golem.tickCount = 5;
            gather.tick();
            check(golem.carried().isEmpty(), "actual gather search skips former tick five");
            golem.tickCount = 7;
            gather.tick();
            check(golem.carried().is(Items.OAK_LOG) && !item.isAlive(), "actual gather search picks up item on configured tick seven");
            item.discard();
            golem.carried(ItemStack.EMPTY);
            var sorting = new GolemSortingGoal(golem);
            golem.getEntityData().set(StrawGolem.CORE, (byte) 10);
            golem.tickCount = 7;
            // Taking the time before the tick bounds the deadline between before+12345 and
            // now+12345, which allows for time spent inside tick.
            var before = System.currentTimeMillis();
            sorting.tick();
            check(sorting.timeout.size() == 1, "actual sorter records failed item without destination");
            var until = sorting.timeout.values().iterator().next();
            check(until >= before + 12345 && until <= System.currentTimeMillis() + 12345,
                "actual sorter deadline uses configured wall-clock milliseconds");
            check(sorting.onTimeout(new ItemStack(Items.COBBLESTONE)), "actual sorter ignores matching failed item");
            // Moving every deadline into the past forces expiry without a 12-second wait;
            // onTimeout must then report false.
            sorting.timeout.replaceAll((key, value) -> System.currentTimeMillis() - 1);
            check(!sorting.onTimeout(new ItemStack(Items.COBBLESTONE)), "actual sorter clears expired wall-clock timeout");
            var use = new GolemUseGoal(golem);
            golem.getEntityData().set(StrawGolem.CORE, (byte) 8);
            golem.filters.setItem(0, new ItemStack(Items.COBBLESTONE));
            before = System.currentTimeMillis();
            use.tick();
            check(use.timeout.size() == 1, "actual use core records filtered item with no marker");
            until = use.timeout.values().iterator().next();
            check(until >= before + 12345 && until <= System.currentTimeMillis() + 12345,
                "actual use-core deadline uses configured wall-clock milliseconds");
            use.timeout.replaceAll((key, value) -> System.currentTimeMillis() - 1);
            check(!use.onTimeout(new ItemStack(Items.COBBLESTONE)), "actual use core clears expired timeout");
            // A second golem with its own inventory goal shares the first golem's home chest.
            var empty = new StrawGolem(Golemancy.ENTITY.get(), level);
            empty.material(GolemMaterial.THAUMIUM, true);
            empty.home = at.above(); empty.homeFace = Direction.UP;
            empty.moveTo(0.5, 181, 0.5, 0, 0);
            empty.getEntityData().set(StrawGolem.CORE, (byte) 1);
            var job = new GolemInventoryGoal(empty);
            chest.clearContent();
            chest.setItem(0, new ItemStack(Items.COBBLESTONE, 10));
            chest.setItem(1, new ItemStack(Items.DIRT, 4));
            // The destination chest two blocks east starts with no marker, so the first run has
            // nowhere to deliver.
            var dest = at.east(2);
            level.setBlock(dest, Blocks.CHEST.defaultBlockState(), 3);
            var target = (ChestBlockEntity) level.getBlockEntity(dest);
            target.clearContent();
            empty.tickCount = 7;
            var emptyBefore = System.currentTimeMillis();
            job.tick();
            check(empty.carried().isEmpty() && chest.getItem(0).getCount() == 10 && chest.getItem(1).getCount() == 4,
                "actual empty core leaves home items without any marked destination");
            // There must be one timeout entry per home item type, cobblestone and dirt, each with
            // a deadline inside the wall-clock bounds.
            check(job.timeout.size() == 2 && job.timeout.values().stream()
                .allMatch(deadline -> deadline >= emptyBefore + 12345 && deadline <= System.currentTimeMillis() + 12345),
                "actual empty core ignores both failed home items for configured milliseconds");
            // The marker stores the destination as a packed long and the side as UP's 3D data
            // value.
            var mark = new CompoundTag();
            mark.putLong("pos", dest.asLong());
            mark.putByte("side", (byte) Direction.UP.get3DDataValue());
            empty.markers.add(mark);
            // The tick counts 14, 21, 28, 35 and 42 are all multiples of 7, so every following
            // call lands on an action tick.
            empty.tickCount = 14;
            job.tick();
            // A destination now exists, but the unexpired timeouts still block the take.
            check(empty.carried().isEmpty(), "actual empty core keeps ignoring items until wall-clock deadline");
            job.timeout.replaceAll((key, value) -> System.currentTimeMillis() - 1);
            empty.tickCount = 21;
            job.tick();
            check(empty.carried().is(Items.COBBLESTONE) && empty.carried().getCount() == 10 && chest.getItem(0).isEmpty(),
                "actual empty core takes first item once destination exists and timeout expired");
            check(GolemChests.OPEN.get(level).containsKey(at), "empty-core home take opens the home chest");
            // Filling all 27 slots with full stone stacks makes delivery fail, so the load goes
            // back home.
            for (int slot = 0; slot < 27; slot++) target.setItem(slot, new ItemStack(Items.STONE, 64));
            empty.tickCount = 28;
            // returned is static, so it is compared against its value before this tick.
            var returnedBefore = GolemInventoryGoal.returned;
            job.tick();
            check(job.returning && job.onTimeout(new ItemStack(Items.COBBLESTONE)), "actual full destination marks carried load ignored and returning");
            check(empty.carried().isEmpty() && chest.getItem(0).is(Items.COBBLESTONE) && chest.getItem(0).getCount() == 10 &&
                GolemInventoryGoal.returned == returnedBefore + 1, "actual AIHomeReplace puts undeliverable load back into home chest");
            // The target is emptied again, but cobblestone is still ignored, so the next take must
            // be the dirt in slot 1.
            target.clearContent();
            empty.tickCount = 35;
            job.tick();
            check(empty.carried().is(Items.DIRT) && chest.getItem(0).getCount() == 10, "actual empty core skips still-ignored cobblestone and takes deliverable dirt");
            // Standing the golem on the destination lets this tick deliver.
            empty.moveTo(dest.getX() + .5, dest.getY() + 1, dest.getZ() + .5, 0, 0);
            empty.tickCount = 42;
            job.tick();
            check(empty.carried().isEmpty() && target.getItem(0).is(Items.DIRT) && target.getItem(0).getCount() == 4,
                "actual empty core delivers deliverable load to marked chest");
            check(GolemChests.OPEN.get(level).containsKey(dest), "empty-core delivery opens the marked chest");
            level.removeBlock(dest, false);
            // The delay is changed at runtime to 1; a deposit at tick 5 succeeding shows the
            // setting is read live.
            GolemConfig.DELAY.set(1);
            golem.carried(new ItemStack(Items.DIRT));
            golem.tickCount = 5;
            goal.deposit(inv, at);
            check(golem.carried().isEmpty(), "live minimum one-tick setting takes effect");
            System.out.println("TC4_GOLEM_CONFIG ALL PASS TOML, real transfers, gather searches, wall-clock failed-item timeouts and empty-core home replacement");
        } finally {
            // Runs on both success and exception, so an audit run always ends by stopping the
            // server.
            server.halt(false);
        }
    }
}
