/*
 * Runs a scripted check of golems, golem cores, the bell and the hungry chest inside a
 * single-player world, but only when the boolean system property tc4modern.golemAuditOnly is set.
 * The client tick handler counts ticks and, at fixed ticks, hands work to the integrated server
 * thread through server.execute: setup builds the arena and opens the filter menu, start drops
 * item entities for the gather golem, and finish checks gathering and then calls expansion. Static
 * fields carry state between these server tasks and the later client-side checks. Every check
 * either prints a PASS line or throws IllegalStateException, and the run ends with minecraft.stop
 * after the last check. observe records the largest stack ever carried by a server-side straw
 * golem.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.items.IItemHandler;

import thaumcraft.api.crafting.CrucibleRecipe;

/**
 * Registered only on the client distribution, and both handlers return at once unless the system
 * property is true, so normal play is unaffected.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class GolemAudit {
    /**
     * Anchor of the arena; setup clears x -20..20, z -6..6 and y -1..4 around it, and the gather
     * golem's home chest sits exactly here.
     */
    static final BlockPos BASE = new BlockPos(90, 121, -90);
    /**
     * golem is placed in setup and replaced in finish by the one respawned from the bell placer;
     * fillGolem is assigned at the end of expansion and reopened through its menu at tick 680.
     */
    static StrawGolem golem, fillGolem;
    /**
     * ticks counts only client ticks that have a player; maxCarried is raised by observe and read
     * in finish.
     */
    static int ticks, maxCarried;
    /**
     * Written on the server thread and read by the client tick handler, hence volatile.
     */
    static volatile boolean ready, menuReady, done;
    /**
     * Kept so finish can confirm that both entities are still alive with their counts unchanged,
     * meaning the golem left them alone.
     */
    static ItemEntity reject, outside;
    /**
     * BASE offset by (4, 0, -3), i.e. (94, 121, -93); start places the hungry chest here and later
     * steps read it back.
     */
    static final BlockPos HUNGRY = BASE.offset(4, 0, -3);

    /**
     * A failed check throws instead of returning, so no later step runs; the fixed prefix lets log
     * scanning find each result.
     */
    static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("TC4_GOLEM FAIL " + message);
        System.out.println("TC4_GOLEM PASS " + message);
    }

    /**
     * Builds a main-hand use context aimed at the centre of pos on the given face, with the
     * player's current hand stack, for calling placer items directly.
     */
    static UseOnContext context(ServerPlayer player, BlockPos pos, Direction side) {
        return new UseOnContext(player.level(), player, InteractionHand.MAIN_HAND, player.getMainHandItem(), new BlockHitResult(Vec3.atCenterOf(pos), side, pos, false));
    }

    /**
     * Adds up the counts of every slot holding item, so slots of 64 and 2 give 66; hungry chest
     * tiles are passed here too, so they must be ChestBlockEntity instances.
     */
    static int count(ChestBlockEntity chest, Item item) {
        int total = 0;
        for (int i = 0; i < chest.getContainerSize(); i++) if (chest.getItem(i).is(item)) total += chest.getItem(i).getCount();
        return total;
    }

    /**
     * Runs on the server thread at tick 40: resets the player, rebuilds the arena, checks recipes,
     * places and equips the gather golem and opens its filter menu; ready is set only after every
     * check here passes.
     */
    static void setup(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // The player is put in survival with an empty inventory and no chest item or hover state,
        // so placer consumption and hand contents can be measured exactly.
        player.removeAllEffects();
        player.setHealth(player.getMaxHealth());
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        HoverHarness.STATES.remove(player);
        player.getAbilities().flying = false;
        player.onUpdateAbilities();
        // Mob spawning is turned off so no mobs enter the arena during the run.
        level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, level.getServer());
        level.setDayTime(6000L);
        // Every non-player entity within 25 blocks is removed before the blocks are rebuilt.
        for (Entity e : level.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(25))) if (!(e instanceof Player)) e.discard();
        // Lays a stone floor at y-1 and air from y 0 to 4 over a 41 by 13 area; flag 3 updates
        // neighbours and notifies clients.
        for (int x=-20;x<=20;x++) for (int z=-6;z<=6;z++) for (int y=-1;y<=4;y++) level.setBlock(BASE.offset(x,y,z), y == -1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
        // Puts glowstone every third block from -6 to 6 on both axes, which gives 25 lights set
        // into the floor.
        for (int x=-6;x<=6;x+=3) for (int z=-6;z<=6;z+=3) level.setBlock(BASE.offset(x,-1,z), Blocks.GLOWSTONE.defaultBlockState(), 3);
        // A second sweep removes any item entities that exist after the rebuild.
        level.getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(25)).forEach(Entity::discard);
        level.setBlock(BASE, Blocks.CHEST.defaultBlockState(), 3);
        // The player stands at BASE + (5, 0, -5), facing yaw 40 and pitch 12, looking at the
        // arena.
        player.connection.teleport(BASE.getX() + 5, BASE.getY(), BASE.getZ() - 5, 40, 12);
        // Both crucible recipes must exist, with vis totals of 12 for GolemStraw and 10 for
        // CoreGather.
        for (String key : List.of("GolemStraw", "CoreGather")) {
            CrucibleRecipe recipe = CrucibleRecipes.byKey().get(key);
            check(recipe != null && recipe.aspects.visSize() == (key.equals("GolemStraw") ? 12 : 10), "original crucible recipe " + key);
        }
        for (String key : List.of("GolemBell", "CoreBlank")) {
            // orElseThrow ends the run if the arcane recipe key is absent.
            ArcaneRecipes.Entry recipe = ArcaneRecipes.entries().stream().filter(entry -> entry.key().equals(key)).findFirst().orElseThrow();
            ArrayList<ItemStack> grid = new ArrayList<>();
            // The grid is built from the first accepted item of each ingredient, so the recipe
            // must match with its research granted and fail with an empty research set.
            for (var ingredient : recipe.ingredients()) grid.add(ingredient.isEmpty() ? ItemStack.EMPTY : ingredient.getItems()[0].copy());
            check(recipe.matches(grid, Set.of(recipe.research())) && !recipe.matches(grid, Set.of()), "arcane recipe and research gate " + key);
        }
        // The straw placer is used on the EAST face of the chest; the action must be consumed and
        // the single-item stack must leave the hand empty.
        player.getInventory().setItem(0, new ItemStack(Golemancy.STRAW.get()));
        player.getInventory().selected = 0;
        check(player.getMainHandItem().onItemUseFirst(context(player, BASE, Direction.EAST)).consumesAction()
                && player.getMainHandItem().isEmpty(), "survival placer spawns and consumes exactly one");
        // getFirst throws if no golem exists within 3 blocks, which is what ends the run if
        // placement spawned nothing.
        golem = level.getEntitiesOfClass(StrawGolem.class, new AABB(BASE).inflate(3)).getFirst();
        golem.setCustomName(Component.literal("Gather audit"));
        // Core -1 means no core is installed; home is the block on the clicked side (BASE.east())
        // with face EAST, and max health is 10.
        check(golem.core() == -1 && golem.home.equals(BASE.east()) && golem.homeFace == Direction.EAST
                && golem.getMaxHealth() == 10f, "original idle straw stats and side home");

        // With a stack of two cores, a successful install must set core 2 and leave exactly one in
        // hand.
        player.getInventory().setItem(0, new ItemStack(Golemancy.GATHER.get(), 2));
        check(golem.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction() && golem.core() == 2
                && player.getMainHandItem().getCount() == 1, "install gather core consumes one");
        // Interacting with an empty hand must open a GolemMenu on the server and pause the golem.
        player.getInventory().setItem(0, ItemStack.EMPTY);
        golem.mobInteract(player, InteractionHand.MAIN_HAND);
        check(player.containerMenu instanceof GolemMenu && golem.paused, "actual interaction opens and pauses filter menu");
        ready = true;
    }

    /**
     * Runs at tick 125, after the client clicks at tick 100; slot 1 must still hold all 6
     * cobblestone, so the filter slot takes a copy and never the real stack.
     */
    static void start(ServerPlayer player) {
        check(golem.filters.getItem(0).is(Items.COBBLESTONE) && player.getInventory().getItem(1).getCount() == 6,
                "ghost filter copies one without consuming real source stack");
        // Closing the menu on the server must clear paused, since the golem works only after this.
        player.closeContainer();
        check(!golem.paused, "closing filter menu resumes work");
        ServerLevel level = player.serverLevel();

        // A hungry chest with a stack falling onto it, plus matching, non-matching
        // and out-of-range item entities for the gather golem.
        player.getInventory().setItem(1, ItemStack.EMPTY);
        level.setBlock(HUNGRY, HungryChest.BLOCK.get().defaultBlockState(), 3);
        // Nine emeralds are spawned 1.5 blocks above the hungry chest with no velocity, so they
        // fall straight onto it; expansion expects all 9 inside.
        ItemEntity hungry = new ItemEntity(level, HUNGRY.getX() + 0.5, HUNGRY.getY() + 1.5, HUNGRY.getZ() + 0.5, new ItemStack(Items.EMERALD, 9));
        hungry.setDeltaMovement(Vec3.ZERO);
        level.addFreshEntity(hungry);
        // Four cobblestone near BASE + (4.78, 0, 0.95) match the filter; finish expects exactly 4
        // in the home chest.
        ItemEntity accepted = new ItemEntity(level, BASE.getX() + 4.78, BASE.getY(), BASE.getZ() + 0.95, new ItemStack(Items.COBBLESTONE, 4));
        accepted.setDeltaMovement(Vec3.ZERO);
        // With no pickup delay, the golem can take the items at once.
        accepted.setNoPickUpDelay();
        level.addFreshEntity(accepted);
        // Diamonds do not match the cobblestone filter and must be left on the floor.
        reject = new ItemEntity(level, BASE.getX() + 3.5, BASE.getY(), BASE.getZ() + 1.5, new ItemStack(Items.DIAMOND, 2));
        reject.setNoPickUpDelay();
        level.addFreshEntity(reject);
        // At x + 19.5 this stack is still inside the cleared area (which reaches 20) but is meant
        // to lie beyond the golem's gather range.
        outside = new ItemEntity(level, BASE.getX() + 19.5, BASE.getY(), BASE.getZ() + 0.5, new ItemStack(Items.COBBLESTONE, 2));
        outside.setNoPickUpDelay();
        level.addFreshEntity(outside);
        // Checked at tick 220 along with the rendered model.
        menuReady = true;
    }

    /**
     * Runs at tick 600, giving the golem about 475 ticks to gather; it logs every nearby item and
     * the golem state before checking.
     */
    static void finish(ServerPlayer player) {
        for (ItemEntity item : player.level().getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(25))) {
            System.out.println("TC4_GOLEM item " + item.getItem() + " at " + item.position() + " delay " + item.hasPickUpDelay());
        }
        ServerLevel level = player.serverLevel();
        System.out.println("TC4_GOLEM final chest=" + count((ChestBlockEntity) level.getBlockEntity(BASE), Items.COBBLESTONE)
                + " pos=" + golem.position() + " carried=" + golem.carried() + " paused=" + golem.paused
                + " home=" + golem.home + " cap=" + level.getCapability(Capabilities.ItemHandler.BLOCK, BASE, Direction.EAST));
        // Four items at a carry limit of one need at least four round trips to the chest.
        check(count((ChestBlockEntity) level.getBlockEntity(BASE), Items.COBBLESTONE) == 4,
                "natural navigation gathers four items into chest on original attachment face");
        // maxCarried has been tracked since the first tick, and only the gather golem existed in
        // the world until now.
        check(maxCarried == 1, "straw carry limit exactly one");
        check(reject.isAlive() && reject.getItem().getCount() == 2 && outside.isAlive()
                && outside.getItem().getCount() == 2, "filter rejects diamonds and range excludes distant cobblestone");

        // The apple is set as the carried stack just before saving, so the reload must restore a
        // carried item as well as core, home, face and filter.
        CompoundTag persistent = new CompoundTag();
        golem.carried(new ItemStack(Items.APPLE));
        golem.addAdditionalSaveData(persistent);
        StrawGolem roundtrip = new StrawGolem(Golemancy.ENTITY.get(), level);
        roundtrip.readAdditionalSaveData(persistent);
        check(roundtrip.core() == 2 && roundtrip.home.equals(golem.home) && roundtrip.homeFace == Direction.EAST
                && roundtrip.filters.getItem(0).is(Items.COBBLESTONE) && roundtrip.carried().is(Items.APPLE), "entity save/load preserves home/core/filter/carried stack");

        // A marker tag holds the block position as a long and side byte 1; the bell reset must
        // then clear it.
        CompoundTag marker = new CompoundTag();
        marker.putLong("pos", BASE.asLong());
        marker.putByte("side", (byte) 1);
        golem.markers.add(marker);
        player.getInventory().setItem(0, new ItemStack(Golemancy.BELL.get()));
        player.getInventory().selected = 0;
        Golemancy.Bell bell = (Golemancy.Bell) Golemancy.BELL.get();
        // Right-clicking the golem with the bell must consume the action, binding it for the reset
        // that follows.
        check(bell.interactLivingEntity(player.getMainHandItem(), player, golem, InteractionHand.MAIN_HAND).consumesAction(), "bell binds selected golem");
        Golemancy.Bell.reset(player);
        check(golem.markers.isEmpty(), "original F action clears markers");
        // A left-click must return true and remove the golem, dropping its placer and carried
        // items.
        check(bell.onLeftClickEntity(player.getMainHandItem(), player, golem) && !golem.isAlive(), "left-click bell retrieves golem");
        // Drops are gathered within 2 blocks of the golem's last position; the straw placer stack
        // is copied for reuse.
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(golem.blockPosition()).inflate(2));
        ItemStack returned = drops.stream().filter(drop -> drop.getItem().is(Golemancy.STRAW.get())).findFirst().orElseThrow().getItem().copy();
        // The apple counts from every drop nearby must add up to exactly 1, so the carried item is
        // never dropped twice.
        check(drops.stream().filter(drop -> drop.getItem().is(Items.APPLE)).mapToInt(drop -> drop.getItem().getCount()).sum() == 1,
                "retrieval drops carried item exactly once");

        // Placing the returned placer must respawn a golem with core 2, the cobblestone filter and
        // the custom name, so that data travels on the placer stack.
        player.getInventory().setItem(0, returned);
        returned.onItemUseFirst(context(player, BASE, Direction.EAST));
        golem = level.getEntitiesOfClass(StrawGolem.class, new AABB(BASE).inflate(4)).getFirst();
        check(golem.core() == 2 && golem.filters.getItem(0).is(Items.COBBLESTONE)
                && golem.getCustomName().getString().equals("Gather audit"), "bell placer roundtrip preserves core/filter/name");
        player.getInventory().setItem(0, new ItemStack(Golemancy.BELL.get()));
        // Sneaking is switched on only for this left-click and then off again, so later
        // interactions behave normally.
        player.setShiftKeyDown(true);
        bell.onLeftClickEntity(player.getMainHandItem(), player, golem);
        player.setShiftKeyDown(false);
        // A sneak retrieval must remove the golem and drop the gather core as a separate item.
        check(!golem.isAlive() && level.getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(4)).stream()
                .anyMatch(drop -> drop.getItem().is(Golemancy.GATHER.get())), "sneak bell separates gather core");

        // done is set only after expansion passes, and it is checked at tick 760.
        expansion(player);
        done = true;
    }

    /**
     * Server-side checks for the hungry chest, material stats and saves, the fill and empty cores,
     * entropy matching and the redstone fetter; it leaves one fill golem and one display golem per
     * material in the world.
     */
    static void expansion(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // home is BASE + (0, 0, 4) and source is 3 blocks east of it; both become ordinary chests.
        BlockPos home = BASE.offset(0, 0, 4), source = home.east(3);
        level.setBlock(home, Blocks.CHEST.defaultBlockState(), 3);
        level.setBlock(source, Blocks.CHEST.defaultBlockState(), 3);
        // This cast fails unless start placed the hungry chest block at HUNGRY.
        HungryChest.Tile hungryChest = (HungryChest.Tile) level.getBlockEntity(HUNGRY);
        check(count(hungryChest, Items.EMERALD) == 9, "hungry chest naturally eats falling stack");
        check(hungryChest.getContainerSize() == 27, "hungry chest original 27 slots");
        ArcaneRecipes.Entry hungryRecipe = ArcaneRecipes.entries().stream().filter(entry -> entry.key().equals("HungryChest")).findFirst().orElseThrow();
        List<ItemStack> hungryGrid = hungryRecipe.ingredients().stream().map(ingredient -> ingredient.isEmpty() ? ItemStack.EMPTY : ingredient.getItems()[0].copy()).toList();
        // The grid is built as in setup, and research key HUNGRYCHEST must gate it.
        check(hungryRecipe.matches(hungryGrid, Set.of("HUNGRYCHEST")) && !hungryRecipe.matches(hungryGrid, Set.of()), "hungry chest original arcane recipe gated");

        // 26 full slots plus 62 make 1726, leaving room for 2; inserting 5 emeralds must take 2
        // (total 1728, i.e. 27 × 64) and leave 3 on the entity.
        for (int i = 0; i < 27; i++) hungryChest.setItem(i, new ItemStack(Items.EMERALD, 64));
        hungryChest.setItem(0, new ItemStack(Items.EMERALD, 62));
        ItemEntity left = new ItemEntity(level, HUNGRY.getX() + 0.5, HUNGRY.getY() + 0.5, HUNGRY.getZ() + 0.5, new ItemStack(Items.EMERALD, 5));
        ((HungryChest) HungryChest.BLOCK.get()).entityInside(hungryChest.getBlockState(), level, HUNGRY, left);
        check(left.isAlive() && left.getItem().getCount() == 3 && count(hungryChest, Items.EMERALD) == 1728, "hungry chest partial insertion preserves leftovers");
        ((HungryChest) HungryChest.BLOCK.get()).entityInside(hungryChest.getBlockState(), level, HUNGRY, left);
        check(left.getItem().getCount() == 3, "full hungry chest preserves dropped items");
        // The item handler capability asked from the top face must expose all 27 slots.
        IItemHandler hungryHandler = level.getCapability(Capabilities.ItemHandler.BLOCK, HUNGRY, Direction.UP);
        check(hungryHandler != null && hungryHandler.getSlots() == 27, "hungry chest automation capability");
        // A full save loaded into a fresh tile at the same position must restore all 1728
        // emeralds.
        CompoundTag hungrySave = hungryChest.saveWithFullMetadata(level.registryAccess());
        HungryChest.Tile loadedHungry = new HungryChest.Tile(HUNGRY, hungryChest.getBlockState());
        loadedHungry.loadWithComponents(hungrySave, level.registryAccess());
        check(count(loadedHungry, Items.EMERALD) == 1728, "hungry chest contents survive save/load");

        ChestBlockEntity homeChest = (ChestBlockEntity) level.getBlockEntity(home), sourceChest = (ChestBlockEntity) level.getBlockEntity(source);

        // Every material must have its stats and persist material, core, filters
        // and amount; the placer item must match the material.
        for (GolemMaterial material : GolemMaterial.values()) {
            // Each material must give its health, armor, carry limit and fire immunity, and must
            // save and reload with core, filter amount 12 and fillAny intact; the placer item must
            // match the material.
            StrawGolem made = new StrawGolem(Golemancy.ENTITY.get(), level);
            made.material(material, true);
            check(made.getMaxHealth() == material.health && made.getAttributeValue(Attributes.ARMOR) == material.armor
                    && made.carryLimit() == material.carry && made.fireImmune() == material.fireResist, "material stats " + material);
            made.getEntityData().set(StrawGolem.CORE, (byte) 0);
            // The stack count in a filter slot is the requested amount, here 12.
            made.filters.setItem(0, new ItemStack(Items.COBBLESTONE, 12));
            made.fillAny = true;
            CompoundTag save = new CompoundTag();
            made.addAdditionalSaveData(save);
            StrawGolem loaded = new StrawGolem(Golemancy.ENTITY.get(), level);
            loaded.readAdditionalSaveData(save);
            check(loaded.material() == material && loaded.filters.getItem(0).getCount() == 12 && loaded.fillAny
                    && loaded.asItem().is(Golemancy.placer(material).get()), "material/filter/amount save roundtrip " + material);
        }

        // Fill: the missing amount is extracted from a marked container and inserted
        // into the home on top of the chest; empty then carries it back.
        StrawGolem iron = new StrawGolem(Golemancy.ENTITY.get(), level);
        iron.material(GolemMaterial.IRON, true);
        // The home is the block above the home chest, with face UP, as setup's home was the block
        // east of its chest with face EAST.
        iron.home = home.above();
        iron.homeFace = Direction.UP;
        iron.getEntityData().set(StrawGolem.CORE, (byte) 0);
        iron.filters.setItem(0, new ItemStack(Items.COBBLESTONE, 12));
        // The marker points at the source chest with the UP face, stored as its 3D data value.
        CompoundTag marked = new CompoundTag();
        marked.putLong("pos", source.asLong());
        marked.putByte("side", (byte) Direction.UP.get3DDataValue());
        iron.markers.add(marked);
        sourceChest.setItem(0, new ItemStack(Items.COBBLESTONE, 40));
        homeChest.setItem(0, new ItemStack(Items.COBBLESTONE, 5));
        GolemInventoryGoal job = new GolemInventoryGoal(iron);
        // moveTo puts the golem straight at each container, so one goal tick does the transfer
        // without any navigation.
        iron.moveTo(source.getX() + 0.5, source.getY() + 1, source.getZ() + 0.5, 0, 0);
        job.tick();
        // The home holds 5 of the 12 wanted, so 7 are taken and the source drops from 40 to 33.
        check(iron.carried().getCount() == 7 && sourceChest.getItem(0).getCount() == 33, "fill extracts exact missing amount");
        iron.moveTo(home.getX() + 0.5, home.getY() + 1, home.getZ() + 0.5, 0, 0);
        job.tick();
        // 5 already in place plus 7 delivered gives 12, with nothing left carried.
        check(count(homeChest, Items.COBBLESTONE) == 12 && iron.carried().isEmpty(), "fill inserts into home");
        // With fillAny the amount is ignored and the golem takes up to its carry limit, which is
        // 32 for iron.
        iron.fillAny = true;
        iron.moveTo(source.getX() + 0.5, source.getY() + 1, source.getZ() + 0.5, 0, 0);
        job.tick();
        check(iron.carried().getCount() == 32, "any amount fills material carry capacity");
        iron.carried(ItemStack.EMPTY);
        // Core 1 reverses the trip: the carried stack is cleared and the golem takes the matching
        // stack from the home.
        iron.getEntityData().set(StrawGolem.CORE, (byte) 1);
        iron.moveTo(home.getX() + 0.5, home.getY() + 1, home.getZ() + 0.5, 0, 0);
        job.tick();
        // All 12 cobblestone in the home are picked up, leaving it empty.
        check(iron.carried().getCount() == 12 && count(homeChest, Items.COBBLESTONE) == 0, "empty extracts matching home stack");
        iron.moveTo(source.getX() + 0.5, source.getY() + 1, source.getZ() + 0.5, 0, 0);
        job.tick();
        // The source held 33 - 32 = 1, and 1 + 12 delivered gives 13.
        check(count(sourceChest, Items.COBBLESTONE) == 13 && iron.carried().isEmpty(), "empty delivers to marked container");

        // Entropy fill: an oak-plank filter on the second page accepts equivalent
        // planks, and equivalent home stock reduces the requested amount.
        StrawGolem fuzzy = new StrawGolem(Golemancy.ENTITY.get(), level);
        fuzzy.material(GolemMaterial.TALLOW, true);
        fuzzy.home = home.above();
        fuzzy.homeFace = Direction.UP;
        fuzzy.getEntityData().set(StrawGolem.CORE, (byte) 0);
        // Upgrades 3 and 5 must both install on a tallow golem.
        check(fuzzy.installUpgrade(3) && fuzzy.installUpgrade(5), "fire plus entropy fit two material slots");
        // Slot 11 holds an oak-plank filter asking for 7.
        fuzzy.filters.setItem(11, new ItemStack(Items.OAK_PLANKS, 7));
        fuzzy.markers.add(marked.copy());
        homeChest.clearContent();
        sourceChest.clearContent();
        homeChest.setItem(0, new ItemStack(Items.BIRCH_PLANKS, 2));
        sourceChest.setItem(0, new ItemStack(Items.BIRCH_PLANKS, 20));
        GolemInventoryGoal fuzzyJob = new GolemInventoryGoal(fuzzy);
        fuzzy.moveTo(source.getX() + 0.5, source.getY() + 1, source.getZ() + 0.5, 0, 0);
        fuzzyJob.tick();
        // 2 birch planks at home count toward the 7 wanted, so 5 are taken and the source drops
        // from 20 to 15.
        check(fuzzy.carried().is(Items.BIRCH_PLANKS) && fuzzy.carried().getCount() == 5
                && sourceChest.getItem(0).getCount() == 15, "entropy fill uses second page and counts equivalent home stock");
        fuzzy.moveTo(home.getX() + 0.5, home.getY() + 1, home.getZ() + 0.5, 0, 0);
        fuzzyJob.tick();
        // 2 + 5 makes 7 birch planks, with nothing carried, so no extra items are created.
        check(count(homeChest, Items.BIRCH_PLANKS) == 7 && fuzzy.carried().isEmpty(), "entropy fill delivers real equivalent items without duplication");

        // Redstone fetter: unpowered allows work; adjacent real redstone block
        // emits power and stops the same entity until removed.
        level.setBlock(home, GolemFetter.BLOCK.get().defaultBlockState(), 3);
        iron.moveTo(home.getX() + 0.5, home.getY() + 1, home.getZ() + 0.5, 0, 0);
        check(iron.working(), "unpowered fetter allows work");
        // A redstone block to the north powers the fetter, and removing it must let work resume.
        level.setBlock(home.north(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        check(!iron.working(), "real redstone powers fetter and stops work");
        level.removeBlock(home.north(), false);
        check(iron.working(), "removing redstone resumes work");

        // Leave the fill golem and one golem per material in the world for the screenshots.
        fillGolem = iron;
        iron.getEntityData().set(StrawGolem.CORE, (byte) 0);
        iron.fillAny = false;
        iron.filters.setItem(0, new ItemStack(Items.COBBLESTONE, 12));
        level.addFreshEntity(iron);
        for (GolemMaterial material : GolemMaterial.values()) {
            StrawGolem display = new StrawGolem(Golemancy.ENTITY.get(), level);
            display.material(material, true);
            // Display golems stand in a row 1.5 blocks apart, starting at x - 4 with z + 3, facing
            // yaw 180.
            display.moveTo(BASE.getX() - 4 + material.ordinal() * 1.5, BASE.getY(), BASE.getZ() + 3, 180, 0);
            level.addFreshEntity(display);
        }
    }

    @SubscribeEvent
    static void observe(EntityTickEvent.Post event) {
        // Only server-side straw golems are counted; the client copies are skipped.
        if (Boolean.getBoolean("tc4modern.golemAuditOnly") && event.getEntity() instanceof StrawGolem golem && !golem.level().isClientSide)
            maxCarried = Math.max(maxCarried, golem.carried().getCount());
    }

    /**
     * Drives the whole run by client tick count, with one action per scheduled tick; each server
     * task looks up the player by UUID inside server.execute.
     */
    @SubscribeEvent static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.golemAuditOnly")) return;
        Minecraft minecraft = Minecraft.getInstance();
        // ticks advances only once a player exists, so the schedule starts from the first tick
        // that has one.
        if (minecraft.player == null) return;
        IntegratedServer server = minecraft.getSingleplayerServer();
        UUID id = minecraft.player.getUUID();
        ticks++;
        // If the player loaded in dead, it respawns at tick 10, long before setup.
        if (ticks == 10 && minecraft.player.isDeadOrDying()) minecraft.player.respawn();
        if (ticks == 40) server.execute(() -> setup(server.getPlayerList().getPlayer(id)));
        if (ticks == 80) {
            // Forty ticks after setup, the client must be showing the golem filter screen.
            check(ready && minecraft.screen instanceof GolemClient.Screen, "client receives original golem filter GUI");
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                // Six cobblestone go into slot 1 and are broadcast, so the client menu has them
                // before the clicks at tick 100.
                player.getInventory().setItem(1, new ItemStack(Items.COBBLESTONE, 6));
                player.containerMenu.broadcastChanges();
            });
        }
        if (ticks == 100) {
            var menu = minecraft.player.containerMenu;
            // Picks up the stack in menu slot 34, clicks filter slot 0, then puts the stack back
            // in slot 34; start then checks that the filter holds cobblestone and slot 1 still
            // holds 6.
            minecraft.gameMode.handleInventoryMouseClick(menu.containerId, 34, 0, ClickType.PICKUP, minecraft.player);
            minecraft.gameMode.handleInventoryMouseClick(menu.containerId, 0, 0, ClickType.PICKUP, minecraft.player);
            minecraft.gameMode.handleInventoryMouseClick(menu.containerId, 34, 0, ClickType.PICKUP, minecraft.player);
        }
        if (ticks == 115) LiquidDeathAudit.shot(minecraft, "golem-filter.png");
        if (ticks == 125) server.execute(() -> start(server.getPlayerList().getPlayer(id)));
        if (ticks == 140) {
            // start has already closed the menu on the server, so the client screen and container
            // are closed here as well.
            minecraft.setScreen(null);
            minecraft.player.closeContainer();
        }
        // Logs progress at ticks 200, 300, 400 and so on, reading golem on the server thread.
        if (ticks > 150 && ticks % 100 == 0) server.execute(() -> System.out.println("TC4_GOLEM progress chest=" + count((ChestBlockEntity) golem.level().getBlockEntity(BASE), Items.COBBLESTONE)
                + " pos=" + golem.position() + " carried=" + golem.carried() + " paused=" + golem.paused
                + " nav=" + golem.getNavigation().isDone()));
        if (ticks == 220) {
            // The golem model must have rendered at least once, and start must have finished.
            check(menuReady && GolemClient.rendered > 0, "original golem model renders in world");
            LiquidDeathAudit.shot(minecraft, "golem-gather.png");
        }
        if (ticks == 600) server.execute(() -> finish(server.getPlayerList().getPlayer(id)));
        if (ticks == 610) LiquidDeathAudit.shot(minecraft, "golem-materials.png");
        if (ticks == 612) server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // The player is placed near the hungry chest and its menu is opened, so tick 650 can
            // check the client container screen.
            player.connection.teleport(HUNGRY.getX() + 2, HUNGRY.getY() + 1, HUNGRY.getZ() - 2, 45, 20);
            player.openMenu((HungryChest.Tile) player.level().getBlockEntity(HUNGRY));
        });
        if (ticks == 650) {
            check(minecraft.screen instanceof ContainerScreen,
                    "hungry chest actual client GUI (screen=" + minecraft.screen + ", menu=" + minecraft.player.containerMenu + ")");
            LiquidDeathAudit.shot(minecraft, "hungry-chest-gui.png");
            minecraft.player.closeContainer();
        }
        if (ticks == 670) LiquidDeathAudit.shot(minecraft, "hungry-chest-world.png");
        if (ticks == 680) server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            player.connection.teleport(fillGolem.getX() + 1, fillGolem.getY(), fillGolem.getZ() + 1, 0, 0);
            // The extra menu data is the fill golem's entity id, and the client menu uses it to
            // find the golem.
            player.openMenu(fillGolem, (var buffer) -> buffer.writeVarInt(fillGolem.getId()));
        });
        if (ticks == 720) {
            // The fill screen must show filter slot 0 with count 12, as set at the end of
            // expansion.
            check(minecraft.screen instanceof GolemClient.Screen
                    && minecraft.player.containerMenu.getSlot(0).getItem().getCount() == 12, "fill GUI synchronizes requested filter count");
            // Button id 0 is pressed; by tick 740 the client menu's golem must report fillAny as
            // true.
            minecraft.gameMode.handleInventoryButtonClick(minecraft.player.containerMenu.containerId, 0);
        }
        if (ticks == 740) {
            check(((GolemMenu) minecraft.player.containerMenu).golem.fillAny, "real fill GUI button synchronizes any amount");
            LiquidDeathAudit.shot(minecraft, "golem-fill-gui.png");
            minecraft.player.closeContainer();
        }
        if (ticks == 760) {
            // Ends the run only after the server checks are done and the research icons are
            // present; minecraft.stop closes the client.
            check(done, "all server golem checks finished");
            for (String key : List.of("GOLEMSTRAW", "COREGATHER", "GOLEMBELL"))
                check(BasicsBookRecipes.researchIcon(key) != null, "actual book research icon " + key);
            System.out.println("TC4_GOLEM ALL PASS");
            minecraft.stop();
        }
    }
}
