/*
 * Holds a four-slot accessory container for each player as a NeoForge data attachment, built on
 * first access through of() and filled from the player's persistent NBT. Each Container mutator
 * ends in save(), which rewrites the whole slot list in persistent data. On the server, every
 * player tick runs worn effects. Outside BaublesMenu, it also sends a BaublesSyncPayload when the
 * slots differ from lastSent, or when login, respawn or a dimension change cleared
 * sentInitialState. Event handlers equip from hand, drop accessories on death, and carry the saved
 * list across player cloning.
 */
package dev.dalmetec.tc4modern;

import baubles.api.BaubleType;
import baubles.api.IBauble;

import java.util.Collections;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern")
public final class BaublesInventory implements Container {
    /**
     * Key of the current slot list in persistent data; clone copies it by this key.
     */
    static final String TAG = "Baubles.Inventory";
    /**
     * Older list format where position in the list is the slot; load reads it once and then
     * removes it.
     */
    private static final String LEGACY_TAG = "TC4Accessories";

    @EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
    static final class Registration {
        @SubscribeEvent
        static void register(RegisterEvent event) {
            // The factory casts its holder to Player, so this attachment can be created only on
            // players.
            event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, helper -> helper.register(
                    STORAGE.getId(), AttachmentType.builder(holder -> new BaublesInventory((Player) holder)).build()));
        }
    }

    static final DeferredHolder<AttachmentType<?>, AttachmentType<BaublesInventory>> STORAGE =
            DeferredHolder.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, AlchemyContent.id("baubles_inventory"));

    private final Player player;
    /**
     * Slot 0 amulet, 1 and 2 rings, 3 belt; NonNullList forbids null, so an empty slot is
     * ItemStack.EMPTY.
     */
    private final NonNullList<ItemStack> stacks = NonNullList.withSize(4, ItemStack.EMPTY);
    /**
     * Copies of what the last sync carried; ItemStack.matches compares count and components too,
     * so in-place edits count as differences.
     */
    private final NonNullList<ItemStack> lastSent = NonNullList.withSize(4, ItemStack.EMPTY);
    /**
     * False until the first sync is sent; the login, respawn and dimension handlers reset it to
     * force a full resend.
     */
    private boolean sentInitialState;

    private BaublesInventory(Player player) {
        this.player = player;
        load();
    }

    public static BaublesInventory of(Player player) {
        // getData builds the attachment with the registered factory on first use, so the
        // constructor's load runs then.
        return player.getData(STORAGE);
    }

    private void load() {
        CompoundTag data = player.getPersistentData();
        // Migrate the old list format once, then persist in the current format
        if (!data.contains(TAG) && data.contains(LEGACY_TAG)) {
            ListTag legacy = data.getList(LEGACY_TAG, Tag.TAG_COMPOUND);
            for (int i = 0; i < Math.min(stacks.size(), legacy.size()); i++) {
                stacks.set(i, ItemStack.parseOptional(player.registryAccess(), legacy.getCompound(i)));
            }
            data.remove(LEGACY_TAG);
            // After this save the current key exists, so later loads take the Slot-byte path.
            save();
            return;
        }

        ListTag list = data.getList(TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag slotTag = list.getCompound(i);
            // Masking reads the byte as unsigned, so a stored -1 becomes 255 and fails the bound
            // check instead of giving a negative index.
            int slot = slotTag.getByte("Slot") & 255;
            if (slot < stacks.size()) stacks.set(slot, ItemStack.parseOptional(player.registryAccess(), slotTag));
        }
    }

    private void save() {
        ListTag list = new ListTag();
        for (int i = 0; i < stacks.size(); i++) {
            if (!stacks.get(i).isEmpty()) {
                // Empty slots are left out of the list; load leaves any missing slot at EMPTY.
                CompoundTag slotTag = (CompoundTag) stacks.get(i).save(player.registryAccess(), new CompoundTag());
                slotTag.putByte("Slot", (byte) i);
                list.add(slotTag);
            }
        }
        // Replaces the whole list, so a slot cleared since the last save also vanishes from NBT.
        player.getPersistentData().put(TAG, list);
    }

    // Slot 0 amulet, slots 1-2 rings, slot 3 belt; trinkets fit anywhere
    public static boolean fits(int slot, ItemStack stack, Player player) {
        // The item must accept the player via canEquip; then a TRINKET fits any of slots 0 to 3, a
        // RING only 1 or 2, and any other type only its single slot.
        if (stack.isEmpty() || !(stack.getItem() instanceof IBauble bauble) || !bauble.canEquip(stack, player)) return false;
        BaubleType type = bauble.getBaubleType(stack);
        if (type == BaubleType.TRINKET) return slot >= 0 && slot < 4;
        if (slot == 0) return type == BaubleType.AMULET;
        if (slot == 1 || slot == 2) return type == BaubleType.RING;
        return slot == 3 && type == BaubleType.BELT;
    }

    /**
     * Takes the first empty slot that fits, in order 0 to 3, so with slot 1 holding a ring a
     * second ring goes to slot 2.
     */
    public static boolean equipFromHand(Player player, ItemStack held) {
        BaublesInventory baubles = of(player);
        for (int i = 0; i < baubles.getContainerSize(); i++) {
            if (baubles.getItem(i).isEmpty() && fits(i, held, player)) {
                baubles.setItem(i, held.copy());
                // Outside creative the held stack is emptied after its copy is equipped; in
                // creative the hand keeps it.
                if (!player.getAbilities().instabuild) held.setCount(0);
                return true;
            }
        }
        return false;
    }

    /**
     * Using a bauble in hand puts it on when a slot fits it; otherwise the item is used as usual.
     * The focus pouch keeps its own use, which opens it.
     */
    @SubscribeEvent
    static void equip(PlayerInteractEvent.RightClickItem event) {
        // The pouch is checked first so its own opening use runs; cancelling with sidedSuccess
        // replaces normal item use on both sides.
        if (!(event.getItemStack().getItem() instanceof FocusPouchItem) && equipFromHand(event.getEntity(), event.getItemStack())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        }
    }

    @Override public int getContainerSize() { return stacks.size(); }
    @Override public boolean isEmpty() { return stacks.stream().allMatch(ItemStack::isEmpty); }
    /**
     * An out-of-range index gives EMPTY here, while setItem and removeItemNoUpdate index the list
     * directly.
     */
    @Override public ItemStack getItem(int slot) { return slot < stacks.size() ? stacks.get(slot) : ItemStack.EMPTY; }
    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack current = getItem(slot);
        if (current.isEmpty()) return ItemStack.EMPTY;
        // split takes up to amount from the stored stack in place, leaving the rest in the slot.
        ItemStack result = current.split(amount);
        // Equip and unequip hooks run only on the logical server.
        if (result.getItem() instanceof IBauble bauble && !player.level().isClientSide) bauble.onUnequipped(result, player);
        setChanged();
        return result;
    }
    /**
     * Clears the slot and saves without calling onUnequipped, unlike removeItem and setItem.
     */
    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack result = getItem(slot);
        stacks.set(slot, ItemStack.EMPTY);
        save();
        return result;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        ItemStack previous = stacks.get(slot);
        boolean authority = !player.level().isClientSide;
        // Same item with same components fires neither hook, so putting back an equal amulet does
        // not repeat its equip effect.
        boolean changed = !ItemStack.isSameItemSameComponents(previous, stack);
        if (authority && changed && previous.getItem() instanceof IBauble oldBauble) oldBauble.onUnequipped(previous, player);
        stacks.set(slot, stack);
        if (authority && changed && stack.getItem() instanceof IBauble newBauble) newBauble.onEquipped(stack, player);
        setChanged();
    }
    @Override public int getMaxStackSize() { return 1; }
    @Override public void setChanged() { save(); }
    @Override public boolean stillValid(Player player) { return true; }
    @Override public boolean canPlaceItem(int slot, ItemStack stack) { return fits(slot, stack, player); }
    @Override public void clearContent() { Collections.fill(stacks, ItemStack.EMPTY); save(); }

    @SubscribeEvent
    static void tick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Worn ticks and syncing run only on the server.
        if (player.level().isClientSide) return;
        BaublesInventory baubles = of(player);
        for (int i = 0; i < baubles.getContainerSize(); i++) {
            ItemStack stack = baubles.getItem(i);
            if (stack.getItem() instanceof IBauble bauble) bauble.onWornTick(stack, player);
        }
        // Outside the baubles menu, push the slots to the client whenever they differ from what was last sent
        if (player instanceof ServerPlayer serverPlayer && !(serverPlayer.containerMenu instanceof BaublesMenu)) {
            boolean changed = !baubles.sentInitialState;
            for (int i = 0; i < 4; i++) changed |= !ItemStack.matches(baubles.stacks.get(i), baubles.lastSent.get(i));
            if (changed) {
                // Saves when slots differ after the first send, which catches in-place edits that
                // never went through setChanged, such as a component set on a stored stack.
                if (baubles.sentInitialState) baubles.save();
                // Stores copies so later in-place edits to live stacks still show up as
                // differences.
                for (int i = 0; i < 4; i++) baubles.lastSent.set(i, baubles.stacks.get(i).copy());
                PacketDistributor.sendToPlayer(serverPlayer, new BaublesSyncPayload(
                        baubles.lastSent.get(0).copy(), baubles.lastSent.get(1).copy(), baubles.lastSent.get(2).copy(), baubles.lastSent.get(3).copy()));
                baubles.sentInitialState = true;
            }
        }
    }

    @SubscribeEvent
    static void drops(LivingDropsEvent event) {
        // Returns early on the client and under keepInventory, leaving slots untouched.
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide
                || player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;
        BaublesInventory baubles = of(player);
        RandomSource random = player.getRandom();
        for (int i = 0; i < baubles.getContainerSize(); i++) {
            ItemStack stack = baubles.getItem(i);
            if (stack.isEmpty()) continue;
            ItemEntity drop = new ItemEntity(player.level(), player.getX(), player.getEyeY(), player.getZ(), stack.copy());
            // Items cannot be picked up for 40 ticks; horizontal speed is up to 0.5 in a random
            // direction plus 0.2 upward, e.g. strength 0.25 at angle 0 gives (0, 0.2, 0.25).
            drop.setPickUpDelay(40);
            float strength = random.nextFloat() * 0.5F;
            float angle = random.nextFloat() * Mth.PI * 2.0F;
            drop.setDeltaMovement(-Mth.sin(angle) * strength, 0.2F, Mth.cos(angle) * strength);
            event.getDrops().add(drop);
            // Slots are cleared directly, so onUnequipped is not called for dropped items; one
            // save follows the loop.
            baubles.stacks.set(i, ItemStack.EMPTY);
        }
        baubles.save();
    }

    /**
     * Each reset makes the next server tick resend all four slots even if none changed.
     */
    @SubscribeEvent static void resyncDimension(PlayerEvent.PlayerChangedDimensionEvent event) { of(event.getEntity()).sentInitialState = false; }
    @SubscribeEvent static void resyncRespawn(PlayerEvent.PlayerRespawnEvent event) { of(event.getEntity()).sentInitialState = false; }
    @SubscribeEvent static void resyncLogin(PlayerEvent.PlayerLoggedInEvent event) { of(event.getEntity()).sentInitialState = false; }

    @SubscribeEvent
    static void clone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        // Saving first makes the original's persistent list match its live slots before it is
        // copied.
        of(original).save();
        ListTag list = original.getPersistentData().getList(TAG, Tag.TAG_COMPOUND).copy();
        event.getEntity().getPersistentData().put(TAG, list);
        // Removing the new player's attachment makes the next of() rebuild it, and the constructor
        // then loads the copied list.
        event.getEntity().removeData(STORAGE);
    }
}
