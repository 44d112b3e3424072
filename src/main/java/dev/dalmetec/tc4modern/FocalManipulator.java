/*
 * Adds a block that applies an upgrade to an inserted focus, together with its block entity and
 * menu; the block, entity type, block item and menu are all registered in one RegisterEvent
 * handler. Right-clicking opens the menu only for players who have completed the FOCALMANIPULATION
 * research. A menu button calls TableEntity.startCraft, which works out the next free upgrade
 * rank, charges experience levels and stores the vis cost from cost(). TableEntity.serverTick then
 * drains that cost from the vis network every fifth tick and applies the upgrade once it is fully
 * paid. The size, aspects, upgrade and rank fields carry this state, and sync() sends them to the
 * client, where clientTick shows particles while a craft runs.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.lib.research.ResearchManager;

/**
 * The Focal Manipulator: a research-gated table that applies a chosen
 * {@link FociContent.UpgradeType} to the inserted focus, paid for in
 * experience levels and vis drained from the vis network.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class FocalManipulator {
    private FocalManipulator() {
    }

    // ---------------------------------------------------------------------
    // Registration + cost knobs
    // ---------------------------------------------------------------------

    public static final DeferredHolder<Block, Block> BLOCK = DeferredHolder.create(
            Registries.BLOCK, AlchemyContent.id("focal_manipulator"));
    /**
     * Holders are created from fixed ids here and bound when register() fills the matching
     * registries.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TableEntity>> ENTITY = DeferredHolder.create(
            Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("focal_manipulator"));
    public static final DeferredHolder<MenuType<?>, MenuType<Menu>> MENU = DeferredHolder.create(
            Registries.MENU, AlchemyContent.id("focal_manipulator"));

    /** Experience levels per rank; base vis per upgrade aspect, doubled for each rank above the first. */
    public static final int XP_MULT = 8;
    public static final int VIS_MULT = 200;

    /**
     * Listens on the mod event bus, as the class annotation sets.
     */
    @SubscribeEvent
    static void register(RegisterEvent event) {
        // Each lambda runs only when the event is for its own registry, so the BLOCK.get() calls
        // in the entity-type and item lambdas rely on the block registry being filled before them.
        event.register(Registries.BLOCK, helper -> helper.register(BLOCK.getId(),
                new TableBlock(BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                        .strength(3.0F, TC4SoundTypes.res(25.0F)).sound(SoundType.STONE)
                        .requiresCorrectToolForDrops().noOcclusion())));
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> helper.register(ENTITY.getId(),
                BlockEntityType.Builder.of(TableEntity::new, BLOCK.get()).build(null)));
        event.register(Registries.ITEM, helper -> helper.register(BLOCK.getId(),
                new BlockItem(BLOCK.get(), new Item.Properties())));
        event.register(Registries.MENU, helper -> helper.register(MENU.getId(),
                IMenuTypeExtension.create((id, inv, buf) -> {
                    // Client-side factory: reads the position that useWithoutItem writes into the
                    // buffer; if no TableEntity is there, the menu gets null and uses a throwaway
                    // one-slot container.
                    BlockEntity be = inv.player.level().getBlockEntity(buf.readBlockPos());
                    return new Menu(id, inv, be instanceof TableEntity table ? table : null);
                })));
    }

    // ---------------------------------------------------------------------
    // Cost + sound
    // ---------------------------------------------------------------------

    /** Vis required for {@code upgrade} at {@code rank}, reduced to primals. */
    static AspectList cost(int upgrade, int rank) {
        // The cost doubles for each rank above 1, so rank 1 costs 200 per aspect, rank 2 costs 400
        // and rank 3 costs 800; a rank of 0 or below also gives 200, because the loop does not
        // run.
        int amt = VIS_MULT;
        for (int i = 1; i < rank; i++) {
            amt *= 2;
        }
        AspectList tal = new AspectList();
        // An unknown upgrade id leaves the list empty before reduction.
        FociContent.UpgradeType type = FociContent.upgradeType(upgrade);
        if (type != null) {
            for (Aspect as : type.aspects().getAspects()) {
                tal.add(as, amt);
            }
        }
        return ResearchManager.reduceToPrimals(tal);
    }

    static void sound(Level level, BlockPos pos, String name, float volume) {
        // A null player in playSound means no player is skipped when the sound is sent.
        level.playSound(null, pos, FociContent.sound(name), SoundSource.BLOCKS, volume, 1.0F);
    }

    // ---------------------------------------------------------------------
    // Block
    // ---------------------------------------------------------------------

    public static final class TableBlock extends BaseEntityBlock {
        TableBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return simpleCodec(TableBlock::new);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.MODEL;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new TableEntity(pos, state);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                BlockEntityType<T> type) {
            // createTickerHelper returns a ticker only when the requested type is this table's
            // entity type; the client gets particles and the server gets crafting.
            return createTickerHelper(type, ENTITY.get(), level.isClientSide
                    ? (l, p, s, be) -> TableEntity.clientTick(l, p, s, be)
                    : (l, p, s, be) -> TableEntity.serverTick(l, p, s, be));
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                BlockHitResult hit) {
            // Sneaking players get PASS, so they can still place blocks against the table.
            if (!player.isShiftKeyDown() && level.getBlockEntity(pos) instanceof TableEntity table) {
                if (player instanceof ServerPlayer server) {
                    // The research check runs only on the server; the client just reports success
                    // so that the hand swings.
                    if (ResearchProgress.completed(server.getPersistentData()).contains("FOCALMANIPULATION")) {
                        server.openMenu(new SimpleMenuProvider(
                                (id, inv, p) -> new Menu(id, inv, table),
                                Component.translatable("tile.blockStoneDevice.13.name")),
                                buf -> buf.writeBlockPos(pos));
                    } else {
                        server.sendSystemMessage(Component.translatable("tc.researchmissing").withStyle(ChatFormatting.RED));
                    }
                }
                return InteractionResult.sidedSuccess(level.isClientSide);
            }
            return InteractionResult.PASS;
        }

        @Override
        protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
            // Contents drop only when the block is actually replaced by another block, not when it
            // only changes state.
            if (!state.is(next.getBlock()) && level.getBlockEntity(pos) instanceof TableEntity table) {
                Containers.dropContents(level, pos, table);
            }
            super.onRemove(state, level, pos, next, moved);
        }
    }

    // ---------------------------------------------------------------------
    // Block entity
    // ---------------------------------------------------------------------

    public static final class TableEntity extends BlockEntity implements Container {
        /**
         * One slot, which holds the focus being upgraded.
         */
        private final NonNullList<ItemStack> items = NonNullList.withSize(1, ItemStack.EMPTY);
        /** Remaining upgrade cost (drained every 5 ticks while {@link #size} &gt; 0). */
        public AspectList aspects = new AspectList();
        /** Total cost at craft start; &gt; 0 means a craft is in progress. */
        public int size;
        /**
         * -1 means no upgrade has been chosen; startCraft sets it, and completion leaves the last
         * value in place.
         */
        public int upgrade = -1;
        /**
         * -1 means idle; serverTick turns a negative value into 0 on its next call, and a finished
         * or failed craft sets it back to -1.
         */
        public int rank = -1;
        /**
         * Tick counter used only for the every-fifth-tick cadence; it is not saved.
         */
        private int ticks;
        /** Client-only: set when the inserted item changes. */
        public boolean reset;

        public TableEntity(BlockPos pos, BlockState state) {
            super(ENTITY.get(), pos, state);
        }

        static void serverTick(Level level, BlockPos pos, BlockState state, TableEntity t) {
            boolean complete = false;
            if (t.rank < 0) {
                t.rank = 0;
            }
            // The counter goes up before the check, so work happens on ticks 5, 10, 15 and so on
            // after the entity loads.
            if (++t.ticks % 5 != 0) {
                return;
            }
            // A running craft whose remaining cost is already empty at the start of a pass was
            // cleared by changedSlot, because a cost paid in full completes within the same pass;
            // that case, or an empty slot, fails the craft.
            if (t.size > 0 && (t.aspects.visSize() <= 0 || t.getItem(0).isEmpty())) {
                complete = true;
                sound(level, pos, "craftfail", 0.33F);
            }
            if (t.size > 0 && !complete) {
                // drain up to 100 of each aspect per pass
                for (Aspect aspect : t.aspects.getAspectsSortedAmount()) {
                    // The network may supply less than asked; for example, 250 remaining of one
                    // aspect is requested as 100, 100 and then 50 over three passes, or more if
                    // the drains come up short.
                    int drain = VisNetwork.drain((ServerLevel) level, pos, aspect,
                            Math.min(100, t.aspects.getAmount(aspect)), (node, color) -> {});
                    if (drain > 0) {
                        t.aspects.reduce(aspect, drain);
                        // The client is synced only on passes where some vis was drained.
                        t.sync();
                    }
                }
                // paid in full -> apply the upgrade to the focus
                if (t.aspects.visSize() <= 0 && t.getItem(0).getItem() instanceof FociContent.Focus focus) {
                    complete = true;
                    focus.applyUpgrade(t.getItem(0), t.upgrade, t.rank);
                    sound(level, pos, "wand", 1.0F);
                }
            }
            // Success and failure both end the same way: size 0 stops the client particles, and
            // the cost list is emptied.
            if (complete) {
                t.size = 0;
                t.rank = -1;
                t.aspects = new AspectList();
                t.sync();
            }
        }

        static void clientTick(Level level, BlockPos pos, BlockState state, TableEntity t) {
            // size reaches the client through sync(), so particles appear only while the server
            // reports a craft in progress.
            if (t.size <= 0) {
                return;
            }
            RandomSource r = level.random;
            FociFx.generic(pos.getX() + 0.5 + (r.nextFloat() - r.nextFloat()) * 0.3F,
                    pos.getY() + 1.25 + (r.nextFloat() - r.nextFloat()) * 0.3F,
                    pos.getZ() + 0.5 + (r.nextFloat() - r.nextFloat()) * 0.3F,
                    0.0, 0.0, 0.0, 0.5F + r.nextFloat() * 0.4F, 1.0F - r.nextFloat() * 0.4F, 1.0F - r.nextFloat() * 0.4F, 0.8F, false, 112, 9, 1,
                    6 + r.nextInt(5), 0, 0.7F + r.nextFloat() * 0.4F);
        }

        /** Starts applying upgrade {@code id} to the inserted focus, charging experience levels. */
        public boolean startCraft(int id, Player p) {
            // Refused whenever a craft is already running (size > 0) or the slot holds no focus.
            ItemStack stack = getItem(0);
            if (size <= 0 && stack.getItem() instanceof FociContent.Focus focus) {
                short[] s = focus.getAppliedUpgrades(stack);
                // rank becomes one more than the number of upgrade slots already filled, counted
                // from the front until the first -1; for example, {3, 7, -1, ...} gives rank 3 and
                // costs 24 levels. The field is written before any check, so a refused request
                // leaves it set.
                rank = 1;
                while (rank <= 5 && s[rank - 1] != -1) {
                    rank++;
                }
                int xp = rank * XP_MULT;
                if (p.experienceLevel < xp) {
                    return false;
                }
                // The experience check happens before the offered upgrades are looked up, so a
                // player short of levels is refused even for an upgrade that would be offered.
                int[] ut = focus.getPossibleUpgradesByRank(stack, rank);
                if (ut == null) {
                    return false;
                }
                boolean offered = false;
                // The requested id must be one of the upgrades the focus offers at this rank.
                for (int u : ut) {
                    if (u == id) {
                        offered = true;
                        break;
                    }
                }
                // Levels are taken only after every check passes; creative players (instabuild)
                // are not charged.
                if (offered && FociContent.upgradeType(id) != null && focus.canApplyUpgrade(stack, p, id, rank)) {
                    aspects = FocalManipulator.cost(id, rank);
                    // size keeps the starting total; aspects then counts down in serverTick.
                    size = aspects.visSize();
                    upgrade = id;
                    if (!p.getAbilities().instabuild) {
                        p.giveExperienceLevels(-xp);
                    }
                    sync();
                    sound(level, worldPosition, "craftstart", 0.25F);
                    return true;
                }
                return false;
            }
            return false;
        }

        void sync() {
            // setChanged marks the chunk for saving; on the server, sendBlockUpdated makes the
            // client receive getUpdatePacket and run loadAdditional.
            setChanged();
            if (level != null && !level.isClientSide) {
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
            }
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
            super.saveAdditional(tag, lookup);
            ContainerHelper.saveAllItems(tag, items, lookup);
            // The cost list writes into the same tag as the items and the three int fields.
            aspects.writeToNBT(tag);
            tag.putInt("size", this.size);
            tag.putInt("upgrade", this.upgrade);
            tag.putInt("rank", this.rank);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
            super.loadAdditional(tag, lookup);
            // The old stack is kept so the client can tell whether the item changed; the slot is
            // cleared first because loadAllItems sets only the slots listed in the tag, so a stack
            // removed on the server would otherwise stay.
            ItemStack before = items.get(0).copy();
            items.set(0, ItemStack.EMPTY);
            ContainerHelper.loadAllItems(tag, items, lookup);
            aspects = new AspectList();
            aspects.readFromNBT(tag);
            size = tag.getInt("size");
            upgrade = tag.getInt("upgrade");
            rank = tag.getInt("rank");
            // reset is only raised, never cleared here; whoever reads it on the client is expected
            // to clear it.
            if (level != null && level.isClientSide && !ItemStack.matches(before, items.get(0))) {
                reset = true;
            }
        }

        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
            // The update tag is the full save data, so the client gets the item and the whole
            // craft state in every block update.
            return this.saveWithoutMetadata(lookup);
        }

        @Override
        public ClientboundBlockEntityDataPacket getUpdatePacket() {
            return ClientboundBlockEntityDataPacket.create(this);
        }

        @Override
        public int getContainerSize() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return items.get(0).isEmpty();
        }

        @Override
        public ItemStack getItem(int slot) {
            return items.get(slot);
        }

        @Override
        public ItemStack removeItem(int slot, int n) {
            ItemStack r = ContainerHelper.removeItem(items, slot, n);
            // changedSlot runs only if something was actually taken.
            if (!r.isEmpty()) {
                changedSlot();
            }
            return r;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            // This path skips changedSlot, so neither the cost nor the client is touched.
            return ContainerHelper.takeItem(items, slot);
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            items.set(slot, stack);
            changedSlot();
        }

        /** Clears the remaining cost (server) or flags a reset (client) when the slot changes. */
        private void changedSlot() {
            // On the server, clearing the cost makes a running craft fail at the next pass of
            // serverTick; a null level (before the entity is placed) also takes the server branch.
            if (level != null && level.isClientSide) {
                reset = true;
            } else {
                aspects = new AspectList();
            }
            sync();
        }

        @Override
        public void clearContent() {
            // Clears without calling changedSlot or sync.
            items.clear();
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            // Applies to automated insertion; the menu slot has its own matching mayPlace check.
            return stack.getItem() instanceof FociContent.Focus;
        }

        @Override
        public boolean stillValid(Player p) {
            // 64.0 is the squared distance, so the player must be within 8 blocks of the block's
            // center.
            return this.level != null && this.level.getBlockEntity(this.worldPosition) == this
                    && p.distanceToSqr(this.worldPosition.getCenter()) <= 64.0;
        }
    }

    // ---------------------------------------------------------------------
    // Menu
    // ---------------------------------------------------------------------

    public static final class Menu extends AbstractContainerMenu {
        /** The table entity (null when it could not be resolved). */
        public final TableEntity table;
        private final Container input;

        /**
         * Slot indices are 0 for the table, 1 to 27 for the main inventory and 28 to 36 for the
         * hotbar; quickMoveStack relies on this layout.
         */
        public Menu(int id, Inventory inv, TableEntity table) {
            super(MENU.get(), id);
            this.table = table;
            // With no table, a SimpleContainer keeps slot 0 valid, and stillValid then closes the
            // menu.
            this.input = table != null ? table : new SimpleContainer(1);
            this.addSlot(new Slot(input, 0, 88, 60) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return stack.getItem() instanceof FociContent.Focus;
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 9; j++) {
                    // Inventory index j + i * 9 + 9 maps the three rows to player slots 9 to 35;
                    // for example, i = 1, j = 0 gives slot 18.
                    this.addSlot(new Slot(inv, j + i * 9 + 9, 16 + j * 18, 151 + i * 18));
                }
            }
            for (int i = 0; i < 9; i++) {
                this.addSlot(new Slot(inv, i, 16 + i * 18, 209));
            }
        }

        @Override
        public boolean clickMenuButton(Player p, int button) {
            // The button number is used directly as the upgrade id; any non-negative value reaches
            // startCraft, which checks it.
            if (table != null && button >= 0) {
                if (!table.startCraft(button, p)) {
                    sound(table.getLevel(), table.getBlockPos(), "craftfail", 0.33F);
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean stillValid(Player p) {
            // A menu with no resolved table is never valid, so it closes at once.
            return table != null && table.stillValid(p);
        }

        @Override
        public ItemStack quickMoveStack(Player p, int index) {
            Slot slot = this.slots.get(index);
            if (slot != null && slot.hasItem()) {
                ItemStack stack = slot.getItem();
                ItemStack copy = stack.copy();
                // Routing: the table slot goes to the player inventory, a focus goes into the
                // table, and anything else moves between the main inventory (1 to 27) and the
                // hotbar (28 to 36).
                if (index == 0) {
                    if (!this.moveItemStackTo(stack, 1, 37, false)) {
                        return ItemStack.EMPTY;
                    }
                } else if (stack.getItem() instanceof FociContent.Focus) {
                    if (!this.moveItemStackTo(stack, 0, 1, false)) {
                        return ItemStack.EMPTY;
                    }
                } else if (index < 28) {
                    if (!this.moveItemStackTo(stack, 28, 37, false)) {
                        return ItemStack.EMPTY;
                    }
                } else if (!this.moveItemStackTo(stack, 1, 28, false)) {
                    return ItemStack.EMPTY;
                }
                if (stack.isEmpty()) {
                    slot.setByPlayer(ItemStack.EMPTY);
                } else {
                    slot.setChanged();
                }
                // If nothing moved, returning EMPTY stops the caller's repeated shift-click loop.
                if (stack.getCount() == copy.getCount()) {
                    return ItemStack.EMPTY;
                }
                slot.onTake(p, stack);
                return copy;
            }
            return ItemStack.EMPTY;
        }
    }
}
