/*
 * Moves items into an arcane workbench grid so that it matches a recipe. grid lays any supported
 * recipe out as nine ingredients in row-major order. The client sends a Fill payload of nine
 * template stacks. The server handler runs fill on the main thread only when the sender has an
 * ArcaneWorkbenchMenu open and exactly nine templates arrived. fill first clears slots that do not
 * fit the templates, then pulls single items from the inventory.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Transfers one recipe template into the arcane workbench slots from the player's inventory. */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class ArcaneGridFill {
    private ArcaneGridFill() {}

    /**
     * Slot index is row × 3 + col, worked out from the recipe width. For example, with width 2,
     * ingredient 3 lands at row 1, column 1, which is slot 4. Parts beyond three rows or columns
     * are dropped. Other recipes fill slots in list order up to nine. Any other object gives nine
     * empty ingredients.
     */
    public static NonNullList<Ingredient> grid(Object recipe) {
        NonNullList<Ingredient> out = NonNullList.withSize(9, Ingredient.EMPTY);
        if (recipe instanceof ArcaneRecipes.Entry e) {
            for (int i = 0; i < e.ingredients().size(); i++) {
                int row = i / e.width(), col = i % e.width();
                if (row < 3 && col < 3) out.set(row * 3 + col, e.ingredients().get(i));
            }
        } else if (recipe instanceof ShapedRecipe s) {
            for (int i = 0; i < s.getIngredients().size(); i++) {
                int row = i / s.getWidth(), col = i % s.getWidth();
                if (row < 3 && col < 3) out.set(row * 3 + col, s.getIngredients().get(i));
            }
        } else if (recipe instanceof Recipe<?> r) {
            var list = r.getIngredients();
            for (int i = 0; i < list.size() && i < 9; i++) out.set(i, list.get(i));
        }
        return out;
    }

    @SubscribeEvent
    static void payloads(RegisterPayloadHandlersEvent event) {
        event.registrar("tc4-arcane-fill-1").playToServer(Fill.TYPE, Fill.CODEC, (payload, context) -> context.enqueueWork(() -> {
            // Anything else, such as a closed menu or the wrong count, is ignored with no reply.
            if (context.player() instanceof ServerPlayer p && p.containerMenu instanceof ArcaneWorkbenchMenu menu && payload.templates().size() == 9) fill(p, menu, payload.templates());
        }));
    }

    /**
     * The second pass takes one item from the first matching inventory stack. A template with
     * component changes needs an exact component match. A slot with no match stays empty.
     */
    static void fill(ServerPlayer player, ArcaneWorkbenchMenu menu, List<ItemStack> templates) {
        var table = menu.table;
        var inv = player.getInventory();
        for (int i = 0; i < 9; i++) {
            var current = table.getItem(i);
            // A slot already holding exactly one of the wanted item is left alone. Anything else
            // is returned to the inventory, or dropped if it does not fit.
            if (!current.isEmpty() && (templates.get(i).isEmpty() || !current.is(templates.get(i).getItem()) || current.getCount() != 1)) {
                table.setItem(i, ItemStack.EMPTY);
                if (!inv.add(current)) player.drop(current, false);
            }
        }
        for (int i = 0; i < 9; i++) {
            var want = templates.get(i);
            if (want.isEmpty() || !table.getItem(i).isEmpty()) continue;
            for (int s = 0; s < inv.items.size(); s++) {
                var stack = inv.items.get(s);
                if (!stack.is(want.getItem())) continue;
                if (!want.getComponentsPatch().isEmpty() && !ItemStack.isSameItemSameComponents(stack, want)) continue;
                // split takes the item from the inventory stack in place, so the same stack can
                // supply later slots.
                table.setItem(i, stack.split(1));
                break;
            }
        }
        // Marking the table changed and broadcasting sends the new grid to the client.
        table.setChanged();
        menu.broadcastChanges();
    }

    public record Fill(List<ItemStack> templates) implements CustomPacketPayload {
        public static final Type<Fill> TYPE = new Type<>(AlchemyContent.id("arcane_grid_fill"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Fill> CODEC =
                StreamCodec.composite(ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(9)), Fill::templates, Fill::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
