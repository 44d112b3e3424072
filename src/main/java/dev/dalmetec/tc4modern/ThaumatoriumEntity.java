/*
 * Runs a two-block alchemy machine whose bottom half owns the single input slot and the
 * ThaumatoriumState, while the top half forwards container and essentia calls to the entity below
 * through base(). On the server, tick hands the state a Host callback object that answers
 * questions about heat, redstone, upgrades, the input item and output space, pulls essentia from
 * neighbours and finishes each craft. Selected recipe keys and the names of the players who chose
 * them sit in two parallel lists, and toggle, refreshUpgrades and loadAdditional keep them the
 * same length. changed() marks the entity dirty and pushes a block update, whose packet carries
 * the full saved tag. On the client, tick only counts down venting, which triggerEvent sets to 7.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.aspects.IEssentiaTransport;
import thaumcraft.api.crafting.CrucibleRecipe;
import thaumcraft.common.tiles.essentia.ThaumatoriumState;

public final class ThaumatoriumEntity extends BlockEntity implements Container, MenuProvider, IEssentiaTransport {
    /**
     * Only the bottom half's state is driven by tick; the delegating methods below read and write
     * the bottom's copy.
     */
    public final ThaumatoriumState state = new ThaumatoriumState();
    private final NonNullList<ItemStack> items = NonNullList.withSize(1, ItemStack.EMPTY);
    /**
     * Client-side countdown in ticks; while it is above zero, each client tick emits vent effects
     * from the front face.
     */
    public int venting;

    public ThaumatoriumEntity(BlockPos pos, BlockState state) {
        super(Thaumatorium.ENTITY.get(), pos, state);
    }

    // The top half delegates to the entity in the block below it.
    ThaumatoriumEntity base() {
        // A block without the TOP flag is the bottom half and answers for itself. A top half
        // returns null when the level is unset or the block below is not this entity, and every
        // caller treats null as an empty slot or a no-op.
        if (!getBlockState().getValue(Thaumatorium.TOP)) return this;
        return level != null && level.getBlockEntity(worldPosition.below()) instanceof ThaumatoriumEntity entity ? entity : null;
    }

    Direction facing() {
        return getBlockState().getValue(Thaumatorium.FACING);
    }

    public void changed() {
        setChanged();
        // Pushes the change to clients, who read it through getUpdatePacket and getUpdateTag.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, ThaumatoriumEntity entity) {
        // Only the bottom half ticks, so the machine's work runs once per tick and not once per
        // half.
        if (state.getValue(Thaumatorium.TOP)) return;
        if (level.isClientSide) {
            if (entity.venting > 0) {
                entity.venting--;
                AlchemyMachineEntity.vent(level, pos, entity.facing(), 2.0);
            }
            return;
        }

        entity.state.tick(new ThaumatoriumState.Host() {
            @Override
            public boolean heated() {
                // The heat source is checked two blocks below the bottom half.
                var below = level.getBlockState(pos.below(2));
                return below.is(TC4Modern.NITOR_BLOCK.get()) || below.is(Blocks.LAVA) || below.is(BlockTags.FIRE);
            }

            @Override
            public boolean power() {
                // Redstone reaching the bottom half, the top half or the block beneath all count
                // as power.
                return level.hasNeighborSignal(pos) || level.hasNeighborSignal(pos.above()) || level.hasNeighborSignal(pos.below());
            }

            @Override
            public int upgrades() {
                return entity.upgradeCount();
            }

            @Override
            public ItemStack input() {
                return entity.items.getFirst();
            }

            @Override
            public CrucibleRecipe recipe(String key) {
                return CrucibleRecipes.byKey().get(key);
            }

            @Override
            public boolean outputFits(ItemStack stack) {
                var output = level.getCapability(Capabilities.ItemHandler.BLOCK, pos.relative(entity.facing()), entity.facing().getOpposite());
                // A missing item handler counts as room, because complete drops anything left over
                // into the world; the insert is only simulated on a copy.
                return output == null || ItemHandlerHelper.insertItemStacked(output, stack.copy(), true).isEmpty();
            }

            @Override
            public void pull(Aspect aspect) {
                // Both halves are scanned: the front face and downward faces are skipped, and so
                // is the bottom half's upward face, because the top half sits there.
                for (var dy = 0; dy <= 1; dy++)
                    for (var direction : Direction.values()) {
                        if (direction == entity.facing() || direction == Direction.DOWN || (dy == 0 && direction == Direction.UP)) continue;
                        var transport = EssentiaTransport.connectable(level, pos.above(dy), direction);
                        var side = direction.getOpposite();
                        // Neighbours are skipped when empty or when their suction is not below the
                        // 128 this machine reports, which keeps essentia from going back and
                        // forth.
                        if (transport == null || transport.getEssentiaAmount(side) <= 0 || transport.getSuctionAmount(side) >= 128 || transport.getMinimumSuction() > 128) continue;
                        // At most one unit is taken per pull, from the first neighbour that gives
                        // any; the return then ends both loops.
                        var taken = transport.takeEssentia(aspect, 1, side);
                        if (taken <= 0) continue;
                        entity.state.add(aspect, taken);
                        entity.changed();
                        return;
                    }
            }

            @Override
            public void complete(ItemStack output, String name) {
                // The craft consumes exactly one input item.
                var input = entity.removeItem(0, 1);
                // The name comes from the players list. If that player is not online, the crafting
                // event is skipped but the output is still produced.
                var player = level.getServer().getPlayerList().getPlayerByName(name);
                if (player != null) EventHooks.firePlayerCraftingEvent(player, output, new SimpleContainer(input));
                var facing = entity.facing();
                var target = level.getCapability(Capabilities.ItemHandler.BLOCK, pos.relative(facing), facing.getOpposite());
                // insertItemStacked returns the part that did not fit, so output now holds only
                // the leftover.
                if (target != null) output = ItemHandlerHelper.insertItemStacked(target, output, false);
                if (!output.isEmpty()) {
                    // The leftover spawns just outside the front face, 0.66 blocks out along the
                    // facing's horizontal axis and 0.33 above the block's base for a horizontal
                    // facing.
                    var item = new ItemEntity(level, pos.getX() + .5 + facing.getStepX() * .66, pos.getY() + .33 + facing.getOpposite().getStepY(), pos.getZ() + .5 + facing.getStepZ() * .66, output);
                    item.setDeltaMovement(.075 * facing.getStepX(), .025, .075 * facing.getStepZ());
                    level.addFreshEntity(item);
                    // Block event id 0 reaches triggerEvent, where a non-negative id starts the
                    // client vent countdown.
                    level.blockEvent(pos, state.getBlock(), 0, 0);
                }
                level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, .25F, 2.6F + (level.random.nextFloat() - level.random.nextFloat()) * .8F);
            }

            @Override
            public void changed() {
                entity.changed();
            }
        });
    }

    /**
     * Counts 1 plus 2 for each brain block beside either half, excluding the front and below,
     * whose FACING points back at the machine. With two such brains the result is 5. The bottom
     * half's upward neighbour is the top half itself, so it never matches.
     */
    int upgradeCount() {
        var count = 1;
        for (var dy = 0; dy <= 1; dy++)
            for (var dir : Direction.values()) {
                if (dir == Direction.DOWN || dir == facing()) continue;
                var brain = level.getBlockState(worldPosition.above(dy).relative(dir));
                if (brain.is(Thaumatorium.BRAIN.get()) && brain.getValue(Thaumatorium.FACING) == dir.getOpposite()) count += 2;
            }
        return count;
    }

    void refreshUpgrades() {
        var upgrades = upgradeCount();
        // An unchanged count returns early, which avoids a needless block update.
        if (upgrades == state.maxRecipes) return;
        state.maxRecipes = upgrades;
        // A smaller capacity trims both lists from the end together. Dropping from 5 to 3 keeps
        // the first three selections.
        while (state.selected.size() > upgrades) {
            state.selected.remove(state.selected.size() - 1);
            state.players.remove(state.players.size() - 1);
        }
        state.currentCraft = -1;
        changed();
    }

    public boolean toggle(String key, Player player) {
        var recipe = CrucibleRecipes.byKey().get(key);
        // Unknown keys are refused whether adding or removing.
        if (recipe == null) return false;
        var index = state.selected.indexOf(key);
        // Removing a selected recipe is always allowed; only adding checks capacity, completed
        // research and whether the catalyst matches the input item.
        if (index >= 0) {
            state.selected.remove(index);
            state.players.remove(index);
        } else {
            if (state.selected.size() >= state.maxRecipes || !ResearchProgress.completed(player.getPersistentData()).contains(recipe.key) || !recipe.catalystMatches(getItem(0))) return false;
            state.selected.add(key);
            state.players.add(player.getGameProfile().getName());
        }
        // Clearing the current craft and recipe makes the state restart its selection after any
        // change to the list.
        state.currentCraft = -1;
        state.currentRecipe = null;
        changed();
        return true;
    }

    @Override
    public int getContainerSize() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return getItem(0).isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        // The slot index is ignored; every call maps to slot 0 of the bottom half.
        var entity = base();
        return entity == null ? ItemStack.EMPTY : entity.items.get(0);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        var entity = base();
        if (entity == null) return ItemStack.EMPTY;
        // Splits off up to amount items, leaving the rest in the slot.
        var stack = ContainerHelper.removeItem(entity.items, 0, amount);
        entity.changed();
        return stack;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        var entity = base();
        // As the container contract requires, this skips changed().
        return entity == null ? ItemStack.EMPTY : ContainerHelper.takeItem(entity.items, 0);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        var entity = base();
        if (entity == null) return;
        entity.items.set(0, stack);
        entity.changed();
    }

    @Override
    public void clearContent() {
        setItem(0, ItemStack.EMPTY);
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("tc.research_name.THAUMATORIUM");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new ThaumatoriumMenu(id, inventory, this);
    }

    @Override
    public boolean isConnectable(Direction side) {
        var entity = base();
        // Every side but the front connects; the top half uses the bottom half's facing.
        return entity != null && side != entity.facing();
    }

    @Override
    public boolean canInputFrom(Direction side) {
        return isConnectable(side);
    }

    @Override
    public boolean canOutputTo(Direction side) {
        return false;
    }

    @Override
    public void setSuction(Aspect aspect, int amount) {
        var entity = base();
        // Only the aspect is stored; amount is ignored, because getSuctionAmount derives the
        // strength from whether an aspect is set.
        if (entity != null) entity.state.suction = aspect;
    }

    @Override
    public Aspect getSuctionType(Direction side) {
        var entity = base();
        return entity == null ? null : entity.state.suction;
    }

    @Override
    public int getSuctionAmount(Direction side) {
        return getSuctionType(side) != null ? 128 : 0;
    }

    /**
     * The machine only takes essentia in: it reports none stored, gives none out, and canOutputTo
     * is false.
     */
    @Override
    public Aspect getEssentiaType(Direction side) {
        return null;
    }

    @Override
    public int getEssentiaAmount(Direction side) {
        return 0;
    }

    @Override
    public int takeEssentia(Aspect aspect, int amount, Direction side) {
        return 0;
    }

    @Override
    public int addEssentia(Aspect aspect, int amount, Direction side) {
        var entity = base();
        if (entity == null || !canInputFrom(side)) return 0;
        // state.add returns the amount it rejected, so offering 4 with 1 rejected reports 3 added.
        var rejected = entity.state.add(aspect, amount);
        var added = amount - rejected;
        if (added > 0) entity.changed();
        return added;
    }

    @Override
    public int getMinimumSuction() {
        return 0;
    }

    @Override
    public boolean renderExtendedTube() {
        return false;
    }

    @Override
    public boolean triggerEvent(int id, int type) {
        // Negative ids fall through to the default handling.
        if (id >= 0) {
            if (level != null && level.isClientSide) venting = 7;
            return true;
        }
        return super.triggerEvent(id, type);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        // Essentia is written into the root tag rather than a sub-tag, and loadAdditional reads it
        // back from the same place.
        state.essentia.writeToNBT(tag);
        tag.putInt("maxrec", state.maxRecipes);
        var recipes = new ListTag();
        for (var index = 0; index < state.selected.size(); index++) {
            var entry = new CompoundTag();
            entry.putString("recipe", state.selected.get(index));
            entry.putString("player", state.players.get(index));
            recipes.add(entry);
        }
        tag.put("recipes", recipes);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items.clear();
        ContainerHelper.loadAllItems(tag, items, registries);
        state.essentia = new AspectList();
        state.essentia.readFromNBT(tag);
        // A missing maxrec reads as 0, so the floor of 1 matches the base count from upgradeCount.
        state.maxRecipes = Math.max(1, tag.getInt("maxrec"));
        state.selected.clear();
        state.players.clear();
        var recipes = tag.getList("recipes", 10);
        for (var index = 0; index < recipes.size(); index++) {
            var entry = recipes.getCompound(index);
            // An entry whose recipe no longer exists is dropped together with its player name,
            // which keeps the two lists paired.
            if (!CrucibleRecipes.byKey().containsKey(entry.getString("recipe"))) continue;
            state.selected.add(entry.getString("recipe"));
            state.players.add(entry.getString("player"));
        }
        // Craft progress is not saved, so every load starts from no current craft.
        state.currentCraft = -1;
        state.currentRecipe = null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the full saved tag, including the item, the essentia and the selections.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
