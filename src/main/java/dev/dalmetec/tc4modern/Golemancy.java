/*
 * Registers the golem items, the three golem-related entity types, the golem menu, the golem
 * attributes and a client-to-server reset packet, all through mod-bus events. It also defines the
 * items players use to place, set up and recall golems. Cores, decorations and upgrades are
 * identified by small numbers: core() and coreId() translate between core ids and items, and the
 * parallel arrays DECO, DECO_NAMES and UPGRADES give decorations and upgrades their indexes.
 * Placer spawns a StrawGolem at the clicked block. Bell keeps a chosen golem's UUID, entity id,
 * home, dimension and a copy of its marker list in the stack's custom data, edits markers on block
 * clicks and recalls golems on left-click. The Reset packet ends in Bell.reset on the server
 * thread.
 */
package dev.dalmetec.tc4modern;

import dev.dalmetec.tc4modern.api.TC4Addons;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class Golemancy {
    /**
     * These holders are only references by id; they resolve to items after register() has added an
     * entry under the same id.
     */
    public static final DeferredHolder<Item, Item> STRAW = item("golem_straw");
    public static final DeferredHolder<Item, Item> BLANK = item("golem_core_blank");
    public static final DeferredHolder<Item, Item> GATHER = item("golem_core_gather");
    public static final DeferredHolder<Item, Item> BELL = item("golem_bell");
    public static final DeferredHolder<Item, Item> HARVEST = item("golem_core_harvest");
    public static final DeferredHolder<Item, Item> FILL = item("golem_core_fill");
    public static final DeferredHolder<Item, Item> EMPTY = item("golem_core_empty");
    public static final DeferredHolder<Item, Item> FLESH_BLOCK = item("flesh_block");
    public static final DeferredHolder<Item, Item> GUARD = item("golem_core_guard");
    public static final DeferredHolder<Item, Item> BUTCHER = item("golem_core_butcher");
    public static final DeferredHolder<Item, Item> LUMBER = item("golem_core_lumber");
    public static final DeferredHolder<Item, Item> LIQUID = item("golem_core_liquid");
    public static final DeferredHolder<Item, Item> ESSENTIA = item("golem_core_essentia");
    public static final DeferredHolder<Item, Item> USE = item("golem_core_use");
    public static final DeferredHolder<Item, Item> SORTING = item("golem_core_sorting");
    public static final DeferredHolder<Item, Item> FISHING = item("golem_core_fishing");

    /**
     * Builds a new holder for the id on each call, so decoration() and upgrade() look their items
     * up by name at call time rather than through a stored field.
     */
    static DeferredHolder<Item, Item> item(String name) {
        return DeferredHolder.create(Registries.ITEM, AlchemyContent.id(name));
    }

    /**
     * Index i pairs letter i with name i (index 3 is 'F' with "fez"), so both strings must keep
     * the same order and length; Decoration stores the letter and the placer tooltip matches
     * letters from the "deco" string.
     */
    static final String DECO = "HGBFRVPM";
    static final String[] DECO_NAMES = {
            "hat", "glasses", "bowtie", "fez", "dart", "visor", "armor", "hammer"};
    /**
     * The position here is the upgrade index used by upgradeId, by the packed "Upgrades" int (two
     * bits per index) and by g.upgrades(i); index 4, "order", is what the bell checks to enable
     * colored markers.
     */
    static final String[] UPGRADES = {"air", "earth", "water", "fire", "order", "entropy"};

    /**
     * i must be within 0..7; a larger value throws ArrayIndexOutOfBoundsException before any
     * lookup happens.
     */
    public static Item decoration(int i) {
        return item("golem_tiny_" + DECO_NAMES[i]).get();
    }

    static Item upgrade(int i) {
        return item("golem_upgrade_" + UPGRADES[i]).get();
    }

    /**
     * Returns the stack's upgrade index, or -1 when the stack is no upgrade item.
     */
    static int upgradeId(ItemStack s) {
        for (int i = 0; i < UPGRADES.length; i++) {
            if (s.is(upgrade(i))) return i;
        }
        return -1;
    }

    /**
     * The id is "golem_" plus the material id, the same id register() uses, so this resolves to
     * the Placer for that material.
     */
    public static DeferredHolder<Item, Item> placer(GolemMaterial m) {
        return item("golem_" + m.id());
    }

    /**
     * Maps a stored core number to its item, e.g. 9 gives the butcher core; any other number,
     * including the -1 "no core" value, gives air, which the tooltip treats as absent.
     */
    public static Item core(int id) {
        return switch (id) {
            case 0 -> FILL.get();
            case 1 -> EMPTY.get();
            case 2 -> GATHER.get();
            case 3 -> HARVEST.get();
            case 4 -> GUARD.get();
            case 5 -> LIQUID.get();
            case 6 -> ESSENTIA.get();
            case 7 -> LUMBER.get();
            case 8 -> USE.get();
            case 9 -> BUTCHER.get();
            case 10 -> SORTING.get();
            case 11 -> FISHING.get();
            default -> Items.AIR;
        };
    }

    /**
     * Inverse of core(): the checks run in a different order, but each item gets the same number
     * core() maps back, so core(coreId(s)) is s's item for every core stack; the blank core and
     * any other stack give -1.
     */
    static int coreId(ItemStack s) {
        return s.is(FILL.get()) ? 0
                : s.is(EMPTY.get()) ? 1
                        : s.is(GATHER.get()) ? 2
                                : s.is(HARVEST.get()) ? 3
                                        : s.is(GUARD.get()) ? 4
                                                : s.is(BUTCHER.get()) ? 9
                                                        : s.is(LUMBER.get()) ? 7
                                                                : s.is(LIQUID.get()) ? 5
                                                                        : s.is(ESSENTIA.get()) ? 6
                                                                                : s.is(FISHING.get()) ? 11
                                                                                        : s.is(SORTING.get()) ? 10
                                                                                                : s.is(USE.get()) ? 8 : -1;
    }

    public static final DeferredHolder<EntityType<?>, EntityType<StrawGolem>> ENTITY =
            DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("golem"));
    public static final DeferredHolder<EntityType<?>, EntityType<GolemDart>> DART =
            DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("golem_dart"));
    public static final DeferredHolder<EntityType<?>, EntityType<GolemBobber>> BOBBER =
            DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("golem_bobber"));
    public static final DeferredHolder<MenuType<?>, MenuType<GolemMenu>> MENU =
            DeferredHolder.create(Registries.MENU, AlchemyContent.id("golem"));

    /**
     * Every item is registered inside one callback for the item registry, and decorations, placers
     * and upgrades are named with the same patterns decoration(), placer() and upgrade() later use
     * to look them up.
     */
    @SubscribeEvent
    static void register(RegisterEvent e) {
        e.register(Registries.ITEM, h -> {
            h.register(LIQUID.getId(), new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
            h.register(ESSENTIA.getId(), new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
            for (DeferredHolder<Item, Item> core : List.of(USE, SORTING, FISHING)) {
                h.register(core.getId(), new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
            }

            // Decorations, one per code letter
            for (int i = 0; i < DECO.length(); i++) {
                h.register(AlchemyContent.id("golem_tiny_" + DECO_NAMES[i]),
                        new Decoration(DECO.charAt(i)));
            }

            // Cores
            h.register(LUMBER.getId(), new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
            h.register(GUARD.getId(), new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
            h.register(BUTCHER.getId(), new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));

            // One golem placer per material
            for (GolemMaterial m : GolemMaterial.values()) {
                h.register(placer(m).getId(), new Placer(m));
            }

            h.register(HARVEST.getId(), new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
            for (String name : UPGRADES) {
                h.register(item("golem_upgrade_" + name).getId(),
                        new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
            }
            h.register(FILL.getId(), new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
            h.register(EMPTY.getId(), new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));

            h.register(FLESH_BLOCK.getId(), new FleshBlockItem());
            h.register(BLANK.getId(), new Item(new Item.Properties()));
            h.register(GATHER.getId(), new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
            h.register(BELL.getId(), new Bell());
        });

        e.register(Registries.ENTITY_TYPE, h -> {
            // Tracking ranges are in chunks, so clients track golems up to 8 chunks away and darts
            // and bobbers up to 4.
            h.register(ENTITY.getId(), EntityType.Builder.<StrawGolem>of(StrawGolem::new,
                    MobCategory.MISC).sized(0.4F, 0.95F)
                    .clientTrackingRange(8).build(ENTITY.getId().toString()));
            h.register(DART.getId(), EntityType.Builder.<GolemDart>of(GolemDart::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(4).updateInterval(20)
                    .build(DART.getId().toString()));
            // noSave keeps bobbers from being written out with their chunk, so none survive a
            // reload.
            h.register(BOBBER.getId(), EntityType.Builder.<GolemBobber>of(GolemBobber::new,
                    MobCategory.MISC).sized(0.25F, 0.25F).noSave()
                    .clientTrackingRange(4).updateInterval(5).build(BOBBER.getId().toString()));
        });

        // The client-side factory reads the golem's entity id as the first varint of the opening
        // data, so the server must write it when it opens the menu; the id is resolved in the
        // player's own level.
        e.register(Registries.MENU, h -> h.register(MENU.getId(), IMenuTypeExtension.create((id, inv, buf) ->
                new GolemMenu(id, inv, (StrawGolem) inv.player.level().getEntity(buf.readVarInt())))));
    }

    @SubscribeEvent
    static void attributes(EntityAttributeCreationEvent e) {
        // Supplies the golem type's attribute set; a living entity type needs it before it can be
        // spawned.
        e.put(ENTITY.get(), StrawGolem.attributes().build());
    }

    @SubscribeEvent
    static void network(RegisterPayloadHandlersEvent e) {
        // The payload handler is not run on the main thread, so enqueueWork defers Bell.reset to
        // the server thread, where touching the player's items and the golem is done.
        e.registrar("tc4-golem-1").playToServer(Reset.TYPE, Reset.CODEC,
                (packet, context) -> context.enqueueWork(() -> Bell.reset(context.player())));
    }

    /**
     * Replaces the stack's whole custom data with the tag, so callers read the current tag with
     * NoteData.tag, change it and write it back.
     */
    static void tag(ItemStack stack, CompoundTag tag) {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Plays a named sound at half volume and normal pitch; the id is resolved through
     * InfusionContent.MatrixEntity.sound.
     */
    static void sound(Entity e, String id) {
        e.playSound(InfusionContent.MatrixEntity.sound(id), 0.5F, 1.0F);
    }

    /**
     * Carries no data: the unit codec writes nothing and always decodes to the same instance, so
     * receiving the packet is the whole message.
     */
    public record Reset() implements CustomPacketPayload {
        static final Type<Reset> TYPE = new Type<>(AlchemyContent.id("golem_reset"));
        static final StreamCodec<RegistryFriendlyByteBuf, Reset> CODEC = StreamCodec.unit(new Reset());

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // Right-click places a golem of this material in front of the clicked
    // face; sneaking passes the click through to the block.
    public static final class Placer extends Item {
        final GolemMaterial material;

        Placer(GolemMaterial material) {
            super(new Item.Properties().stacksTo(1));
            this.material = material;
        }

        @Override
        public boolean doesSneakBypassUse(ItemStack stack, LevelReader l, BlockPos pos, Player p) {
            return true;
        }

        @Override
        public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext c) {
            return place(c);
        }

        @Override
        public InteractionResult useOn(UseOnContext c) {
            return place(c);
        }

        private InteractionResult place(UseOnContext c) {
            Player p = c.getPlayer();
            // Uses with no player, as well as sneaking clicks, are passed on unchanged.
            if (p == null || p.isShiftKeyDown()) return InteractionResult.PASS;
            // The client reports success without spawning, and the server creates the entity.
            if (c.getLevel().isClientSide) return InteractionResult.SUCCESS;
            // The golem goes in the block next to the clicked face: clicking the top of (4, 64, 7)
            // gives (4, 65, 7), and the golem stands at (4.5, 65, 7.5) with a random yaw.
            BlockPos pos = c.getClickedPos().relative(c.getClickedFace());
            StrawGolem g = new StrawGolem(Golemancy.ENTITY.get(), c.getLevel());
            g.material(material, true);
            // Raise the golem when it is placed on top of a fence
            double extra = c.getClickedFace() == Direction.UP
                    && c.getLevel().getBlockState(c.getClickedPos()).getBlock() instanceof FenceBlock ? 0.5 : 0;
            g.moveTo(pos.getX() + 0.5, pos.getY() + extra, pos.getZ() + 0.5,
                    c.getLevel().random.nextFloat() * 360F, 0);
            // The home position and face are what the bell later copies into its own data.
            g.home = pos;
            g.homeFace = c.getClickedFace();
            g.owner = p.getUUID();
            // Material and restoreItem are applied before restrictTo and setHealth, so range() and
            // getMaxHealth() read the golem's final state; the restriction radius is the range
            // rounded up, e.g. 6.4 gives 7.
            g.restoreItem(c.getItemInHand());
            g.restrictTo(pos, (int) Math.ceil(g.range()));
            g.setHealth(g.getMaxHealth());
            if (c.getItemInHand().has(DataComponents.CUSTOM_NAME)) {
                g.setCustomName(c.getItemInHand().getHoverName());
            }
            c.getLevel().addFreshEntity(g);
            // Creative players keep the placer.
            if (!p.getAbilities().instabuild) c.getItemInHand().shrink(1);
            return InteractionResult.CONSUME;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext c, List<Component> text, TooltipFlag f) {
            // Reads the stack's custom data: a core byte, an "advanced" flag, a string of
            // decoration letters and the packed upgrade int.
            CompoundTag t = NoteData.tag(stack);
            // Core numbers that core() maps to air add no line.
            if (t.contains("core") && core(t.getByte("core")) != Items.AIR) {
                text.add(core(t.getByte("core")).getDescription().copy().withStyle(ChatFormatting.GOLD));
            }
            if (t.contains("advanced")) text.add(Component.translatable("tc.adv"));
            String deco = t.getString("deco");
            if (!deco.isEmpty()) {
                MutableComponent line = Component.empty().withStyle(ChatFormatting.DARK_GREEN);
                // Names are listed in DECO order and once per letter, whatever order or repeats
                // the stored string has: "FHF" lists hat, then fez.
                for (int i = 0; i < DECO.length(); i++) {
                    if (deco.indexOf(DECO.charAt(i)) >= 0) {
                        line.append(decoration(i).getDescription()).append(" ");
                    }
                }
                text.add(line);
            }
            // Each upgrade uses two bits, index i in bits 2i and 2i+1, so up to 3 per upgrade: 33
            // is binary 100001 and shows air x1 and water x2.
            int upgrades = t.getInt("Upgrades");
            for (int i = 0; i < UPGRADES.length; i++) {
                int count = upgrades >> (i * 2) & 3;
                if (count > 0) text.add(upgrade(i).getDescription().copy().append(" x" + count).withStyle(ChatFormatting.BLUE));
            }
        }
    }

    // The flesh block is the taint block placed as variant 2.
    public static final class FleshBlockItem extends BlockItem {
        /**
         * Places the taint block rather than a block of its own; getPlacementState then sets
         * variant 2.
         */
        FleshBlockItem() {
            super(TC4Modern.TAINT.get(), new Item.Properties());
        }

        @Override
        public String getDescriptionId() {
            // A fixed description id so the item is not named after the taint block.
            return "block.tc4modern.flesh_block";
        }

        @Override
        protected BlockState getPlacementState(BlockPlaceContext c) {
            BlockState state = super.getPlacementState(c);
            // A null state means the block cannot be placed here, and it is passed through
            // unchanged.
            return state == null ? null : state.setValue(TaintBlock.VARIANT, 2);
        }

        // Not mapped as the taint block's item
        @Override
        public void registerBlocks(Map<Block, Item> map, Item item) {}
    }

    public static final class Decoration extends Item {
        /**
         * One letter from DECO; its position there is the index of this decoration's name in
         * DECO_NAMES.
         */
        final char code;

        Decoration(char code) {
            super(new Item.Properties());
            this.code = code;
        }
    }

    public static final class Bell extends Item {
        Bell() {
            super(new Item.Properties().stacksTo(1));
        }

        /**
         * Returns null when no golem is stored, when the stored dimension string differs from this
         * level's, or when neither lookup finds a StrawGolem.
         */
        static StrawGolem selected(ItemStack stack, Level l) {
            CompoundTag t = NoteData.tag(stack);
            if (!t.hasUUID("GolemUUID") || !t.getString("dimension")
                    .equals(l.dimension().location().toString())) return null;
            // The entity id is the fast path; on the server the UUID is the
            // fallback when the id no longer matches.
            UUID id = t.getUUID("GolemUUID");
            // A missing "golemid" reads as 0; matching the UUID ensures a reused entity id cannot
            // select a different entity.
            Entity e = l.getEntity(t.getInt("golemid"));
            if (e instanceof StrawGolem g && g.getUUID().equals(id)) return g;
            return l instanceof ServerLevel server
                    ? server.getEntity(id) instanceof StrawGolem g2 ? g2 : null
                    : null;
        }

        @Override
        public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity e, InteractionHand hand) {
            // Other entities get PASS so their own interaction goes ahead.
            if (!(e instanceof StrawGolem g)) return InteractionResult.PASS;
            if (!player.level().isClientSide) {
                // The markers are copied so the stack's tag never shares the golem's live list.
                CompoundTag t = NoteData.tag(stack);
                t.putUUID("GolemUUID", g.getUUID());
                t.putInt("golemid", g.getId());
                t.putLong("homePos", g.home.asLong());
                t.putByte("homeFace", (byte) g.homeFace.get3DDataValue());
                t.putString("dimension", g.level().dimension().location().toString());
                t.put("markers", g.markers.copy());
                tag(stack, t);
                g.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.7F, 1.0F + g.getRandom().nextFloat() * 0.1F);
            }
            // Success on the client, consume on the server.
            return InteractionResult.sidedSuccess(player.level().isClientSide);
        }

        @Override
        public boolean onLeftClickEntity(ItemStack stack, Player player, Entity e) {
            // Left-clicking a traveling trunk retrieves it; left-clicking a golem
            // turns it back into its item.
            if (e instanceof TravelingTrunk trunk) {
                // Returning false lets the normal attack go ahead; a removed trunk, or an
                // owner-locked one (upgrade 3) clicked by someone else, is left to it.
                if (trunk.isRemoved() || (trunk.upgrade() == 3 && !trunk.isOwner(player))) return false;
                if (e.level().isClientSide) return true;
                return trunk.retrieve(player);
            }
            if (!(e instanceof StrawGolem g)) return false;
            // True cancels the attack; the client and dead golems stop here and only the server
            // recalls a living golem.
            if (e.level().isClientSide || !g.isAlive()) return true;
            ItemStack dropped = g.asItem();
            if (player.isShiftKeyDown()) {
                // Sneaking strips the golem: the core drops, and each upgrade
                // drops with a coin flip.
                tag(dropped, new CompoundTag());
                dropped.remove(DataComponents.CUSTOM_NAME);
                if (g.core() >= 0) g.spawnAtLocation(core(g.core()));
                for (int i = 0; i < UPGRADES.length; i++) {
                    for (int n = 0; n < g.upgrades(i); n++) {
                        if (g.getRandom().nextBoolean()) g.spawnAtLocation(upgrade(i));
                    }
                }
            }
            // The 0.5 offset drops the golem item half a block above the golem's feet.
            g.spawnAtLocation(dropped, 0.5F);
            // Dropping the carried items and running the hooks happen before discard, while the
            // golem is still in the world.
            g.dropCarried();
            for (TC4Addons.GolemHook h : TC4Addons.golemHooks()) {
                // Hooks get the sneak flag so they can tell a stripped recall from a plain one.
                h.removed(g, player, player.isShiftKeyDown());
            }
            sound(g, "zap");
            g.discard();
            return true;
        }

        @Override
        public boolean doesSneakBypassUse(ItemStack s, LevelReader l, BlockPos pos, Player p) {
            return true;
        }

        @Override
        public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext c) {
            // The server edits the golem's real marker list and writes a copy back to the stack;
            // the client, only for golems with the order upgrade, runs the same change on a copy
            // of the stack's list just to learn the resulting color, leaving the stack itself
            // unchanged.
            StrawGolem g = selected(stack, c.getLevel());
            if (!c.getLevel().isClientSide) {
                if (g != null) {
                    changeMarkers(g.markers, c.getClickedPos(), c.getClickedFace(),
                            g.upgrades(4) > 0,
                            c.getPlayer() != null && c.getPlayer().isShiftKeyDown());
                    CompoundTag t = NoteData.tag(stack);
                    t.put("markers", g.markers.copy());
                    tag(stack, t);
                    g.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.7F, 1.0F);
                }
            } else if (g != null && g.upgrades(4) > 0) {
                int next = changeMarkers(NoteData.tag(stack).getList("markers", 10).copy(),
                        c.getClickedPos(), c.getClickedFace(), true,
                        c.getPlayer() != null && c.getPlayer().isShiftKeyDown());
                // Only a real color (0..15) is reported; -2 means no colored marker remains.
                if (next >= 0) GolemBellClient.markerChanged(next);
            }
            return InteractionResult.sidedSuccess(c.getLevel().isClientSide);
        }

        // Plain bells toggle a marker; with multiple colors a marker steps
        // through the 16 colors and is erased after the last; sneaking erases.
        // Returns the new color, or -2 when no colored marker remains.
        static int changeMarkers(ListTag markers, BlockPos pos, Direction face, boolean multiple, boolean sneaking) {
            // A marker matches on position and face; without multiple colors only uncolored (-1)
            // markers match, so colored ones are left alone. Colored trace: no marker adds -1 and
            // returns -2; the next click turns -1 into 0 and returns 0; at 15, ++color gives 16,
            // the marker is removed and -2 returned.
            int found = -1;
            int color = -1;
            for (int i = 0; i < markers.size(); i++) {
                CompoundTag t = markers.getCompound(i);
                if (t.getLong("pos") == pos.asLong() && t.getByte("side") == face.get3DDataValue()
                        && (multiple || t.getByte("color") == -1)) {
                    found = i;
                    color = t.getByte("color");
                    break;
                }
            }
            if (found < 0) {
                CompoundTag t = new CompoundTag();
                t.putLong("pos", pos.asLong());
                t.putByte("side", (byte) face.get3DDataValue());
                t.putByte("color", (byte) -1);
                markers.add(t);
                return -2;
            }
            // Removal and re-adding move a recolored marker to the end of the list.
            markers.remove(found);
            // Because of short-circuiting, color is only incremented when multiple is set and the
            // player is not sneaking; otherwise the marker stays removed.
            if (multiple && !sneaking && ++color <= 15) {
                CompoundTag t = new CompoundTag();
                t.putLong("pos", pos.asLong());
                t.putByte("side", (byte) face.get3DDataValue());
                t.putByte("color", (byte) color);
                markers.add(t);
                return color;
            }
            return -2;
        }

        /**
         * Acts only on a bell in the main hand, clears the selected golem's markers and copies the
         * empty list into the stack; it is reached through the Reset packet on the server thread.
         */
        static void reset(Player p) {
            ItemStack stack = p.getMainHandItem();
            if (!stack.is(BELL.get())) return;
            StrawGolem g = selected(stack, p.level());
            if (g != null) {
                g.markers.clear();
                CompoundTag t = NoteData.tag(stack);
                t.put("markers", g.markers.copy());
                tag(stack, t);
                g.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.7F, 1.0F);
            }
        }
    }
}
