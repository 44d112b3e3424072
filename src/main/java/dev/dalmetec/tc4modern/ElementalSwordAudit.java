/*
 * Runs an in-game check of the elemental sword from the client tick, but only when the system
 * property tc4modern.swordAuditOnly is true. A tick counter fires each step at a fixed tick. At
 * tick 80, prepare runs on the integrated server thread and checks the sword's durability, wind
 * movement, blocking, attack damage, extra hits and push. Later client ticks read the ready,
 * released and finished flags that the server tasks set, drive the use key, count spiral
 * particles, take screenshots and open the book. check throws on the first failed condition, so a
 * failure stops the rest of that step.
 */
package dev.dalmetec.tc4modern;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.research.ResearchCategories;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class ElementalSwordAudit {
    /**
     * Counts client ticks only once a player and level exist; every step matches an exact value,
     * so the counter must rise by one per tick.
     */
    static int ticks;
    /**
     * All three flags are written on the server thread and read on the client thread, hence volatile.
     */
    static volatile boolean ready;
    static volatile boolean finished;
    static volatile boolean released;
    /**
     * Written by prepare on the server thread and read again by the tick-175 server task; it is
     * the same stack placed in the main hand, so damage from the real use packet shows on it.
     */
    static ItemStack sword;
    static final BlockPos POS = InfusionAudit.POS;

    /**
     * Prints a PASS line when the condition holds; otherwise throws with a FAIL prefix, which ends
     * the calling method before any later flag is set.
     */
    static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("TC4_SWORD FAIL " + message);
        }
        System.out.println("TC4_SWORD PASS " + message);
    }

    static void prepare(ServerPlayer player) {
        // Selects hotbar slot 0 before the shared setup, so the main-hand stack set below lands in
        // a known slot.
        player.getInventory().selected = 0;
        InfusionAudit.prepare(player);
        RunicAudit.clear(player);
        InfusionAudit.matrix.logic.crafting = false;
        ServerLevel level = player.serverLevel();
        // Fixes the time at 6000 and forces clear weather for 10000 ticks with no rain or thunder.
        level.setDayTime(6000L);
        level.setWeatherParameters(10000, 0, false, false);
        ElementalToolsAudit.start(player, "ElementalSword");
        sword = new ItemStack(ElementalTools.item("sword"));
        player.setItemInHand(InteractionHand.MAIN_HAND, sword);
        // Expects 1500 max durability, enchantability 18, and thaumium accepted as a repair item.
        check(sword.getMaxDamage() == 1500 && sword.getEnchantmentValue() == 18
                && sword.getItem().isValidRepairItem(sword, new ItemStack(TC4Modern.THAUMIUM.get())),
                "original1500durability18enchant thaumium repair");

        // Falling at -0.6 with fallDistance 12, one use tick should give -0.6/1.2 + 0.08 = -0.42
        // and fallDistance 12/1.2 = 10, and the first tick at count 72000 should cost one
        // durability.
        player.setDeltaMovement(0, -0.6, 0);
        player.fallDistance = 12;
        player.startUsingItem(InteractionHand.MAIN_HAND);
        sword.getItem().onUseTick(level, player, sword, 72000);
        check(Math.abs(player.getDeltaMovement().y + 0.4199999819199252) < 0.00001 && Math.abs(player.fallDistance - 10f) < 0.00001
                        && sword.getDamageValue() == 1,
                "wind originalfall/1.2+.08 +fallDistance/1.2 anddurability at0");
        // At an upward speed of 0.49, the next tick should set the speed to 0.2, and count 71999
        // must not add damage, so the damage stays at 1.
        player.setDeltaMovement(0, 0.49, 0);
        sword.getItem().onUseTick(level, player, sword, 71999);
        check(Math.abs(player.getDeltaMovement().y - 0.2) < 0.00001 && sword.getDamageValue() == 1,
                "wind originalovershoot>.5resets.2 andnoextra durability");

        player.invulnerableTime = 0;
        player.setHealth(20);
        // The player is still using the sword, so a mob-sourced hit of 8 should leave 15.5 health,
        // meaning 4.5 taken; the magic hit below should take the full 8, leaving 12.
        player.hurt(player.damageSources().mobAttack(EntityType.HUSK.create(level)), 8);
        System.out.println("TC4_SWORD block health=" + player.getHealth() + " absorption=" + player.getAbsorptionAmount()
                + " blocking=" + ElementalSword.blocking(player));
        check(player.getHealth() == 15.5f, "legacy sword blocking8 becomes4.5 damage, not modern shield immunity");
        player.invulnerableTime = 0;
        player.setHealth(20);
        player.hurt(player.damageSources().magic(), 8);
        check(player.getHealth() == 12f, "original unblockablemagic unaffected by blocking");
        // Ends use so the attack checks below run without blocking.
        player.stopUsingItem();

        player.invulnerableTime = 0;
        player.setHealth(20);
        player.fallDistance = 0;
        player.setOnGround(true);
        player.setDeltaMovement(Vec3.ZERO);
        // One player tick applies the held item's attribute modifiers before attack damage is
        // read; the expected value is 8.
        player.doTick();
        System.out.println("TC4_SWORD attack=" + player.getAttributeValue(Attributes.ATTACK_DAMAGE) + " base="
                + player.getAttribute(Attributes.ATTACK_DAMAGE).getBaseValue() + " modifiers="
                + player.getAttribute(Attributes.ATTACK_DAMAGE).getModifiers());
        check(Math.abs(player.getAttributeValue(Attributes.ATTACK_DAMAGE) - 8.0) < 0.00001,
                "original sword material3+4+player1 gives8 attack");

        // Three mobs are placed one block south of the player, with no AI, 40 health and zero
        // armor, so each damage value is exact; the wolf is then tamed to this player.
        Husk primary = EntityType.HUSK.create(level);
        Cow extra = EntityType.COW.create(level);
        Wolf own = EntityType.WOLF.create(level);
        for (Mob mob : new Mob[]{primary, extra, own}) {
            mob.setNoAi(true);
            mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(40);
            mob.setHealth(40);
            mob.getAttribute(Attributes.ARMOR).setBaseValue(0);
            mob.moveTo(player.getX(), player.getY(), player.getZ() + 1, 0, 0);
            level.addFreshEntity(mob);
        }
        own.setOwnerUUID(player.getUUID());
        own.setTame(true, false);
        // Health is set back to 40 after taming, so "still 40" shows that the wolf was skipped.
        own.setHealth(40);
        // Resetting the attack ticker leaves the swing uncharged, so the primary takes only some
        // damage, while the cow must take the full 8 (40 to 32).
        player.resetAttackStrengthTicker();
        player.attack(primary);
        check(extra.getHealth() == 32f && own.getHealth() == 40f && primary.getHealth() < 40f,
                "actual primary attack adds full8secondary despite exhaustedcooldown, ownpet excluded");
        primary.discard();
        extra.discard();
        own.discard();

        // Calls the extra-hit path directly on a copy: Sharpness II adds 2.5 to 8, so 40 - 10.5 =
        // 29.5.
        ItemStack sharp = sword.copy();
        sharp.enchant(player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SHARPNESS), 2);
        Husk sharpTarget = EntityType.HUSK.create(level);
        sharpTarget.getAttribute(Attributes.ARMOR).setBaseValue(0);
        sharpTarget.getAttribute(Attributes.MAX_HEALTH).setBaseValue(40);
        sharpTarget.setHealth(40);
        ElementalSword.attack(player, sharpTarget, sharp);
        check(sharpTarget.getHealth() == 29.5f, "legacy secondary SharpnessII adds2.5 to8 damage");

        // Bane of Arthropods II adds 5, so 40 - 13 = 27; the spider must get no slowness, and Fire
        // Aspect II must give 160 fire ticks.
        ItemStack bane = sword.copy();
        bane.enchant(player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.BANE_OF_ARTHROPODS), 2);
        bane.enchant(player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.FIRE_ASPECT), 2);
        Spider spider = EntityType.SPIDER.create(level);
        spider.getAttribute(Attributes.MAX_HEALTH).setBaseValue(40);
        spider.setHealth(40);
        ElementalSword.attack(player, spider, bane);
        check(spider.getHealth() == 27f && !spider.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)
                && spider.getRemainingFireTicks() == 160,
                "original secondary BaneII adds5 but doesNOTapply slow, FireAspectII8seconds");

        // The cow stands 1 block east, so the push should be 1/2.5/(1 + 0.1) = 1/2.75 along x.
        Cow pushed = EntityType.COW.create(level);
        pushed.setNoAi(true);
        pushed.moveTo(player.getX() + 1, player.getY(), player.getZ(), 0, 0);
        level.addFreshEntity(pushed);
        pushed.setDeltaMovement(Vec3.ZERO);
        player.startUsingItem(InteractionHand.MAIN_HAND);
        sword.getItem().onUseTick(level, player, sword, 71980);
        check(Math.abs(pushed.getDeltaMovement().x - 1.0 / 2.75) < 0.00001,
                "wind original radial acceleration 1/2.5/(distance+.1)");
        player.stopUsingItem();
        pushed.discard();
        // Resets durability, enables flight and teleports near POS for the client steps; ready is
        // set last, so it stays false if any check above threw.
        sword.setDamageValue(0);
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        player.connection.teleport(POS.getX() + 5, POS.getY() + 1, POS.getZ() - 6, 30, 18);
        ready = true;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Without the property, the handler does nothing, and the counter never starts.
        if (!Boolean.getBoolean("tc4modern.swordAuditOnly")) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        if (ticks == 80) {
            // prepare is posted to the server thread and finds the server player by the client's
            // UUID; it finishes asynchronously, so tick 140 checks ready.
            server.execute(() -> prepare(server.getPlayerList().getPlayer(id)));
        }
        if (ticks == 140) {
            check(ready, "server sword mechanics finished");
            // Holding the use key and sending a real use action keeps the sword in use on both
            // sides; the camera switches to third person for the screenshot.
            mc.options.keyUse.setDown(true);
            mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
        if (ticks == 155) {
            System.out.println("TC4_SWORD clientusing=" + mc.player.isUsingItem() + " spawned="
                    + ElementalSwordClient.spawned + " rendered=" + ElementalSwordClient.rendered + " key="
                    + mc.options.keyUse.isDown());
            // wind adds five spirals per call, so at least 50 spawned means at least ten calls
            // since use began.
            check(ElementalSwordClient.spawned >= 50 && ElementalSwordClient.rendered > 50,
                    "original five wind spirals perclienttick");
            LiquidDeathAudit.shot(mc, "elemental-sword-wind.png");
        }
        if (ticks == 165) {
            mc.options.keyUse.setDown(false);
            mc.gameMode.releaseUsingItem(mc.player);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        if (ticks == 175) {
            // Confirmed on the server thread: the stack took wind durability, and the release
            // stopped use there.
            server.execute(() -> {
                var p = server.getPlayerList().getPlayer(id);
                check(sword.getDamageValue() >= 1 && !p.isUsingItem(),
                        "actual use-item packet sustains wind and release stops server");
                released = true;
            });
        }
        if (ticks == 180) {
            check(released, "server use-item release check finished");
        }
        // Quick mode stops here, once release is confirmed.
        if (ticks == 180 && Boolean.getBoolean("tc4modern.swordQuickAuditOnly")) {
            mc.stop();
            return;
        }
        // Finishes the natural infusion on the server; tick 870 checks it, then opens the book at
        // the ELEMENTALSWORD research for the screenshot at 880.
        if (ticks == 850) {
            server.execute(() -> {
                ElementalToolsAudit.finish(server.getPlayerList().getPlayer(id), "ElementalSword");
                finished = true;
            });
        }
        if (ticks == 870) {
            check(finished, "natural sword infusion finished");
            Inventory inv = mc.player.getInventory();
            ThaumonomiconScreen book = new ThaumonomiconScreen(new ThaumonomiconMenu(0, inv), inv, Component.empty());
            book.auditOpen(ResearchCategories.getResearch("ELEMENTALSWORD"), 0);
            mc.setScreen(book);
        }
        if (ticks == 880) {
            LiquidDeathAudit.shot(mc, "elemental-sword-book.png");
        }
        if (ticks == 890) {
            mc.stop();
        }
    }
}
