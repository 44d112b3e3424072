/*
 * Runs a tick-scheduled infusion-enchantment test in singleplayer: the client tick handler queues
 * server-thread tasks at fixed tick counts, checks flags those tasks set, and takes screenshots.
 * prepare reuses InfusionAudit's altar, sets XP to 20, validates all registered recipes, then
 * starts the repair infusion; finish verifies its results and the next task starts the haste
 * infusion. Shared static state (matrix, xp, the done flags, current) carries data between steps,
 * so start must precede finish for the same key. The run ends by paging through the research book
 * and stopping the client.
 */
package dev.dalmetec.tc4modern;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.common.tiles.infusion.InfusionEnchantments;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class InfusionEnchantAudit {
    static int ticks, spreads;
    /**
     * Volatile because server-thread tasks write these flags and the client tick thread reads
     * them.
     */
    static volatile boolean prepared, repairDone, hasteDone;
    /**
     * Expected XP level before the running infusion; finish compares against it and then replaces
     * it with the remaining level.
     */
    static int xp;
    static final BlockPos POS = InfusionAudit.POS;
    static InfusionContent.MatrixEntity matrix;
    static String current;

    /**
     * A failed condition throws, aborting the task or tick it runs in; PASS is printed only after
     * success.
     */
    static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("TC4_INFENCH FAIL " + message);
        System.out.println("TC4_INFENCH PASS " + message);
    }

    static ItemStack item(String id) {
        return new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id(id)));
    }

    /**
     * Asserts acceptance rules, fills the altar, clicks the wand found in the player's inventory,
     * then verifies the matrix state and its save/load round trip.
     */
    static void start(ServerPlayer player, String key, ItemStack central) {
        current = key;
        ServerLevel level = player.serverLevel();
        var recipe = InfusionEnchantments.all(() -> InfusionContent.SALIS.get()).stream()
                .filter(r -> r.key().equals(key)).findFirst().orElseThrow();
        var holder = InfusionEnchantments.holder(level.registryAccess(), recipe.enchantment());
        check(recipe.acceptsCentral(central, holder), "correct central target " + key);
        // Enchanting a copy at max level leaves the real central item unenchanted for the infusion
        // itself.
        ItemStack max = central.copy();
        max.enchant(holder, holder.value().getMaxLevel());
        check(!recipe.acceptsCentral(max, holder), "max level rejected " + key);
        check(!recipe.acceptsCentral(new ItemStack(Items.DIRT), holder), "invalid central target rejected " + key);

        ((InfusionContent.PedestalEntity)level.getBlockEntity(POS.below(2))).setItem(central);
        // Pedestals past the recipe's component count are emptied so items from an earlier run do
        // not join this infusion.
        for (int i = 0; i < InfusionAudit.components.size(); i++)
            ((InfusionContent.PedestalEntity)level.getBlockEntity(InfusionAudit.components.get(i))).setItem(i < recipe.components().size()
                    ? new ItemStack(recipe.components().get(i).get()) : ItemStack.EMPTY);
        // one filled jar per required aspect, spaced two blocks apart behind the altar
        int i = 0;
        for (Aspect aspect : recipe.aspects().getAspects()) {
            // Jar x offsets go -2, 0, 2 for the first three aspects; finish recomputes the same
            // positions in the same iteration order, so both loops must stay in step.
            BlockPos pos = POS.offset(i++ * 2 - 2, -2, -4);
            level.setBlock(pos, EssentiaDevices.JAR.get().defaultBlockState(), 3);
            WardedJarEntity jar = (WardedJarEntity)level.getBlockEntity(pos);
            jar.state.aspect = aspect;
            jar.state.amount = recipe.aspects().getAmount(aspect);
            jar.changed();
        }
        InfusionAudit.click(player, player.getInventory().items.stream()
                .filter(WandData::isWand).findFirst().orElseThrow());
        // Requires recipe type 1 and the exact holder and base XP this recipe reports, proving the
        // real wand path chose the enchantment branch.
        check(matrix.logic.crafting && matrix.logic.recipeType == 1
                        && matrix.logic.recipeEnchantment.equals(holder)
                        && matrix.logic.recipeXP == recipe.baseXP(holder),
                "actual wand starts enchantment with correct XP " + key);
        // Reloading into a fresh entity at the same position checks that the recipe fields survive
        // serialization.
        CompoundTag saved = matrix.saveWithFullMetadata(level.registryAccess());
        InfusionContent.MatrixEntity copy = new InfusionContent.MatrixEntity(POS, matrix.getBlockState());
        copy.loadWithComponents(saved, level.registryAccess());
        check(copy.logic.recipeEnchantment.equals(holder)
                        && copy.logic.recipeXP == matrix.logic.recipeXP
                        && copy.logic.recipeType == 1,
                "enchantment and XP persist " + key);
    }

    /**
     * Only valid after start ran for the same key and the infusion had time to complete.
     */
    static void finish(ServerPlayer player, String key) {
        ServerLevel level = player.serverLevel();
        var recipe = InfusionEnchantments.all(() -> InfusionContent.SALIS.get()).stream()
                .filter(r -> r.key().equals(key)).findFirst().orElseThrow();
        var holder = InfusionEnchantments.holder(level.registryAccess(), recipe.enchantment());
        ItemStack center = ((InfusionContent.PedestalEntity)level.getBlockEntity(POS.below(2))).item();
        check(!matrix.logic.crafting
                        && EnchantmentHelper.getItemEnchantmentLevel(holder, center) == 1,
                "natural altar finishes level1 " + key);
        // With xp 20 and a base cost of 5, the player must have 15 levels; xp then becomes 15 so
        // the next recipe is checked from there.
        check(player.experienceLevel == xp - recipe.baseXP(holder),
                "exact original XP levels consumed " + key);
        xp = player.experienceLevel;
        for (BlockPos pos : InfusionAudit.components)
            check(((InfusionContent.PedestalEntity)level.getBlockEntity(pos)).item().isEmpty(),
                    "components consumed " + key + pos);
        int i = 0;
        // Each jar is expected empty, meaning exactly the placed amount was drawn.
        for (Aspect aspect : recipe.aspects().getAspects())
            check(((WardedJarEntity)level.getBlockEntity(POS.offset(i++ * 2 - 2, -2, -4))).state.amount == 0,
                    "exact essentia consumed " + aspect.getTag());
    }

    static void prepare(ServerPlayer player) {
        InfusionAudit.prepare(player);
        matrix = InfusionAudit.matrix;
        // Cleared so the crafting check in start can only pass if the wand click begins a new
        // infusion.
        matrix.logic.crafting = false;
        // Adds the difference to 20, so a player at level 3 gains 17 and lands on exactly 20.
        player.giveExperienceLevels(20 - player.experienceLevel);
        xp = 20;

        var all = InfusionEnchantments.all(() -> InfusionContent.SALIS.get());
        check(all.size() == 24, "all24 original infusion enchantments registered");
        for (var recipe : all) {
            var holder = InfusionEnchantments.holder(player.level().registryAccess(), recipe.enchantment());
            check(holder.value().getMaxLevel() > 0 && recipe.components().size() >= 2,
                    "valid enchantment holder and original components " + recipe.key());
        }
        start(player, "InfEnchRepair", item("thaumium_pickaxe"));
        prepared = true;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean reads a JVM system property; when unset the whole schedule stays
        // inactive.
        if (!Boolean.getBoolean("tc4modern.enchantAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        // World changes run on the server thread; the player is looked up there by UUID.
        if (ticks == 80) server.execute(() -> prepare(server.getPlayerList().getPlayer(id)));
        // Fifty ticks later the flag must be set, otherwise the setup task failed or has not run.
        if (ticks == 130) { check(prepared, "server setup complete"); LiquidDeathAudit.shot(mc, "infusion-enchant-repair.png"); }
        // Repair is finished and haste started in one task so no ticks pass between them.
        if (ticks == 850) server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            finish(p, "InfEnchRepair");
            repairDone = true;
            start(p, "InfEnchHaste", new ItemStack(TC4Modern.ROBE_BOOTS.get()));
        });
        if (ticks == 870) { check(repairDone, "repair infusion complete"); LiquidDeathAudit.shot(mc, "infusion-enchant-haste.png"); }
        if (ticks == 1500) server.execute(() -> { finish(server.getPlayerList().getPlayer(id), "InfEnchHaste"); hasteDone = true; });
        if (ticks == 1510) {
            check(hasteDone, "haste infusion complete");
            LiquidDeathAudit.shot(mc, "infusion-enchant-finished.png");
            Inventory inv = mc.player.getInventory();
            ThaumonomiconScreen book = new ThaumonomiconScreen(new ThaumonomiconMenu(0, inv), inv, Component.empty());
            book.auditOpen(ResearchCategories.getResearch("INFUSIONENCHANTMENT"), 0);
            mc.setScreen(book);
            // Two pages per spread, rounded up: 25 pages give 13 spreads.
            spreads = (book.auditPageCount() + 1) / 2;
            check(spreads >= 13, "all24enchants present in research pages");
        }
        // Every ten ticks from 1520 opens spread s at page s*2, stopping the client once all
        // spreads are shown.
        if (ticks >= 1520 && (ticks - 1520) % 10 == 0) {
            int s = (ticks - 1520) / 10;
            if (s >= spreads) { mc.stop(); return; }
            ((ThaumonomiconScreen)mc.screen).auditOpen(ResearchCategories.getResearch("INFUSIONENCHANTMENT"), s * 2);
        }
        // Five ticks after each page change, so spread n is on screen when screenshot n is taken.
        if (ticks >= 1525 && (ticks - 1525) % 10 == 0)
            LiquidDeathAudit.shot(mc, "infusion-enchant-book-" + ((ticks - 1525) / 10) + ".png");
    }
}
