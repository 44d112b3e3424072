/*
 * Runs a scripted, client-driven audit of golem accessories, the advanced golem infusion and the
 * related recipes, models and dart attacks, and only when the system property
 * tc4modern.golemAccessoryAuditOnly is true. A client tick counter drives the schedule: at tick 40
 * setup runs on the integrated server thread to build an arena, assert accessory rules and stats,
 * and spawn a dart-shooting golem, a husk target and a display golem. The join and hurt handlers
 * count darts and hits on the server thread into volatile statics, which later ticks poll. Between
 * those steps the client checks item models, takes screenshots and finally stops the game; any
 * failed check throws.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class GolemAccessoryAudit {
    /**
     * Arena origin; every block, entity and camera position below is an offset from it.
     */
    static final BlockPos BASE = new BlockPos(360, 121, -90);
    /**
     * Client tick counter that schedules each step; it is only changed on the client thread and is
     * jumped to 500 once the dart check passes.
     */
    static int ticks;
    /**
     * Set as the last statement of setup, so an exception anywhere in setup leaves it false and
     * the tick 120 check fails.
     */
    static volatile boolean done;
    /**
     * Written by the server-side event handlers and read by the client tick, hence volatile;
     * dartDamage keeps only the latest hit's amount.
     */
    static volatile int darts;
    static volatile int dartHits;
    static volatile float dartDamage;
    /**
     * Assigned in setup; join and hurt compare against these by reference, so events from other
     * golems or mobs are ignored.
     */
    static StrawGolem shooter;
    static StrawGolem display;
    static Husk husk;

    /**
     * A failure throws with a FAIL prefix and stops the current step; each pass prints a PASS line
     * so the log shows how far the audit got.
     */
    static void check(boolean ok, String label) {
        if (!ok) throw new IllegalStateException("TC4_ACCESSORY FAIL " + label);
        System.out.println("TC4_ACCESSORY PASS " + label);
    }

    /**
     * Absolute tolerance 0.0001 lets float attribute values widened to double, such as 0.341F,
     * compare equal.
     */
    static boolean near(double a, double b) {
        return Math.abs(a - b) < 0.0001;
    }

    // Decoration indices 0..7: hat, glasses, bowtie, fez, dart launcher, visor, plating, mace
    static boolean give(StrawGolem g, ServerPlayer p, int deco) {
        // A stack of two makes consumption visible: one left when the accessory was added, two
        // when it was refused.
        ItemStack stack = new ItemStack(Golemancy.decoration(deco), 2);
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Whether the accessory was added is judged only by a change in the decoration string, not
        // by the return value of mobInteract.
        String before = g.decoration();
        g.mobInteract(p, InteractionHand.MAIN_HAND);
        boolean added = !g.decoration().equals(before);
        check(stack.getCount() == (added ? 1 : 2),
                "accessory " + "HGBFRVPM".charAt(deco) + " consumed only when added");
        return added;
    }

    static void setup(ServerPlayer p) {
        ServerLevel l = p.serverLevel();
        p.removeAllEffects();
        p.setHealth(p.getMaxHealth());
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        p.connection.teleport(BASE.getX() + 0.5, BASE.getY() + 1.2, BASE.getZ() - 3.5, 0, 20);
        l.setDayTime(6000);
        // Mob spawning is turned off so the only hostile mobs near the arena are the ones placed
        // below.
        l.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, l.getServer());
        // Clears every non-player entity within 20 blocks, so leftovers from an earlier run cannot
        // be hit or counted.
        l.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(20))
                .stream().filter(e -> !(e instanceof Player)).forEach(Entity::discard);
        // Builds a 17 by 17 area from -8 to 8 on x and z: stone at y -1 and air for five layers
        // above it.
        for (int x = -8; x < 9; x++) {
            for (int z = -8; z < 9; z++) {
                for (int y = -1; y < 5; y++) {
                    l.setBlock(BASE.offset(x, y, z), (y == -1
                            ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
                }
            }
        }
        StrawGolem a = GolemHarvestAudit.golem(p, GolemMaterial.IRON,
                BASE.offset(-2, 0, 2), -1);
        // Each accepted accessory is followed by one that must be refused alongside it: hat then
        // fez, spectacles then visor, bowtie then plating.
        check(give(a, p, 0), "top hat added");
        check(!give(a, p, 3), "fez refused next to top hat");
        check(give(a, p, 1), "spectacles added");
        check(!give(a, p, 5), "visor refused next to spectacles");
        check(give(a, p, 2), "bowtie added");
        check(!give(a, p, 6), "plating refused next to bowtie");
        check(give(a, p, 4) && give(a, p, 7),
                "dart launcher and mace added");
        check(!give(a, p, 7), "duplicate mace refused");
        // Letters follow the order of successful adds (indices 0, 1, 2, 4, 7), so the expected
        // string is HGBRM.
        check(a.decoration().equals("HGBRM"), "decoration string HGBRM=" + a.decoration());
        check(near(a.getAttribute(Attributes.MAX_HEALTH).getBaseValue(), 40), "top hat +5 health");
        // Both speed checks imply the same 0.31 base: 0.31 × 1.1 = 0.341 with the bowtie and 0.31
        // × 0.88 = 0.2728 with plating.
        check(near(a.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue(), 0.341F), "bowtie speed x1.1");
        check(near(a.getAttribute(Attributes.ATTACK_DAMAGE).getBaseValue(), 8), "mace +2 damage");
        // Spectacles give 16 × 1.1 = 17.6.
        check(near(a.range(), 17.6F), "spectacles range 16 -> 17.6");
        check(near(a.getAttribute(Attributes.ARMOR).getBaseValue(), 15), "no armour bonus without visor/plating");

        StrawGolem b = GolemHarvestAudit.golem(p, GolemMaterial.IRON,
                BASE.offset(2, 0, 2), -1);
        give(b, p, 3);
        give(b, p, 5);
        give(b, p, 6);
        check(b.decoration().equals("FVP"), "fez visor plating");
        // The label puts the sum at 15 + 1 + 4 = 20, which is also the cap.
        check(near(b.getAttribute(Attributes.ARMOR).getBaseValue(), 20),
                "visor+plating armour 15+1+4 capped 20");
        check(near(b.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue(), 0.2728F),
                "plating speed x0.88");
        // Zeroing regen and lowering health before one aiStep makes the golem reload its
        // regeneration delay, which the fez must shorten to 82.
        b.regen = 0;
        b.setHealth(10);
        b.aiStep();
        check(b.regen == 82, "fez regeneration delay x0.66 regen=" + b.regen);
        // The zombie has no AI and stands one block away, so doHurtTarget succeeds and the only
        // question is whether a player gets the kill credit.
        Zombie zombie = EntityType.ZOMBIE.create(l);
        zombie.moveTo(b.getX() + 1, b.getY(), b.getZ(), 0, 0);
        zombie.setNoAi(true);
        l.addFreshEntity(zombie);
        check(b.doHurtTarget(zombie) && zombie.getKillCredit() instanceof Player,
                "visor hit counts as player kill credit");
        zombie.discard();

        // A fresh golem is rebuilt from a's item form to prove decorations round-trip through the
        // bell item.
        StrawGolem copy = new StrawGolem(Golemancy.ENTITY.get(), l);
        copy.restoreItem(a.asItem());
        check(copy.decoration().equals("HGBRM"), "decorations survive bell item");

        // The iron placer carries core byte 2 so the infusion output can be checked for keeping
        // it.
        ItemStack placer = new ItemStack(Golemancy.placer(GolemMaterial.IRON).get());
        CompoundTag t = new CompoundTag();
        t.putByte("core", (byte) 2);
        Golemancy.tag(placer, t);
        List<ItemStack> components = List.of(new ItemStack(Items.REDSTONE),
                new ItemStack(Items.GLOWSTONE_DUST), new ItemStack(Items.GUNPOWDER),
                new ItemStack(EssentiaDevices.JAR.get()), new ItemStack(ZombieBrainContent.ITEM.get()));
        InfusionItemRecipes.Recipe r = InfusionItemRecipes.match(components, placer,
                Set.of("ADVANCEDGOLEM"));
        // The advanced recipe must report instability 3 and a 24-vis aspect list.
        check(r != null && r.key().equals("AdvancedGolem")
                && r.instability() == 3 && r.aspects().visSize() == 24,
                "AdvancedGolem infusion matches iron placer");
        ItemStack adv = r.outputStack(placer);
        check(NoteData.tag(adv).contains("advanced")
                        && NoteData.tag(adv).getByte("core") == 2
                        && adv.is(placer.getItem()),
                "advanced output keeps material and core");
        // A straw placer must also match, while an empty research set must yield null.
        check(InfusionItemRecipes.match(components,
                new ItemStack(Golemancy.placer(GolemMaterial.STRAW).get()),
                Set.of("ADVANCEDGOLEM")) != null, "any material accepted");
        check(InfusionItemRecipes.match(components, placer, Set.of()) == null,
                "needs ADVANCEDGOLEM research");

        // The golem is built directly from the advanced placer item; range 16 × 1.2 = 19.2 and
        // speed 0.31 × 1.1 = 0.341.
        StrawGolem c = new StrawGolem(Golemancy.ENTITY.get(), l);
        c.material(GolemMaterial.IRON, true);
        c.home = BASE;
        c.restoreItem(adv);
        check(c.advanced() && near(c.range(), 19.2F) && c.attackSpeed() == 18
                        && near(c.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue(), 0.341F),
                "advanced range +20%, attack 18 ticks, speed x1.1");
        // Two upgrades succeed and the third is refused.
        check(c.installUpgrade(0) && c.installUpgrade(1) && !c.installUpgrade(2),
                "advanced iron golem holds 1+1 upgrades");
        StrawGolem back = new StrawGolem(Golemancy.ENTITY.get(), l);
        back.restoreItem(c.asItem());
        check(back.advanced() && back.upgradeCount() == 2, "advanced flag and extra upgrade survive bell item");

        // Costs are summed per recipe and compared with the vis size, for example TinyHat 8 + 8 =
        // 16 and TinyArmor just 8; index i in keys and costs matches decoration index i.
        int[][] costs = {{8, 8}, {4, 4}, {4, 4}, {4, 4}, {4, 4}, {4, 4}, {8}, {4, 4}};
        String[] keys = {"TinyHat", "TinyGlasses", "TinyBowtie", "TinyFez", "TinyDart",
                "TinyVisor", "TinyArmor", "TinyHammer"};
        for (int i = 0; i < 8; i++) {
            String key = keys[i];
            ArcaneRecipes.Entry e = ArcaneRecipes.entries().stream()
                    .filter(x -> x.key().equals(key)).findFirst().orElse(null);
            // Each arcane entry must output the matching decoration and use the upper-case key as
            // its research.
            check(e != null && e.output().is(Golemancy.decoration(i))
                            && e.research().equals(key.toUpperCase(Locale.ROOT))
                            && e.cost().visSize() == Arrays.stream(costs[i]).sum(),
                    "original arcane " + key);
        }
        for (String key : List.of("CoreUse", "CoreSorting", "CoreFishing")) {
            InfusionItemRecipes.Recipe recipe = InfusionItemRecipes.all().stream()
                    .filter(x -> x.key().equals(key)).findFirst().orElseThrow();
            // Matching a core recipe with its own components, central item and research must
            // return that same instance (==), not just some recipe.
            check(InfusionItemRecipes.match(recipe.componentStacks(),
                    new ItemStack(recipe.central().get()), Set.of(recipe.research())) == recipe
                            && recipe.instability() == 3,
                    "original infusion " + key);
        }
        for (String key : List.of("COREUSE", "CORESORTING", "COREFISHING", "ADVANCEDGOLEM",
                "TINYHAT", "TINYGLASSES", "TINYBOWTIE", "TINYFEZ", "TINYDART", "TINYVISOR",
                "TINYARMOR", "TINYHAMMER")) {
            // Every research key used above must have a book icon.
            check(BasicsBookRecipes.researchIcon(key) != null, "research icon " + key);
        }

        // The hotbar is stocked for the inventory screenshot, with the advanced placer selected in
        // slot 8.
        for (int i = 0; i < 8; i++) {
            p.getInventory().setItem(i, new ItemStack(Golemancy.decoration(i)));
        }
        p.getInventory().setItem(8, adv);
        p.getInventory().selected = 8;
        p.containerMenu.broadcastChanges();
        // Four floating, unpickable items sit 0.8 blocks apart: decorations 0, 2 and 4, then a
        // sorting core, for the item screenshot.
        for (int i = 0; i < 4; i++) {
            ItemEntity drop = new ItemEntity(l, BASE.getX() - 1.2 + i * 0.8,
                    BASE.getY() + 1, BASE.getZ() - 1,
                    new ItemStack(i == 3 ? Golemancy.SORTING.get()
                            : Golemancy.decoration(i * 2)));
            drop.setDeltaMovement(Vec3.ZERO); drop.setNoGravity(true);
            drop.setNeverPickUp(); l.addFreshEntity(drop);
        }
        // The dart golem and the husk share a row about eight blocks apart on x, which is the
        // distance the dart check's message reports.
        shooter = GolemHarvestAudit.golem(p, GolemMaterial.IRON,
                BASE.offset(-6, 0, 6), 4);
        // give only reports a refused accessory through its return value, so the dart launcher is
        // given without checking it.
        give(shooter, p, 4);
        husk = EntityType.HUSK.create(l);
        husk.moveTo(BASE.getX() + 2.5, BASE.getY(), BASE.getZ() + 6.5, 90, 0);
        husk.setNoAi(true);
        husk.setPersistenceRequired();
        l.addFreshEntity(husk);
        display = GolemHarvestAudit.golem(p, GolemMaterial.CLAY, BASE.offset(0, 0, 2), 2);
        // The display golem is made advanced through entity data, then given spectacles, bowtie
        // and mace and turned to face the camera.
        display.getEntityData().set(StrawGolem.ADVANCED, true);
        give(display, p, 1);
        give(display, p, 2);
        give(display, p, 7);
        display.setNoAi(true);
        display.setYRot(180);
        display.yBodyRot = 180;
        display.yHeadRot = 180;
        // give puts each stack into the selected slot, which replaced the placer in slot 8, so the
        // hotbar is cleared and restocked.
        p.getInventory().clearContent();
        for (int i = 0; i < 8; i++) {
            p.getInventory().setItem(i, new ItemStack(Golemancy.decoration(i)));
        }
        p.getInventory().setItem(8, adv);
        p.containerMenu.broadcastChanges();
        done = true;
    }

    @SubscribeEvent
    static void join(EntityJoinLevelEvent e) {
        // Counts only darts spawned on the server by the audit's shooter golem.
        if (!Boolean.getBoolean("tc4modern.golemAccessoryAuditOnly")
                || e.getLevel().isClientSide
                || !(e.getEntity() instanceof GolemDart d) || d.getOwner() != shooter) return;
        darts++;
        // A dart must not be pickable and must carry 40% of the shooter's melee damage.
        check(d.pickup == AbstractArrow.Pickup.DISALLOWED
                        && near(d.getBaseDamage(), shooter.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.4),
                "dart unpickable, damage 40% of melee " + d.getBaseDamage());
    }

    @SubscribeEvent
    static void hurt(LivingDamageEvent.Post e) {
        // Counts only hits on the audit's husk made directly by a GolemDart whose causing entity
        // is the shooter.
        if (!Boolean.getBoolean("tc4modern.golemAccessoryAuditOnly")
                || e.getEntity() != husk
                || !(e.getSource().getDirectEntity() instanceof GolemDart)
                || e.getSource().getEntity() != shooter) return;
        dartHits++;
        // The amount after damage reduction is kept, and the later check needs it above zero.
        dartDamage = e.getNewDamage();
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.golemAccessoryAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        // Nothing runs, and ticks does not advance, until a client player exists.
        if (mc.player == null) return;
        ticks++;
        // A player who is dead when the world loads is respawned before setup teleports them.
        if (ticks == 10 && mc.player.isDeadOrDying()) mc.player.respawn();
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        // Setup changes the world, so it is queued onto the server thread; the player is looked up
        // there by UUID.
        if (ticks == 40) server.execute(() -> setup(server.getPlayerList().getPlayer(id)));
        if (ticks == 120) {
            check(done, "server accessory checks finished");
            ArrayList<Item> items = new ArrayList<>();
            for (int i = 0; i < 8; i++) items.add(Golemancy.decoration(i));
            items.addAll(List.of(Golemancy.USE.get(), Golemancy.SORTING.get(), Golemancy.FISHING.get()));
            for (Item item : items) {
                BakedModel model = mc.getItemRenderer().getModel(
                        new ItemStack(item), mc.level, mc.player, 0);
                // Each item model must be neither the missing model nor a 3D GUI model.
                check(model != mc.getModelManager().getMissingModel() && !model.isGui3d(),
                        "flat item model " + item);
                for (ItemDisplayContext context : List.of(ItemDisplayContext.GUI,
                        ItemDisplayContext.GROUND, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                        ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)) {
                    Vector3f scale = model.getTransforms().getTransform(context).scale;
                    // The display transforms must not scale the item above 1 on any axis in the
                    // GUI, ground or right-hand views.
                    check(scale.x <= 1 && scale.y <= 1 && scale.z <= 1,
                            "bounded scale " + item + " " + context);
                }
            }
            // Slot 8 holds the client copy of the advanced placer restocked at the end of setup.
            ItemStack adv = mc.player.getInventory().getItem(8);
            ItemStack plain = new ItemStack(Golemancy.placer(GolemMaterial.IRON).get());
            check(mc.getItemRenderer().getModel(adv, mc.level, mc.player, 0)
                    != mc.getItemRenderer().getModel(plain, mc.level, mc.player, 0),
                    "advanced placer uses overlay model");
            LiquidDeathAudit.shot(mc, "golem-accessories-items.png");
        }
        // Opens the inventory screen 15 ticks before its screenshot.
        if (ticks == 130) mc.setScreen(new InventoryScreen(mc.player));
        if (ticks == 145) {
            LiquidDeathAudit.shot(mc, "golem-accessories-inventory.png");
            mc.setScreen(null);
            // The player is moved close to the display golem for the close-up.
            server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                p.connection.teleport(BASE.getX() + 0.5, BASE.getY() + 0.3, BASE.getZ() + 0.4, 0, 12);
            });
        }
        if (ticks == 175) {
            // The accessory model-part count must be above zero by now, before the close-up is
            // saved.
            check(GolemClient.Model.accessoryParts > 0,
                    "accessory model parts rendered " + GolemClient.Model.accessoryParts);
            LiquidDeathAudit.shot(mc, "golem-accessories-closeup.png");
            server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                p.connection.teleport(BASE.getX() - 3.2, BASE.getY() + 0.6, BASE.getZ() + 0.6, -50, 12);
            });
        }
        if (ticks == 200) LiquidDeathAudit.shot(mc, "golem-accessories-side.png");
        if (ticks == 205) {
            server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                p.connection.teleport(BASE.getX() - 1.8, BASE.getY() + 1.2, BASE.getZ() + 1.5, 0, 18);
            });
        }
        // Between ticks 206 and 499, polls every fifth tick for a rendered dart and a recorded
        // husk hit.
        if (ticks > 205 && ticks < 500 && GolemClient.DartRenderer.rendered > 0
                && dartHits > 0 && ticks % 5 == 0) {
            LiquidDeathAudit.shot(mc, "golem-accessories-dart.png");
            check(darts >= 1 && dartHits >= 1 && dartDamage > 0,
                    "guard golem with dart launcher hit husk 8 blocks away darts=" + darts
                            + " hits=" + dartHits + " dmg=" + dartDamage);
            // Jumping to 500 skips the timeout check at 499.
            ticks = 500;
        }
        if (ticks == 499) {
            // Reached only when no hit was seen in time; it always fails and reports the counters.
            check(false, "no dart hit within timeout darts=" + darts + " hits=" + dartHits
                    + " rendered=" + GolemClient.DartRenderer.rendered);
        }
        if (ticks == 510) {
            // The shooter and husk are discarded on the server thread before the client stops.
            server.execute(() -> {
                shooter.discard();
                husk.discard();
            });
            System.out.println("TC4_ACCESSORY ALL PASS");
            mc.stop();
        }
    }
}
