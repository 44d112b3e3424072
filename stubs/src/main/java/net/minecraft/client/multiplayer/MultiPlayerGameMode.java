// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The client's game mode. Breaking is predicted on the client as in the game; every action the game sends to the
 * server (block break actions, using items on blocks and in the air, attacking and interacting with entities, menu
 * clicks and buttons) is run at once on the server player in this process.
 */
public class MultiPlayerGameMode {
    /**
     * The game sends break actions, held-slot changes and interactions to the server as packets.
     * This stub runs most of them at once on the server player in the same process, so none of the
     * server's packet-handler checks run.
     */
    public final Minecraft minecraft;
    public final ClientPacketListener connection;
    public GameType localPlayerMode = GameType.SURVIVAL;
    public GameType previousLocalPlayerMode;
    public BlockPos destroyBlockPos = new BlockPos(-1, -1, -1);
    public ItemStack destroyingItem = ItemStack.EMPTY;
    public float destroyProgress;
    public float destroyTicks;
    public int destroyDelay;
    public boolean isDestroying;
    public int carriedIndex;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** The server player for a client player, or null. */
    public static ServerPlayer server(Player player) {
        return player instanceof LocalPlayer local ? local.serverPlayer() : player instanceof ServerPlayer sp ? sp : null;
    }

    public void setLocalMode(GameType mode) {
        this.previousLocalPlayerMode = localPlayerMode;
        this.localPlayerMode = mode;
        if (minecraft.player != null) {
            mode.updatePlayerAbilities(minecraft.player.getAbilities());
        }
    }

    /**
     * When there is a server player, this reads that player's game mode. The game instead answers
     * its own localPlayerMode field, so here setLocalMode does not change the result while a
     * server player exists.
     */
    public GameType getPlayerMode() {
        ServerPlayer sp = server(minecraft.player);
        return sp != null ? sp.gameMode.getGameModeForPlayer() : localPlayerMode;
    }

    public GameType getPreviousPlayerMode() {
        return previousLocalPlayerMode;
    }

    public GameType getGameModeForPlayer() {
        return getPlayerMode();
    }

    public boolean canHurtPlayer() {
        return getPlayerMode().isSurvival();
    }

    public boolean hasInfiniteItems() {
        return getPlayerMode().isCreative();
    }

    public boolean isDestroying() {
        return isDestroying;
    }

    public int getDestroyStage() {
        return destroyProgress > 0.0F ? (int) (destroyProgress * 10.0F) : -1;
    }

