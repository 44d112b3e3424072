// Part of the stand-in host (not Minecraft or NeoForge code): server menus opened and closed on the client player too.
package standin;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * The client half of {@code ServerPlayer.openMenu}: the extra data is written into a buffer and read back by the menu type's
 * client factory (as the open-screen packet does), the client menu becomes the client player's, and the screen registered for
 * the menu type is opened.
 */
public class MenuOpening {
    public static void openOnClient(ServerPlayer sp, AbstractContainerMenu menu, Component title, Consumer<RegistryFriendlyByteBuf> extraData) {
        LocalPlayer lp = sp.standinClientPlayer;
        if (lp == null) {
            return;
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(sp.registryAccess());
        if (extraData != null) {
            extraData.accept(buf);
        }
        open(menu.getType(), menu.containerId, lp, title, buf);
        PlayerSync.syncMenu(sp, lp);
    }

    @SuppressWarnings("unchecked")
    private static <T extends AbstractContainerMenu> void open(MenuType<T> type, int id, LocalPlayer lp, Component title, RegistryFriendlyByteBuf buf) {
        T clientMenu = type.create(id, lp.getInventory(), buf);
        if (clientMenu == null) {
            return;
        }
        lp.containerMenu = clientMenu;
        Minecraft mc = lp.minecraft != null ? lp.minecraft : Minecraft.getInstance();
        if (mc != null) {
            MenuScreens.getScreenFactory(type).ifPresent(factory -> mc.setScreen(factory.create(clientMenu, lp.getInventory(), title)));
        }
    }

    /** The server closed the menu: the client drops its copy and the screen. */
    public static void closeOnClient(ServerPlayer sp) {
        LocalPlayer lp = sp.standinClientPlayer;
        if (lp != null && lp.containerMenu != lp.inventoryMenu && lp.containerMenu.containerId == sp.containerMenu.containerId) {
            lp.clientSideCloseContainer();
        }
    }

    /** The client closed the menu: the server menu is closed (its {@code removed} runs) and so is the client's. */
    public static void clientClosed(LocalPlayer lp) {
        ServerPlayer sp = lp.serverPlayer();
        if (sp != null && sp.containerMenu != sp.inventoryMenu && sp.containerMenu.containerId == lp.containerMenu.containerId) {
            sp.doCloseContainer();
        }
        lp.clientSideCloseContainer();
    }
}
