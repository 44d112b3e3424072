/*
 * Stores aspect lists in an item stack's custom-data component and builds the phial behaviour on
 * top of that. getAspects decodes the tag into an AspectList and returns null when there is no
 * custom data or the list decodes empty, while setAspects writes back through CustomData.update
 * and phialOf combines a new phial stack with one aspect. Phial.onItemUseFirst moves 8 essentia
 * between a phial and an alembic or warded jar, and giveOrDrop hands over the swapped phial. Both
 * the Phial and Label tooltips go through tooltip, which hides aspects that are missing from the
 * client's discovered set.
 */
package dev.dalmetec.tc4modern;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.loading.FMLEnvironment;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * The two phial modes (empty and filled), their in-world interactions (fill a jar, or
 * take 8 out of a jar or alembic), the label, and the aspect tooltip. The stack's custom
 * data holds the aspects; an empty list decodes to null.
 */
public final class EssentiaItems {
    private EssentiaItems() {}

    /**
     * Decodes a copy of the tag, so the stack is not changed by reading. A stack with no aspects
     * gives null rather than an empty list, and every caller here tests for null.
     */
    public static AspectList getAspects(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        AspectList list = new AspectList();
        list.readFromNBT(data.copyTag());
        return list.size() > 0 ? list : null;
    }

    public static void setAspects(ItemStack stack, AspectList aspects) {
        // The aspects are written into the stack's current custom tag inside CustomData.update,
        // which stores the edited tag back on the stack.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> aspects.writeToNBT(tag));
    }

    public static ItemStack phialOf(Aspect aspect, int amount) {
        ItemStack stack = new ItemStack(EssentiaDevices.ESSENTIA_PHIAL.get());
        setAspects(stack, new AspectList().add(aspect, amount));
        return stack;
    }

