/*
 * Runs a scripted in-game check of the traveller boots, driven by the client tick counter when the
 * tc4modern.bootsAuditOnly system property is set. At set ticks it runs server-side setup on the
 * server thread, checks client step-height behaviour, takes screenshots, later verifies the
 * finished infusion and opens the research book page. The setup tests the boots' movement effects,
 * item stats and infusion recipe matching, then builds a live altar and starts the craft with a
 * wand. The ready and finished flags carry results from the server thread back to the client
 * checks.
 */
package dev.dalmetec.tc4modern;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.common.tiles.infusion.InfusionMatrixLogic;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class TravellerBootsAudit {
    /**
     * Counts client ticks with a player and level present, and drives the timed steps in the tick
     * handler.
     */
    static int ticks;
    /**
     * Volatile because these flags are written by tasks on the integrated server thread and read
     * on the client thread.
     */
    static volatile boolean ready;
    static volatile boolean finished;
    static final BlockPos POS = InfusionAudit.POS;
    /**
     * Six component pedestals two blocks below the matrix, one per recipe component, filled in the
     * same order as the recipe's component list.
     */
    static final List<BlockPos> PEDESTALS = List.of(
            POS.offset(-3, -2, 0), POS.offset(3, -2, 0), POS.offset(0, -2, 3),
            POS.offset(0, -2, -3), POS.offset(-3, -2, -3), POS.offset(3, -2, 3));

    /**
     * Throws on the first failure, which halts the audit; each pass is printed so the log records
     * how far it got.
     */
    static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("TC4_BOOTS FAIL " + message);
        System.out.println("TC4_BOOTS PASS " + message);
    }

    // Reads the player's current air control through the protected getter.
    static float air(Player p) {
        try {
            Method m = Player.class.getDeclaredMethod("getFlyingSpeed");
            m.setAccessible(true);
            return (float) m.invoke(p);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Server-thread setup: each check runs the real boots code against a staged player state and
     * fails fast on the first mismatch.
     */
    static void prepare(ServerPlayer player) {
        InfusionAudit.prepare(player);
        // Clears any craft left over from the shared infusion setup, so the later check that
        // crafting started reflects this audit's own wand click.
        InfusionAudit.matrix.logic.crafting = false;
        for (int i = 0; i < 4; i++) BaublesInventory.of(player).setItem(i, ItemStack.EMPTY);
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(TravellerBoots.item()));
        player.getAbilities().flying = false;
        player.zza = 1f;
        // With yaw 0 the local forward vector points along +z, so the boots' 0.055 grounded push
        // appears entirely in the z velocity.
        player.setYRot(0f);
        player.setOnGround(true);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 4f;
        // A direct handler call with fallDistance 4 should yield 3.75 after one 0.25 reduction.
        TravellerBoots.tick(new PlayerTickEvent.Pre(player));
        check(Math.abs(player.getDeltaMovement().z - 0.055d) < 0.0001d && player.fallDistance == 3.75f,
                "original grounded acceleration and fall distance reduction");
        check(air(player) == 0.05f, "native Player mixin uses original .05air control");
        player.getPersistentData().putBoolean("TC4Hover", true);
        check(air(player) == 0.03f, "hover air control .03");
        player.getPersistentData().remove("TC4Hover");
        // With zza at 0 the player is no longer moving forward, so air control is expected to fall
        // back to 0.02.
        player.zza = 0f;
        check(air(player) == 0.02f, "normal air control restored when not moving forward");
        player.setDeltaMovement(Vec3.ZERO);
        player.jumpFromGround();
        // The expected 0.695 is the base jump velocity of 0.42 plus the boots' 0.275 added by the
        // jump listener.
        check(Math.abs(player.getDeltaMovement().y - 0.695d) < 0.0001d, "native jump event adds original .275");
        player.setDeltaMovement(Vec3.ZERO);
        player.zza = 0f;
        player.fallDistance = 0f;
        // Flying is switched on and the player moved away before the altar is built, so the boots'
        // tick effects stop pushing the player and the altar is in view.
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        player.connection.teleport(POS.getX() + 7, POS.getY() + 3, POS.getZ() - 8, 40f, 25f);

        ItemStack boots = new ItemStack(TravellerBoots.item());
        check(boots.getMaxDamage() == 350
                && ((ArmorItem) boots.getItem()).getDefense() == 1 && boots.getEnchantmentValue() == 25, "original durability defence enchantability");
        // canEnchant with the enchantment named REPAIR is what the audit treats as proof the boots
        // are repairable.
        Holder<Enchantment> holder = InfusionEnchantmentsHolder(player);
        check(holder.value().canEnchant(boots) && RunicAccessories.charge(boots) == 0,
                "repairable and zero innate runic charge");

        InfusionItemRecipes.Recipe recipe = InfusionItemRecipes.all().stream()
                .filter(candidate -> candidate.key().equals("BootsTraveller")).findFirst().orElseThrow();
        // Component slot 5 is the raw-fish wildcard; each raw fish must still match the same
        // recipe object and count as the same ingredient when consumed.
        for (Item fish : List.of(Items.COD, Items.SALMON, Items.TROPICAL_FISH, Items.PUFFERFISH)) {
            List<ItemStack> parts = recipe.componentStacks();
            parts.set(5, new ItemStack(fish));
            check(InfusionItemRecipes.match(parts, new ItemStack(Items.LEATHER_BOOTS), Set.of("BOOTSTRAVELLER")) == recipe,
                    "original wildcard rawfish accepted " + fish);
            check(InfusionMatrixLogic.sameIngredient(parts.get(5), recipe.componentStacks().get(5)),
                    "wildcard fish consumption " + fish);
        }
        List<ItemStack> bad = recipe.componentStacks();
        bad.set(5, new ItemStack(Items.COOKED_COD));
        check(InfusionItemRecipes.match(bad, new ItemStack(Items.LEATHER_BOOTS), Set.of("BOOTSTRAVELLER")) == null,
                "cooked fish rejected");
        // An empty research set must not match, so the recipe stays locked until BOOTSTRAVELLER is
        // known.
        check(InfusionItemRecipes.match(recipe.componentStacks(), new ItemStack(Items.LEATHER_BOOTS), Set.of()) == null,
                "research gate");

        ServerLevel level = player.serverLevel();
        ((InfusionContent.PedestalEntity) level.getBlockEntity(POS.below(2))).setItem(new ItemStack(Items.LEATHER_BOOTS));
        List<ItemStack> parts = recipe.componentStacks();
        parts.set(5, new ItemStack(Items.SALMON));
        for (int i = 0; i < 6; i++) {
            level.setBlock(PEDESTALS.get(i), InfusionContent.PEDESTAL.get().defaultBlockState(), 3);
            ((InfusionContent.PedestalEntity) level.getBlockEntity(PEDESTALS.get(i))).setItem(parts.get(i));
        }
        // Clears the blocks between the jar spots at x offsets -2 and 2.
        for (int dx : new int[] { -1, 1 }) level.setBlock(POS.offset(dx, -2, -4), Blocks.AIR.defaultBlockState(), 3);
        int i = 0;
        for (Aspect a : recipe.aspects().getAspects()) {
            // Jars go at x offsets -2, 2, 6 and so on, one per aspect; finish checks only -2 and
            // 2, so the recipe is expected to have two aspects.
            BlockPos pos = POS.offset((i++) * 4 - 2, -2, -4);
            level.setBlock(pos, EssentiaDevices.JAR.get().defaultBlockState(), 3);
            WardedJarEntity jar = (WardedJarEntity) level.getBlockEntity(pos);
            jar.state.aspect = a;
            // Two jars of 25 each give the 50 essentia the start check expects.
            jar.state.amount = 25;
            jar.changed();
        }
        // Clicks the matrix with the first wand in the player's inventory, starting the infusion
        // the same way a player would.
        InfusionAudit.click(player, player.getInventory().items.stream().filter(WandData::isWand).findFirst().orElseThrow());
        check(InfusionAudit.matrix.logic.crafting
                && InfusionAudit.matrix.logic.recipeEssentia.visSize() == 50
                && InfusionAudit.matrix.logic.recipeIngredients.size() == 6,
                "actual wand starts six-component50essentia boots infusion");
        ready = true;
    }

    static Holder<Enchantment> InfusionEnchantmentsHolder(ServerPlayer player) {
        return player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(BasicsEnchantments.REPAIR);
    }

    /**
     * Runs about 1000 client ticks after setup, by which time the infusion must have finished, put
     * the boots on the centre pedestal, emptied every component pedestal and used up all 25
     * essentia in each of the two checked jars.
     */
    static void finish(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        ItemStack out = ((InfusionContent.PedestalEntity) level.getBlockEntity(POS.below(2))).item();
        check(!InfusionAudit.matrix.logic.crafting && out.is(TravellerBoots.item()),
                "natural altar crafts traveller boots with salmon wildcard");
        for (BlockPos pos : PEDESTALS) check(((InfusionContent.PedestalEntity) level.getBlockEntity(pos)).item().isEmpty(),
                "component consumed " + pos);
        for (int dx : new int[] { -2, 2 }) check(((WardedJarEntity) level.getBlockEntity(POS.offset(dx, -2, -4))).state.amount == 0,
                "exact25essentia consumed " + dx);
        finished = true;
    }

    /**
     * Client-thread check: old is the step height saved by the boots handler, or the current base
     * if nothing is saved yet, so sneaking must return exactly to it.
     */
    static void client(Minecraft mc) {
        check(ready, "setup complete");
        LocalPlayer player = mc.player;
        check(TravellerBoots.worn(player), "boots equipment sync");
        AttributeInstance step = player.getAttribute(Attributes.STEP_HEIGHT);
        double old = TravellerBoots.oldStep.getOrDefault(player, step.getBaseValue());
        player.getAbilities().flying = false;
        player.zza = 1f;
        TravellerBoots.tick(new PlayerTickEvent.Pre(player));
        check(step.getBaseValue() == 1d, "client step height becomes1");
        player.input.shiftKeyDown = true;
        // Sets both the input flag and the entity flag so the handler sees the player as sneaking.
        player.setShiftKeyDown(true);
        TravellerBoots.tick(new PlayerTickEvent.Pre(player));
        check(step.getBaseValue() == old, "sneaking restores original step height");
        player.input.shiftKeyDown = false;
        player.setShiftKeyDown(false);
        player.zza = 0f;
        player.getAbilities().flying = true;
        check(mc.getResourceManager().getResource(AlchemyContent.id("textures/models/bootstraveler.png")).isPresent(),
                "original worn texture available");
        // Switches to the third-person camera, presumably so the screenshot at tick 150 shows the
        // worn boots.
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Does nothing unless the JVM was started with this property set to true.
        if (!Boolean.getBoolean("tc4modern.bootsAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        // Looks the player up again by UUID on the server thread, because the client's player
        // object is not the server's.
        if (ticks == 80) server.execute(() -> prepare(server.getPlayerList().getPlayer(id)));
        if (ticks == 140) client(mc);
        if (ticks == 150) LiquidDeathAudit.shot(mc, "traveller-boots-worn.png");
        // The quick variant stops after the step-height checks and first screenshot, skipping the
        // infusion.
        if (ticks == 160 && Boolean.getBoolean("tc4modern.bootsQuickAuditOnly")) {
            mc.stop();
            return;
        }
        if (ticks == 250) LiquidDeathAudit.shot(mc, "traveller-boots-infusion.png");
        if (ticks == 1100) server.execute(() -> finish(server.getPlayerList().getPlayer(id)));
        if (ticks == 1110) {
            check(finished, "infusion complete");
            LiquidDeathAudit.shot(mc, "traveller-boots-finished.png");
            Inventory inv = mc.player.getInventory();
            ThaumonomiconScreen book = new ThaumonomiconScreen(new ThaumonomiconMenu(0, inv), inv, Component.empty());
            // Opens the book directly on the BOOTSTRAVELLER research entry for the final
            // screenshot.
            book.auditOpen(ResearchCategories.getResearch("BOOTSTRAVELLER"), 0);
            mc.setScreen(book);
        }
        if (ticks == 1120) LiquidDeathAudit.shot(mc, "traveller-boots-book.png");
        if (ticks == 1130) mc.stop();
    }
}
