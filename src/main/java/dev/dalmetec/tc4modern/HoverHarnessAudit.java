/*
 * Runs a scripted, tick-timed check of the hover harness and girdle inside a singleplayer client,
 * enabled only when the JVM system property tc4modern.hoverAuditOnly is true. The client tick
 * handler counts ticks and, at fixed counts, hands prepare, start and finish to the integrated
 * server thread. Between those steps it checks client-side state and takes screenshots. The
 * volatile flags are set on the server thread and read by later client ticks, so each client check
 * also confirms that the earlier server step has run. Any failed check throws, which aborts the
 * run.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.research.ResearchCategories;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class HoverHarnessAudit {
    /**
     * Counts only ticks where the property is set and a player and level exist, so every scheduled
     * step is relative to world load.
     */
    static int ticks;
    /**
     * Set by prepare on the server thread and read by the client at tick 100. The flags below
     * follow the same handoff for start, the H-key toggles and finish.
     */
    static volatile boolean ready;
    static volatile boolean flight;
    static volatile boolean off;
    static volatile boolean on;
    static volatile boolean finished;
    /**
     * Harness stack created in prepare and filled through the menu; start later equips this same
     * instance and reads its stored jar.
     */
    static ItemStack armor;
    static final BlockPos POS = InfusionAudit.POS;
    /**
     * start fills the first nine entries with recipe components, and finish requires every entry
     * to be empty, so the list needs at least nine positions.
     */
    static final List<BlockPos> PEDS = new ArrayList<>(TravellerBootsAudit.PEDESTALS);
    static {PEDS.addAll(List.of(POS.offset(-5, -2, 0), POS.offset(5, -2, 0), POS.offset(0, -2, 5)));}
    /**
     * Throws on failure so the scheduled sequence stops at the first broken expectation; a success
     * prints a PASS line for log scanning.
     */
    static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("TC4_HOVER FAIL " + message);
        System.out.println("TC4_HOVER PASS " + message);
    }
    /**
     * Builds a harness whose stored jar holds the given number of Potentia (ENERGY) units.
     */
    static ItemStack fueled(ServerPlayer p, int amount) {
        ItemStack out = new ItemStack(HoverHarness.harness());
        ItemStack jar = new ItemStack(EssentiaDevices.JAR.get());
        EssentiaItems.setAspects(jar, new AspectList().add(Aspect.ENERGY, amount));
        HoverHarness.store(out, jar, p.registryAccess());
        return out;
    }
    /**
     * Runs on the server thread at tick 80. It first resets infusion, dropped items, baubles,
     * armour and hover state, because the fuel counts below assume a fresh harness with no girdle
     * worn.
     */
    static void prepare(ServerPlayer p) {
        InfusionAudit.prepare(p);
        InfusionAudit.matrix.logic.crafting = false;
        // Removes item entities within 25 blocks of the altar so leftovers cannot interfere with
        // the infusion or the pedestal checks.
        p.serverLevel().getEntitiesOfClass(ItemEntity.class, new AABB(POS).inflate(25)).forEach(Entity::discard);
        for (int i = 0; i < 4; i++) BaublesInventory.of(p).setItem(i, ItemStack.EMPTY);
        p.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        p.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
        // Drops any per-player hover state left over, so the set and active checks start from off.
        HoverHarness.STATES.remove(p);
        ItemStack sample = fueled(p, 2);
        // With two units, each of these 360 calls only raises charge by one. Call 361 consumes a
        // unit and resets charge to 0, so one unit lasts 361 calls.
        for (int i = 0; i < 360; i++) checkQuiet(HoverHarness.expend(p, sample));
        check(HoverHarness.fuel(HoverHarness.jar(sample, p.registryAccess())) == 2
                && NoteData.tag(sample).getShort("charge") == 360,
            "360 original charge increments before consuming fuel");
        check(HoverHarness.expend(p, sample)
                && HoverHarness.fuel(HoverHarness.jar(sample, p.registryAccess())) == 1
                && NoteData.tag(sample).getShort("charge") == 0,
            "361st call consumes one Potentia");
        // A second 360 calls exhaust the charge on the last unit. The next call then returns false
        // with fuel 0, while the jar itself stays in the harness.
        for (int i = 0; i < 360; i++) checkQuiet(HoverHarness.expend(p, sample));
        check(!HoverHarness.expend(p, sample)
                && HoverHarness.fuel(HoverHarness.jar(sample, p.registryAccess())) == 0
                && !HoverHarness.jar(sample, p.registryAccess()).isEmpty(),
            "last fuel unit stops flight but preserves empty jar");
        // Wearing the girdle in bauble slot 3 shortens the cycle: 288 calls leave fuel at 2, and
        // call 289 takes it to 1.
        BaublesInventory.of(p).setItem(3, new ItemStack(HoverHarness.girdle()));
        sample = fueled(p, 2);
        for (int i = 0; i < 288; i++) checkQuiet(HoverHarness.expend(p, sample));
        check(HoverHarness.fuel(HoverHarness.jar(sample, p.registryAccess())) == 2
                && HoverHarness.expend(p, sample)
                && HoverHarness.fuel(HoverHarness.jar(sample, p.registryAccess())) == 1,
            "original girdle paradox uses fuel every289calls");
        // Starting at 4, one worn tick is expected to leave 3.67. The tolerance absorbs float
        // rounding.
        p.fallDistance = 4;
        ((HoverHarness.Girdle) HoverHarness.girdle()).onWornTick(BaublesInventory.of(p).getItem(3), p);
        check(Math.abs(p.fallDistance - 3.67) < .0001, "girdle reduces fall distance .33");
        BaublesInventory.of(p).setItem(3, ItemStack.EMPTY);
        // A harness with no stored jar, equipped in the chest slot, must refuse activation.
        sample = new ItemStack(HoverHarness.harness());
        p.setItemSlot(EquipmentSlot.CHEST, sample);
        check(!HoverHarness.set(p, true), "cannot activate without fuel");
        check(sample.getMaxDamage() == 400
                && ((ArmorItem) sample.getItem()).getDefense() == 2
                && sample.getEnchantmentValue() == 25,
            "original400durability2defence25enchantability");
        check(((HoverHarness.Harness) sample.getItem()).getVisDiscount(sample, p, Aspect.AIR) == 5
                && ((HoverHarness.Harness) sample.getItem()).getVisDiscount(sample, p, Aspect.FIRE) == 2,
            "original5air2other vis discount");
        Holder.Reference<Enchantment> haste = p.registryAccess()
            .lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(BasicsEnchantments.HASTE);
        check(haste.value().canEnchant(sample), "haste can enchant harness");
        // Each recipe must match with its research known and return null with an empty research
        // set, which proves both the ingredients and the research gate.
        for (String key : List.of("HoverHarness", "HoverGirdle")) {
            InfusionItemRecipes.Recipe r = InfusionItemRecipes.all().stream()
                .filter(x -> x.key().equals(key)).findFirst().orElseThrow();
            check(InfusionItemRecipes.match(r.componentStacks(), new ItemStack(r.central().get()),
                    Set.of(r.research())) == r
                    && InfusionItemRecipes.match(r.componentStacks(), new ItemStack(r.central().get()),
                    Set.of()) == null,
                "original infusion ingredients and research " + key);
        }
        // The wand is copied before clearContent wipes the inventory. It goes into hotbar slot 8,
        // which start uses for the infusion click.
        ItemStack wand = p.getInventory().items.stream().filter(WandData::isWand).findFirst()
            .orElseThrow().copy();
        p.getInventory().clearContent();
        p.getInventory().setItem(8, wand);
        p.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        armor = new ItemStack(HoverHarness.harness());
        p.getInventory().setItem(0, armor);
        p.getInventory().selected = 0;
        ItemStack jar = new ItemStack(EssentiaDevices.JAR.get());
        EssentiaItems.setAspects(jar, new AspectList().add(Aspect.ENERGY, 20));
        p.getInventory().setItem(1, jar);
        // Using the held harness is the real right-click path that opens the fuel menu. The jar
        // sits in hotbar slot 1, ready to be moved in.
        armor.use(p.level(), p, InteractionHand.MAIN_HAND);
        check(p.containerMenu instanceof HoverHarness.Menu, "actual rightclick opens harness menu");
        HoverHarness.Menu menu = (HoverHarness.Menu) p.containerMenu;
        ItemStack wrong = new ItemStack(EssentiaDevices.JAR.get());
        EssentiaItems.setAspects(wrong, new AspectList().add(Aspect.AIR, 10));
        // Menu slot 0 is the fuel slot and must reject a non-Potentia jar and a plain block.
        check(menu.slots.get(0).mayPlace(jar) && !menu.slots.get(0).mayPlace(wrong)
                && !menu.slots.get(0).mayPlace(new ItemStack(Items.DIRT)),
            "menu accepts only Potentia jar");
        // Index 29 addresses the slot backed by hotbar slot 1, since the check expects that
        // inventory slot to end up empty and the fuel slot to hold one jar.
        check(!menu.quickMoveStack(p, 29).isEmpty()
                && menu.contents.getItem(0).getCount() == 1
                && p.getInventory().getItem(1).isEmpty(),
            "actual shift-click moves exactly one jar");
        System.out.println("TC4_HOVER lock held=" + menu.held + " pickup=" + menu.slots.get(28).mayPickup(p)
            + " before=" + p.getInventory().getItem(0));
        // A THROW click on slot 28, the slot holding the harness that opened the menu, must leave
        // that harness in place with count 1.
        menu.clicked(28, 1, ClickType.THROW, p);
        System.out.println("TC4_HOVER lock after=" + p.getInventory().getItem(0) + " armor=" + armor);
        check(p.getInventory().getItem(0).is(HoverHarness.harness())
            && p.getInventory().getItem(0).getCount() == 1, "held harness slot locked against dropping");
        ready = true;
    }
    /**
     * Silent variant for the long expend loops: it reports nothing on success and throws only if
     * fuel runs out early.
     */
    static void checkQuiet(boolean condition) {
        if (!condition) throw new IllegalStateException("TC4_HOVER unexpected early fuel exhaustion");
    }
    /**
     * Runs on the server at tick 115. Closing the menu must write the 20-unit jar back into the
     * harness, which is then worn.
     */
    static void start(ServerPlayer p) {
        p.closeContainer();
        check(HoverHarness.fuel(HoverHarness.jar(armor, p.registryAccess())) == 20,
            "menu close preserves full20Potentia jar");
        p.getInventory().setItem(0, ItemStack.EMPTY);
        p.setItemSlot(EquipmentSlot.CHEST, armor);
        // Vanilla flight permission is cleared so any flight seen afterwards can come only from
        // the harness.
        p.getAbilities().mayfly = false;
        p.getAbilities().flying = false;
        p.connection.teleport(POS.getX() + 7, POS.getY() + 3, POS.getZ() - 8, 40, 25);
        check(HoverHarness.set(p, true), "server starts paid hover with vanilla mayfly false");
        // One player tick with fall distance 8 must turn flight on and reset fall distance to 0.
        p.fallDistance = 8;
        HoverHarness.tick(new PlayerTickEvent.Pre(p));
        check(p.getAbilities().flying && p.fallDistance == 0,
            "hover enables flight and resets fall distance");
        InfusionItemRecipes.Recipe r = InfusionItemRecipes.all().stream()
            .filter(x -> x.key().equals("HoverHarness")).findFirst().orElseThrow();
        // The centre pedestal gets the leather chestplate, and the nine surrounding pedestals get
        // the recipe components in order.
        ServerLevel l = p.serverLevel();
        ((InfusionContent.PedestalEntity) l.getBlockEntity(POS.below(2)))
            .setItem(new ItemStack(Items.LEATHER_CHESTPLATE));
        List<ItemStack> parts = r.componentStacks();
        for (int i = 0; i < 9; i++) {
            l.setBlock(PEDS.get(i), InfusionContent.PEDESTAL.get().defaultBlockState(), 3);
            ((InfusionContent.PedestalEntity) l.getBlockEntity(PEDS.get(i))).setItem(parts.get(i));
        }
        // Clears the two blocks at x ±1, four south of the altar.
        for (int dx : new int[]{-1, 1})
            l.setBlock(POS.offset(dx, -2, -4), Blocks.AIR.defaultBlockState(), 3);
        int i = 0;
        for (Aspect a : r.aspects().getAspects()) {
            // i*2-3 gives x offsets -3, -1, 1, 3 for the first four aspects, which are the jar
            // positions finish inspects. Each jar holds exactly the recipe amount of its aspect.
            BlockPos pos = POS.offset(i++ * 2 - 3, -2, -5);
            l.setBlock(pos, EssentiaDevices.JAR.get().defaultBlockState(), 3);
            WardedJarEntity jar = (WardedJarEntity) l.getBlockEntity(pos);
            jar.state.aspect = a;
            jar.state.amount = r.aspects().getAmount(a);
            jar.changed();
        }
        // The wand click must start crafting with 112 essentia and nine components queued.
        InfusionAudit.click(p, p.getInventory().getItem(8));
        check(InfusionAudit.matrix.logic.crafting
                && InfusionAudit.matrix.logic.recipeEssentia.visSize() == 112
                && InfusionAudit.matrix.logic.recipeIngredients.size() == 9,
            "actual wand starts112essentia9component harness infusion");
        flight = true;
    }
    /**
     * Runs at tick 1900, leaving the infusion about 1785 ticks to finish after start. The result
     * must be on the centre pedestal, with every pedestal and all four jars emptied.
     */
    static void finish(ServerPlayer p) {
        ServerLevel l = p.serverLevel();
        check(!InfusionAudit.matrix.logic.crafting
                && ((InfusionContent.PedestalEntity) l.getBlockEntity(POS.below(2))).item()
                    .is(HoverHarness.harness()),
            "natural altar creates harness");
        for (BlockPos pos : PEDS)
            check(((InfusionContent.PedestalEntity) l.getBlockEntity(pos)).item().isEmpty(),
                "original component consumed " + pos);
        for (int dx : new int[]{-3, -1, 1, 3})
            check(((WardedJarEntity) l.getBlockEntity(POS.offset(dx, -2, -5))).state.amount == 0,
                "exact essentia consumed " + dx);
        // Removing the chest item and ticking once must end both flight and hover state.
        p.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        HoverHarness.tick(new PlayerTickEvent.Pre(p));
        check(!p.getAbilities().flying && !HoverHarness.active(p),
            "unequipping harness stops hover");
        finished = true;
    }
    // Simulates a press of the H key (GLFW key code 72).
    static void key() {
        // Called at ticks 180 and 205; the matching checks run 15 ticks later so the toggle can be
        // handled first.
        KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(72));
    }
    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        // Boolean.getBoolean reads a system property, so the whole audit is inert unless the game
        // was launched with it set to true.
        if (!Boolean.getBoolean("tc4modern.hoverAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        IntegratedServer s = mc.getSingleplayerServer();
        // The UUID is captured on the client so each server task can look up its own ServerPlayer
        // on the server thread.
        UUID id = mc.player.getUUID();
        if (ticks == 80) s.execute(() -> prepare(s.getPlayerList().getPlayer(id)));
        if (ticks == 100) {
            // The menu opened by prepare at tick 80 must by now be shown as the client fuel
            // screen.
            check(ready && mc.screen instanceof HoverHarnessClient.Screen, "actual client fuel screen");
            LiquidDeathAudit.shot(mc, "hover-harness-fuel-menu.png");
        }
        if (ticks == 115) s.execute(() -> start(s.getPlayerList().getPlayer(id)));
        if (ticks == 140) {
            check(flight && HoverHarness.active(mc.player), "paid flight reaches client");
            // Third-person view puts the worn harness on screen, so the render counters checked at
            // tick 160 can rise.
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
        if (ticks == 160) {
            check(HoverHarnessClient.modelsRendered > 0 && HoverHarnessClient.ringsRendered > 0,
                "original harness OBJ and animated ring model render");
            LiquidDeathAudit.shot(mc, "hover-harness-flying.png");
        }
        if (ticks == 180) key();
        if (ticks == 195) {
            check(!HoverHarness.active(mc.player), "real H key disables hover");
            // The client check runs at once. The server check is queued and sets off, and tick 220
            // requires off, so the disable is confirmed on the server before it is re-enabled.
            s.execute(() -> {
                check(!HoverHarness.active(s.getPlayerList().getPlayer(id)), "H disable reaches server");
                off = true;
            });
        }
        if (ticks == 205) key();
        if (ticks == 220) {
            check(off && HoverHarness.active(mc.player), "real H key reenables hover");
            s.execute(() -> {
                check(HoverHarness.active(s.getPlayerList().getPlayer(id)), "H enable reaches server");
                on = true;
            });
        }
        if (ticks == 450) {
            check(on && HoverHarnessClient.boltsSpawned > 0, "original translucent type6 lightning spawned");
            LiquidDeathAudit.shot(mc, "hover-harness-lightning.png");
        }
        if (ticks == 1900) s.execute(() -> finish(s.getPlayerList().getPlayer(id)));
        // Every 15 ticks from 1915, index selects a book view. Index 0 at 1915 opens HOVERHARNESS
        // page 0, index 1 at 1930 opens page 2, and index 2 at 1945 opens HOVERGIRDLE. Index 3 at
        // 1960 stops the client.
        if (ticks >= 1915 && (ticks - 1915) % 15 == 0) {
            check(finished, "server infusion and unequip complete");
            int index = (ticks - 1915) / 15;
            if (index >= 3) {
                mc.stop();
                return;
            }
            Inventory inv = mc.player.getInventory();
            ThaumonomiconScreen book = new ThaumonomiconScreen(
                new ThaumonomiconMenu(0, inv), inv, Component.empty());
            book.auditOpen(ResearchCategories.getResearch(index < 2 ? "HOVERHARNESS" : "HOVERGIRDLE"),
                index == 1 ? 2 : 0);
            mc.setScreen(book);
        }
        // Screenshots follow each opened page by five ticks, for example tick 1935 gives book-1.
        // The last one before the stop at 1960 is book-2 at 1950.
        if (ticks >= 1920 && (ticks - 1920) % 15 == 0)
            LiquidDeathAudit.shot(mc, "hover-harness-book-" + ((ticks - 1920) / 15) + ".png");
    }
}
