package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import standin.Launcher;

/** What the tests do as the one player of the started game, through the same calls the game's packets make. */
final class Play {
    private Play() {
    }

    static ServerPlayer player() {
        return Launcher.player();
    }

    static ServerLevel level() {
        return Launcher.level();
    }

    /** Puts the stack in the player's main hand and returns it. */
    static ItemStack hold(ItemStack stack) {
        player().setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    /** Sets a block as the game does (neighbours notified, client told). */
    static void set(BlockPos pos, BlockState state) {
        Launcher.onServerThread(() -> level().setBlock(pos, state, 3));
    }

    /** Right-clicks the face of a block with what the player holds. */
    static InteractionResult useOn(BlockPos pos, Direction face) {
        ServerPlayer player = player();
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).relative(face, 0.5), face, pos, false);
        return Launcher.onServerThread(() -> player.gameMode.useItemOn(player, player.level(),
                player.getMainHandItem(), InteractionHand.MAIN_HAND, hit));
    }

    /** Right-clicks the air with what the player holds. */
    static InteractionResult use() {
        ServerPlayer player = player();
        return Launcher.onServerThread(() -> player.gameMode.useItem(player, player.level(), player.getMainHandItem(),
                InteractionHand.MAIN_HAND));
    }

    /** Breaks a block as the player, as survival mining ends. */
    static boolean breakBlock(BlockPos pos) {
        ServerPlayer player = player();
        return Launcher.onServerThread(() -> player.gameMode.destroyBlock(pos));
    }

    static void tick(int n) {
        Launcher.tick(n);
    }

    /** Holds the client's use key down for the ticks, as a player keeps right-click pressed (needs the client). */
    static void holdUse(int ticks) {
        var key = Launcher.client().options.keyUse.getKey();
        net.minecraft.client.KeyMapping.set(key, true);
        try {
            tick(ticks);
        } finally {
            net.minecraft.client.KeyMapping.set(key, false);
        }
    }

    /** Moves the first stack of the item from the player's inventory into the main hand and returns it. */
    static ItemStack takeInHand(net.minecraft.world.item.Item item) {
        var inventory = player().getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i).is(item)) {
                return hold(inventory.removeItemNoUpdate(i));
            }
        }
        throw new AssertionError("no " + item + " in the inventory");
    }

    /** Puts the client's mouse over a slot of the open container screen; returns that point in gui coordinates. */
    static double[] mouseOver(net.minecraft.world.inventory.Slot slot) {
        var mc = Launcher.client();
        var screen = (net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) mc.screen;
        double x = screen.getGuiLeft() + slot.x + 8, y = screen.getGuiTop() + slot.y + 8;
        var window = mc.getWindow();
        mc.mouseHandler.setPos(x * window.getScreenWidth() / window.getGuiScaledWidth(), y * window.getScreenHeight() / window.getGuiScaledHeight());
        return new double[] {x, y};
    }

    /** Leaves the player knowing nothing, holding nothing and with no menu or screen open (needs the client). */
    static void forgetAll() {
        Launcher.client().setScreen(null);
        Launcher.onServerThread(() -> {
            player().closeContainer();
            player().getInventory().clearContent();
            player().getPersistentData().remove(ResearchKnowledge.KEY);
        });
    }
}
