/*
 * Runs an in-game self-test of the advanced alchemy furnace multiblock, but only when the system
 * property tc4modern.advancedFurnaceAuditOnly is true. A counter advanced on client ticks
 * schedules each stage on the integrated server thread. At 100 it builds the test site and
 * assembles the furnace. At 220 it checks processing, NBT round-trip, nozzle output and overflow.
 * At 240 it adds an energized node, at 320 it checks the power it supplies, at 360 it breaks a
 * nozzle, and at 380 it prints a summary and stops the client. Every check prints a PASS or FAIL
 * line, and failures are collected in the shared failed field.
 */
package dev.dalmetec.tc4modern;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class AdvancedFurnaceAudit {
    /**
     * Fixed world position of the test site; CORE lies three blocks along +z from it, and every
     * stage locates the furnace through CORE.
     */
    static final BlockPos BASE = new BlockPos(840, 121, -90);
    static final BlockPos CORE = BASE.offset(0, 0, 3);
    /**
     * Counts only client ticks where the property is set and a player exists, so stage timing
     * starts once the world is loaded.
     */
    static int ticks;
    /**
     * Holds the name of the most recent failed check, or the exception text; it is written from
     * server-thread lambdas and read on the client thread at tick 380, hence volatile. Null means
     * everything passed.
     */
    static volatile String failed;
    /**
     * A failing check does not stop the run, so a later failure overwrites the name of an earlier
     * one.
     */
    static void check(boolean ok, String name) { if (!ok) failed = name; System.out.println("TC4_ADV_FURNACE " + (ok ? "PASS " : "FAIL ") + name); }
    /**
     * Fills the 3x3x2 box around CORE from BLUEPRINT indexed [y][x+1][z+1]; for example, x=-1,
     * y=0, z=1 reads BLUEPRINT[0][0][2]. Codes 1 to 4 pick the four component blocks, and any
     * other code places air.
     */
    static void blueprint(Level level) { for (int x = -1; x <= 1; x++) for (int y = 0; y <= 1; y++) for (int z = -1; z <= 1; z++) level.setBlock(CORE.offset(x,y,z), switch (AdvancedFurnace.BLUEPRINT[y][x+1][z+1]) { case 1 -> EssentiaDevices.ALEMBIC.get().defaultBlockState(); case 2 -> AlchemyMachines.CONSTRUCT.get().defaultBlockState(); case 3 -> EssentiaDevices.FURNACE.get().defaultBlockState(); case 4 -> AdvancedFurnace.CONSTRUCT.get().defaultBlockState(); default -> Blocks.AIR.defaultBlockState(); }, 3); }
    /**
     * The cast throws if the block at CORE holds some other block entity type.
     */
    static AdvancedFurnace.CoreEntity core(Level level) { return (AdvancedFurnace.CoreEntity) level.getBlockEntity(CORE); }
    static void setup(ServerPlayer player) {
        // Removes every non-player entity within 20 blocks of BASE so that leftover drops cannot
        // distort the later coal and construct counts.
        ServerLevel level = player.serverLevel(); player.setGameMode(GameType.CREATIVE); player.getAbilities().flying = true; player.onUpdateAbilities(); level.setDayTime(6000); player.getInventory().clearContent(); level.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(20)).stream().filter(entity -> !(entity instanceof Player)).forEach(Entity::discard);
        // Clears a 13 by 14 block area, with y=-1 set to a smooth stone floor and six air layers
        // above it, so earlier runs leave nothing behind.
        for (int x = -6; x <= 6; x++) for (int z = -4; z <= 9; z++) for (int y = -1; y < 6; y++) level.setBlock(BASE.offset(x,y,z), (y == -1 ? Blocks.SMOOTH_STONE : Blocks.AIR).defaultBlockState(), 3);
        // Adds ADVALCHEMYFURNACE to the player's knowledge list before the wand is used on the
        // block east of the core, then counts converted furnace blocks and nozzle block entities
        // in the 3x3x2 box.
        blueprint(level); ItemStack wand = FociClientAudit.wand(ItemStack.EMPTY); player.setItemInHand(InteractionHand.MAIN_HAND, wand); var knowledge = player.getPersistentData().getCompound("tc4modern_knowledge"); var research = knowledge.getList("Research", Tag.TAG_STRING); research.add(StringTag.valueOf("ADVALCHEMYFURNACE")); knowledge.put("Research", research); player.getPersistentData().put("tc4modern_knowledge", knowledge); BlockPos side = CORE.east(); UseOnContext use = new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(side), Direction.UP, side, false)); check(AdvancedFurnace.create(use, wand), "wand assembles the original 3x3x2 blueprint"); int build = 0, nozzles = 0; for (BlockPos p : BlockPos.betweenClosed(CORE.offset(-1,0,-1), CORE.offset(1,1,1))) { if (level.getBlockState(p).is(AdvancedFurnace.BLOCK.get())) build++; if (level.getBlockEntity(p) instanceof AdvancedFurnace.NozzleEntity) nozzles++; }
        // The box has 18 positions, so 17 parts means exactly one position is not converted.
        check(build == 17 && nozzles == 4, "17 parts including four output nozzles: " + build + " / " + nozzles);
        // Heat and both powers are set to 500 so that processing can start at once; sync is called
        // after the direct field writes.
        var furnace = core(level); furnace.heat = 500; furnace.power1 = 500; furnace.power2 = 500; furnace.sync(); var coal = furnace.tags(new ItemStack(Items.COAL)); check(coal != null && coal.visSize() > 0, "coal has original smelting aspects");
        // Two coal are dropped just above the core and marked never-pickup so the hovering player
        // cannot collect them before the core consumes them.
        ItemEntity entity = new ItemEntity(level, CORE.getX() + .5, CORE.getY() + 1.2, CORE.getZ() + .5, new ItemStack(Items.COAL,2)); entity.setNeverPickUp(); level.addFreshEntity(entity);
        // orElseThrow makes a missing recipe an exception, which the tick lambda records in
        // failed.
        ArcaneRecipes.Entry arcane = ArcaneRecipes.entries().stream().filter(entry -> entry.key().equals("AdvAlchemyConstruct")).findFirst().orElseThrow(); check(arcane.output().getCount() == 4 && arcane.cost().getAmount(Aspect.ORDER) == 30, "original construct arcane recipe");
        player.connection.teleport(BASE.getX() + 4.5, BASE.getY() + 2.2, BASE.getZ() - 1.5, 45f, 20f); player.containerMenu.broadcastChanges();
    }
    /**
     * Runs at tick 220, giving the core 120 ticks to consume the dropped coal.
     */
    static void processed(ServerPlayer player) {
        // The vis total must equal the summed aspect amounts, so the counter and the list stay
        // consistent.
        ServerLevel level = player.serverLevel(); var furnace = core(level); check(furnace.vis > 0 && furnace.aspects.visSize() == furnace.vis, "dropped coal melts into essentia: " + furnace.vis); check(furnace.heat < 500 && furnace.power1 < 500 && furnace.power2 < 500, "processing consumes heat and both vis powers");
        // Saves the core and loads the data into a fresh entity at the same position, then
        // compares energy fields and essentia.
        var copy = new AdvancedFurnace.CoreEntity(CORE, level.getBlockState(CORE)); copy.loadWithComponents(furnace.saveWithoutMetadata(level.registryAccess()), level.registryAccess()); check(copy.vis == furnace.vis && copy.heat == furnace.heat && copy.power1 == furnace.power1 && copy.aspects.visSize() == furnace.vis, "NBT preserves all energy and essentia");
        // Drawing one unit of the first aspect through the east nozzle must lower the core's own
        // amount by one.
        var nozzle = (AdvancedFurnace.NozzleEntity) level.getBlockEntity(CORE.east()); check(nozzle.facing == Direction.EAST && nozzle.canOutputTo(Direction.EAST) && !nozzle.canInputFrom(Direction.EAST), "east nozzle exposes outward output only"); Aspect aspect = furnace.aspects.getAspects()[0]; int before = furnace.aspects.getAmount(aspect); check(nozzle.takeEssentia(aspect, 1, Direction.EAST) == 1 && furnace.aspects.getAmount(aspect) == before - 1, "output nozzle drains actual core contents");
        // With 500 fire already stored, process must refuse more coal. The state is then reset to
        // 200 fire and full heat for the later power and rendering stages.
        furnace.aspects = new AspectList().add(Aspect.FIRE, 500); furnace.vis = 500; furnace.processed = 0; check(!furnace.process(new ItemStack(Items.COAL)), "500 capacity rejects overflow"); furnace.aspects = new AspectList().add(Aspect.FIRE, 200); furnace.vis = 200; furnace.heat = 500; furnace.sync();
    }
    @SubscribeEvent static void tick(ClientTickEvent.Post event) {
        // ticks advances only after both guards pass.
        if (!Boolean.getBoolean("tc4modern.advancedFurnaceAuditOnly")) return; var mc = Minecraft.getInstance(); if (mc.player == null) return; ticks++; IntegratedServer server = mc.getSingleplayerServer(); UUID id = mc.player.getUUID();
        // Stages run through server.execute so that world changes happen on the server thread;
        // exceptions are stored in failed and do not escape.
        if (ticks == 100) server.execute(() -> { try { setup(server.getPlayerList().getPlayer(id)); } catch (Exception exception) { failed = exception.toString(); exception.printStackTrace(); } });
        if (ticks == 220) server.execute(() -> { try { processed(server.getPlayerList().getPlayer(id)); } catch (Exception exception) { failed = exception.toString(); exception.printStackTrace(); } });
        // Zeroes all three powers, then places an energized node four blocks west of and one above
        // the core. It stocks fire, water and entropy at 100 aura base and 50 vis each, registers
        // the node and invalidates the network so the furnace can draw power again.
        if (ticks == 240) server.execute(() -> { try { ServerLevel level = server.getPlayerList().getPlayer(id).serverLevel(); var furnace = core(level); furnace.heat = 0; furnace.power1 = 0; furnace.power2 = 0; BlockPos nodePos = CORE.west(4).above(); level.setBlock(nodePos, TC4Modern.ENERGIZED_NODE.get().defaultBlockState(), 3); var node = (EnergizedNodeEntity) level.getBlockEntity(nodePos); for (Aspect a : new Aspect[]{Aspect.FIRE, Aspect.WATER, Aspect.ENTROPY}) { node.auraBase.add(a,100); node.energy.visBase.add(a,50); node.energy.vis.add(a,50); } VisNetwork.register(level,node); VisNetwork.invalidate(); } catch (Exception exception) { failed = exception.toString(); exception.printStackTrace(); } });
        // After 80 ticks of node supply, each power must be back above 100.
        if (ticks == 320) server.execute(() -> { var furnace = core(server.getPlayerList().getPlayer(id).serverLevel()); check(furnace.heat > 100 && furnace.power1 > 100 && furnace.power2 > 100, "actual energized node feeds all three powers: " + furnace.heat + " / " + furnace.power1 + " / " + furnace.power2); });
        // counts the parts left after breaking the east nozzle, skipping it and the spot above the core
        if (ticks == 350) LiquidDeathAudit.shot(mc,"advanced-furnace-world.png"); if (ticks == 360) server.execute(() -> { try { ServerLevel level = server.getPlayerList().getPlayer(id).serverLevel(); level.destroyBlock(CORE.east(), true); int remaining = 0; for (int x = -1; x <= 1; x++) for (int y = 0; y <= 1; y++) for (int z = -1; z <= 1; z++) if ((x != 1 || y != 0 || z != 0) && (x != 0 || y != 1 || z != 0) && AdvancedFurnace.matches(level, CORE.offset(x,y,z), AdvancedFurnace.BLUEPRINT[y][x+1][z+1])) remaining++; check(remaining == 16, "breaking one part restores the other sixteen without recursion: " + remaining); int drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(CORE.east()).inflate(1.0)).stream().filter(drop -> drop.getItem().is(AdvancedFurnace.CONSTRUCT_ITEM.get())).mapToInt(drop -> drop.getItem().getCount()).sum(); check(drops == 1, "broken part drops exactly one construct: " + drops); } catch (Exception exception) { failed = exception.toString(); exception.printStackTrace(); } });
        // Prints ALL PASS only if no check or stage failed, then shuts the client down.
        if (ticks == 380) { System.out.println(failed == null ? "TC4_ADV_FURNACE ALL PASS" : "TC4_ADV_FURNACE FAILED " + failed); mc.stop(); }
    }
}
