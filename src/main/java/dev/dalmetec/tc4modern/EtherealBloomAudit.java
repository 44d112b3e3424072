/*
 * Runs a scripted client-side check of the bloom, active only when the system property
 * tc4modern.bloomAuditOnly is true. A client tick counter drives it. At tick 80, prepare runs on
 * the server thread: it grants every research, exercises cleanse on chosen biomes and offsets,
 * tests that the block loses support, seeds a grid of tainted columns and places a bloom. Later
 * ticks take screenshots, confirm that growth has finished on the client, confirm that natural
 * ticking reduced the tainted samples, open the inventory and stop the game. Any failed check
 * throws and ends the run.
 */
package dev.dalmetec.tc4modern;

import java.util.HashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchCategoryList;
import thaumcraft.api.research.ResearchItem;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class EtherealBloomAudit {
    /**
     * The test area is offset by 8 on each horizontal axis from the base used by FocalAudit.
     */
    static final BlockPos BASE = FocalAudit.BASE.offset(8, 0, 8);
    static int ticks;
    /**
     * These flags are volatile because they are set on the server thread and read on the client
     * tick thread.
     */
    static volatile boolean passed;
    static volatile boolean naturalPassed;
    /**
     * Holds the number of tainted grid samples taken just before the bloom is placed. The later
     * comparison needs it.
     */
    static int initial;

    /**
     * Prints a PASS line on success and otherwise throws with the same label.
     */
    static void check(boolean ok, String text) {
        if (!ok) throw new IllegalStateException("TC4_BLOOM FAIL " + text);
        System.out.println("TC4_BLOOM PASS " + text);
    }

    static void prepare(ServerPlayer player) {
        var level = player.serverLevel();
        player.setGameMode(GameType.CREATIVE);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        player.getInventory().clearContent();
        // Grants every research key in every category to the player.
        for (ResearchCategoryList cat : ResearchCategories.researchCategories.values())
            for (ResearchItem r : cat.research.values()) DevCommands.grant(player.getPersistentData(), r.key, new HashSet<>());
        ThaumometerItem.sync(player, "");
        AlchemyStarterAudit.run(player);
        var registry = level.registryAccess().registryOrThrow(Registries.BIOME);
        var taint = registry.getHolderOrThrow(TaintBiomes.TAINTED_LAND);
        var forest = registry.getHolderOrThrow(MagicalForestContent.BIOME);
        var desert = registry.getHolderOrThrow(Biomes.DESERT);
        // Records the generator's natural biome at BASE, to compare against after the tainted cell
        // has been cleansed.
        var expected = level.getChunkSource().getGenerator().getBiomeSource().getNoiseBiome(QuartPos.fromBlock(BASE.getX()), QuartPos.fromBlock(BASE.getY()), QuartPos.fromBlock(BASE.getZ()), level.getChunkSource().randomState().sampler());
        TaintBiomes.setColumn(level, BASE, taint); check(EtherealBloom.cleanse(level, BASE, 0, 0), "tainted cell restored");
        check(level.getNoiseBiome(QuartPos.fromBlock(BASE.getX()), QuartPos.fromBlock(BASE.getY()), QuartPos.fromBlock(BASE.getZ())).equals(expected), "restores generator biome rather than arbitrary plains");
        TaintBiomes.setColumn(level, BASE, forest); check(EtherealBloom.cleanse(level, BASE, 0, 0), "original also removes mutated magical forest");
        TaintBiomes.setColumn(level, BASE, desert); check(!EtherealBloom.cleanse(level, BASE, 0, 0), "ordinary biomes unchanged");
        // Offset (7, 7) is 98.25 from the centre, beyond 81, so cleanse must refuse it. Offset (6,
        // 6) is 72.25, so it must succeed.
        TaintBiomes.setColumn(level, BASE.offset(7, 0, 7), taint); check(!EtherealBloom.cleanse(level, BASE, 7, 7), "corner outside radius nine excluded");
        TaintBiomes.setColumn(level, BASE.offset(6, 0, 6), taint); check(EtherealBloom.cleanse(level, BASE, 6, 6), "inner diagonal included");
        level.setBlock(BASE.below(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(BASE, EtherealBloom.BLOCK.get().defaultBlockState(), 3);
        check(level.getBlockState(BASE).getLightEmission() == 15, "bloom emits original light fifteen");
        // Removing the stone with flag 3 sends a neighbour update from below, which makes
        // updateShape turn the bloom into air.
        level.setBlock(BASE.below(), Blocks.AIR.defaultBlockState(), 3);
        check(level.isEmptyBlock(BASE), "unsupported bloom drops and disappears");
        level.setBlock(BASE.below(), Blocks.STONE.defaultBlockState(), 3);
        // Seeds a 5 by 5 grid of taint columns, spaced 4 apart from -8 to 8. These are the same 25
        // points that count samples.
        for (int x = -8; x <= 8; x += 4) for (int z = -8; z <= 8; z += 4) TaintBiomes.setColumn(level, BASE.offset(x, 0, z), taint);
        // Clears item entities around BASE, such as the drop from the bloom that just broke.
        for (var drop : level.getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(5))) drop.discard();
        initial = count(level);
        level.setBlock(BASE, EtherealBloom.BLOCK.get().defaultBlockState(), 3);
        check(level.getBlockEntity(BASE) instanceof EtherealBloom.Entity, "native bloom block entity placed");
        player.getInventory().setItem(0, new ItemStack(EtherealBloom.ITEM.get()));
        // Selects hotbar slot 8, not slot 0, which holds the bloom item.
        player.getInventory().selected = 8;
        player.connection.teleport(BASE.getX() + 2, BASE.getY() + 1.6, BASE.getZ() - 3, 30, 13);
        passed = true;
    }

    /**
     * Counts how many of the 25 grid points currently read as tainted land, sampled at BASE's
     * height.
     */
    static int count(ServerLevel level) {
        int n = 0;
        for (int x = -8; x <= 8; x += 4) for (int z = -8; z <= 8; z += 4)
            if (level.getNoiseBiome(QuartPos.fromBlock(BASE.getX() + x), QuartPos.fromBlock(BASE.getY()), QuartPos.fromBlock(BASE.getZ() + z)).is(TaintBiomes.TAINTED_LAND)) n++;
        return n;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.bloomAuditOnly")) return;
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        // Looks the player up by UUID on the server, then runs prepare on the server thread.
        if (ticks == 80) server.execute(() -> prepare(server.getPlayerList().getPlayer(id)));
        // If prepare has not finished by tick 100, passed is still false and the check throws.
        if (ticks == 100) { check(passed, "server mechanics completed"); LiquidDeathAudit.shot(mc, "bloom-growing-20.png"); }
        if (ticks == 130) LiquidDeathAudit.shot(mc, "bloom-growing-50.png");
        if (ticks == 185) {
            LiquidDeathAudit.shot(mc, "bloom-grown.png");
            // The bloom was placed at about tick 80, so by tick 185 the client entity has ticked
            // roughly 105 times, which is past the renderer's full size of 100.
            check(mc.level.getBlockEntity(BASE) instanceof EtherealBloom.Entity b && b.growthCounter >= 100, "client staged growth reaches full size");
            server.execute(() -> {
                // Runs on the server thread. The flag it sets is checked at tick 210.
                check(EtherealBloomAudit.count(server.overworld()) < initial, "natural twenty-tick cleansing removes tainted cells");
                naturalPassed = true;
            });
        }
        if (ticks == 210) { check(naturalPassed, "natural server ticks completed"); mc.setScreen(new InventoryScreen(mc.player)); }
        if (ticks == 220) LiquidDeathAudit.shot(mc, "bloom-inventory.png");
        if (ticks == 240) { check(AlchemyStarterAudit.passed, "eighteen original gameplay researches and crucible recipes verified"); mc.stop(); }
    }
}
