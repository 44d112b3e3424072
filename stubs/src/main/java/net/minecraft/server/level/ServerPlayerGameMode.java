// Stand-in for net.minecraft.server.level.ServerPlayerGameMode (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.jetbrains.annotations.Nullable;

/**
 * How a server player acts on the world: breaking blocks (instantly in creative, by progress otherwise), using an item
 * on a block and in the air, in the game's order and with NeoForge's interaction events and {@code onItemUseFirst}.
 */
public class ServerPlayerGameMode {
    public ServerLevel level;
    public ServerPlayer player;
    public GameType gameModeForPlayer = GameType.DEFAULT_MODE;
    @Nullable
    public GameType previousGameModeForPlayer;
    public boolean isDestroyingBlock;
    public int destroyProgressStart;
    public BlockPos destroyPos = BlockPos.ZERO;
    public int gameTicks;
    public boolean hasDelayedDestroy;
    public BlockPos delayedDestroyPos = BlockPos.ZERO;
    public int delayedTickStart;
    public int lastSentState = -1;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        this.level = player.serverLevel();
    }

    public boolean changeGameModeForPlayer(GameType gameModeForPlayer) {
        if (gameModeForPlayer == this.gameModeForPlayer) {
            return false;
        }
        setGameModeForPlayer(gameModeForPlayer, this.gameModeForPlayer);
        return true;
    }

    protected void setGameModeForPlayer(GameType gameModeForPlayer, @Nullable GameType previousGameModeForPlayer) {
        this.previousGameModeForPlayer = previousGameModeForPlayer;
        this.gameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer.updatePlayerAbilities(player.getAbilities());
        player.onUpdateAbilities();
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    @Nullable
    public GameType getPreviousGameModeForPlayer() {
        return previousGameModeForPlayer;
    }

    public boolean isSurvival() {
        return gameModeForPlayer.isSurvival();
    }

    public boolean isCreative() {
        return gameModeForPlayer.isCreative();
    }

    public void setLevel(ServerLevel level) {
        this.level = level;
    }

    /** Counts ticks, and finishes a break the client stopped early once enough time has passed. */
    public void tick() {
        gameTicks++;
        if (hasDelayedDestroy) {
            BlockState state = level.getBlockState(delayedDestroyPos);
            if (state.isAir()) {
                hasDelayedDestroy = false;
            } else {
                float progress = incrementDestroyProgress(state, delayedDestroyPos, delayedTickStart);
                if (progress >= 1.0F) {
                    hasDelayedDestroy = false;
                    destroyBlock(delayedDestroyPos);
                }
            }
        } else if (isDestroyingBlock) {
            BlockState state = level.getBlockState(destroyPos);
            if (state.isAir()) {
                isDestroyingBlock = false;
            } else {
                incrementDestroyProgress(state, destroyPos, destroyProgressStart);
            }
        }
    }

    /**
     * Unlike the real class, this stub only records lastSentState; the real one also sends the
     * crack stage to the level through destroyBlockProgress whenever it changes.
     */
    public float incrementDestroyProgress(BlockState state, BlockPos pos, int startTick) {
        int ticks = gameTicks - startTick;
        float progress = state.getDestroyProgress(player, player.level(), pos) * (float) (ticks + 1);
        lastSentState = (int) (progress * 10.0F);
        return progress;
    }

    /** A block action from the client: start, stop or abort breaking (LeftClickBlock is posted first). */
    public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face, int maxBuildHeight,
                                       int sequence) {
        PlayerInteractEvent.LeftClickBlock event = CommonHooks.onLeftClickBlock(player, pos, face, action);
        if (event.isCanceled()) {
            return;
        }
        // There is no reach check here; the real class refuses block actions the player cannot
        // reach, and it also clears the crack overlay on abort.
        if (pos.getY() >= maxBuildHeight) {
            return;
        }
        if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            if (!level.mayInteract(player, pos)) {
                return;
            }
            if (isCreative()) {
                destroyAndAck(pos, sequence, "creative destroy");
                return;
            }
            if (player.blockActionRestricted(level, pos, gameModeForPlayer)) {
                return;
            }
            destroyProgressStart = gameTicks;
            float progress = 1.0F;
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) {
                if (event.getUseBlock() != TriState.FALSE) {
                    state.attack(level, pos, player);
                }
                progress = state.getDestroyProgress(player, player.level(), pos);
            }
            if (!state.isAir() && progress >= 1.0F) {
                destroyAndAck(pos, sequence, "insta mine");
            } else {
                isDestroyingBlock = true;
                destroyPos = pos.immutable();
                lastSentState = (int) (progress * 10.0F);
            }
        } else if (action == ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK) {
            if (pos.equals(destroyPos)) {
                int ticks = gameTicks - destroyProgressStart;
                BlockState state = level.getBlockState(pos);
                if (!state.isAir()) {
                    float progress = state.getDestroyProgress(player, player.level(), pos) * (float) (ticks + 1);
                    if (progress >= 0.7F) {
                        isDestroyingBlock = false;
                        destroyAndAck(pos, sequence, "destroyed");
                        return;
                    }
                    if (!hasDelayedDestroy) {
                        isDestroyingBlock = false;
                        hasDelayedDestroy = true;
                        delayedDestroyPos = pos;
                        delayedTickStart = destroyProgressStart;
                    }
                }
            }
        } else if (action == ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK) {
            isDestroyingBlock = false;
        }
    }

    /**
     * The message and sequence arguments are unused here; the real class writes the message to its
     * debug log.
     */
    public void destroyAndAck(BlockPos pos, int sequence, String message) {
        if (!destroyBlock(pos) && player.connection != null) {
            player.connection.send(new ClientboundBlockUpdatePacket(level, pos));
        }
    }

    /**
     * Breaks the block as this player: BreakEvent, then the held item's and block's hooks; in creative the block is just
     * removed, otherwise the tool is used and the block drops if the player can harvest it. False if nothing broke.
     */
    public boolean destroyBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockEvent.BreakEvent event = CommonHooks.fireBlockBreak(level, gameModeForPlayer, player, pos, state);
        if (event.isCanceled()) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        Block block = state.getBlock();
        // The real class also refuses to break game-master blocks, such as command blocks, for
        // players who may not use them, and resends the block instead; this stub has no such
        // check.
        if (player.blockActionRestricted(level, pos, gameModeForPlayer)) {
            return false;
        }
        // NeoForge calls playerWillDestroy from onDestroyedByPlayer (in removeBlock), not here.
        BlockState destroyed = state;
        if (isCreative()) {
            removeBlock(pos, destroyed, false);
            return true;
        }
        ItemStack held = player.getMainHandItem();
        ItemStack heldCopy = held.copy();
        boolean canHarvest = destroyed.canHarvestBlock(level, pos, player);
        held.mineBlock(level, destroyed, pos, player);
        boolean removed = removeBlock(pos, destroyed, canHarvest);
        if (removed && canHarvest) {
            block.playerDestroy(level, player, pos, destroyed, blockEntity, heldCopy);
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, BlockState state, boolean canHarvest) {
        boolean removed = state.onDestroyedByPlayer(level, pos, player, canHarvest, level.getFluidState(pos));
        if (removed) {
            state.getBlock().destroy(level, pos, state);
        }
        return removed;
    }

    /** Uses the held item in the air: RightClickItem, then the item's {@code use}. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        if (player.getCooldowns().isOnCooldown(stack.getItem())) {
            return InteractionResult.PASS;
        }
        InteractionResult cancelResult = CommonHooks.onItemRightClick(player, hand);
        if (cancelResult != null) {
            return cancelResult;
        }
        int count = stack.getCount();
        int damage = stack.getDamageValue();
        InteractionResultHolder<ItemStack> holder = stack.use(level, player, hand);
        ItemStack result = holder.getObject();
        if (result == stack && result.getCount() == count && result.getUseDuration(player) <= 0 && result.getDamageValue() == damage) {
            return holder.getResult();
        }
        if (holder.getResult() == InteractionResult.FAIL && result.getUseDuration(player) > 0 && !player.isUsingItem()) {
            return holder.getResult();
        }
        if (stack != result) {
            player.setItemInHand(hand, result);
        }
        if (isCreative() && result != ItemStack.EMPTY) {
            result.setCount(count);
            if (result.isDamageableItem() && result.getDamageValue() != damage) {
                result.setDamageValue(damage);
            }
        }
        if (result.isEmpty()) {
            player.setItemInHand(hand, ItemStack.EMPTY);
        }
        return holder.getResult();
    }

    /**
     * Uses the held item on a block: RightClickBlock, then the item's {@code onItemUseFirst}, then the block's use with
     * the item (unless the player sneaks with items in hand), the block's use without one, and the item's {@code useOn}.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hitResult) {
        BlockPos pos = hitResult.getBlockPos();
        BlockState state = level.getBlockState(pos);
        PlayerInteractEvent.RightClickBlock event = CommonHooks.onRightClickBlock(player, hand, pos, hitResult);
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        if (gameModeForPlayer == GameType.SPECTATOR) {
            MenuProvider menuProvider = state.getMenuProvider(level, pos);
            if (menuProvider != null) {
                player.openMenu(menuProvider);
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        }
        UseOnContext context = new UseOnContext(player, hand, hitResult);
        if (event.getUseItem() != TriState.FALSE) {
            InteractionResult result = stack.onItemUseFirst(context);
            if (result != InteractionResult.PASS) {
                return result;
            }
        }
        boolean hasItems = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean suppressBlockUse = player.isSecondaryUseActive() && hasItems
                && !(player.getMainHandItem().doesSneakBypassUse(level, pos, player)
                && player.getOffhandItem().doesSneakBypassUse(level, pos, player));
        if (event.getUseBlock().isTrue() || event.getUseBlock().isDefault() && !suppressBlockUse) {
            ItemInteractionResult itemResult = state.useItemOn(player.getItemInHand(hand), level, player, hand, hitResult);
            if (itemResult.consumesAction()) {
                return itemResult.result();
            }
            if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult result = state.useWithoutItem(level, player, hitResult);
                if (result.consumesAction()) {
                    return result;
                }
            }
        }
        if (event.getUseItem().isTrue() || !stack.isEmpty() && !player.getCooldowns().isOnCooldown(stack.getItem())) {
            if (event.getUseItem().isFalse()) {
                return InteractionResult.PASS;
            }
            if (isCreative()) {
                int count = stack.getCount();
                InteractionResult result = stack.useOn(context);
                stack.setCount(count);
                return result;
            }
            return stack.useOn(context);
        }
        return InteractionResult.PASS;
    }
}
