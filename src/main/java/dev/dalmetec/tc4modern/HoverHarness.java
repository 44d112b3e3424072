/*
 * Runs hover flight for a chest-slot harness that burns energy essentia from a jar kept in the
 * harness's custom data. A per-player flag lives in a weak map and is mirrored into player
 * persistent data and the harness's "hover" byte. Clients ask for a change with Toggle; the
 * server's set checks the fuel and answers with State. tick runs on both logical sides: it spends
 * fuel, damps horizontal motion and plays a hum on the client, and clears fall distance and the
 * float counter on the server. The girdle bauble shortens the burn interval, and the menu swaps
 * the stored jar.
 */
package dev.dalmetec.tc4modern;

import baubles.api.BaubleType;
import baubles.api.IBauble;

import dev.dalmetec.tc4modern.mixin.HoverFloatCounterAccessor;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.IRepairable;
import thaumcraft.api.IRunicArmor;
import thaumcraft.api.IVisDiscountGear;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/** Hover Harness and girdle: hover flight fuelled by an energy jar stored in the harness NBT. */
@EventBusSubscriber(modid = "tc4modern")
public final class HoverHarness {
    /**
     * Menu type holder built only from its id; Registration.register registers the actual type
     * under MENU.getId().
     */
    public static final DeferredHolder<MenuType<?>, MenuType<Menu>> MENU =
        DeferredHolder.create(Registries.MENU, AlchemyContent.id("hover_harness"));

