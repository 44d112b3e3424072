/*
 * Drives a scripted, timed run of three straw golems from the client tick event, but only when the
 * system property tc4modern.golemUseAuditOnly is true. A static tick counter schedules each phase,
 * and every world change is queued onto the integrated server with server.execute. The golem
 * references and the lever tallies are static fields shared between the client tick and those
 * server tasks. At tick 40 setup builds the arena and tests the menu and the bell item. From tick
 * 61 the lever is sampled, and at tick 500 the results are checked before the menu is opened and
 * the client stops.
 */
package dev.dalmetec.tc4modern;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

// Client-side audit of golem use work: a planter with a home chest, a homeless lever flipper and a
// left-click torch breaker, checked after 500 ticks and captured in two screenshots.
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class GolemUseAudit {
    /**
     * The chest sits at BASE, and the lever and torch are six blocks to the west and east of it,
     * both six blocks south.
     */
    static final BlockPos BASE = new BlockPos(540, 121, -90);
    static final BlockPos LEVER = BASE.offset(-6, 0, 6);
    static final BlockPos TORCH = BASE.offset(6, 0, 6);
    static int ticks;
    static StrawGolem planter;
    static StrawGolem flipper;
    static StrawGolem breaker;
    /**
     * Server-side samples of the lever's powered state, one per client tick after tick 60; the
     * lever counts as toggling only if both tallies end above zero.
     */
    static int leverOn;
    static int leverOff;

    /**
     * A failure throws, so the remaining checks queued in the same server task never run.
     */
    static void check(boolean ok, String what) {
        if (!ok) throw new IllegalStateException("TC4_USE FAIL " + what);
        System.out.println("TC4_USE PASS " + what);
    }

    /**
     * Builds a marker tag with the keys pos, side and color, which GolemUseGoal.find reads back.
     */
    static void mark(StrawGolem g, BlockPos pos, Direction side) {
        var m = new CompoundTag();
        m.putLong("pos", pos.asLong());
        m.putByte("side", (byte) side.get3DDataValue());
        m.putByte("color", (byte) -1);
        g.markers.add(m);
    }

    /**
     * Counts oak saplings on the three marked spaces at x offsets -2, 0 and 2, z offset 4, so the
     * result runs from 0 to 3.
     */
    static int saplings(ServerPlayer p) {
        int n = 0;
        for (int i = -1; i <= 1; i++)
            if (p.level().getBlockState(BASE.offset(i * 2, 0, 4)).is(Blocks.OAK_SAPLING)) n++;
        return n;
    }

    static void setup(ServerPlayer p) {
        ServerLevel l = p.serverLevel();
        p.setGameMode(GameType.CREATIVE);
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        p.getInventory().clearContent();
        l.setDayTime(6000);
        // Removes non-player entities within 30 blocks, so stale golems or dropped torches from an
        // earlier run cannot satisfy the final checks.
        l.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(30), e -> !(e instanceof Player))
                .forEach(Entity::discard);
        // A flat smooth stone platform at Y-1 with a grass strip under the marked spaces; the space above is cleared.
        for (int x = -10; x <= 10; x++)
            for (int z = -10; z <= 10; z++)
                for (int y = -1; y < 5; y++)
                    l.setBlock(BASE.offset(x, y, z), (y == -1
                            ? (z == 4 && Math.abs(x) <= 2 ? Blocks.GRASS_BLOCK : Blocks.SMOOTH_STONE)
                            : Blocks.AIR).defaultBlockState(), 3);
        // Eight saplings in slot 0 and eight cobblestone in slot 1; after three plantings the
        // checks expect 8 - 3 = 5 saplings and untouched cobblestone.
        l.setBlock(BASE, Blocks.CHEST.defaultBlockState(), 3);
        ((ChestBlockEntity) l.getBlockEntity(BASE)).setItem(0, new ItemStack(Items.OAK_SAPLING, 8));
        ((ChestBlockEntity) l.getBlockEntity(BASE)).setItem(1, new ItemStack(Items.COBBLESTONE, 8));

        // The planter: use flag 1, three marked empty spaces, a sapling filter.
        planter = GolemHarvestAudit.golem(p, GolemMaterial.IRON, BASE.above(), 8);
        planter.moveTo(BASE.getX() + 1.5, BASE.getY(), BASE.getZ() + 0.5);
        planter.filters.setItem(0, new ItemStack(Items.OAK_SAPLING));
        // Marks are placed at offsets (-2,0,4), (0,0,4) and (2,0,4) on side UP, and the spaces are
        // empty. The goal clicks an empty target on the block opposite its side, here the grass
        // block at y-1, where the sapling is placed.
        for (int i = -1; i <= 1; i++) mark(planter, BASE.offset(i * 2, 0, 4), Direction.UP);
        // Flag 1 makes find accept only empty spaces.
        planter.getEntityData().set(StrawGolem.USE_FLAGS, 1);

        // The flipper: no flags, clicks the lever with empty hands.
        l.setBlock(LEVER, Blocks.LEVER.defaultBlockState()
                .setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR), 3);
        // With no use flags set, find accepts only an occupied space, so the lever itself is the
        // target and it gets a right click.
        flipper = GolemHarvestAudit.golem(p, GolemMaterial.IRON, LEVER.offset(2, 0, 0), 8);
        mark(flipper, LEVER, Direction.UP);

        // The breaker: a left click is a block break, and the torch drops like any other break.
        l.setBlock(TORCH, Blocks.TORCH.defaultBlockState(), 3);
        breaker = GolemHarvestAudit.golem(p, GolemMaterial.IRON, TORCH.offset(-2, 0, 0), 8);
        mark(breaker, TORCH, Direction.UP);
        // Flag 2 turns the click into START_DESTROY_BLOCK, and with flag 1 clear the occupied
        // torch space is the target.
        breaker.getEntityData().set(StrawGolem.USE_FLAGS, 2);

        // The planter's menu: a button flips the sneak flag, closing resumes the golem,
        // and the flags ride along when the golem is bagged in a bell.
        var menu = new GolemMenu(0, p.getInventory(), planter);
        // Button 52 toggles bit 4 (sneak), so the flags go 1, then 5, then back to 1. The && chain
        // stops at the first click that fails, and the second click leaves the planter without
        // sneaking for the run.
        check(menu.clickMenuButton(p, 52) && planter.useFlags() == 5
                        && menu.clickMenuButton(p, 52) && planter.useFlags() == 1,
                "menu button 52 toggles sneaking");
        menu.removed(p);
        check(!planter.paused, "closing the menu resumes the golem");
        // A fresh golem restored from the planter's bell item must report the same core and flags.
        StrawGolem copy = new StrawGolem(Golemancy.ENTITY.get(), l);
        copy.restoreItem(planter.asItem());
        check(copy.core() == 8 && copy.useFlags() == 1, "core 8 and toggles survive the bell item");
        // Places the camera above and south of the arena, pitched 45 degrees down, for the
        // tick-200 screenshot.
        p.connection.teleport(BASE.getX() + 0.5, BASE.getY() + 6, BASE.getZ() - 4.5, 0, 45);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean is false when the property is unset, so the handler does nothing in
        // normal play.
        if (!Boolean.getBoolean("tc4modern.golemUseAuditOnly")) return;
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        ticks++;
        if (ticks == 10 && mc.player.isDeadOrDying()) mc.player.respawn();
        var server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        // Looks the player up by UUID on the server thread to get the ServerPlayer rather than the
        // client player.
        if (ticks == 40) server.execute(() -> setup(server.getPlayerList().getPlayer(id)));
        if (ticks > 60) server.execute(() -> {
            if (server.overworld().getBlockState(LEVER).getValue(BlockStateProperties.POWERED)) leverOn++; else leverOff++;
        });
        // Prints progress at ticks 50, 100 and so on; ticks is read when the task runs, which may
        // be later than when it was queued.
        if (ticks > 40 && ticks % 50 == 0) server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            System.out.println("TC4_USE progress t=" + ticks + " saplings=" + saplings(p)
                    + " carried=" + planter.carried()
                    + " lever=" + p.level().getBlockState(LEVER).getValue(BlockStateProperties.POWERED)
                    + " torch=" + p.level().getBlockState(TORCH)
                    + " clicks=" + GolemUseGoal.clicks
                    + " taken=" + GolemUseGoal.taken);
        });
        if (ticks == 200) LiquidDeathAudit.shot(mc, "golem-use-working.png");
        if (ticks == 500) server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            ServerLevel l = p.serverLevel();
            check(saplings(p) == 3, "planter golem fetched saplings and planted all three marked empty spaces");
            // The final item in the string is the goal's running count of successful returns to
            // the chest.
            check(planter.carried().isEmpty(), "idle planter walked home and returned the leftover saplings returned=" + GolemUseGoal.returned);
            int home = 0;
            var c = (ChestBlockEntity) l.getBlockEntity(BASE);
            // Sums saplings over every chest slot, because insertItemStacked may put returned
            // saplings into any slot.
            for (int i = 0; i < c.getContainerSize(); i++)
                if (c.getItem(i).is(Items.OAK_SAPLING)) home += c.getItem(i).getCount();
            check(home == 5, "5 saplings left after three plantings home=" + home + " carried=" + planter.carried().getCount());
            check(c.getItem(1).is(Items.COBBLESTONE) && c.getItem(1).getCount() == 8,
                    "unfiltered cobblestone untouched");
            check(leverOn > 0 && leverOff > 0 && flipper.carried().isEmpty(),
                    "homeless golem keeps flipping the lever bare-handed on=" + leverOn + " off=" + leverOff);
            // The torch must be gone and a torch item entity must lie within three blocks of its
            // spot.
            check(l.getBlockState(TORCH).isAir() && !l.getEntitiesOfClass(ItemEntity.class,
                            new AABB(TORCH).inflate(3), e -> e.getItem().is(Items.TORCH)).isEmpty(),
                    "left-click golem broke the torch and it dropped");
            System.out.println("TC4_USE ALL PASS");
        });
        // Stand beside the planter before its menu is opened for the screenshot.
        if (ticks == 505) server.execute(() -> server.getPlayerList().getPlayer(id).connection
                .teleport(BASE.getX() + 1.5, BASE.getY(), BASE.getZ() - 1.5, 0, 10));
        // The buffer carries the golem's entity id so the client can build the matching menu.
        if (ticks == 515) server.execute(() -> server.getPlayerList().getPlayer(id).openMenu(planter,
                b -> b.writeVarInt(planter.getId())));
        if (ticks == 535) LiquidDeathAudit.shot(mc, "golem-use-gui.png");
        if (ticks == 540) mc.stop();
    }
}