    /**
     * When Inventory.add cannot place the whole stack, what is left is dropped at the centre of
     * the clicked block, not at the player.
     */
    static void giveOrDrop(Player player, Level level, BlockPos pos, ItemStack stack) {
        if (!player.getInventory().add(stack)) {
            level.addFreshEntity(new ItemEntity(level,
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
        }
    }

    /**
     * Adds one line per aspect in sorted order. A discovered aspect shows its name and amount, and
     * any other aspect shows a translatable placeholder, so the number of aspects stays visible.
     * Off the client the discovered set is empty, so every line is the placeholder.
     */
    static void tooltip(ItemStack stack, List<Component> lines) {
        AspectList aspects = getAspects(stack);
        if (aspects == null) return;
        Set<String> known = ClientKnowledgeView.discovered();
        for (Aspect tag : aspects.getAspectsSorted()) {
            if (known.contains(tag.getTag())) {
                lines.add(Component.literal(tag.getName() + " x " + aspects.getAmount(tag)));
            } else {
                lines.add(Component.translatable("tc.aspect.unknown"));
            }
        }
    }

    public static final class Phial extends Item {
        /**
         * Chooses which branches of onItemUseFirst can apply: false allows only taking essentia
         * out, and true allows only pouring into a jar.
         */
        private final boolean filled;

        public Phial(Properties properties, boolean filled) {
            super(properties);
            this.filled = filled;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context,
                                    List<Component> lines, TooltipFlag flag) {
            tooltip(stack, lines);
        }

        /**
         * Runs before the block's own use handling. On the client, a matching branch only swings
         * the arm and returns SUCCESS, and the server repeats the same checks and does the
         * transfer. Any case that does not match ends in PASS and leaves the click to normal
         * handling.
         */
        @Override
        public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
            Level level = context.getLevel();
            BlockPos pos = context.getClickedPos();
            Player player = context.getPlayer();
            // With no player there is no inventory to receive the swapped phial, so the use is
            // passed on.
            if (player == null) return InteractionResult.PASS;

            // Take 8 essentia out of an alembic or a jar into an empty phial.
            BlockEntity tile = level.getBlockEntity(pos);
            // At least 8 must be stored so that a full phial's worth can be taken. The client and
            // server test the same condition, so both sides agree on the result.
            if (!filled && tile instanceof AlembicEntity alembic
                    && alembic.state.amount >= 8) {
                if (level.isClientSide) {
                    player.swing(context.getHand());
                    return InteractionResult.SUCCESS;
                }
                Aspect aspect = alembic.state.aspect;
                // If the take fails, nothing is consumed and the method falls through to PASS.
                if (alembic.state.takeFromContainer(aspect, 8)) {
                    // The container is drained first, then one empty phial is consumed and a
                    // filled phial of the drained aspect is given. broadcastChanges sends the
                    // updated inventory menu to the client.
                    alembic.changed();
                    stack.shrink(1);
                    giveOrDrop(player, level, pos, EssentiaItems.phialOf(aspect, 8));
                    level.playSound(null, player.blockPosition(), SoundEvents.GENERIC_SWIM,
                            SoundSource.PLAYERS, 0.25F, 1.0F);
                    player.inventoryMenu.broadcastChanges();
                    return InteractionResult.SUCCESS;
                }
            }

            // Same flow as the alembic branch, but for a warded jar.
            if (!filled && tile instanceof WardedJarEntity jar
                    && jar.state.amount >= 8) {
                if (level.isClientSide) {
                    player.swing(context.getHand());
                    return InteractionResult.SUCCESS;
                }
                Aspect aspect = jar.state.aspect;
                if (jar.state.takeFromContainer(aspect, 8)) {
                    jar.changed();
                    stack.shrink(1);
                    giveOrDrop(player, level, pos, phialOf(aspect, 8));
                    level.playSound(null, player.blockPosition(), SoundEvents.GENERIC_SWIM,
                            SoundSource.PLAYERS, 0.25F, 1.0F);
                    player.inventoryMenu.broadcastChanges();
                    return InteractionResult.SUCCESS;
                }
            }

            // Pour a single-aspect phial into a jar that has room and accepts the aspect.
            AspectList al = getAspects(stack);
            // Only single-aspect phials pour: a phial with several aspects, or one whose tag
            // decodes to null, falls through to PASS.
            if (filled && al != null && al.size() == 1
                    && tile instanceof WardedJarEntity jar) {
                Aspect aspect = al.getAspects()[0];
                // Requiring amount <= 56 leaves room for all 8 under the 64 cap that the jar
                // renderer also uses. For example, a jar at 56 accepts the phial and reaches 64,
                // while a jar at 57 is refused.
                if (jar.state.amount <= 64 - 8 && jar.state.doesContainerAccept(aspect)) {
                    if (level.isClientSide) {
                        player.swing(context.getHand());
                        return InteractionResult.SUCCESS;
                    }
                    // Only a result of 0 counts as success and leads to the phial swap. Any other
                    // result skips the swap and ends in PASS.
                    if (jar.state.addToContainer(aspect, 8) == 0) {
                        jar.changed();
                        stack.shrink(1);
                        giveOrDrop(player, level, pos,
                                new ItemStack(EssentiaDevices.PHIAL.get()));
                        level.playSound(null, player.blockPosition(), SoundEvents.GENERIC_SWIM,
                                SoundSource.PLAYERS, 0.25F, 1.0F);
                        player.inventoryMenu.broadcastChanges();
                        return InteractionResult.SUCCESS;
                    }
                }
            }
            return InteractionResult.PASS;
        }
    }

    /** The label item; its tooltip lists the aspects it carries. */
    public static final class Label extends Item {
        public Label(Properties properties) { super(properties); }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context,
                                    List<Component> lines, TooltipFlag flag) {
            tooltip(stack, lines);
        }
    }

    /** Client-side view of the discovered aspect tags; empty off the client. */
    static final class ClientKnowledgeView {
        /**
         * Scans the client knowledge tag by key and keeps only the keys that Aspect.getAspect
         * resolves. Outside a client distribution it returns an empty immutable set without
         * reading ClientKnowledge.
         */
        static Set<String> discovered() {
            if (!FMLEnvironment.dist.isClient()) return Set.of();
            CompoundTag knowledge = ClientKnowledge.knowledge;
            Set<String> out = new HashSet<>();
            for (String key : knowledge.getAllKeys()) {
                if (Aspect.getAspect(key) != null) out.add(key);
            }
            return out;
        }
    }
}
