/*
 * A client-driven self-test for the fortress armor, its masks, goggles and seven infusion recipes,
 * which runs only when the system property tc4modern.fortressAuditOnly is set. The client tick
 * handler keeps a tick counter and hands server work to the integrated server thread with execute:
 * prepare at tick 80, then advance every 20 ticks. prepare runs the direct mechanics checks,
 * builds the altar area, sets ready and normally calls start. start and advance then run the
 * recipes in RECIPES order, one infusion at a time, with completed as the cursor. The client side
 * checks rendering, opens the book pages and takes screenshots. Any failed check throws, which
 * stops the run.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import thaumcraft.api.research.ResearchCategories;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class FortressArmorAudit {
    /**
     * Client ticks counted since the audit began. Only the client handler increments it, but start
     * and advance read it on the server thread to time the altar.
     */
    static int ticks;
    /**
     * Value of ticks when the current infusion began; advance measures its 3000-tick stall limit
     * from here.
     */
    static int started;
    /**
     * Index into RECIPES of the infusion in progress, which is also the number already finished.
     * Mask recipes sit at indices 4, 5 and 6, so completed - 4 gives mask indices 0, 1 and 2.
     */
    static volatile int completed;
    /**
     * Set at the end of prepare. The client asserts it at tick 140 and only schedules advance once
     * it is true.
     */
    static volatile boolean ready;
    static volatile boolean done;
    /**
     * Altar centre shared with InfusionAudit; the central pedestal is POS.below(2).
     */
    static final BlockPos POS = InfusionAudit.POS;
    /**
     * Helmet carried between helmet infusions. It is copied from the ThaumiumFortressHelm output
     * and from each augment output, and a copy becomes the central item of the next augment.
     */
    static ItemStack helmet;

    /**
     * Prints a PASS line and returns, or throws with the label, which aborts the server task or
     * client tick that called it.
     */
    static void check(boolean condition, String label) {
        if (!condition) throw new IllegalStateException("TC4_FORTRESS FAIL " + label);
        System.out.println("TC4_FORTRESS PASS " + label);
    }

    static void prepare(ServerPlayer player) {
        player.getInventory().selected = 0;
        // Clears a 17x17 layer four blocks below the altar before InfusionAudit builds its setup.
        // Flag 2 sends the change to clients without neighbour updates.
        for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 8; dz++) player.serverLevel().setBlock(POS.offset(dx, -4, dz), Blocks.AIR.defaultBlockState(), 2);
        InfusionAudit.prepare(player);
        // Clears the crafting flag, so the check in start passes only if its own wand click begins
        // an infusion.
        InfusionAudit.matrix.logic.crafting = false;
        RunicAudit.clear(player);
        ServerLevel level = player.serverLevel();
        level.setDayTime(6000);
        level.setWeatherParameters(10000, 0, false, false);
        // Each part must be a Piece and repairable with a thaumium ingot. The switch maps helmet
        // to HEAD, chestplate to CHEST and anything else to LEGS.
        for (String part : List.of("helmet", "chestplate", "leggings")) {
            ItemStack stack = new ItemStack(FortressArmor.item(part));
            check(stack.getItem() instanceof FortressArmor.Piece, "registered " + part);
            check(stack.getItem().isValidRepairItem(stack, new ItemStack(ThaumiumContent.ingot())), "thaumium repair " + part);
            player.setItemSlot(switch (part) { case "helmet" -> EquipmentSlot.HEAD; case "chestplate" -> EquipmentSlot.CHEST; default -> EquipmentSlot.LEGS; }, stack);
        }
        player.doTick();
        check(player.getItemBySlot(EquipmentSlot.HEAD).getMaxDamage() == 440
            && player.getItemBySlot(EquipmentSlot.CHEST).getMaxDamage() == 640
            && player.getItemBySlot(EquipmentSlot.LEGS).getMaxDamage() == 600, "original durability440/640/600");
        // A full three-piece set gives 1.25. Mask 2 in the helmet data raises it to 1.30, so the
        // mask adds 0.05.
        check(Math.abs(FortressArmor.multiplier(player) - 1.25) < 0.000001, "threepiece multiplier1.25");
        ItemStack head = player.getItemBySlot(EquipmentSlot.HEAD);
        CompoundTag data = NoteData.tag(head);
        data.putInt("mask", 2);
        head.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        check(Math.abs(FortressArmor.multiplier(player) - 1.30) < 0.000001, "mask multiplier1.30");
        // absorb returns the damage left over: of a 10-point zombie hit, 1.68 remains.
        float regular = FortressArmor.absorb(player, level.damageSources().mobAttack(new Zombie(level)), 10);
        check(Math.abs(regular - 1.68) < 0.001, "legacy regular ratio leaves1.68 of10");
        // Resetting invulnerableTime keeps the vanilla damage cooldown from swallowing the hurt
        // call.
        player.invulnerableTime = 0;
        player.setHealth(20);
        player.hurt(level.damageSources().magic(), 10);
        // 20 - 15.9428... = 4.0571... taken, the same figure absorb gives for magic below. This
        // shows a real hurt goes through the same armor path.
        check(Math.abs(player.getHealth() - 15.942857142857143) < 0.001, "real hurt uses legacy armor mixin on magic");
        player.setHealth(20);
        player.invulnerableTime = 0;
        float magic = FortressArmor.absorb(player, level.damageSources().magic(), 10);
        check(Math.abs(magic - 4.057142857142857) < 0.001, "magic priority protects bypassarmor");
        float fire = FortressArmor.absorb(player, level.damageSources().inFire(), 10);
        check(fire < 0.001, "fire ratio normalization fullyabsorbs");
        // A fall must leave the helmet's damage value unchanged.
        int helmetDamage = head.getDamageValue();
        FortressArmor.absorb(player, level.damageSources().fall(), 10);
        check(head.getDamageValue() == helmetDamage, "fall neverdamages fortress");
        // Each worn piece is left with one point of durability. After that a 10-point magic hit
        // still leaves more than 9.7, because absorption is limited by remaining durability.
        for (ItemStack stack : player.getArmorSlots()) if (!stack.isEmpty()) stack.setDamageValue(stack.getMaxDamage() - 1);
        check(FortressArmor.absorb(player, level.damageSources().magic(), 10) > 9.7, "remainingdurability caps absorption");
        // Fresh pieces replace the worn ones, so the later mask checks start at full durability.
        for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS))
            player.setItemSlot(slot, new ItemStack(FortressArmor.item(slot == EquipmentSlot.HEAD ? "helmet" : slot == EquipmentSlot.CHEST ? "chestplate" : "leggings")));
        // A zombie with no AI stands two blocks along +X. It is added to the level so mask effects
        // land on a real entity.
        Zombie zombie = new Zombie(level);
        zombie.setPos(player.getX() + 2, player.getY(), player.getZ());
        zombie.setNoAi(true);
        level.addFreshEntity(zombie);
        head = player.getItemBySlot(EquipmentSlot.HEAD);
        data = NoteData.tag(head);
        // Mask 1 with the player as the target: handling the incoming event must put an 80-tick
        // wither on the attacking zombie.
        data.putInt("mask", 1);
        head.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        LivingIncomingDamageEvent incoming = new LivingIncomingDamageEvent(player, new DamageContainer(level.damageSources().mobAttack(zombie), 10));
        FortressArmor.masks(incoming);
        check(zombie.hasEffect(MobEffects.WITHER) && zombie.getEffect(MobEffects.WITHER).getDuration() == 80, "angrymask actual incoming event wither80");
        // Mask 2 with the player as the attacker: a 12-point hit on the zombie must heal the
        // player from 10 to 11.
        data.putInt("mask", 2);
        head.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        player.setHealth(10);
        LivingIncomingDamageEvent outgoing = new LivingIncomingDamageEvent(zombie, new DamageContainer(level.damageSources().playerAttack(player), 12));
        FortressArmor.masks(outgoing);
        check(player.getHealth() == 11, "sippingmask actual outgoing event heals1");
        // Removing all effects makes the wither check below prove that the posted event applied
        // wither again.
        zombie.removeAllEffects();
        // With runic charge 10, posting the event through the bus runs every listener. An amount
        // of 0 shows the shield took the whole hit, and wither on the zombie shows the mask still
        // fired.
        player.getPersistentData().putInt("TC4RunicCharge", 10);
        data.putInt("mask", 1);
        head.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        LivingIncomingDamageEvent shielded = new LivingIncomingDamageEvent(player, new DamageContainer(level.damageSources().mobAttack(zombie), 10));
        NeoForge.EVENT_BUS.post(shielded);
        check(shielded.getAmount() == 0 && zombie.hasEffect(MobEffects.WITHER), "mask triggers BEFORE actual runic event absorption");
        // The runic charge and the player's RunicRingShield clock entry are reset so the shield
        // does not absorb the real hurt test that follows.
        player.getPersistentData().putInt("TC4RunicCharge", 0);
        RunicRingShield.clocks.get(player.getUUID())[1] = 0;

        data.putInt("mask", 2);
        head.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        player.setHealth(10);
        // A real hurt call dispatches the outgoing event itself; mask 2 must again heal 10 to 11.
        zombie.hurt(level.damageSources().playerAttack(player), 12);
        check(player.getHealth() == 11, "real hurt dispatch heals owner");
        zombie.discard();
        player.setHealth(player.getMaxHealth());
        // withGoggles marks the helmet, and the Piece must then report both node display and the
        // in-game popups for it.
        FortressArmor.withGoggles(head);
        check(((FortressArmor.Piece)head.getItem()).showNodes(head, player) && ((FortressArmor.Piece)head.getItem()).showIngamePopups(head, player), "goggles revealer andHUD interfaces");
        data = NoteData.tag(head);
        data.putInt("mask", 0);
        head.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        // The player's warp is saved before being set to permanent 50 with counter 100. With a
        // roll function that always returns 0 and mask 0 worn, the effect must be -2. The old warp
        // is restored afterwards.
        WarpState oldWarp = PlayerWarp.load(player);
        WarpState realWarp = new WarpState();
        realWarp.set(WarpState.Kind.PERMANENT, 50);
        realWarp.setCounter(100);
        PlayerWarp.save(player, realWarp);
        WarpEventRoll.Result playerRoll = WarpEventRoll.check(player, 0, n -> 0);
        check(playerRoll.effect() == -2, "real equipped grinningmask reduces event roll");
        PlayerWarp.save(player, oldWarp);
        data.putInt("mask", 2);
        head.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        // The same inputs are rolled with the mask flag off and on; the masked effect must be
        // exactly 2 lower.
        WarpEventRoll.Result base = WarpEventRoll.check(50, 0, 0, 100, 0, false, n -> 0);
        WarpEventRoll.Result masked = WarpEventRoll.check(50, 0, 0, 100, 0, true, n -> 0);
        check(masked.effect() == base.effect() - 2, "grinningmask reduces warp effect original2..5");
        // For every recipe, the output and all components must be real items. match must return
        // the recipe when its research is known and null with an empty research set.
        for (String key : RECIPES) {
            InfusionItemRecipes.Recipe r = ElementalToolsAudit.recipe(key);
            ItemStack output = new ItemStack(r.central().get());
            check(!output.isEmpty() && r.componentStacks().stream().noneMatch(ItemStack::isEmpty), "alloriginal ingredients registered " + key);
            check(InfusionItemRecipes.match(r.componentStacks(), output, Set.of(r.research())) == r
                && InfusionItemRecipes.match(r.componentStacks(), output, Set.of()) == null, "exact recipe and researchgate " + key);
        }
        // Moves the player to a fixed offset from the altar, with set yaw and pitch, for the
        // screenshots.
        player.connection.teleport(POS.getX() + 6, POS.getY() + 1, POS.getZ() - 7, 40, 15);
        // Lays a stone floor with skeleton skulls on it, leaving out the centre column. These act
        // as the stabilizers that start later requires to bring instability to 0 or below.
        for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 8; dz++) if (dx != 0 || dz != 0) {
            level.setBlock(POS.offset(dx, -5, dz), Blocks.STONE.defaultBlockState(), 2);
            level.setBlock(POS.offset(dx, -4, dz), Blocks.SKELETON_SKULL.defaultBlockState(), 2);
        }
        // Masks-only mode jumps completed to 4, the first mask recipe. It builds the goggles
        // helmet with damage 17 and Unbreaking II that the skipped steps would have produced.
        if (Boolean.getBoolean("tc4modern.fortressMasksAuditOnly")) {
            completed = 4;
            helmet = FortressArmor.withGoggles(new ItemStack(FortressArmor.item("helmet")));
            helmet.setDamageValue(17);
            helmet.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.UNBREAKING), 2);
        }
        ready = true;
        // Quick mode stops after the direct checks and never starts an infusion.
        if (!Boolean.getBoolean("tc4modern.fortressQuickAuditOnly")) start(player);
    }

    /**
     * Sets up the altar for RECIPES[completed] and starts it with a wand click. It must be called
     * with the altar otherwise built, and when completed points at an augment, helmet must already
     * hold a stack.
     */
    static void start(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        InfusionItemRecipes.Recipe r = ElementalToolsAudit.recipe(RECIPES.get(completed));
        ItemStack central = r.augment() ? helmet.copy() : new ItemStack(r.central().get());
        if (r.key().equals("HelmGoggles")) {
            // Damage and enchant the base so later augments can be checked for preserving both.
            central.setDamageValue(17);
            central.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.UNBREAKING), 2);
        }
        ((InfusionContent.PedestalEntity) level.getBlockEntity(POS.below(2))).setItem(central);
        // Pedestals from both shared layouts are cleared first. Pedestals are then placed at the
        // first N positions of ArcaneBoreAudit.PEDS, one per component, so PEDS needs at least as
        // many entries as the largest recipe has components.
        for (BlockPos a : ArcaneBoreAudit.PEDS) level.setBlock(a, Blocks.AIR.defaultBlockState(), 3);
        for (BlockPos a : TravellerBootsAudit.PEDESTALS) level.setBlock(a, Blocks.AIR.defaultBlockState(), 3);
        for (int i = 0; i < r.components().size(); i++) {
            BlockPos a = ArcaneBoreAudit.PEDS.get(i);
            level.setBlock(a, InfusionContent.PEDESTAL.get().defaultBlockState(), 3);
            ((InfusionContent.PedestalEntity) level.getBlockEntity(a)).setItem(r.componentStacks().get(i));
        }
        // Clears the jar row and places one filled jar per aspect at x = index*2 - 4, giving -4,
        // -2, 0, 2 and so on. Each jar holds exactly that aspect's amount, which advance later
        // expects drained to 0.
        for (int dx = -8; dx <= 8; dx++) level.setBlock(POS.offset(dx, -2, -4), Blocks.AIR.defaultBlockState(), 3);
        int index = 0;
        for (var aspect : r.aspects().getAspects()) {
            BlockPos jar = POS.offset(index++ * 2 - 4, -2, -4);
            level.setBlock(jar, EssentiaDevices.JAR.get().defaultBlockState(), 3);
            WardedJarEntity f = (WardedJarEntity) level.getBlockEntity(jar);
            f.state.aspect = aspect;
            f.state.amount = r.aspects().getAmount(aspect);
            f.changed();
        }
        // Removes loose item entities within 30 blocks of the altar.
        level.getEntitiesOfClass(ItemEntity.class, new AABB(POS).inflate(30)).forEach(Entity::discard);
        // Clicks the altar with the first wand in the inventory; orElseThrow fails the run if
        // there is none.
        InfusionAudit.click(player, player.getInventory().items.stream().filter(WandData::isWand).findFirst().orElseThrow());
        // The infusion must be running and must ask for the same essentia total as the recipe.
        check(InfusionAudit.matrix.logic.crafting && InfusionAudit.matrix.logic.recipeEssentia.visSize() == r.aspects().visSize(), "natural altar starts " + r.key());
        System.out.println("TC4_FORTRESS STABILITY " + InfusionAudit.matrix.logic.symmetry + " instability=" + InfusionAudit.matrix.logic.instability);
        check(InfusionAudit.matrix.logic.instability <= 0, "sufficient real stabilizers " + r.key());
        started = ticks;
    }

    /**
     * Runs every 20 ticks. While the altar is crafting it only watches for a stall, failing once
     * 3000 ticks have passed since start. Once crafting has stopped, it checks the finished recipe
     * and starts the next one.
     */
    static void advance(ServerPlayer player) {
        if (done || Boolean.getBoolean("tc4modern.fortressQuickAuditOnly")) return;
        if (InfusionAudit.matrix.logic.crafting) {
            if (ticks - started >= 3000) throw new IllegalStateException("altar stalled " + RECIPES.get(completed)
                + " essentia=" + InfusionAudit.matrix.logic.recipeEssentia
                + " remaining=" + InfusionAudit.matrix.logic.recipeIngredients);
            return;
        }
        InfusionItemRecipes.Recipe r = ElementalToolsAudit.recipe(RECIPES.get(completed));
        ServerLevel level = player.serverLevel();
        ItemStack output = ((InfusionContent.PedestalEntity) level.getBlockEntity(POS.below(2))).item();
        check(output.is(r.output().get()), "natural altar output " + r.key());
        // Each component pedestal must now hold that component's crafting remainder, for example
        // an empty bucket in place of a filled one.
        for (int i = 0; i < r.components().size(); i++) check(ItemStack.isSameItemSameComponents(((InfusionContent.PedestalEntity) level.getBlockEntity(ArcaneBoreAudit.PEDS.get(i))).item(),
            r.componentStacks().get(i).getCraftingRemainingItem()), "consumedcomponent and correct container " + r.key() + '/' + i);

        // Jar positions match those used in start; every jar must be empty, so exactly the
        // recipe's essentia was used.
        for (int i = 0; i < r.aspects().size(); i++) check(((WardedJarEntity) level.getBlockEntity(POS.offset(i * 2 - 4, -2, -4))).state.amount == 0, "exactessentia " + r.key() + '/' + i);
        // helmet follows the helmet chain, so each augment builds on the previous result.
        if (r.key().equals("ThaumiumFortressHelm") || r.augment()) helmet = output.copy();
        if (r.augment()) {
            // Augments must keep the damage of 17 and the Unbreaking II applied at HelmGoggles, as
            // well as the goggles tag. Masks 4, 5 and 6 must write mask indices 0, 1 and 2.
            check(output.getDamageValue() == 17 && BasicsEnchantments.level(player, output, Enchantments.UNBREAKING) == 2, "preservesdamage+enchants " + r.key());
            check(NoteData.tag(output).contains("goggles"), "preservesgoggles " + r.key());
            if (r.key().startsWith("Mask")) check(NoteData.tag(output).getInt("mask") == completed - 4, "exactmask index " + r.key());
        }
        // When the last recipe finishes, done is set and no further infusion starts.
        if (++completed == RECIPES.size()) {
            done = true;
            System.out.println("TC4_FORTRESS ALL SEVEN NATURAL INFUSIONS PASS");
        } else start(player);
    }

    /**
     * The order matters: the helmet comes first so helmet is set before HelmGoggles at index 3,
     * and the masks at 4 to 6 follow the goggles.
     */
    static final List<String> RECIPES = List.of(
        "ThaumiumFortressHelm", "ThaumiumFortressChest", "ThaumiumFortressLegs",
        "HelmGoggles", "MaskGrinningDevil", "MaskAngryGhost", "MaskSippingFiend");
    /**
     * Research entries paired by index with RECIPES. The three armor pieces share one entry and
     * open at pages 0, 2 and 4.
     */
    static final List<String> BOOK = List.of(
        "ARMORFORTRESS", "ARMORFORTRESS", "ARMORFORTRESS", "HELMGOGGLES",
        "MASKGRINNINGDEVIL", "MASKANGRYGHOST", "MASKSIPPINGFIEND");

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Does nothing unless the audit property is set and the client has both a player and a
        // level.
        if (!Boolean.getBoolean("tc4modern.fortressAuditOnly") || Minecraft.getInstance().player == null || Minecraft.getInstance().level == null) return;
        Minecraft mc = Minecraft.getInstance();
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID uuid = mc.player.getUUID();
        // Server work is queued with execute so it runs on the integrated server thread. The
        // player is looked up by UUID there.
        if (ticks == 80) server.execute(() -> prepare(server.getPlayerList().getPlayer(uuid)));
        if (ticks == 140) {
            check(ready, "server mechanics ready");
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        }
        if (ticks == 160) {
            // By tick 160 the armor model must have rendered. The client cache for this player
            // must read 3, 2 and 1, the state after prepare ends with mask 2 and goggles on the
            // helmet.
            check(FortressArmorClient.rendered > 0, "original armor model rendered");
            int[] fullCache = FortressArmorClient.CACHE.get(mc.player);
            check(fullCache != null && fullCache[0] == 3 && fullCache[1] == 2 && fullCache[2] == 1,
                "actual client fullset mask andgoggles cache");
            LiquidDeathAudit.shot(mc, "fortress-full-set-mask-goggles.png");
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        // Opens the book at ticks 180, 200 and so on up to 300, giving seven openings for indices
        // 0 to 6 of BOOK. Each screenshot follows five ticks after its opening.
        if (ticks >= 180 && ticks < 320 && (ticks - 180) % 20 == 0) {
            int index = (ticks - 180) / 20;
            Inventory inv = mc.player.getInventory();
            ThaumonomiconScreen screen = new ThaumonomiconScreen(new ThaumonomiconMenu(0, inv), inv, Component.empty());
            screen.auditOpen(ResearchCategories.getResearch(BOOK.get(index)), index < 3 ? index * 2 : 0);
            mc.setScreen(screen);
        }
        if (ticks >= 185 && ticks < 320 && (ticks - 185) % 20 == 0)
            LiquidDeathAudit.shot(mc, "fortress-book-" + ((ticks - 185) / 20) + ".png");
        if (ticks == 325) {
            mc.setScreen(null);
            // Quick mode ends the client here, after closing the book.
            if (Boolean.getBoolean("tc4modern.fortressQuickAuditOnly")) { mc.stop(); return; }
        }
        // advance runs on ticks that are multiples of 20 after tick 340. The completion check
        // below uses ticks where ticks % 20 is 10, so it always falls between advance calls.
        if (ready && ticks > 340 && ticks % 20 == 0)
            server.execute(() -> advance(server.getPlayerList().getPlayer(uuid)));
        if (done && ticks % 20 == 10) {
            check(completed == RECIPES.size(), "seven recipes completed");
            LiquidDeathAudit.shot(mc, "fortress-seven-infusions-finished.png");
            mc.stop();
        }
        // Fails the run if it has gone past 18000 client ticks.
        if (ticks > 18000) throw new IllegalStateException("fortress audit timeout");
    }
}