    /** Removes a block on the client as the player breaking it would (the server is told by the break actions). */
    public boolean destroyBlock(BlockPos pos) {
        LocalPlayer player = minecraft.player;
        Level level = minecraft.level;
        if (player == null || level == null || player.blockActionRestricted(level, pos, getPlayerMode())) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        if (!player.getMainHandItem().getItem().canAttackBlock(state, level, pos, player)) {
            return false;
        }
        if (state.isAir()) {
            return false;
        }
        Block block = state.getBlock();
        FluidState fluid = level.getFluidState(pos);
        boolean removed = state.onDestroyedByPlayer(level, pos, player, false, fluid);
        if (removed) {
            block.destroy(level, pos, state);
        }
        return removed;
    }

    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        LocalPlayer player = minecraft.player;
        if (player == null || player.blockActionRestricted(minecraft.level, pos, getPlayerMode())) {
            return false;
        }
        if (!minecraft.level.getWorldBorder().isWithinBounds(pos)) {
            return false;
        }
        if (getPlayerMode().isCreative()) {
            // As the game's prediction does: the client breaks the block, then tells the server.
            destroyBlock(pos);
            sendAction(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face);
            this.destroyDelay = 5;
        } else if (!isDestroying || !sameDestroyTarget(pos)) {
            if (isDestroying) {
                sendAction(ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, destroyBlockPos, face);
            }
            BlockState state = minecraft.level.getBlockState(pos);
            boolean notAir = !state.isAir();
            if (notAir && destroyProgress == 0.0F) {
                state.attack(minecraft.level, pos, player);
            }
            boolean instant = notAir && state.getDestroyProgress(player, minecraft.level, pos) >= 1.0F;
            if (instant) {
                destroyBlock(pos);
            }
            sendAction(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face);
            if (!instant) {
                this.isDestroying = true;
                this.destroyBlockPos = pos.immutable();
                this.destroyingItem = player.getMainHandItem();
                this.destroyProgress = 0.0F;
                this.destroyTicks = 0.0F;
                minecraft.level.destroyBlockProgress(player.getId(), destroyBlockPos, getDestroyStage());
            }
        }
        return true;
    }

    public void stopDestroyBlock() {
        if (isDestroying) {
            sendAction(ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, destroyBlockPos, Direction.DOWN);
            this.isDestroying = false;
            this.destroyProgress = 0.0F;
            minecraft.level.destroyBlockProgress(minecraft.player.getId(), destroyBlockPos, -1);
            minecraft.player.resetAttackStrengthTicker();
        }
    }

    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        LocalPlayer player = minecraft.player;
        if (destroyDelay > 0) {
            destroyDelay--;
            return true;
        }
        if (getPlayerMode().isCreative() && minecraft.level.getWorldBorder().isWithinBounds(pos)) {
            this.destroyDelay = 5;
            destroyBlock(pos);
            sendAction(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face);
            return true;
        }
        if (!sameDestroyTarget(pos)) {
            return startDestroyBlock(pos, face);
        }
        BlockState state = minecraft.level.getBlockState(pos);
        if (state.isAir()) {
            this.isDestroying = false;
            return false;
        }
        this.destroyProgress += state.getDestroyProgress(player, minecraft.level, pos);
        if (destroyTicks % 4.0F == 0.0F) {
            net.minecraft.world.level.block.SoundType sound = state.getSoundType(minecraft.level, pos, player);
            minecraft.getSoundManager().play(new net.minecraft.client.resources.sounds.SimpleSoundInstance(sound.getHitSound(),
                    net.minecraft.sounds.SoundSource.BLOCKS, (sound.getVolume() + 1.0F) / 8.0F, sound.getPitch() * 0.5F,
                    net.minecraft.util.RandomSource.create(), pos));
        }
        this.destroyTicks++;
        if (destroyProgress >= 1.0F) {
            this.isDestroying = false;
            destroyBlock(pos);
            sendAction(ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, pos, face);
            this.destroyProgress = 0.0F;
            this.destroyTicks = 0.0F;
            this.destroyDelay = 5;
        }
        minecraft.level.destroyBlockProgress(player.getId(), destroyBlockPos, getDestroyStage());
        return true;
    }

    private boolean sameDestroyTarget(BlockPos pos) {
        ItemStack stack = minecraft.player.getMainHandItem();
        return pos.equals(destroyBlockPos) && ItemStack.isSameItemSameComponents(stack, destroyingItem);
    }

    private void sendAction(ServerboundPlayerActionPacket.Action action, BlockPos pos, Direction face) {
        connection.send(new ServerboundPlayerActionPacket(action, pos, face));
    }

    /** Uses the held item on a block: first on the client (its prediction), then on the server; answers the client's result. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult result) {
        if (!minecraft.level.getWorldBorder().isWithinBounds(result.getBlockPos())) {
            return InteractionResult.FAIL;
        }
        ensureHasSentCarriedItem();
        InteractionResult clientResult = performUseItemOn(player, hand, result);
        ServerPlayer sp = server(player);
        if (sp != null) {
            sp.gameMode.useItemOn(sp, sp.serverLevel(), sp.getItemInHand(hand), hand, result);
        }
        return clientResult;
    }

    /** The client half of using an item on a block, as the game predicts it. */
    public InteractionResult performUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult result) {
        BlockPos pos = result.getBlockPos();
        ItemStack stack = player.getItemInHand(hand);
        var event = net.neoforged.neoforge.common.CommonHooks.onRightClickBlock(player, hand, pos, result);
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        if (getPlayerMode() == GameType.SPECTATOR) {
            return InteractionResult.SUCCESS;
        }
        var context = new net.minecraft.world.item.context.UseOnContext(player, hand, result);
        if (!event.getUseItem().isFalse()) {
            InteractionResult first = stack.onItemUseFirst(context);
            if (first != InteractionResult.PASS) {
                return first;
            }
        }
        Level level = minecraft.level;
        boolean hasItems = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean suppressBlockUse = player.isSecondaryUseActive() && hasItems
                && !(player.getMainHandItem().doesSneakBypassUse(level, pos, player)
                && player.getOffhandItem().doesSneakBypassUse(level, pos, player));
        if (event.getUseBlock().isTrue() || event.getUseBlock().isDefault() && !suppressBlockUse) {
            BlockState state = level.getBlockState(pos);
            var itemResult = state.useItemOn(player.getItemInHand(hand), level, player, hand, result);
            if (itemResult.consumesAction()) {
                return itemResult.result();
            }
            if (itemResult == net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                    && hand == InteractionHand.MAIN_HAND) {
                InteractionResult used = state.useWithoutItem(level, player, result);
                if (used.consumesAction()) {
                    return used;
                }
            }
        }
        if (event.getUseItem().isFalse()) {
            return InteractionResult.PASS;
        }
        if (!stack.isEmpty() && !player.getCooldowns().isOnCooldown(stack.getItem())) {
            if (getPlayerMode().isCreative()) {
                int count = stack.getCount();
                InteractionResult used = stack.useOn(context);
                stack.setCount(count);
                return used;
            }
            return stack.useOn(context);
        }
        return InteractionResult.PASS;
    }

    /** Uses the held item in the air: first on the client (its prediction), then on the server; answers the client's result. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (getPlayerMode() == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        ensureHasSentCarriedItem();
        InteractionResult clientResult;
        ItemStack stack = player.getItemInHand(hand);
        if (player.getCooldowns().isOnCooldown(stack.getItem())) {
            clientResult = InteractionResult.PASS;
        } else {
            InteractionResult cancelResult = net.neoforged.neoforge.common.CommonHooks.onItemRightClick(player, hand);
            if (cancelResult != null) {
                clientResult = cancelResult;
            } else {
                var holder = stack.use(minecraft.level, player, hand);
                if (holder.getObject() != stack) {
                    player.setItemInHand(hand, holder.getObject());
                }
                clientResult = holder.getResult();
            }
        }
        ServerPlayer sp = server(player);
        if (sp != null && sp != player) {
            sp.gameMode.useItem(sp, sp.serverLevel(), sp.getItemInHand(hand), hand);
        }
        return clientResult;
    }

    public void releaseUsingItem(Player player) {
        ServerPlayer sp = server(player);
        if (sp != null && sp != player) {
            sp.releaseUsingItem();
        }
        player.releaseUsingItem();
    }

    /** The server copy of a client entity (same id), or the entity itself on the server side. */
    private static Entity serverEntity(ServerPlayer sp, Entity target) {
        Entity onServer = sp.serverLevel().getEntity(target.getId());
        return onServer != null ? onServer : target;
    }

    /** Attacks an entity on the server, then on the client as the game does after sending the attack. */
    public void attack(Player player, Entity target) {
        ServerPlayer sp = server(player);
        if (sp != null && sp != player && getPlayerMode() != GameType.SPECTATOR) {
            sp.attack(serverEntity(sp, target));
            sp.resetAttackStrengthTicker();
        }
        if (getPlayerMode() != GameType.SPECTATOR) {
            player.attack(target);
            player.resetAttackStrengthTicker();
        }
    }

    /** Interacts with an entity: on the client (its prediction), then on the server; answers the client's result. */
    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        if (getPlayerMode() == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        InteractionResult clientResult = player.interactOn(target, hand);
        ServerPlayer sp = server(player);
        if (sp != null && sp != player) {
            sp.interactOn(serverEntity(sp, target), hand);
        }
        return clientResult;
    }

    /** Interacts with a point on an entity: on the client, then on the server; answers the client's result. */
    public InteractionResult interactAt(Player player, Entity target, net.minecraft.world.phys.EntityHitResult ray,
            InteractionHand hand) {
        if (getPlayerMode() == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        var at = ray.getLocation().subtract(target.getX(), target.getY(), target.getZ());
        InteractionResult clientResult = target.interactAt(player, at, hand);
        ServerPlayer sp = server(player);
        if (sp != null && sp != player) {
            serverEntity(sp, target).interactAt(sp, at, hand);
        }
        return clientResult;
    }

    /** A click on a menu slot: predicted on the client menu, then done on the server menu, as the game does. */
    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType,
            Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (containerId != menu.containerId) {
            return;
        }
        ServerPlayer sp = server(player);
        if (sp == null || sp == player) {
            menu.clicked(slotId, mouseButton, clickType, player);
            return;
        }
        if (sp.containerMenu.containerId == containerId) {
            sp.containerMenu.suppressRemoteUpdates();
            sp.containerMenu.clicked(slotId, mouseButton, clickType, sp);
            sp.containerMenu.resumeRemoteUpdates();
            sp.containerMenu.broadcastChanges();
        }
        if (player instanceof LocalPlayer local) {
            standin.PlayerSync.syncMenu(sp, local);
        }
    }

    /** A menu button (enchanting-table style): runs {@code clickMenuButton} on the server menu. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer sp = server(minecraft.player);
        if (sp != null && sp.containerMenu.containerId == containerId && sp.containerMenu.stillValid(sp)) {
            if (sp.containerMenu.clickMenuButton(sp, buttonId)) {
                sp.containerMenu.broadcastChanges();
            }
            standin.PlayerSync.syncMenu(sp, minecraft.player);
        }
    }

    /**
     * The game sends a creative-slot packet. Here the server inventory menu slot is set directly,
     * and a slot id outside that menu is silently dropped.
     */
    public void handleCreativeModeItemAdd(ItemStack stack, int slotId) {
        ServerPlayer sp = server(minecraft.player);
        if (sp != null && getPlayerMode().isCreative() && slotId >= 0 && slotId < sp.inventoryMenu.slots.size()) {
            sp.inventoryMenu.getSlot(slotId).setByPlayer(stack);
            sp.inventoryMenu.broadcastChanges();
        }
    }

    /**
     * Besides sending the held slot, the game's tick also ticks the connection or handles a lost
     * one. This stub does only the held-slot part.
     */
    public void tick() {
        ensureHasSentCarriedItem();
    }

    /** Tells the server the selected hotbar slot when it changed, as the game does each tick and before every use. */
    public void ensureHasSentCarriedItem() {
        if (connection != null && minecraft.player != null) {
            int selected = minecraft.player.getInventory().selected;
            if (selected != carriedIndex) {
                this.carriedIndex = selected;
                connection.send(new net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket(selected));
            }
        }
    }
}
