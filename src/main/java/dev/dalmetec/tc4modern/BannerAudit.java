/*
 * Runs a client-side self-test of the crimson banners when the system property
 * tc4modern.bannerAuditOnly is set, then takes screenshots and quits. The tick handler counts
 * client ticks and, at fixed counts, runs prepare on the integrated server thread, checks its
 * outcome, opens the research book and stops the game. In prepare, each of the sixteen colors is
 * crafted at the arcane workbench, placed, given an aspect, saved and reloaded, and broken.
 * prepare and tick share the static passed flag, which is volatile because the server thread
 * writes it and the client thread reads it.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class BannerAudit {
    /**
     * Counts only the ticks that have both a client player and a level, so the fixed tick numbers
     * below are measured from world entry.
     */
    static int ticks;
    static volatile boolean passed;
    /**
     * Every block this test touches is an offset from this shared anchor position.
     */
    static final BlockPos POS = InfusionAudit.POS;

    /**
     * A false condition throws, which aborts whichever thread is running the test; a true one
     * prints a PASS line for the log.
     */
    static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("TC4_BANNER FAIL " + message);
        System.out.println("TC4_BANNER PASS " + message);
    }

    /**
     * Must run on the server thread, because it mutates the server level and the server player
     * directly.
     */
    static void prepare(ServerPlayer player) {
        InfusionAudit.prepare(player);
        InfusionAudit.matrix.logic.crafting = false;
        ServerLevel level = player.serverLevel();
        // Removes dropped items within 25 blocks of the anchor, so stray drops cannot end up in
        // the inventory during the checks.
        level.getEntitiesOfClass(ItemEntity.class,
                new AABB(POS).inflate(25)).forEach(Entity::discard);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.isArmor()) player.setItemSlot(slot, ItemStack.EMPTY);
        }
        // The wand is copied before the inventory is cleared, and each color works on a fresh copy
        // of it, so vis spent in one round never carries into the next.
        ItemStack template = player.getInventory().items.stream().filter(WandData::isWand)
            .findFirst().orElseThrow().copy();
        player.getInventory().clearContent();
        player.getInventory().selected = 0;
        check(ResearchClues.matchesItemTrigger("BANNERS", "tc4modern:crimson_banner"),
            "cult banner reveals original hidden research");
        for (int color = 0; color < 16; color++) {
            // An effectively final copy of the loop variable, so the filter lambda can use it.
            int index = color;
            ArcaneRecipes.Entry entry = ArcaneRecipes.entries().stream()
                .filter(candidate -> candidate.key().equals("Banner_" + index)).findFirst().orElseThrow();
            ArrayList<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
            // Recipe ingredients form a 3x2 list read as row*2+col and are laid into the left two
            // columns of the 3x3 grid at row*3+col; for example, row 1, col 1 takes ingredient 3
            // into grid slot 4.
            for (int row = 0; row < 3; row++) for (int col = 0; col < 2; col++) {
                grid.set(row * 3 + col, entry.ingredients().get(row * 2 + col).getItems()[0].copy());
            }
            // The recipe must match only when BANNERS research is known, and must cost exactly 5
            // water and 5 earth.
            check(entry.matches(grid, Set.of("BANNERS"))
                    && !entry.matches(grid, Set.of())
                    && entry.cost().getAmount(Aspect.WATER) == 5
                    && entry.cost().getAmount(Aspect.EARTH) == 5,
                "color" + color + " exact wool/stick/slab recipe5aqua5terra and research");
            ItemStack wand = template.copy();
            // expected is charged through consumeCrafting directly, so the later equality check
            // proves the workbench takes the same discounted vis.
            ItemStack expected = wand.copy();
            check(WandData.consumeCrafting(expected, entry.cost(), true, player),
                "baseline vis cost " + color);
            // Slots 0 to 8 hold the crafting grid and slot 9 holds the wand.
            SimpleContainer table = new SimpleContainer(10);
            for (int i = 0; i < 9; i++) table.setItem(i, grid.get(i));
            table.setItem(9, wand);
            ArcaneWorkbenchMenu menu = new ArcaneWorkbenchMenu(0, player.getInventory(),
                ContainerLevelAccess.NULL, table);
            Slot result = menu.slots.get(0);
            check(result.mayPickup(player) && NoteData.tag(result.getItem()).getByte("color") == color,
                "native workbench output preserves color" + color);
            // Taking one item and then calling onTake reproduces a player pickup, which is what
            // consumes the ingredients and the vis.
            ItemStack crafted = result.remove(1);
            result.onTake(player, crafted);
            check(ItemStack.isSameItemSameComponents(wand, expected),
                "native workbench consumes exact discounted vis" + color);
            for (int i = 0; i < 9; i++) check(table.getItem(i).isEmpty(),
                "native workbench consumes ingredient" + color + ":" + i);
            menu.removed(player);
            // color%4 and color/4 lay the banners out in a 4x4 grid with 3-block spacing; for
            // example, color 5 gives an offset of (-7, -2, -7).
            BlockPos pos = POS.offset((color % 4) * 3 - 10, -2, (color / 4) * 3 - 10);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            player.setItemInHand(InteractionHand.MAIN_HAND, crafted);
            // The hit is on the top face of the block below, at its upper surface, so the banner
            // is placed at pos itself.
            BlockPlaceContext context = new BlockPlaceContext(player, InteractionHand.MAIN_HAND, crafted,
                new BlockHitResult(pos.below().getCenter().add(0, .5, 0),
                    Direction.UP, pos.below(), false));
            check(((BlockItem) crafted.getItem()).place(context).consumesAction(),
                "actual placement of crafted banner" + color);
            CrimsonBanner.Entity banner = (CrimsonBanner.Entity) level.getBlockEntity(pos);
            check(banner.color == color && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty(),
                "placed color and no collision" + color);
            // Sorting aspects by tag gives a stable order that the color indexes into. The stack
            // holds 2, so a single consumption leaves exactly 1.
            ItemStack crystal = LiquidDeath.crystal(Aspect.aspects.values().stream()
                .sorted(Comparator.comparing(Aspect::getTag)).toList().get(color), 2);
            player.setItemInHand(InteractionHand.MAIN_HAND, crystal);
            var hit = new BlockHitResult(pos.getCenter(), Direction.UP, pos, false);
            level.getBlockState(pos).useItemOn(crystal, level, player, InteractionHand.MAIN_HAND, hit);
            check(banner.aspect != null && crystal.getCount() == 1,
                "actual crystal applies aspect consuming one" + color);
            // Round-trips the block entity through NBT into a new instance to check that color and
            // aspect survive saving.
            CompoundTag saved = banner.saveWithFullMetadata(player.registryAccess());
            CrimsonBanner.Entity copy = new CrimsonBanner.Entity(pos, banner.getBlockState());
            copy.loadWithComponents(saved, player.registryAccess());
            check(copy.color == banner.color && copy.aspect == banner.aspect,
                "color and aspect save/load" + color);
            // Passing the block entity lets the drop logic read its color and aspect.
            List<ItemStack> drops = Block.getDrops(
                banner.getBlockState(), level, pos, banner);
            check(drops.size() == 1 && NoteData.tag(drops.get(0)).getByte("color") == color
                    && NoteData.tag(drops.get(0)).getString("aspect").equals(banner.aspect.getTag()),
                "breaking preserves colored aspect banner" + color);
            // Only for color 0: sneak-use must clear the aspect without using the crystal, and
            // creative use must still consume it.
            if (color == 0) {
                player.setShiftKeyDown(true);
                level.getBlockState(pos).useItemOn(crystal, level, player, InteractionHand.MAIN_HAND, hit);
                player.setShiftKeyDown(false);
                check(banner.aspect == null && crystal.getCount() == 1,
                    "sneak clears aspect without consuming crystal");
                player.setGameMode(GameType.CREATIVE);
                level.getBlockState(pos).useItemOn(crystal, level, player, InteractionHand.MAIN_HAND, hit);
                check(crystal.isEmpty() && banner.aspect != null,
                    "original creative application still consumes crystal");
                player.setGameMode(GameType.SURVIVAL);
            }
        }
        // The cult banner is placed from its default state with no color (-1), so a fire crystal
        // must leave it untouched and the count at 2.
        BlockPos cult = POS.offset(4, -2, -4);
        level.setBlock(cult, CrimsonContent.BANNER.get().defaultBlockState(), 3);
        ItemStack crystal = LiquidDeath.crystal(Aspect.FIRE, 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, crystal);
        level.getBlockState(cult).useItemOn(crystal, level, player, InteractionHand.MAIN_HAND,
            new BlockHitResult(cult.getCenter(), Direction.UP, cult, false));
        check(((CrimsonBanner.Entity) level.getBlockEntity(cult)).color == -1
                && ((CrimsonBanner.Entity) level.getBlockEntity(cult)).aspect == null
                && crystal.getCount() == 2,
            "uncoloured cult banner rejects aspect application");
        // Stone is placed east of the target and hit on its west face at its western surface, so
        // the banner attaches to the wall at wall; facing 4 and color 10 are expected.
        BlockPos wall = POS.offset(4, -2, -7);
        level.setBlock(wall.east(), Blocks.STONE.defaultBlockState(), 3);
        ItemStack colored = CrimsonBanner.colored(10);
        player.setItemInHand(InteractionHand.MAIN_HAND, colored);
        ((BlockItem) colored.getItem()).place(new BlockPlaceContext(player,
            InteractionHand.MAIN_HAND, colored, new BlockHitResult(
                wall.east().getCenter().add(-.5, 0, 0), Direction.WEST, wall.east(), false)));
        CrimsonBanner.Entity tile = (CrimsonBanner.Entity) level.getBlockEntity(wall);
        check(tile != null && tile.wall && tile.facing == 4 && tile.color == 10,
            "actual wall attachment facing preserves purple color");
        // Leave a deterministic, bright camera dock after consuming all validation items.
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        // 6000 is midday. Clear weather is set for 10000 ticks so the screenshots are consistent.
        level.setDayTime(6000);
        level.setWeatherParameters(10000, 0, false, false);
        player.connection.teleport(POS.getX() + 2, POS.getY() + 3, POS.getZ() - 18, 42f, 25f);
        player.getInventory().clearContent();
        // Fills the hotbar with colors 0 to 8 for the world screenshot.
        for (int i = 0; i < 9; i++) player.getInventory().setItem(i, CrimsonBanner.colored(i));
        // Set only after every check above has passed; any failure throws before this line is
        // reached.
        passed = true;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean reads a JVM system property, so the audit stays inert unless that
        // property is launched as true.
        if (!Boolean.getBoolean("tc4modern.bannerAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        // Looks the player up by UUID on the server, because prepare needs the ServerPlayer, not
        // the client player object.
        if (ticks == 80) server.execute(() -> prepare(server.getPlayerList().getPlayer(id)));
        if (ticks == 140) {
            // Sixty ticks after scheduling; if prepare threw or has not finished, passed is still
            // false and this check fails.
            check(passed, "all16native crafts/placements/aspects complete");
            check(NoteData.tag(BasicsBookRecipes.researchIcon("BANNERS").stack()).getByte("color") == 10,
                "original purple research icon");
            LiquidDeathAudit.shot(mc, "banners-sixteen-world.png");
        }
        if (ticks == 160) {
            Inventory inv = mc.player.getInventory();
            // Opens the research book directly on the BANNERS entry so the next screenshot
            // captures its page.
            ThaumonomiconScreen book = new ThaumonomiconScreen(
                new ThaumonomiconMenu(0, inv), inv, Component.empty());
            book.auditOpen(ResearchCategories.getResearch("BANNERS"), 0);
            mc.setScreen(book);
        }
        if (ticks == 170) LiquidDeathAudit.shot(mc, "banners-book.png");
        // Shuts the client down after the final screenshot, ending the audit run.
        if (ticks == 180) mc.stop();
    }
}
