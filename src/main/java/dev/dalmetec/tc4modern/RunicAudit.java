/*
 * Runs an in-game self-test of the runic shield features, but only when the system property
 * tc4modern.runicAuditOnly is true. The client tick handler counts ticks and, at fixed counts,
 * hands work to the server thread: prepare checks recipes, capacity and augmentation costs, then
 * damage checks absorption and each ring or amulet effect before chaining into startAugment on the
 * infusion altar, and finishAugment inspects the result hundreds of ticks later. The static flags
 * carry each server stage's outcome back to the client checks that follow. Screenshots and
 * Thaumonomicon pages close the run before the client stops.
 */
package dev.dalmetec.tc4modern;

import baubles.api.BaubleType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class RunicAudit {
    /**
     * ticks counts only ticks that passed the property and world checks in tick, and every stage
     * of the sequence is keyed to its value.
     */
    static int ticks, page;
    /**
     * Written on the server thread and read by the client tick handler, hence volatile; each flag
     * gates a check 15 or more ticks after its stage was scheduled.
     */
    static volatile boolean ready, damagePassed, augmentPassed;
    /**
     * Kept so damage can read how much vis the natural recharge drew from this exact stack.
     */
    static ItemStack wand;

    /**
     * Throws instead of printing, so a failed condition never produces a PASS line.
     */
    static void check(boolean ok, String name) {
        if (!ok) throw new IllegalStateException("TC4_RUNIC FAIL " + name);
        System.out.println("TC4_RUNIC PASS " + name);
    }

    /**
     * Resets everything that carries shield state between scenarios: bauble slots 0 to 3, armor,
     * stored charge, the cached info and the per-player clock with its recharge delay. Health
     * goes back to 20 so the expected values below start from a known base.
     */
    static void clear(ServerPlayer player) {
        for (int i = 0; i < 4; i++) BaublesInventory.of(player).setItem(i, ItemStack.EMPTY);
        for (var slot : EquipmentSlot.values()) if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) player.setItemSlot(slot, ItemStack.EMPTY);
        player.getPersistentData().putInt("TC4RunicCharge", 0);
        player.getPersistentData().remove("TC4RunicInfo");
        RunicRingShield.dirty = true;
        RunicRingShield.clocks.remove(player.getUUID());
        player.invulnerableTime = 0;
        player.setHealth(20F);
        player.removeAllEffects();
    }

    /**
     * Always starts from clear, so each scenario sees only the listed accessories and no leftover
     * charge or cooldown.
     */
    static void equip(ServerPlayer player, RunicAccessories.Kind... kinds) {
        clear(player);
        for (var kind : kinds) {
            // amulet in slot 0, belt in slot 3, rings fill slot 1 then slot 2
            int slot = kind.slot == BaubleType.AMULET ? 0 : kind.slot == BaubleType.BELT ? 3 : BaublesInventory.of(player).getItem(1).isEmpty() ? 1 : 2;
            BaublesInventory.of(player).setItem(slot, new ItemStack(kind.item()));
        }
        // Creates the five-slot clock array if clear removed it, then stores Long.MAX_VALUE in
        // slot 0; prepare writes 0 there just before ready, after which damage expects exactly one
        // recharged point.
        RunicRingShield.clocks.computeIfAbsent(player.getUUID(), id -> new long[5])[0] = Long.MAX_VALUE;
    }

    /**
     * Zeroing invulnerableTime first lets consecutive hits in one tick each apply instead of being
     * dropped by the post-hit immunity window.
     */
    static void hit(ServerPlayer player, float amount) {
        player.invulnerableTime = 0;
        player.hurt(player.damageSources().generic(), amount);
    }

    /**
     * Survival mode is needed so hits reach the shield. Every research is granted so recipe and
     * book checks are not gated.
     */
    static void prepare(ServerPlayer player) {
        player.setGameMode(GameType.SURVIVAL);
        player.getAbilities().flying = false;
        player.onUpdateAbilities();
        player.getInventory().clearContent();
        player.removeAllEffects();
        for (var category : ResearchCategories.researchCategories.values())
            for (var research : category.research.values()) DevCommands.grant(player.getPersistentData(), research.key, new HashSet<>());
        ThaumometerItem.sync(player, "");
        player.connection.teleport(40.5, 121, 35.0, 0F, 15F);
        player.getFoodData().setFoodLevel(20);
        // Each runic recipe must match its own components and research, and must fail when the
        // research set is empty.
        for (var recipe : InfusionItemRecipes.all()) if (recipe.key().startsWith("Runic")) {
            var components = recipe.componentStacks();
            check(InfusionItemRecipes.match(components, new ItemStack(recipe.central().get()), Set.of(recipe.research())) == recipe, "exact infusion ingredients " + recipe.key());
            check(InfusionItemRecipes.match(components, new ItemStack(recipe.central().get()), Set.of()) == null, "research gate " + recipe.key());
            if (recipe.key().equals("RunicRingCharged")) {
                var wrong = new ArrayList<>(components);
                // Swapping component 3 for a plain potion must make the charged-ring recipe fail,
                // so the potion's contents matter to the match.
                wrong.set(3, new ItemStack(Items.POTION));
                check(InfusionItemRecipes.match(wrong, new ItemStack(recipe.central().get()), Set.of(recipe.research())) == null, "wrong potion rejected");
            }
        }
        equip(player, RunicAccessories.Kind.RING, RunicAccessories.Kind.RING, RunicAccessories.Kind.AMULET, RunicAccessories.Kind.GIRDLE);
        // Slot 0 of the info array is shield capacity.
        check(RunicRingShield.info(player)[0] == 28, "two rings amulet and belt original28capacity");
        var harden = BaublesInventory.of(player).getItem(1);
        var data = NoteData.tag(harden);
        // Setting RS.HARDEN to 2 on the ring in slot 1 must raise capacity from 28 to 30.
        data.putByte("RS.HARDEN", (byte) 2);
        harden.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        check(RunicRingShield.info(player)[0] == 30, "hardened runic NBT adds capacity");
        check(player.getPersistentData().getInt("TC4RunicCharge") == 0, "equipping grants no free charge");
        // For levels 0 to 4 the energy cost doubles from 32: level 3 costs 32 * 8 = 256, and its
        // output must carry charge 4.
        for (int levelRequest = 0; levelRequest < 5; levelRequest++) {
            var robe = new ItemStack(TC4Modern.ROBE_CHEST.get());
            var robeData = NoteData.tag(robe);
            robeData.putByte("RS.HARDEN", (byte) levelRequest);
            robe.set(DataComponents.CUSTOM_DATA, CustomData.of(robeData));
            check(RunicAugmentation.matches(RunicAugmentation.components(robe), robe, Set.of("RUNICAUGMENTATION"))
                            && RunicAugmentation.cost(robe).getAmount(Aspect.ENERGY) == 32 * (1 << levelRequest)
                            && RunicAccessories.charge(RunicAugmentation.output(robe)) == levelRequest + 1,
                    "dynamic augmentation components cost and preserved output level" + levelRequest);
        }
        wand = WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood"));
        // damage later expects 4950 in air and earth, the default 50-centivis cost taken once from
        // each.
        for (Aspect aspect : Aspect.getPrimalAspects()) WandData.add(wand, aspect, 50, true);
        player.getInventory().setItem(0, wand);
        // Reopening recharge here leaves ticks 80 to 95 for one natural recharge point.
        RunicRingShield.clocks.get(player.getUUID())[0] = 0;
        ready = true;
    }

    /**
     * Each scenario sets charge by hand after equip. Trace: charge 5 hit by 2.5 keeps health 20
     * and leaves 2; charge 2 hit by 5 absorbs 2, passes 3 so health is 17, and sets the delay slot
     * to 80.
     */
    static void damage(ServerPlayer player) {
        check(player.getPersistentData().getInt("TC4RunicCharge") == 1, "natural inventory vis recharge grants one charge");
        check(WandData.get(wand, Aspect.AIR) == 4950 && WandData.get(wand, Aspect.EARTH) == 4950, "natural recharge costs .5air .5earth");
        equip(player, RunicAccessories.Kind.RING);
        player.getPersistentData().putInt("TC4RunicCharge", 5);
        hit(player, 2.5F);
        check(player.getHealth() == 20F && player.getPersistentData().getInt("TC4RunicCharge") == 2, "fractional damage absorbed with original integer truncation");
        hit(player, 5F);
        check(player.getHealth() == 17F && player.getPersistentData().getInt("TC4RunicCharge") == 0 && RunicRingShield.clocks.get(player.getUUID())[1] == 80, "shield exhaustion passes excess damage and delays80ticks");
        equip(player, RunicAccessories.Kind.HEALING);
        player.getPersistentData().putInt("TC4RunicCharge", 4);
        // Four damage against four charge drains the shield, and the healing ring must answer with
        // Regeneration amplifier 1 for 240 ticks; the repeat hit must not, showing a cooldown.
        hit(player, 4F);
        var regen = player.getEffect(MobEffects.REGENERATION);
        check(regen != null && regen.getDuration() == 240 && regen.getAmplifier() == 1, "healing ring grants regenerationII240ticks");
        player.removeAllEffects();
        player.getPersistentData().putInt("TC4RunicCharge", 4);
        hit(player, 4F);
        check(!player.hasEffect(MobEffects.REGENERATION), "healing ring original20second cooldown");

        equip(player, RunicAccessories.Kind.EMERGENCY, RunicAccessories.Kind.RING);
        player.getPersistentData().putInt("TC4RunicCharge", 1);
        // Charge 1 hit by 1 drains the shield; the emergency amulet must leave 8 the first time
        // and 0 the second.
        hit(player, 1F);
        check(player.getPersistentData().getInt("TC4RunicCharge") == 8, "emergency amulet restores8charge");
        player.getPersistentData().putInt("TC4RunicCharge", 1);
        hit(player, 1F);
        check(player.getPersistentData().getInt("TC4RunicCharge") == 0, "emergency60second cooldown");
        equip(player, RunicAccessories.Kind.CHARGED, RunicAccessories.Kind.CHARGED);
        // Two charged rings must give capacity 8 and a value of 2 in info slot 1.
        check(RunicRingShield.info(player)[0] == 8 && RunicRingShield.info(player)[1] == 2, "two charged rings reduce original interval to1000ms");
        equip(player, RunicAccessories.Kind.KINETIC);
        var cow = EntityType.COW.create(player.serverLevel());
        // The cow stands one block east; the kinetic blast must hurt it while the block under the
        // player stays the same.
        cow.setPos(player.getX() + 1, player.getY(), player.getZ());
        player.serverLevel().addFreshEntity(cow);
        float before = cow.getHealth();
        var below = player.blockPosition().below();
        var state = player.level().getBlockState(below);
        player.getPersistentData().putInt("TC4RunicCharge", 1);
        hit(player, 1F);
        check(cow.getHealth() < before && player.level().getBlockState(below).equals(state), "kinetic blast damages nearby mob without breaking blocks");
        cow.discard();
        equip(player, RunicAccessories.Kind.RING);
        player.getPersistentData().putInt("TC4RunicCharge", 5);
        player.invulnerableTime = 0;
        // Drowning damage must pass straight through: health drops to 18 and charge stays 5.
        player.hurt(player.damageSources().drown(), 2F);
        check(player.getHealth() == 18F && player.getPersistentData().getInt("TC4RunicCharge") == 5, "original drowning bypasses shield");
        player.setHealth(20F);
        damagePassed = true;
        // Chained directly so the altar starts on the same server task that set damagePassed.
        startAugment(player);
    }

    /**
     * Builds on InfusionAudit's altar: the robe goes on the centre pedestal, augmentation
     * components fill the ring pedestals in order with the rest emptied, and one jar per cost
     * aspect is placed at x offsets -2, 0, 2 holding exactly that aspect's amount.
     */
    static void startAugment(ServerPlayer player) {
        InfusionAudit.prepare(player);
        var matrix = InfusionAudit.matrix;
        // Cleared first so the check after the wand click proves this click started the craft.
        matrix.logic.crafting = false;
        var robe = new ItemStack(TC4Modern.ROBE_CHEST.get());
        var level = player.serverLevel();
        ((InfusionContent.PedestalEntity) level.getBlockEntity(InfusionAudit.POS.below(2))).setItem(robe);
        var components = RunicAugmentation.components(robe);
        for (int i = 0; i < InfusionAudit.components.size(); i++) ((InfusionContent.PedestalEntity) level.getBlockEntity(InfusionAudit.components.get(i))).setItem(i < components.size() ? components.get(i) : ItemStack.EMPTY);
        // Clears the gaps at x -1 and +1 between the jar positions.
        for (int x : new int[]{-1, 1}) level.setBlock(InfusionAudit.POS.offset(x, -2, -4), Blocks.AIR.defaultBlockState(), 3);
        var cost = RunicAugmentation.cost(robe);
        int slot = 0;
        for (Aspect aspect : cost.getAspects()) {
            var pos = InfusionAudit.POS.offset(slot++ * 2 - 2, -2, -4);
            level.setBlock(pos, EssentiaDevices.JAR.get().defaultBlockState(), 3);
            var jar = (WardedJarEntity) level.getBlockEntity(pos);
            jar.state.aspect = aspect;
            jar.state.amount = cost.getAmount(aspect);
            jar.changed();
        }
        // Uses the first wand found in the inventory, the one prepare stored in slot 0.
        InfusionAudit.click(player, player.getInventory().items.stream().filter(WandData::isWand).findFirst().orElseThrow());
        check(matrix.logic.crafting && matrix.logic.recipeEssentia.visSize() == 64, "actual wand starts dynamic robe augmentation");
    }

    /**
     * Runs at tick 1050, about 800 ticks after the altar started. The status line is printed
     * before any check so a failure still logs the altar state.
     */
    static void finishAugment(ServerPlayer player) {
        var matrix = InfusionAudit.matrix;
        var level = player.serverLevel();
        var result = ((InfusionContent.PedestalEntity) level.getBlockEntity(InfusionAudit.POS.below(2))).item();
        System.out.println("TC4_RUNIC altar status crafting=" + matrix.logic.crafting + " essentia=" + matrix.logic.recipeEssentia.visSize() + " ingredients=" + matrix.logic.recipeIngredients.size() + " output=" + result + " charge=" + RunicAccessories.charge(result));
        // The output must still be the robe, now at charge 1, as prepare predicted for a level 0
        // input.
        check(!matrix.logic.crafting && result.is(TC4Modern.ROBE_CHEST.get()) && RunicAccessories.charge(result) == 1, "natural altar finishes preserved robe with +1shield");
        for (var position : InfusionAudit.components) check(((InfusionContent.PedestalEntity) level.getBlockEntity(position)).item().isEmpty(), "augmentation components consumed");
        // Checks three jars, the positions startAugment fills for the first three cost aspects.
        for (int i = 0; i < 3; i++) check(((WardedJarEntity) level.getBlockEntity(InfusionAudit.POS.offset(i * 2 - 2, -2, -4))).state.amount == 0, "augmentation exact essentia consumed" + i);
        augmentPassed = true;
    }

    /**
     * Research keys for the book pages opened at the end of tick.
     */
    static final String[] KEYS = {"RUNICARMOR", "RUNICCHARGED", "RUNICHEALING", "RUNICKINETIC", "RUNICEMERGENCY"};

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // With the property off the handler returns before counting, so the sequence never starts.
        if (!Boolean.getBoolean("tc4modern.runicAuditOnly")) return;
        var minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) return;
        ticks++;
        var server = minecraft.getSingleplayerServer();
        var id = minecraft.player.getUUID();
        // Server work goes through server.execute, with the player looked up again by UUID on that
        // thread.
        if (ticks == 80) server.execute(() -> prepare(server.getPlayerList().getPlayer(id)));
        if (ticks == 95) {
            check(ready, "server setup complete");
            server.execute(() -> damage(server.getPlayerList().getPlayer(id)));
        }
        // Third-person view one tick before the screenshot puts the player's shield in frame.
        if (ticks == 99) minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        if (ticks == 100) {
            check(damagePassed, "damage mechanics complete");
            check(RunicShieldClient.received > 0, "original shield hemisphere packet arrives");
            LiquidDeathAudit.shot(minecraft, "runic-shield-world.png");
        }
        if (ticks == 200) {
            // Adds two hemisphere effects at yaw 90 and 270 directly on the client; the screenshot
            // two ticks later captures them.
            RunicShieldClient.add(minecraft.player, 0F, 90F);
            RunicShieldClient.add(minecraft.player, 0F, 270F);
        }
        if (ticks == 202) LiquidDeathAudit.shot(minecraft, "runic-shield-hemisphere.png");
        if (ticks == 250) LiquidDeathAudit.shot(minecraft, "runic-augmentation-active.png");
        if (ticks == 1050) server.execute(() -> finishAugment(server.getPlayerList().getPlayer(id)));
        // From tick 1065, every 15 ticks opens the next page; indices 0 to 8 open pages, and index
        // 9 at tick 1200 stops the client.
        if (ticks >= 1065 && (ticks - 1065) % 15 == 0) {
            check(augmentPassed, "augmentation complete");
            int index = (ticks - 1065) / 15;
            if (index >= 9) {
                minecraft.stop();
                return;
            }
            var inventory = minecraft.player.getInventory();
            var screen = new ThaumonomiconScreen(new ThaumonomiconMenu(0, inventory), inventory, Component.empty());
            // Index 0 to 2 open RUNICARMOR pages 0, 2 and 4; index 3 to 6 open KEYS 1 to 4 at page
            // 0; index 7 opens RUNICAUGMENTATION page 0 and index 8 its page 2.
            String key = index < 3 ? KEYS[0] : index < 7 ? KEYS[index - 2] : "RUNICAUGMENTATION";
            screen.auditOpen(ResearchCategories.getResearch(key), index < 3 ? index * 2 : index == 8 ? 2 : 0);
            minecraft.setScreen(screen);
        }
        // Five ticks after each page opens, a screenshot is saved numbered with the same index.
        if (ticks >= 1070 && (ticks - 1070) % 15 == 0) LiquidDeathAudit.shot(minecraft, "runic-book-" + ((ticks - 1070) / 15) + ".png");
    }
}