    /**
     * Looks the item up by id on each call rather than caching it, so it stays valid after
     * registration.
     */
    public static Item harness() { return BuiltInRegistries.ITEM.get(AlchemyContent.id("hover_harness")); }
    public static Item girdle() { return BuiltInRegistries.ITEM.get(AlchemyContent.id("hover_girdle")); }
    static ItemStack chest(net.minecraft.world.entity.player.Player player) { return player.getItemBySlot(EquipmentSlot.CHEST); }
    /** True when a non-creative player has hover enabled and wears a harness with a fuelled jar. */
    public static boolean isPaidHover(net.minecraft.world.entity.player.Player player) {
        // Creative players are excluded because they can fly anyway; fuel > 0 means the stored jar
        // holds at least one energy.
        return !player.getAbilities().instabuild && active(player)
            && chest(player).is(harness()) && fuel(jar(chest(player), player.registryAccess())) > 0;
    }
    /**
     * Weak keys let entries for players that no longer exist be collected; a missing entry reads
     * as false in active.
     */
    static final Map<Player, Boolean> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    static boolean active(Player player) { return STATES.getOrDefault(player, false); }
    /**
     * The girdle only counts in bauble slot index 3.
     */
    static boolean belted(Player player) { return BaublesInventory.of(player).getItem(3).is(girdle()); }
    /**
     * Rebuilds the stored jar from the "jar" compound; a missing or empty compound yields an empty
     * stack.
     */
    static ItemStack jar(ItemStack armor, HolderLookup.Provider registries) {
        return ItemStack.parseOptional(registries, NoteData.tag(armor).getCompound("jar"));
    }
    /**
     * The component is set again after editing the tag, so the change is written onto the stack.
     */
    static void store(ItemStack armor, ItemStack jar, HolderLookup.Provider registries) {
        CompoundTag tag = NoteData.tag(armor);
        tag.put("jar", jar.saveOptional(registries));
        armor.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
    /**
     * Only the warded jar item counts as fuel; any other item, or a jar without aspects, gives 0.
     */
    static int fuel(ItemStack jar) {
        if (!(jar.getItem() instanceof WardedJarBlock.JarItem)) return 0;
        AspectList aspects = EssentiaItems.getAspects(jar);
        return aspects == null ? 0 : aspects.getAmount(Aspect.ENERGY);
    }
    /**
     * Counts ticks in "charge" and drains one energy only when the counter wraps. Without the
     * girdle, calls at charge 0..359 just increment, and the call at 360 resets it and drains, so
     * one energy lasts 361 ticks (289 with the girdle). Returns false when the jar was already
     * empty or the last point was just spent, so tick switches hover off.
     */
    static boolean expend(Player player, ItemStack armor) {
        ItemStack jar = jar(armor, player.registryAccess());
        int fuel = fuel(jar);
        if (fuel <= 0) return false;
        CompoundTag tag = NoteData.tag(armor);
        short charge = tag.getShort("charge");
        if (charge < (belted(player) ? 288 : 360)) {
            tag.putShort("charge", (short)(charge + 1));
            armor.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            return true;
        }
        tag.putShort("charge", (short)0);
        armor.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // With fuel 1 the jar gets an empty aspect list instead of a zero amount.
        EssentiaItems.setAspects(jar, fuel > 1 ? new AspectList().add(Aspect.ENERGY, fuel - 1) : new AspectList());
        store(armor, jar, player.registryAccess());
        return fuel > 1;
    }
    /**
     * A request is granted only while a harness with a fuelled jar is worn. The result is written
     * to the map, the persistent data, the harness byte and the flying ability, and is then pushed
     * to the client, so every copy agrees.
     */
    static boolean set(Player player, boolean requested) {
        ItemStack armor = chest(player);
        boolean value = requested && armor.is(harness()) && fuel(jar(armor, player.registryAccess())) > 0;
        STATES.put(player, value);
        player.getPersistentData().putBoolean("TC4Hover", value);
        if (armor.is(harness())) {
            CompoundTag tag = NoteData.tag(armor); tag.putByte("hover", (byte)(value ? 1 : 0));
            armor.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        if (!player.getAbilities().instabuild) {
            player.getAbilities().flying = value;
            // onUpdateAbilities is only called on the server, which sends the changed abilities to
            // the client.
            if (!player.level().isClientSide) player.onUpdateAbilities();
        }
        if (player instanceof ServerPlayer server)
            PacketDistributor.sendToPlayer(server, new State(value));
        return value;
    }
    /**
     * Called before each player tick on both sides, so the charge counter and the motion damping
     * each advance once per tick on each side.
     */
    @SubscribeEvent static void tick(PlayerTickEvent.Pre event) {
        Player player = event.getEntity(); ItemStack armor = chest(player);
        // Without a harness, hover is turned off and the map entry is dropped, so a harness put on
        // later seeds the state again from its own byte.
        if (!armor.is(harness())) {
            if (active(player)) set(player, false);
            STATES.remove(player); player.getPersistentData().remove("TC4Hover"); return;
        }
        // Creative players neither burn fuel nor have their flying overridden.
        if (player.getAbilities().instabuild) return;
        // When there is no map entry, for example on a fresh player object, the saved "hover" byte
        // restores the previous state.
        STATES.putIfAbsent(player, NoteData.tag(armor).getByte("hover") == 1);
        boolean hover = active(player);
        // Flying is forced every tick to match the hover flag, so toggles made elsewhere are
        // undone.
        player.getPersistentData().putBoolean("TC4Hover", hover); player.getAbilities().flying = hover;
        if (hover && expend(player, armor)) {
            if (player.level().isClientSide) {
                // Horizontal damping factor: haste level 0 without the girdle gives 0.7; level 2
                // with the girdle gives 0.7 + 0.15 + 0.21 = 1.06, which is clamped to 1. Vertical
                // speed is left untouched.
                float mod = Math.min(1f, .7f + .075f * BasicsEnchantments.level(player, armor, BasicsEnchantments.HASTE) + (belted(player) ? .21f : 0f));
                Vec3 movement = player.getDeltaMovement();
                player.setDeltaMovement(movement.x * mod, movement.y, movement.z * mod);
                HoverHarnessClient.hum(player);
            } else {
                // Zeroing the connection's float counter, through the mixin accessor, keeps
                // vanilla's too-long-floating check from tripping while hovering.
                player.fallDistance = 0f;
                if (player instanceof ServerPlayer server)
                    ((HoverFloatCounterAccessor)server.connection).tc4modern$floatCounter(0);
            }
        } else {
            // Reached when hover is off or fuel has just run out; the server then cuts fall
            // distance by a quarter each tick.
            if (hover) set(player, false);
            if (!player.level().isClientSide) player.fallDistance *= .75f;
        }
    }

    /**
     * Registers on the mod event bus, which carries registry and payload registration events.
     */
    @EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
    static final class Registration {
        @SubscribeEvent static void register(RegisterEvent event) {
            event.register(Registries.ITEM, holder -> {
                holder.register(AlchemyContent.id("hover_harness"), new Harness());
                holder.register(AlchemyContent.id("hover_girdle"), new Girdle());
            });
            // The client-side factory reads the offhand flag that Harness.use writes into the
            // open-menu buffer.
            event.register(Registries.MENU, holder -> holder.register(MENU.getId(),
                IMenuTypeExtension.create((id, inv, buf) -> new Menu(id, inv, buf.readBoolean()))));
        }
        @SubscribeEvent static void network(RegisterPayloadHandlersEvent event) {
            // Both sides must register the same version string for these payloads.
            PayloadRegistrar reg = event.registrar("tc4-hover-1");
            // The handler runs on the main thread through enqueueWork, and set decides the final
            // value, so the client's request can be refused.
            reg.playToServer(Toggle.TYPE, Toggle.CODEC, (packet, context) ->
                context.enqueueWork(() -> set(context.player(), packet.enabled)));
            reg.playToClient(State.TYPE, State.CODEC, (packet, context) ->
                context.enqueueWork(() -> HoverHarnessClient.receive(packet.enabled)));
        }
    }
    /**
     * Chestplate armour that carries the jar and the hover flag in its custom data.
     */
    public static final class Harness extends ArmorItem implements IRunicArmor, IRepairable, IVisDiscountGear {
        Harness() { super(TC4Modern.SPECIAL_MATERIAL, Type.CHESTPLATE,
            new Item.Properties().durability(400).rarity(Rarity.EPIC)); }
        @Override public int getRunicCharge(ItemStack stack) { return 0; }
        /**
         * 5 for Aer and 2 for every other aspect, the same figures the tooltip shows.
         */
        @Override public int getVisDiscount(ItemStack stack, Player player, Aspect aspect) { return aspect == Aspect.AIR ? 5 : 2; }
        @Override public boolean isValidRepairItem(ItemStack stack, ItemStack material) { return material.is(Items.GOLD_INGOT); }
        @Override public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean inner) {
            return AlchemyContent.id("textures/models/hoverharness.png");
        }
        /**
         * Only the server opens the menu; the written boolean tells the client which hand holds
         * the harness, matching the server-side Menu.
         */
        @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            if (player instanceof ServerPlayer server)
                server.openMenu(new SimpleMenuProvider((id, inv, unused) -> new Menu(id, inv, hand == InteractionHand.OFF_HAND),
                    Component.translatable("container.hoverharness")), buf -> buf.writeBoolean(hand == InteractionHand.OFF_HAND));
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
            // The registries are needed to parse the stored jar, so the jar tooltip is skipped
            // when they are unavailable.
            if (context.registries() != null) EssentiaItems.tooltip(jar(stack, context.registries()), lines);
            lines.add(Component.translatable("tc.visdiscount").append(": 2%").withStyle(ChatFormatting.DARK_PURPLE));
            lines.add(Component.translatable("tc.visdiscount").append(" (Aer): 5%").withStyle(ChatFormatting.DARK_PURPLE));
        }
    }
    /**
     * Belt bauble: wearing it shortens expend's burn interval and raises the damping factor, and
     * each worn tick trims fall distance.
     */
    public static final class Girdle extends Item implements IBauble, IRunicArmor {
        Girdle() { super(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)); }
        @Override public int getRunicCharge(ItemStack stack) { return 0; }
        @Override public BaubleType getBaubleType(ItemStack stack) { return BaubleType.BELT; }
        @Override public void onWornTick(ItemStack stack, LivingEntity entity) {
            if (entity.fallDistance > 0f) entity.fallDistance -= .33f;
        }
    }
    /**
     * Slot 0 holds the jar, slots 1 to 27 the main inventory and 28 to 36 the hotbar; the jar
     * stays in contents until the menu closes.
     */
    public static final class Menu extends AbstractContainerMenu {
        final Inventory inventory; final ItemStack armor; final boolean offhand; final int held;
        final SimpleContainer contents = new SimpleContainer(1);
        Menu(int id, Inventory inventory, boolean offhand) {
            super(MENU.get(), id);
            this.inventory = inventory; this.offhand = offhand; held = inventory.selected;
            // armor is the held stack object itself; stillValid compares identity against it.
            armor = offhand ? inventory.player.getOffhandItem() : inventory.getItem(held);
            contents.setItem(0, jar(armor, inventory.player.registryAccess()));
            // Only one jar that has fuel can be placed in the jar slot.
            addSlot(new Slot(contents, 0, 80, 32) { public boolean mayPlace(ItemStack stack) { return fuel(stack) > 0; } public int getMaxStackSize() { return 1; } });
            for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, 9+row*9+col, 8+col*18, 84+row*18));
            for (int col = 0; col < 9; col++) {
                int inventoryIndex = col;
                // The hotbar slot holding the harness is locked while the menu is open from the main hand
                addSlot(new Slot(inventory, col, 8+col*18, 142) { public boolean mayPickup(Player player) { return Menu.this.offhand || inventoryIndex != held; } public boolean mayPlace(ItemStack stack) { return Menu.this.offhand || inventoryIndex != held; } });
            }
        }
        /**
         * Compares by identity, so the menu closes once the held harness stack is moved or
         * replaced.
         */
        public boolean stillValid(Player player) { return armor.is(harness()) && (offhand ? player.getOffhandItem() : inventory.getItem(held)) == armor; }
        public void clicked(int slot, int button, ClickType type, Player player) {
            // For SWAP clicks the button is a hotbar index, so this blocks number-key swaps into
            // the hotbar slot holding the harness.
            if (offhand || type != ClickType.SWAP || button != held) super.clicked(slot, button, type, player);
        }
        public ItemStack quickMoveStack(Player player, int index) {
            Slot slot = slots.get(index); if (!slot.mayPickup(player)) return ItemStack.EMPTY;
            ItemStack stack = slot.getItem(), old = stack.copy();
            // The jar moves into slots 1 to 36, filling from the end (hotbar first); any other
            // stack goes to the jar slot only if it has fuel.
            if (index == 0) { if (!moveItemStackTo(stack, 1, 37, true)) return ItemStack.EMPTY; }
            else if (fuel(stack) <= 0 || !moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
            if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged(); return old;
        }
        /**
         * Only the server writes the jar from the slot back into the harness when the menu closes.
         */
        public void removed(Player player) { super.removed(player); if (!player.level().isClientSide) { store(armor, contents.getItem(0), player.registryAccess()); inventory.setChanged(); } }
    }
    public record Toggle(boolean enabled) implements CustomPacketPayload {
        static final Type<Toggle> TYPE = new Type<>(AlchemyContent.id("hover_toggle"));
        static final StreamCodec<RegistryFriendlyByteBuf, Toggle> CODEC = StreamCodec.composite(ByteBufCodecs.BOOL, Toggle::enabled, Toggle::new);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record State(boolean enabled) implements CustomPacketPayload {
        static final Type<State> TYPE = new Type<>(AlchemyContent.id("hover_state"));
        static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.composite(ByteBufCodecs.BOOL, State::enabled, State::new);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
