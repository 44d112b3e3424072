/*
 * Runs a timed functional test of the grate, travel paving and ward paving devices in a
 * single-player world, active only when the tc4modern.artificeDeviceAuditOnly system property is
 * true. At tick 80 the client asks the integrated server to run prepare. That method clears an
 * area, checks collision shapes, the grate's item capability, redstone behaviour, paving effects
 * and recipe output sizes, and sets up two hoppers around the grate. The hopper result is checked
 * on the server at tick 200, after the game has had time to move items. After that the client
 * opens the book on the three device entries, screenshots each one and stops the game. The
 * prepared and passed flags carry results from the server thread back to the client tick.
 */
package dev.dalmetec.tc4modern;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.items.IItemHandler;

import thaumcraft.api.research.ResearchCategories;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class ArtificeDeviceAudit {
    /**
     * The three devices sit in one row: the grate at POS, ward paving 4 blocks east and travel
     * paving 4 blocks west, all inside the area that prepare clears (x −7..7).
     */
    static final BlockPos POS = FocalAudit.BASE.offset(0, 1, 64);
    static final BlockPos WARD = POS.east(4), TRAVEL = POS.west(4);
    static int ticks;
    /**
     * Set on the server thread and read by the client tick, hence volatile.
     */
    static volatile boolean prepared, passed;

    static void check(boolean ok, String msg) {
        if (!ok) throw new IllegalStateException("TC4_ARTIFICE_DEVICES FAIL " + msg);
        System.out.println("TC4_ARTIFICE_DEVICES PASS " + msg);
    }

    /**
     * Must run on the server thread; tick hands it over through server.execute.
     */
    static void prepare(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        player.setGameMode(GameType.CREATIVE);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        player.removeAllEffects();
        player.getInventory().clearContent();
        for (var c : ResearchCategories.researchCategories.values())
            for (var r : c.research.values())
                DevCommands.grant(player.getPersistentData(), r.key, new HashSet<>());
        ThaumometerItem.sync(player, "");
        // Clears a 15×9 footprint to air from y−2 to y+4, with a stone floor at y−3. Flag 2
        // updates clients without notifying neighbours.
        for (int x = -7; x <= 7; x++)
            for (int z = -4; z <= 4; z++)
                for (int y = -3; y <= 4; y++)
                    level.setBlock(POS.offset(x, y, z), y == -3 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
        level.setBlock(POS, ArtificeDevices.GRATE.get().defaultBlockState(), 3);
        BlockState open = level.getBlockState(POS);
        // This item entity is never added to the level; it only supplies a collision context for
        // the shape queries.
        ItemEntity item = new ItemEntity(level, POS.getX() + .5, POS.getY() + 1, POS.getZ() + .5, new ItemStack(Items.IRON_INGOT));
        check(open.getCollisionShape(level, POS, CollisionContext.of(item)).isEmpty(), "open grate passes dropped items");
        check(!open.getCollisionShape(level, POS, CollisionContext.of(player)).isEmpty(), "open grate supports players");
        BlockState closed = open.setValue(ArtificeDevices.GrateBlock.CLOSED, true);
        check(!closed.getCollisionShape(level, POS, CollisionContext.of(item)).isEmpty(), "closed hatch stops dropped items");
        var capability = Capabilities.ItemHandler.BLOCK;
        IItemHandler handler = level.getCapability(capability, POS, Direction.UP);
        check(handler != null && level.getCapability(capability, POS, Direction.DOWN) == null,
                "virtual inventory exposed only above");
        // Counts item entities within one block of the grate so the simulated insertion can be
        // shown to add none.
        int before = level.getEntitiesOfClass(ItemEntity.class, new AABB(POS).inflate(1)).size();
        check(handler.insertItem(0, new ItemStack(Items.GOLD_INGOT, 4), true).isEmpty()
                        && level.getEntitiesOfClass(ItemEntity.class, new AABB(POS).inflate(1)).size() == before,
                "simulated insertion spawns nothing");
        check(handler.extractItem(0, 1, false).isEmpty(), "grate extraction always empty");
        level.setBlock(POS.west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        // Placing the redstone block with flag 3 notifies the grate, so its CLOSED property must
        // already be true here. A closed grate must then return the whole one-ingot stack from the
        // insertion.
        check(level.getBlockState(POS).getValue(ArtificeDevices.GrateBlock.CLOSED)
                        && handler.insertItem(0, new ItemStack(Items.GOLD_INGOT), false).getCount() == 1,
                "redstone closes hatch and rejects insertion");
        level.removeBlock(POS.west(), false);
        check(!level.getBlockState(POS).getValue(ArtificeDevices.GrateBlock.CLOSED), "removing power opens hatch");

        // The upper hopper, loaded with 4 iron ingots, feeds the grate from above, where the
        // capability is exposed. The lower hopper sits two blocks down in cleared air, and the
        // tick-200 check expects all 4 ingots to arrive in it.
        level.setBlock(POS.above(), Blocks.HOPPER.defaultBlockState(), 3);
        ((HopperBlockEntity) level.getBlockEntity(POS.above())).setItem(0, new ItemStack(Items.IRON_INGOT, 4));
        level.setBlock(POS.below(2), Blocks.HOPPER.defaultBlockState(), 3);

        level.setBlock(TRAVEL, ArtificeDevices.TRAVEL.get().defaultBlockState(), 3);
        // Calls stepOn directly with the server player instead of walking onto the block. The
        // check then expects speed amplifier 1, a jump effect lasting 40 ticks and a light
        // emission of 9.
        ArtificeDevices.TRAVEL.get().stepOn(level, TRAVEL, level.getBlockState(TRAVEL), player);
        check(player.getEffect(MobEffects.MOVEMENT_SPEED).getAmplifier() == 1
                && player.getEffect(MobEffects.JUMP).getDuration() == 40
                && level.getBlockState(TRAVEL).getLightEmission(level, TRAVEL) == 9,
                "travel paving grants40tick speedII jumpI and light9");

        level.setBlock(WARD, ArtificeDevices.WARD.get().defaultBlockState(), 3);
        var ward = (ArtificeDevices.WardEntity) level.getBlockEntity(WARD);
        // The test sets count by hand before each direct call to the static tick, instead of
        // waiting for the ward to tick by itself.
        ward.count = 99;
        ArtificeDevices.WardEntity.tick(level, WARD, level.getBlockState(WARD), ward);
        check(level.getBlockState(WARD.above()).is(ArtificeDevices.FENCE.get())
                        && level.getBlockState(WARD.above(2)).is(ArtificeDevices.FENCE.get()),
                "ward stone creates two invisible fence cells");
        Cow cow = new Cow(EntityType.COW, level);
        // The cow is placed 1.2 blocks above the ward, inside the first fence cell, with AI and
        // gravity off so it stays where it is placed.
        cow.moveTo(WARD.getX() + .5, WARD.getY() + 1.2, WARD.getZ() + .5, 0, 0);
        cow.setNoAi(true);
        cow.setNoGravity(true);
        level.addFreshEntity(cow);
        BlockState barrier = level.getBlockState(WARD.above());
        check(!barrier.getCollisionShape(level, WARD.above(), CollisionContext.of(cow)).isEmpty()
                        && barrier.getCollisionShape(level, WARD.above(), CollisionContext.of(player)).isEmpty()
                        && barrier.getCollisionShape(level, WARD.above(), CollisionContext.of(item)).isEmpty(),
                "barrier blocks living creatures and passes players/items");
        ward.count = 5;
        cow.setDeltaMovement(Vec3.ZERO);
        ArtificeDevices.WardEntity.tick(level, WARD, level.getBlockState(WARD), ward);
        // After one tick with count 5 and zero starting velocity, the cow's velocity must be about
        // −0.2 on z and −0.1 on y, within 0.001.
        check(Math.abs(cow.getDeltaMovement().z + .2) < .001 && Math.abs(cow.getDeltaMovement().y + .1) < .001,
                "airborne nonplayer pushed backward and down every5ticks");
        level.setBlock(WARD.west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        // The same barrier state object is queried again. Its shape can only change through the
        // level and position passed in, so the redstone power is read from the world at query
        // time.
        check(barrier.getCollisionShape(level, WARD.above(), CollisionContext.of(cow)).isEmpty(),
                "redstone makes creature barrier passable");
        check(ArtificeDevices.FENCE.get().getBlockPathType(barrier, level, WARD.above(), cow) == PathType.OPEN,
                "powered barrier allows mob pathfinding");
        cow.discard();
        level.removeBlock(WARD.west(), false);

        // Both paving recipes are looked up by key in the arcane recipe list, and orElseThrow
        // fails the audit if either is absent.
        for (String key : List.of("PaveTravel", "PaveWard")) {
            var recipe = ArcaneRecipes.entries().stream().filter(e -> e.key().equals(key)).findFirst().orElseThrow();
            check(recipe.output().getCount() == 4, "original four paving stones per craft " + key);
        }
        // Moves the player to a viewpoint over the test area (yaw 40, pitch 25) for the tick-120
        // screenshot. The devices go in hotbar slots 0–2 while slot 8 is selected.
        player.connection.teleport(POS.getX() + 6, POS.getY() + 3, POS.getZ() - 7, 40, 25);
        player.getInventory().setItem(0, new ItemStack(ArtificeDevices.GRATE.get()));
        player.getInventory().setItem(1, new ItemStack(ArtificeDevices.TRAVEL.get()));
        player.getInventory().setItem(2, new ItemStack(ArtificeDevices.WARD.get()));
        player.getInventory().selected = 8;
        prepared = true;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.artificeDeviceAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        // The player's UUID is captured on the client, and prepare receives the matching
        // ServerPlayer looked up on the server thread.
        if (ticks == 80) server.execute(() -> prepare(server.getPlayerList().getPlayer(id)));
        if (ticks == 120) {
            check(prepared, "server setup completed");
            LiquidDeathAudit.shot(mc, "artifice-paving-grate.png");
        }
        // Runs 120 ticks after setup. It counts iron in the first 5 slots of the lower hopper, and
        // all 4 ingots must have passed through the grate.
        if (ticks == 200) server.execute(() -> {
            ServerLevel level = server.overworld();
            var lower = (HopperBlockEntity) level.getBlockEntity(POS.below(2));
            int count = 0;
            for (int i = 0; i < 5; i++) if (lower.getItem(i).is(Items.IRON_INGOT)) count += lower.getItem(i).getCount();
            check(count == 4, "actual hopper transfers4items through virtual grate into lower hopper");
            passed = true;
        });
        if (ticks == 210) {
            check(passed, "native hopper test completed");
            var inv = mc.player.getInventory();
            mc.setScreen(new ThaumonomiconScreen(new ThaumonomiconMenu(0, inv), inv, Component.empty()));
        }
        // At ticks 220, 230 and 240 the entry index (ticks−220)/10 gives 0, 1 and 2, opening
        // GRATE, PAVETRAVEL and PAVEWARD in turn; the screenshots follow five ticks later under
        // the same numbers.
        if (ticks >= 220 && ticks <= 240 && ticks % 10 == 0)
            ((ThaumonomiconScreen) mc.screen).auditOpen(ResearchCategories.getResearch(
                    List.of("GRATE", "PAVETRAVEL", "PAVEWARD").get((ticks - 220) / 10)), 0);
        if (ticks >= 225 && ticks <= 245 && ticks % 10 == 5)
            LiquidDeathAudit.shot(mc, "artifice-device-book-" + ((ticks - 225) / 10) + ".png");
        if (ticks == 250) mc.stop();
    }
}
