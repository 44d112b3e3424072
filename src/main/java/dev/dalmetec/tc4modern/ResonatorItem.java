/*
 * A single-stack item that works on any block entity implementing IEssentiaTransport. On the
 * server it sends chat lines describing the clicked face's contents and suction, then plays the
 * alembic knock sound. On the client it only swings the hand. Any other target, or a use without a
 * player, returns PASS.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/** The resonator: right-click an essentia transport to read its contents and suction. */
public final class ResonatorItem extends Item {
    public ResonatorItem(Properties properties) { super(properties.stacksTo(1).rarity(Rarity.UNCOMMON)); }

    @Override
    public net.minecraft.world.InteractionResult onItemUseFirst(net.minecraft.world.item.ItemStack stack,
                                                                net.minecraft.world.item.context.UseOnContext context) {
        var level = context.getLevel();
        var target = level.getBlockEntity(context.getClickedPos());
        var player = context.getPlayer();
        if (!(target instanceof thaumcraft.api.aspects.IEssentiaTransport)
                || player == null) return InteractionResult.PASS;
        if (level.isClientSide) { player.swing(context.getHand()); return InteractionResult.SUCCESS; }
        var tk = (thaumcraft.api.aspects.IEssentiaTransport) target;
        var dir = context.getClickedFace();
        // A buffer lists each aspect it holds; other transports report what the
        // clicked face holds.
        if (tk instanceof EssentiaBufferEntity || tk.getEssentiaType(dir) == null) {
            if (tk instanceof EssentiaBufferEntity buffer && buffer.getAspects().size() > 0) {
                for (thaumcraft.api.aspects.Aspect aspect : buffer.getAspects().getAspectsSorted()) {
                    player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                        "tc.resonator1", "" + buffer.getAspects().getAmount(aspect), aspect.getName()));
                }
            }
        } else {
            player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("tc.resonator1",
                "" + tk.getEssentiaAmount(dir), tk.getEssentiaType(dir).getName()));
        }
        // With no suction type, the translated tc.resonator3 text is resolved to a plain string
        // here rather than sent as a component.
        String type = tk.getSuctionType(dir) != null
            ? tk.getSuctionType(dir).getName()
            : net.minecraft.network.chat.Component.translatable("tc.resonator3").getString();
        player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
            "tc.resonator2", tk.getSuctionAmount(dir) + "", type));
        // A null player plays the sound to everyone nearby, including the user. The pitch falls
        // between 1.9 and 2.0.
        level.playSound(null, context.getClickedPos(), AlembicBlock.KNOCK,
            net.minecraft.sounds.SoundSource.BLOCKS, 0.5f, 1.9f + level.random.nextFloat() * 0.1f);
        return InteractionResult.SUCCESS;
    }
}
