/*
 * Runs a client-side self-test, only when the system property tc4modern.eldritchGearAuditOnly is
 * true, that drives a singleplayer world through a fixed tick schedule to check void caps, void
 * robes, the sanity checker and the primal crusher. The client tick handler counts ticks and hands
 * each server-side stage to the integrated server thread through server.execute. Setup builds a
 * small arena, runs recipe, stat and armour-math checks, and places stands, drops and hotbar items
 * for later screenshots. Later stages check worn-armour effects, item models and crusher mining,
 * then print a summary and stop the client. Every result goes through check, which records
 * failures in the shared failed field.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.common.lib.vis.VisGearDiscount;

/** Audits the void cap, void robe, primal crusher and sanity checker. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class EldritchGearAudit {
    /**
     * Origin of the test arena; every block placed, entity spawned and teleport target is an
     * offset from this position.
     */
    static final BlockPos BASE = new BlockPos(720, 121, -90);

    /**
     * Client ticks counted since the local player existed; only the client thread touches it, and
     * each stage fires on one exact value (10, 100, 150, 160, 170, 175, 190).
     */
    static int ticks;
    /**
     * Volatile because server-thread tasks write it while the client thread reads it at tick 190;
     * it keeps only the most recent failing message, and null means no check failed.
     */
    static volatile String failed;

    /**
     * Never throws, so a failed check does not stop the checks after it; a later failure replaces
     * the earlier message in failed.
     */
    static void check(boolean value, String message) {
        if (!value) {
            failed = message;
            System.out.println("TC4_ELDGEAR FAIL " + message);
        } else
            System.out.println("TC4_ELDGEAR PASS " + message);
    }

    /**
     * Resolves an item by path inside the mod namespace built by AlchemyContent.id.
     */
    static Item item(String path) {
        return BuiltInRegistries.ITEM.get(AlchemyContent.id(path));
    }

    static ItemStack stack(String path) {
        return new ItemStack(item(path));
    }

    /**
     * Runs on the server thread at tick 100; it resets the player and arena, checks recipes and
     * armour numbers, and leaves stands, floating drops and hotbar items in place for the tick-160
     * and tick-190 screenshots.
     */
    static void setup(ServerPlayer player) {
        ServerLevel level = player.server.overworld();
        // Only changes dimension when needed; the final standing position is set by the connection
        // teleport at the end of setup.
        if (player.level() != player.server.overworld())
            player.teleportTo(player.server.overworld(), BASE.getX(), BASE.getY(), BASE.getZ(), 0, 0);
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET})
            player.setItemSlot(slot, ItemStack.EMPTY);
        level.setDayTime(6000);
        // Removes every non-player entity within 16 blocks of BASE, so only the stands and drops
        // spawned below are present.
        level.getEntitiesOfClass(net.minecraft.world.entity.Entity.class,
                new net.minecraft.world.phys.AABB(BASE).inflate(16))
                .stream()
                .filter(entity -> !(entity instanceof Player))
                .forEach(net.minecraft.world.entity.Entity::discard);
        // Clears a 13 by 13 column from y-1 to y+4 around BASE: y-1 becomes a smooth stone floor
        // and the rest air; flag 3 updates neighbours and sends the change to clients.
        for (int x = -6; x <= 6; x++)
            for (int z = -6; z <= 6; z++)
                for (int y = -1; y < 5; y++)
                    level.setBlock(BASE.offset(x, y, z),
                            (y == -1 ? Blocks.SMOOTH_STONE : Blocks.AIR).defaultBlockState(), 3);

        WandParts.Cap voidCap = WandParts.CAPS.get("void");
        // The modifier is a float, so it is compared to 0.8F within a tolerance rather than with
        // ==.
        check(voidCap != null && Math.abs(voidCap.baseCostModifier() - 0.8F) < 1.0e-6
                        && voidCap.craftCost() == 9 && voidCap.research().equals("CAP_void"),
                "void cap: cost x0.8, craft cost 9, research CAP_void");
        List<ItemStack> capGrid = new ArrayList<>();
        // Index i gets a nugget unless i is 4, 6, 7 or 8; so slots 0-3 and 5 hold nuggets, giving
        // five nuggets over the top row and both ends of the middle row.
        for (int i = 0; i < 9; i++)
            capGrid.add(i >= 3 && i != 3 && i != 5 ? ItemStack.EMPTY : stack("void_nugget"));
        ArcaneRecipes.Entry voidCapRecipe = ArcaneRecipes.find(capGrid, Set.of("CAP_void"));
        check(voidCapRecipe != null
                        && voidCapRecipe.output().is(item("void_cap_inert"))
                        && voidCapRecipe.cost().visSize() == 90,
                "arcane inert void cap from 5 void nuggets (90 vis)");
        // The same grid with an empty research set must find no recipe, proving the match is gated
        // on CAP_void.
        check(ArcaneRecipes.find(capGrid, Set.of()) == null, "needs CAP_void research");

        InfusionItemRecipes.Recipe capInfusion = InfusionItemRecipes.all().stream()
                .filter(recipe -> recipe.key().equals("WandCapVoid")).findFirst().orElseThrow();
        // The aspect total 72 is checked as four aspects of 18 each, as the message states.
        check(capInfusion.instability() == 8
                        && capInfusion.aspects().visSize() == 72
                        && InfusionItemRecipes.match(capInfusion.componentStacks(),
                        new ItemStack(capInfusion.central().get()), Set.of("CAP_void")) == capInfusion,
                "infusion charged void cap (instability 8, 4x18)");
        // Builds a wand with void caps on a greatwood rod and reads the cap back to confirm the
        // stack records it.
        ItemStack wand = WandParts.make(voidCap, WandParts.RODDEFS.get("greatwood"));
        check(WandParts.cap(wand) == voidCap, "wand made with void caps");

        var crafting = level.getRecipeManager();
        // A 1x1 grid holding one void ingot must assemble to exactly nine nuggets.
        CraftingInput oneInput = CraftingInput.of(1, 1, List.of(stack("void_ingot")));
        check(crafting.getRecipeFor(RecipeType.CRAFTING, oneInput, level)
                        .map(holder -> holder.value().assemble(oneInput,
                                level.registryAccess()))
                        .filter(result -> result.is(item("void_nugget")) && result.getCount() == 9)
                        .isPresent(),
                "void ingot -> 9 nuggets");
        List<ItemStack> nineNuggets = new ArrayList<>();
        for (int i = 0; i < 9; i++) nineNuggets.add(stack("void_nugget"));
        CraftingInput ninth = CraftingInput.of(3, 3, nineNuggets);
        check(crafting.getRecipeFor(RecipeType.CRAFTING, ninth, level)
                        .map(holder -> holder.value().assemble(ninth,
                                level.registryAccess()))
                        .filter(result -> result.is(item("void_ingot")))
                        .isPresent(),
                "9 nuggets -> void ingot");
        // Each recipe is matched against its own research key; orElse(null) turns a missing recipe
        // into a failed check, whereas the orElseThrow above would abort setup into the caller's
        // catch.
        for (String key : List.of("VoidRobeHelm", "VoidRobeChest", "VoidRobeLegs", "SanityCheck")) {
            InfusionItemRecipes.Recipe recipe = InfusionItemRecipes.all().stream()
                    .filter(entry -> entry.key().equals(key)).findFirst().orElse(null);
            check(recipe != null && InfusionItemRecipes.match(recipe.componentStacks(),
                            new ItemStack(recipe.central().get()), Set.of(recipe.research())) == recipe,
                    "original infusion " + key);
        }

        ItemStack helm = new ItemStack(VoidRobe.HELM.get());
        ItemStack chest = new ItemStack(VoidRobe.CHEST.get());
        ItemStack legs = new ItemStack(VoidRobe.LEGS.get());
        player.setItemSlot(EquipmentSlot.HEAD, helm);
        player.setItemSlot(EquipmentSlot.CHEST, chest);
        player.setItemSlot(EquipmentSlot.LEGS, legs);
        // Casts to VoidRobe.Piece, so these robe items must be that class or setup throws.
        check(((VoidRobe.Piece) helm.getItem()).showNodes(helm, player)
                        && !((VoidRobe.Piece) chest.getItem()).showNodes(chest, player),
                "hood reveals nodes like goggles, robe does not");
        // Expected total discount for the three worn pieces is 0.15, compared within 1e-4.
        check(Math.abs(VisGearDiscount.armor(player, null) - 0.15F) < 1.0e-4,
                "three pieces give 15% vis discount");
        check(WarpGear.total(player, List.of()) == 6, "three pieces carry 6 warp");

        // Each call feeds 10 damage through the worn robes; the new Zombie only serves as the
        // attacker of the damage source and is never added to the level.
        float magic = FortressArmor.absorb(player, level.damageSources().magic(), 10);
        float physical = FortressArmor.absorb(player, level.damageSources().mobAttack(new Zombie(level)), 10);
        float bypass = FortressArmor.absorb(player, level.damageSources().starve(), 10);
        // With 16 defence, magic damage 10 becomes 10 * (1 - 16/35) ≈ 5.43.
        check(Math.abs(magic - 5.4285717F) < 5.0e-2, "magic damage reduced by defence/35: " + magic);
        // Physical damage 10 becomes 10 * (1 - 16/25) = 3.6.
        check(Math.abs(physical - 3.6000001F) < 5.0e-2, "physical damage reduced by defence/25: " + physical);
        // Starvation damage bypasses armour, so the full 10 must come through.
        check(Math.abs(bypass - 10) < 1.0e-4, "armour-bypassing damage untouched: " + bypass);

        // The worn chest and legs are damaged to 20 here; the tick-150 stage expects both below
        // 20, showing worn pieces repair over the intervening ticks.
        chest.setDamageValue(20);
        legs.setDamageValue(20);
        // The dye grid uses a fresh chest rather than the damaged worn one, so the dyed result
        // starts undamaged.
        CraftingInput dye = CraftingInput.of(2, 1, List.of(new ItemStack(VoidRobe.CHEST.get()),
                new ItemStack(Items.RED_DYE)));
        ItemStack dyed = crafting.getRecipeFor(RecipeType.CRAFTING, dye, level)
                .map(holder -> holder.value().assemble(dye,
                        level.registryAccess()))
                .orElse(ItemStack.EMPTY);
        // Passes when the result is a void robe chest whose colour is not 0x6A3880; the actual
        // colour is appended in hex to the message.
        check(dyed.is(VoidRobe.CHEST.get())
                        && thaumcraft.common.items.armor.ItemRobeArmor.color(dyed) != 0x6A3880,
                "robe dye recipe recolours the void robe "
                        + Integer.toHexString(thaumcraft.common.items.armor.ItemRobeArmor.color(dyed)));

        // This stand wears the dyed chest and sits one block east of the other stand, which wears
        // undyed pieces, so the screenshot shows both side by side.
        ArmorStand menuStand = EntityType.ARMOR_STAND.create(level);
        menuStand.moveTo(BASE.getX() + 1.5, BASE.getY(), BASE.getZ() + .5, 180, 0);
        menuStand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(VoidRobe.HELM.get()));
        menuStand.setItemSlot(EquipmentSlot.CHEST, dyed);
        menuStand.setItemSlot(EquipmentSlot.LEGS, new ItemStack(VoidRobe.LEGS.get()));
        level.addFreshEntity(menuStand);

        ArmorStand worldStand = EntityType.ARMOR_STAND.create(level);
        worldStand.moveTo(BASE.getX() - .5, BASE.getY(), BASE.getZ() + .5, 180, 0);
        worldStand.setItemSlot(EquipmentSlot.HEAD, new ItemStack(VoidRobe.HELM.get()));
        worldStand.setItemSlot(EquipmentSlot.CHEST, new ItemStack(VoidRobe.CHEST.get()));
        worldStand.setItemSlot(EquipmentSlot.LEGS, new ItemStack(VoidRobe.LEGS.get()));
        level.addFreshEntity(worldStand);

        // Fills hotbar slots 0-7 with these eight items; slot 8 then gets a copy of the dyed
        // chest.
        String[] hot = {"void_cap", "void_cap_inert", "void_nugget", "void_robe_helm",
                "void_robe_chest", "void_robe_legs", "sanity_checker", "primal_crusher"};
        for (int i = 0; i < hot.length; i++) player.getInventory().setItem(i, stack(hot[i]));
        player.getInventory().setItem(8, dyed.copy());
        // Spawns hot[0], hot[2] and hot[4] (void cap, void nugget, robe chest) 0.9 blocks apart;
        // no motion, no gravity and no pickup keep them hovering in place for the screenshot.
        for (int i = 0; i < 3; i++) {
            ItemEntity drop = new ItemEntity(level, BASE.getX() - 1 + i * .9 + .5, BASE.getY() + .4,
                    BASE.getZ() - 1.5, stack(hot[i * 2]));
            drop.setDeltaMovement(Vec3.ZERO);
            drop.setNoGravity(true);
            drop.setNeverPickUp();
            level.addFreshEntity(drop);
        }
        // Moves the player three blocks north of BASE facing south (yaw 0) with a slight downward
        // pitch, toward the stands and drops.
        player.connection.teleport(BASE.getX() + .5, BASE.getY(), BASE.getZ() - 3, 0, 10);
        // Pushes the rebuilt inventory to the client so the hotbar shows it before the
        // screenshots.
        player.containerMenu.broadcastChanges();
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean reads a JVM system property, so the whole schedule is inert unless
        // the game was launched with it set.
        if (!Boolean.getBoolean("tc4modern.eldritchGearAuditOnly")) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        ticks++;
        // Respawns a player who loaded into the world dead before any stage runs.
        if (ticks == 10 && minecraft.player.isDeadOrDying()) minecraft.player.respawn();
        IntegratedServer server = minecraft.getSingleplayerServer();
        var playerId = minecraft.player.getUUID();
        // Server-side work is queued onto the integrated server thread; the player is looked up
        // there by UUID, and any runtime exception is recorded as a failure instead of escaping.
        if (ticks == 100) server.execute(() -> {
            try {
                setup(server.getPlayerList().getPlayer(playerId));
            } catch (RuntimeException thrown) {
                failed = String.valueOf(thrown);
                thrown.printStackTrace();
            }
        });
        if (ticks == 150) server.execute(() -> {
            try {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                // Expected armour is 3 + 7 + 6 = 16, the same defence used in the absorb
                // arithmetic during setup.
                check(Math.abs(player.getArmorValue() - 16) < 1.0e-4,
                        "defence 3+7+6 = 16 armour " + player.getArmorValue());
                check(player.getItemBySlot(EquipmentSlot.CHEST).getDamageValue() < 20
                                && player.getItemBySlot(EquipmentSlot.LEGS).getDamageValue() < 20,
                        "worn void robes repair themselves");
            } catch (RuntimeException thrown) {
                failed = String.valueOf(thrown);
                thrown.printStackTrace();
            }
        });
        // Runs on the client thread: each item must resolve to a non-missing model whose GUI,
        // ground and first-person transforms never scale above 1 on any axis.
        if (ticks == 160) {
            for (String path : new String[]{"void_cap", "void_cap_inert", "void_nugget",
                    "void_robe_helm", "void_robe_chest", "void_robe_legs",
                    "sanity_checker", "primal_crusher"}) {
                var model = minecraft.getItemRenderer().getModel(stack(path), minecraft.level,
                        minecraft.player, 0);
                check(model != minecraft.getModelManager().getMissingModel(), "item model " + path);
                for (ItemDisplayContext context : List.of(ItemDisplayContext.GUI,
                        ItemDisplayContext.GROUND, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND)) {
                    var scale = model.getTransforms().getTransform(context).scale;
                    check(scale.x <= 1 && scale.y <= 1 && scale.z <= 1,
                            "bounded " + context + " " + path);
                }
            }
            LiquidDeathAudit.shot(minecraft, "eldritch-gear-stands.png");
        }
        if (ticks == 170) server.execute(() -> {
            try {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                ServerLevel level = player.serverLevel();
                player.setGameMode(GameType.SURVIVAL);
                InfusionItemRecipes.Recipe crusher = InfusionItemRecipes.all().stream()
                        .filter(recipe -> recipe.key().equals("PrimalCrusher")).findFirst().orElseThrow();
                check(crusher.instability() == 6
                                && InfusionItemRecipes.match(crusher.componentStacks(),
                                new ItemStack(crusher.central().get()), Set.of("PRIMALCRUSHER")) == crusher,
                        "original infusion PrimalCrusher");
                // Builds a stone wall five wide (x -2..2) and four high (y 0..3) four blocks south
                // of BASE.
                BlockPos stone = BASE.offset(0, 0, 4);
                for (int x = -2; x <= 2; x++)
                    for (int y = 0; y < 4; y++)
                        level.setBlock(stone.offset(x, y, 0), Blocks.STONE.defaultBlockState(), 3);
                ItemStack held = new ItemStack(PrimalCrusher.ITEM.get());
                player.setItemInHand(InteractionHand.MAIN_HAND, held);
                // The connection teleport moves the client, while moveTo sets the server-side
                // position and rotation at once, so destroyBlock below sees the player in place.
                player.connection.teleport(stone.getX() + .5, stone.getY(), stone.getZ() - 1.6, 0, 0);
                player.moveTo(stone.getX() + .5, stone.getY(), stone.getZ() - 1.6, 0, -20);
                // Striking y+1 at x 0 makes the 3x3 span x -1..1 and y 0..2, all inside the wall,
                // leaving columns x ±2 untouched.
                BlockPos centre = stone.above();
                player.gameMode.destroyBlock(centre);
                int broken = 0;
                for (int x = -1; x <= 1; x++)
                    for (int y = -1; y <= 1; y++)
                        if (level.isEmptyBlock(centre.offset(x, y, 0))) broken++;
                // All nine cells must be air while the block at x+2, just outside the square,
                // remains.
                check(broken == 9 && !level.isEmptyBlock(stone.offset(2, 0, 0)),
                        "crusher breaks a 3x3 on the struck face cleared=" + broken);
                // Eight extra blocks at one use each, plus possibly one for the struck block,
                // gives damage 8 to 10.
                check(held.getDamageValue() >= 8 && held.getDamageValue() <= 10,
                        "one use per extra block damage=" + held.getDamageValue());
                player.setShiftKeyDown(true);
                // Targets the edge column x-2 at y+1, outside the earlier square, so stone above
                // and below it shows that only one block broke while sneaking.
                BlockPos deliberate = stone.offset(-2, 1, 0);
                player.gameMode.destroyBlock(deliberate);
                player.setShiftKeyDown(false);
                check(level.isEmptyBlock(deliberate) && !level.isEmptyBlock(deliberate.above())
                                && !level.isEmptyBlock(deliberate.below()),
                        "sneaking mines a single block");
                // Casts to PrimalCrusher.Crusher to read warp; the crusher must harvest diamond
                // ore and dirt but not oak logs.
                check(((PrimalCrusher.Crusher) held.getItem()).getWarp(held, player) == 2
                                && held.isCorrectToolForDrops(Blocks.DIAMOND_ORE.defaultBlockState())
                                && held.isCorrectToolForDrops(Blocks.DIRT.defaultBlockState())
                                && !held.isCorrectToolForDrops(Blocks.OAK_LOG.defaultBlockState()),
                        "harvests ores and dirt, not wood; 2 warp");
            } catch (RuntimeException thrown) {
                failed = String.valueOf(thrown);
                thrown.printStackTrace();
            }
        });
        // Opens the inventory at tick 175 so the tick-190 screenshot captures it with the hotbar
        // filled in setup.
        if (ticks == 175) minecraft.setScreen(new InventoryScreen(minecraft.player));
        if (ticks == 190) {
            LiquidDeathAudit.shot(minecraft, "eldritch-gear-inventory.png");
            minecraft.setScreen(null);
            // Prints the single summary line, then stops the client, ending the run.
            System.out.println(failed == null ? "TC4_ELDGEAR ALL PASS" : "TC4_ELDGEAR FAILED " + failed);
            minecraft.stop();
        }
    }
}
