// Part of the stand-in host (not Minecraft or NeoForge code): the client extensions registered for blocks, items and fluids.
package standin;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.fluids.FluidType;

import java.util.IdentityHashMap;
import java.util.Map;

/** What {@code RegisterClientExtensionsEvent} registered, looked up by the extensions' {@code of} methods. */
public final class ClientExtensions {
    private ClientExtensions() {
    }

    public static final Map<Block, IClientBlockExtensions> BLOCKS = new IdentityHashMap<>();
    public static final Map<Item, IClientItemExtensions> ITEMS = new IdentityHashMap<>();
    public static final Map<FluidType, IClientFluidTypeExtensions> FLUID_TYPES = new IdentityHashMap<>();
}
