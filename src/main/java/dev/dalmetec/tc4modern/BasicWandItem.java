/*
 * Implements a wand that stores vis per primal aspect in the stack's data, shows it in its
 * tooltip, slowly refills it while carried, and draws more from aura nodes while the use key is
 * held. A held use begins in use() when the player looks at an aura node, or when a focus takes
 * it. onUseTick then either runs the focus or charges from the node every fifth tick, and
 * releaseUsing hands the end of use to the focus. Right-clicking a block goes first through
 * onItemUseFirst, which tries many block handlers in a fixed order. The first one that claims the
 * click ends the search.
 */
package dev.dalmetec.tc4modern;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.fml.loading.FMLEnvironment;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.common.entities.EntitySpecialItem;

public class BasicWandItem extends Item {
    public final int capacity;
    public final float capModifier;

    /**
     * Default wand: capacity 2500 and cap modifier 1.1.
     */
    public BasicWandItem(Properties properties) {
        this(properties, 2500, 1.1F);
    }

    public BasicWandItem(Properties properties, int capacity, float capModifier) {
        super(properties);
        this.capacity = capacity;
        this.capModifier = capModifier;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Locale.ROOT keeps '.' as the decimal separator on every client; the pattern drops
        // trailing zeros, so 1.5 prints "1.5" and 2.0 prints "2".
        var fmt = new DecimalFormat("#######.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // On a dedicated server, player stays null and shift stays false; ClientSide is only
        // touched on the physical client, so Minecraft and Screen are never called there.
        var player = FMLEnvironment.dist.isClient() ? ClientSide.player() : null;
        var shift = FMLEnvironment.dist.isClient() && ClientSide.shift();
        Language lang = Language.getInstance();
        ItemStack focusItem = FociContent.getFocusItem(stack);
        StringBuilder tt = new StringBuilder();
        int tot = 0, num = 0;

        List<String> lines = new ArrayList<>();
        CompoundTag tag = NoteData.tag(stack);

        for (var aspect : Aspect.getPrimalAspects()) {
            // Only primal aspects whose key exists in the stack's tag are listed.
            if (!tag.contains(aspect.getTag())) continue;
            // Stored amounts are in hundredths, so a stored 2500 prints "25.00".
            var amount = String.format(Locale.ROOT, "%.2f", (float) WandData.get(stack, aspect) / 100);
            float mod = WandData.craftingModifier(stack, player, aspect);
            num++;
            // The compound assignment truncates to an int percent: a modifier of 0.9 adds 90.
            tot += mod * 100;
            var text = "";

            if (focusItem.getItem() instanceof FociContent.Focus f) {
                // The focus cost is scaled by the same modifier and shown in whole units: a cost
                // of 500 with modifier 0.9 prints "4.5". The per-tick flag picks which cost label
                // is used.
                int amt = f.getVisCost(focusItem).getAmount(aspect);
                if (amt > 0)
                    text = "§r, " + fmt.format((amt * mod) / 100) + " " + lang.getOrDefault(f.isVisCostPerTick(focusItem) ? "item.Focus.cost2" : "item.Focus.cost1");
            }

            // With shift held, each aspect gets its own line with amount, cost percent and focus
            // cost; without it, the amounts are joined on one line with " | ".
            if (shift) {
                lines.add(" §" + aspect.getChatcolor() + aspect.getName() + "§r x " + amount + ", §o(" + fmt.format(mod * 100) + "% " + lang.getOrDefault("tc.vis.cost") + ")" + text);
            } else {
                if (tt.length() > 0) tt.append(" | ");
                tt.append("§").append(aspect.getChatcolor()).append(amount).append("§r");
            }
        }

        String tt2 = "";
        // The num check prevents division by zero when no aspect is present. The average uses
        // integer division: 90, 110 and 100 give 300 / 3 = 100.
        if (!shift && num > 0) {
            lines.add(tt.toString());
            tt2 = " (" + tot / num + "% " + lang.getOrDefault("tc.vis.costavg") + ")";
        }

        // Capacity also uses integer division by 100, so 2500 shows as 25.
        tooltip.add(Component.literal("§6" + lang.getOrDefault("item.capacity.text") + " " + WandData.capacity(stack) / 100 + "§r" + tt2));
        for (var l : lines) tooltip.add(Component.literal(l));
        if (!focusItem.isEmpty())
            tooltip.add(Component.empty().append(focusItem.getHoverName()).withStyle(ChatFormatting.BOLD, ChatFormatting.ITALIC, ChatFormatting.GREEN));
    }


    /**
     * Holds the client-only calls so they are reached only behind the FMLEnvironment checks above.
     */
    static final class ClientSide {
        static Player player() {return Minecraft.getInstance().player;}

        static boolean shift() {return Screen.hasShiftDown();}
    }

    /**
     * 72000 ticks makes a held use practically endless; onUseTick's remaining counts down from
     * this value.
     */
    public int getUseDuration(ItemStack stack, LivingEntity entity) {return 72000;}

    @Override
    public Component getName(ItemStack stack) {
        // Only the registered WAND item gets a name built from its parts; any other instance uses
        // the normal item name.
        return this == WandParts.WAND.get() ? WandParts.name(stack) : super.getName(stack);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Refill runs only on the server and only for a player holder.
        if (!level.isClientSide && entity instanceof Player player) {
            // A rod with runes adds 1 vis every 50 player ticks to one random primal. Only primals
            // below a tenth of capacity are eligible: with capacity 2500, that means below 250.
            if (WandParts.rod(stack).runes() && player.tickCount % 50 == 0) {
                var primals = new java.util.ArrayList<Aspect>();
                for (var a : Aspect.getPrimalAspects()) {
                    if (WandData.get(stack, a) < WandData.capacity(stack) / 10) primals.add(a);
                }
                if (!primals.isEmpty())
                    WandData.add(stack, primals.get(level.random.nextInt(primals.size())), 1, true);
            }
            Aspect regen = WandParts.rod(stack).regen();
            // A rod with a regen aspect tops up only that aspect, every 200 ticks, under the same
            // tenth-of-capacity limit.
            if (regen != null && player.tickCount % 200 == 0 && WandData.get(stack, regen) < WandData.capacity(stack) / 10)
                WandData.add(stack, regen, 1, true);
        }
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // The re-equip animation replays only on a slot change or a different item, so vis changes
        // to the stack's data alone don't restart it.
        return slotChanged || !oldStack.is(newStack.getItem());
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {return UseAnim.BOW;}

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        FociContent.release(stack, level, entity, remaining);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Looking at an aura node starts a held use before any focus gets the click; otherwise the
        // focus decides, and with no focus result the click passes.
        BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.NONE);
        if (level.getBlockEntity(hit.getBlockPos()) instanceof AuraNodeEntity) {
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(player.getItemInHand(hand));
        }
        var focus = FociContent.wandUse(level, player, hand);
        if (focus != null) return focus;
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        // Only players can charge or use a focus.
        if (!(entity instanceof Player player)) return;
        // An active focus takes every tick, so node charging never runs during focus use.
        if (FociContent.usingFocus(player)) {
            FociContent.useTick(stack, player, remaining);
            return;
        }
        BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.NONE);
        if (hit.getType() == HitResult.Type.BLOCK && level.getBlockEntity(hit.getBlockPos()) instanceof AuraNodeEntity node) {
            // Charging is server-only and happens on every fifth tick of remaining, so 72000 and
            // 71995 charge and 71999 doesn't. Not looking at a node ends the use.
            if (level.isClientSide || remaining % 5 != 0) return;
            Set<String> research = ResearchProgress.completed(player.getPersistentData());
            // The tap rate is 1 plus 1 for each node tapper research, so 1 to 3.
            int tap = 1 + (research.contains("NODETAPPER1") ? 1 : 0) + (research.contains("NODETAPPER2") ? 1 : 0);
            var tag = NoteData.tag(stack);
            // Preserving needs all of: not sneaking, the NODEPRESERVE research, capacity above
            // 2500, and a cap base cost modifier below 1.1.
            boolean preserve = !player.isShiftKeyDown() && research.contains("NODEPRESERVE") && WandData.capacity(stack) > 2500 && WandParts.cap(stack).baseCostModifier() < 1.1F;
            var aspect = node.reservoir.charge(tag, WandData.capacity(stack), tap, preserve);
            if (aspect != null) {
                // The tag changed by charge is stored back as the stack's custom data, and the
                // node effects run, only when an aspect was actually drawn.
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                node.drain(player, aspect.getColor());
                node.changed();
            }
        } else player.stopUsingItem();
    }

    /** Sneaking still reaches the essentia reservoir's own wand click, which turns it toward the clicked side. */
    @Override
    public boolean doesSneakBypassUse(ItemStack stack, LevelReader level, BlockPos pos, Player player) {
        return level.getBlockState(pos).is(EssentiaReservoir.BLOCK.get());
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();

        // The handlers are tried in this order, and the first one that returns true ends the click
        // with success. Earlier checks therefore take priority over the block-entity cases below.
        if (OuterActivation.use(context, stack)) {return InteractionResult.sidedSuccess(level.isClientSide);}
        if (AdvancedFurnace.create(context, stack)) {return InteractionResult.sidedSuccess(level.isClientSide);}
        if (Thaumatorium.create(context, stack)) {return InteractionResult.sidedSuccess(level.isClientSide);}
        if (WardedArcana.removeWithWand(stack, context)) {return InteractionResult.sidedSuccess(level.isClientSide);}

        if (context.getPlayer() != null && NodeJarCreation.create(level, pos, context.getPlayer(), stack)) {
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        if (level.getBlockEntity(pos) instanceof NodeJarEntity jar) {
            // Only the server releases the jar, but both sides return success so the click is
            // consumed.
            if (!level.isClientSide) jar.release();
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // Infernal furnace creation is tried only when the clicked block is obsidian, nether
        // bricks or iron bars.
        if (context.getPlayer() != null && (level.getBlockState(pos).is(Blocks.OBSIDIAN) || level.getBlockState(pos).is(Blocks.NETHER_BRICKS) || level.getBlockState(pos).is(Blocks.IRON_BARS))) {
            if (InfernalFurnaceCreation.create(level, pos, context.getPlayer(), stack)) {
                return InteractionResult.sidedSuccess(level.isClientSide);
            }
        }

        if (level.getBlockEntity(pos) instanceof EssentiaBufferEntity buffer) {
            buffer.useWand(context);
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        if (level.getBlockEntity(pos) instanceof EssentiaTubeEntity tube) {
            tube.useWand(context);
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        if (level.getBlockEntity(pos) instanceof VisRelayEntity relay) {
            if (!level.isClientSide) relay.cycleAttunement();
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        if (level.getBlockEntity(pos) instanceof CrucibleEntity tile) {
            // Only a sneaking player empties the crucible, passing spill for its contents; a plain
            // click is still consumed.
            if (context.getPlayer() != null && context.getPlayer().isShiftKeyDown() && !level.isClientSide) {
                tile.crucible.empty(tile::spill);
                tile.changed();
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // Any kind of cauldron is turned into a crucible
        if (!(level.getBlockState(pos).is(Blocks.CAULDRON) || level.getBlockState(pos).is(Blocks.WATER_CAULDRON) || level.getBlockState(pos).is(Blocks.LAVA_CAULDRON) || level.getBlockState(pos).is(Blocks.POWDER_SNOW_CAULDRON))) {
            // This is the non-cauldron branch: clicking an aura node block starts the held use
            // here too.
            if (level.getBlockEntity(pos) instanceof AuraNodeEntity && context.getPlayer() != null) {
                context.getPlayer().startUsingItem(context.getHand());
                return InteractionResult.CONSUME;
            }

            if (level.getBlockState(pos).is(TC4Modern.TABLE.get())) {
                if (context.getPlayer() != null) {
                    if (!level.isClientSide) {
                        // Flag 3 updates neighbours and sends the change to clients. The wand's
                        // single item goes into workbench slot 9 and is taken from the player's
                        // stack.
                        level.setBlock(pos, TC4Modern.ARCANE_WORKBENCH.get().defaultBlockState(), 3);
                        if (level.getBlockEntity(pos) instanceof ArcaneWorkbenchEntity table) {
                            table.inventory.setItem(9, stack.copyWithCount(1));
                            stack.shrink(1);
                            table.setChanged();
                        }
                        level.playSound(null, pos, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, 0.15f, 0.5f);
                    }
                    return InteractionResult.sidedSuccess(level.isClientSide);
                }
            }

            // A bookshelf is the last case; any other block passes the click on.
            if (!level.getBlockState(pos).is(Blocks.BOOKSHELF)) return InteractionResult.PASS;
            if (!level.isClientSide) {
                level.removeBlock(pos, false);
                // The bookshelf becomes a motionless Thaumonomicon item entity at the block's
                // centre, with sparkle and wand sound.
                EntitySpecialItem book = new EntitySpecialItem(TC4Modern.SPECIAL_ITEM.get(), level);
                book.setPos((double) pos.getX() + 0.5, (double) pos.getY() + 0.3, (double) pos.getZ() + 0.5);
                book.setItem(new ItemStack(TC4Modern.THAUMONOMICON.get()));
                book.setDeltaMovement(0, 0, 0);
                level.addFreshEntity(book);
                FociWorld.sparkle((ServerLevel) level, pos, -9999, 7);
                level.playSound(null, pos, SoundEvent.createVariableRangeEvent(AlchemyContent.id("wand")), SoundSource.BLOCKS, 1F, 1F);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        } else {
            // The cauldron's state is replaced by the crucible's default state.
            if (!level.isClientSide) level.setBlock(pos, TC4Modern.CRUCIBLE.get().defaultBlockState(), 3);
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
    }
}
