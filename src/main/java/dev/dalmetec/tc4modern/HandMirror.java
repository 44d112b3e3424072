/*
 * Hand mirror item that links to a placed MirrorEntity and sends items to it through a one-slot
 * menu. Using it on a non-essentia mirror stores the link in the stack's custom data; using it in
 * the air on the server resolves the link with target and opens Menu, writing which hand holds it
 * into the open buffer for the client. Any item put in the menu's slot triggers changed, which
 * calls transport to spawn a copy at the linked mirror and clear the slot. A stale or essentia
 * link erases the stack's custom data and messages the player. Item and menu type are registered
 * on the mod event bus.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class HandMirror {
    public static final DeferredHolder<net.minecraft.world.inventory.MenuType<?>, net.minecraft.world.inventory.MenuType<Menu>> MENU = DeferredHolder.create(
            Registries.MENU, AlchemyContent.id("hand_mirror"));

    /**
     * Looks the item up by id at call time, so it only resolves after register has run.
     */
    public static Item item() {
        return BuiltInRegistries.ITEM.get(AlchemyContent.id("hand_mirror"));
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> helper.register(AlchemyContent.id("hand_mirror"), new MirrorItem()));
        event.register(Registries.MENU, helper -> helper.register(MENU.getId(),
                IMenuTypeExtension.create((count, inventory, data) -> new Menu(count, inventory, data.readBoolean()))));
    }

    static MagicMirrors.MirrorEntity target(ItemStack stack, Player player) {
        // Returns null without touching the stack when it is unlinked or its stored dimension is
        // not loaded; getServer requires a server-side player.
        if (!NoteData.tag(stack).contains("linkX")) return null;
        var level = MagicMirrors.dimension(NoteData.tag(stack));
        if (player.getServer().getLevel(level) == null) return null;
        MagicMirrors.MirrorEntity entity = MagicMirrors.destination(player.level(), NoteData.tag(stack));
        // A missing or essentia destination erases all custom data on the stack, which also
        // removes the glint, then plays the zap sound and shows the error.
        if (entity == null || entity.essentia()) {
            stack.remove(DataComponents.CUSTOM_DATA);
            MagicMirrors.sound(player, "zap", 1, 0.8F);
            player.displayClientMessage(Component.translatable("tc.handmirrorerror")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);
            return null;
        }
        return entity;
    }

    static boolean transport(ItemStack mirror, ItemStack item, Player player) {
        MagicMirrors.MirrorEntity entity = target(mirror, player);
        if (entity == null) return false;
        entity.keepTicking();
        // Spawns a copy, so the slot's own stack is only cleared by the caller when this returns
        // true.
        ItemStack copy = item.copy();
        if (!entity.spawn(copy)) return false;
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 0.1F, 1);
        entity.event();
        return true;
    }

    public static final class MirrorItem extends Item {
        MirrorItem() {
            super(new Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
        }

        @Override
        public boolean isFoil(ItemStack stack) {
            // Any custom data, which is where the link lives, gives the stack a glint.
            return stack.has(DataComponents.CUSTOM_DATA);
        }

        @Override
        public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
            if (context.getLevel().getBlockEntity(context.getClickedPos()) instanceof MagicMirrors.MirrorEntity mirror
                    && !mirror.essentia()) {
                // The client returns success without binding so the hand swings; only the server
                // stores the link and messages the player.
                if (!context.getLevel().isClientSide) {
                    MagicMirrors.bind(stack, mirror);
                    MagicMirrors.sound(context.getPlayer(), "jar", 1, 2);
                    context.getPlayer().displayClientMessage(Component.translatable("tc.handmirrorlinked")
                            .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);
                }
                return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
            }
            return InteractionResult.PASS;
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack mirror = player.getItemInHand(hand);
            // The ServerPlayer check also keeps target, which calls getServer, off the client;
            // success is returned even when no menu opens.
            if (player instanceof ServerPlayer serverPlayer && target(mirror, player) != null) {
                serverPlayer.openMenu(new SimpleMenuProvider(
                        (container, inventory, owner) -> new Menu(container, inventory,
                                hand == InteractionHand.OFF_HAND), Component.translatable("item.tc4modern.hand_mirror")),
                        buffer -> buffer.writeBoolean(hand == InteractionHand.OFF_HAND));
            }
            return InteractionResultHolder.sidedSuccess(mirror, level.isClientSide);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                TooltipFlag flag) {
            MagicMirrors.tooltip(stack, tooltip, "tc.handmirrorlinkedto");
        }
    }

    public static final class Menu extends AbstractContainerMenu {
        final Inventory inventory;
        /**
         * Holds the mirror stack itself; stillValid compares by reference, so swapping or
         * replacing the stack closes the menu.
         */
        final ItemStack mirror;
        final boolean offhand;
        /**
         * Hotbar index selected when the menu opened, used to lock that slot.
         */
        final int held;
        final SimpleContainer contents = new SimpleContainer(1);
        boolean transferring;

        Menu(int containerId, Inventory inventory, boolean offhand) {
            super(HandMirror.MENU.get(), containerId);
            this.inventory = inventory;
            this.offhand = offhand;
            held = inventory.selected;
            mirror = offhand ? inventory.player.getOffhandItem() : inventory.getItem(held);
            // Slot 0 is the transfer slot, menu slots 1 to 27 map to inventory indices 9 to 35,
            // and 28 to 36 to the hotbar indices 0 to 8.
            addSlot(new Slot(contents, 0, 80, 24));
            for (int row = 0; row < 3; row++)
                for (int column = 0; column < 9; column++)
                    addSlot(new Slot(inventory, 9 + row * 9 + column, 8 + column * 18, 84 + row * 18));
            for (int column = 0; column < 9; column++) {
                int inventoryIndex = column;
                // When the mirror is in the main hand, its hotbar slot can be neither taken from
                // nor placed into.
                addSlot(new Slot(inventory, inventoryIndex, 8 + column * 18, 142) {
                    @Override
                    public boolean mayPickup(Player player) {
                        return offhand || inventoryIndex != held;
                    }

                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return offhand || inventoryIndex != held;
                    }
                });
            }
            // The listener also fires when changed clears the slot, which is why changed checks
            // the transferring flag.
            contents.addListener(container -> changed());
        }

        void changed() {
            Player player = inventory.player;
            // Works only on the server, outside its own transfer and with something in the slot.
            if (transferring || player.level().isClientSide || contents.getItem(0).isEmpty()) return;
            ItemStack item = contents.getItem(0);
            // Placing an identical mirror closes the menu instead of sending it; removed then
            // drops it back to the player.
            if (ItemStack.isSameItemSameComponents(item, mirror)) {
                player.closeContainer();
                return;
            }
            transferring = true;
            try {
                // A failed transport leaves the item in the slot.
                if (HandMirror.transport(mirror, item, player)) {
                    contents.setItem(0, ItemStack.EMPTY);
                }
            } finally {
                // The finally block resets the flag even if transport throws, so later changes are
                // not ignored.
                transferring = false;
            }
        }

        @Override
        public boolean stillValid(Player player) {
            return (offhand ? player.getOffhandItem() : inventory.getItem(held)) == mirror
                    && mirror.is(HandMirror.item());
        }

        @Override
        public void clicked(int slot, int button, net.minecraft.world.inventory.ClickType type, Player player) {
            // Blocks number-key swaps into the mirror's hotbar slot, and the offhand swap button
            // 40 when the mirror is in the off hand.
            if (type == net.minecraft.world.inventory.ClickType.SWAP
                    && (!offhand && button == held || offhand && button == 40)) return;
            super.clicked(slot, button, type, player);
            // Re-checks the slot after every click in addition to the container listener.
            changed();
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            Slot slot = slots.get(index);
            // Shift-clicks never move from locked slots or move any hand mirror.
            if (!slot.mayPickup(player) || slot.getItem().is(HandMirror.item())) return ItemStack.EMPTY;
            ItemStack stack = slot.getItem();
            ItemStack copy = stack.copy();
            if (index == 0) {
                // From the transfer slot, items go to menu slots 1 to 36 (end exclusive), filled
                // from the hotbar end; from the inventory they go only into slot 0.
                if (!moveItemStackTo(stack, 1, 37, true)) return ItemStack.EMPTY;
            } else if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
            if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
            else slot.setChanged();
            changed();
            return copy;
        }

        @Override
        public void removed(Player player) {
            super.removed(player);
            if (!player.level().isClientSide) {
                // On close, the server drops any leftover item, such as one whose transfer failed,
                // to the player.
                ItemStack item = contents.removeItemNoUpdate(0);
                if (!item.isEmpty()) player.drop(item, false);
            }
        }
    }
}
