/*
 * Registers three wand foci that reshape the world, the invisible hole block with its block entity
 * used by one of them, and a client-bound sparkle packet. The excavation focus runs every tick
 * while use is held: it builds up break progress per player and side and breaks the aimed block
 * once progress reaches the block's hardness. The trade focus stores a picked block on the focus
 * item and queues swap jobs per dimension. A server level-tick handler drains those jobs,
 * spreading to matching exposed neighbours while a life counter remains. The portable-hole focus
 * measures a tunnel, charges vis for its length and places hole blocks whose entities spawn the
 * next hole and a surrounding ring, then put the original block back after a countdown. A
 * block-drops handler turns ore drops into clusters for pick-type tools and for wands with the
 * dowsing upgrade.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import dev.dalmetec.tc4modern.FociContent.Animation;
import dev.dalmetec.tc4modern.FociContent.Focus;
import dev.dalmetec.tc4modern.api.TC4Addons;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * The world-shaping foci - Excavation, Trade, Portable Hole - and the Portable
 * Hole's own block + block entity, which exist only for this focus.
 */
@EventBusSubscriber(modid = "tc4modern")
public final class FociWorld {
    private FociWorld() {}

    /**
     * The holders are created from ids only; the objects behind them are supplied in
     * Registration.register, so get() works only after that registry event has run.
     */
    public static final DeferredHolder<Item, Item> EXCAVATION =
            DeferredHolder.create(Registries.ITEM, AlchemyContent.id("focus_excavation"));
    public static final DeferredHolder<Item, Item> TRADE =
            DeferredHolder.create(Registries.ITEM, AlchemyContent.id("focus_trade"));
    public static final DeferredHolder<Item, Item> PORTABLE_HOLE =
            DeferredHolder.create(Registries.ITEM, AlchemyContent.id("focus_portable_hole"));
    public static final DeferredHolder<Block, Block> HOLE =
            DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("hole"));
    /**
     * The type is built from HOLE.get(), so it can only be registered after the block registry has
     * been filled in the same handler.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HoleEntity>> HOLE_ENTITY =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("hole"));

    /**
     * Listens on the mod bus, while the outer class listens on the default game bus for ticks,
     * drops and interaction events.
     */
    @EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
    static final class Registration {
        @SubscribeEvent
        static void register(RegisterEvent event) {
            // RegisterEvent fires once per registry and each register call only runs its lambda
            // for the matching key, so the three calls never run together.
            event.register(Registries.ITEM, h -> {
                h.register(EXCAVATION.getId(), new ExcavationFocus());
                h.register(TRADE.getId(), new TradeFocus());
                h.register(PORTABLE_HOLE.getId(), new PortableHoleFocus());
            });
            // Strength -1 makes the hole unbreakable by hand. No collision, no occlusion, no loot
            // and no spawns let players and light pass through while it stands. The later
            // sound(WOOL) call replaces the earlier glass sound.
            event.register(Registries.BLOCK, h -> h.register(HOLE.getId(), new HoleBlock(
                    BlockBehaviour.Properties.of().strength(-1.0F, TC4SoundTypes.res(6.0E6F)).sound(SoundType.GLASS)
                            .lightLevel(s -> 10).noCollission().noOcclusion().noLootTable().sound(SoundType.WOOL)
                            .isValidSpawn((state, level, pos, type) -> false))));
            // build(null) supplies no data-fixer type for this block entity type.
            event.register(Registries.BLOCK_ENTITY_TYPE, h -> h.register(HOLE_ENTITY.getId(),
                    BlockEntityType.Builder.of(HoleEntity::new, HOLE.get()).build(null)));
        }

        @SubscribeEvent
        static void payloads(RegisterPayloadHandlersEvent event) {
            // Payload handlers do not run on the main client thread, so the effect is queued onto
            // it with enqueueWork.
            event.registrar("tc4-foci-world-1").playToClient(Sparkle.TYPE, Sparkle.CODEC,
                    (payload, context) -> context.enqueueWork(() ->
                            FociFx.blockSparkle(payload.pos(), payload.color(), payload.count())));
        }
    }

    /** Asks nearby clients to sparkle a block. */
    public record Sparkle(BlockPos pos, int color, int count) implements CustomPacketPayload {
        public static final Type<Sparkle> TYPE = new Type<>(AlchemyContent.id("block_sparkle"));
        /**
         * The composite codec writes and reads in the order listed: position, colour as a full
         * int, then count as a var-int.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Sparkle> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Sparkle::pos,
                ByteBufCodecs.INT, Sparkle::color,
                ByteBufCodecs.VAR_INT, Sparkle::count, Sparkle::new);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Sends to every player within 32 blocks of the block's centre; the null excluded player means
     * no one is skipped.
     */
    static void sparkle(ServerLevel level, BlockPos pos, int color, int count) {
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersNear(level, null,
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 32.0,
                new Sparkle(pos, color, count));
    }

    /** True when any neighbouring block is not solid. */
    static boolean exposed(Level level, BlockPos pos) {
        // Checks all six faces and returns on the first neighbour that does not render as a full
        // solid block, so a block enclosed on every side gives false.
        for (Direction d : Direction.values()) {
            if (!level.getBlockState(pos.relative(d)).isSolidRender(level, pos.relative(d))) return true;
        }
        return false;
    }

    // ---- Excavation: shoots a beam at a block and tears it out ----

    static final int TREASURE = 2;
    /**
     * Upgrade ids matched against a focus's upgrade list; the excavation, trade and portable-hole
     * foci and the dowsing handler all share them as identifiers.
     */
    static final int ENLARGE = 3;
    static final int EXTEND = 7;
    static final int SILKTOUCH = 8;
    static final int DOWSING = 20;

    /** The block a player is aiming at within {@code range}, or miss (it carries where the ray ended). */
    static BlockHitResult target(Player p, double range) {
        Vec3 eye = p.getEyePosition();
        // The view vector is scaled to the range, so the clip segment runs exactly range blocks
        // from the eye. Block outlines are used and fluids are ignored, so the ray passes through
        // water and lava.
        return p.level().clip(new ClipContext(eye, eye.add(p.getViewVector(1.0F).scale(range)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
    }

    /** The compound upgrade level of {@code id} on a wand holding a focus, 0 off one. */
    static int upgrade(ItemStack wand, int id) {
        // Reads the level from the focus item held inside the wand, not from the wand stack; a
        // wand with no focus counts as 0 for every id.
        Focus focus = FociContent.getFocus(wand);
        return focus == null ? 0 : focus.getUpgradeLevel(FociContent.getFocusItem(wand), id);
    }

    /**
     * Breaks blocks over several ticks of continuous use. Progress lives in the three maps below,
     * keyed by "R" or "S" plus the player's UUID, so client-side and server-side copies never
     * overwrite each other.
     */
    public static final class ExcavationFocus extends Focus {
        private static final AspectList COST = new AspectList().add(Aspect.EARTH, 15);
        private static final AspectList COST_SILK = new AspectList().add(Aspect.AIR, 1).add(Aspect.FIRE, 1)
                .add(Aspect.EARTH, 16).add(Aspect.WATER, 1).add(Aspect.ORDER, 1).add(Aspect.ENTROPY, 1);
        private static final AspectList COST_DOWSING = new AspectList().add(Aspect.FIRE, 2).add(Aspect.ORDER, 2)
                .add(Aspect.EARTH, 15);

        /**
         * Silk touch is checked first, so a focus carrying both silk touch and dowsing pays the
         * silk-touch cost.
         */
        @Override public AspectList getVisCost(ItemStack focus) {
            if (getUpgradeLevel(focus, SILKTOUCH) > 0) return COST_SILK;
            if (getUpgradeLevel(focus, DOWSING) > 0) return COST_DOWSING;
            return COST;
        }
        /**
         * Because the cost counts per tick, onUsingFocusTick checks every tick that the wand can
         * still pay.
         */
        @Override public boolean isVisCostPerTick(ItemStack focus) { return true; }
        @Override public String getSortingHelperBase() { return "BE"; }

        @Override
        public int[] getPossibleUpgradesByRank(ItemStack focus, int rank) {
            // One upgrade list per rank as handed to byRank; only the third list offers DOWSING
            // and only the fifth offers SILKTOUCH.
            return FociContent.byRank(rank,
                    new int[]{1, 0, TREASURE},
                    new int[]{1, 0, ENLARGE},
                    new int[]{1, 0, TREASURE, DOWSING},
                    new int[]{1, 0, ENLARGE},
                    new int[]{1, 0, TREASURE, SILKTOUCH});
        }

        @Override public Animation getAnimation(ItemStack focus) { return Animation.CHARGE; }
        @Override public int getFocusColor(ItemStack focus) { return 0x064006; }

        /**
         * One-element array per key holding the next time, in milliseconds, at which the rumble
         * may play; the array lets the time be changed in place without another map write.
         */
        private final Map<String, long[]> sound = Collections.synchronizedMap(new HashMap<>());
        /**
         * Break progress per key, built up by speed each tick and compared with the block's
         * hardness.
         */
        private final Map<String, Float> breakCount = Collections.synchronizedMap(new HashMap<>());
        /**
         * The block currently being worked per key; when it changes, progress starts over.
         */
        private final Map<String, BlockPos> last = Collections.synchronizedMap(new HashMap<>());

        @Override
        public boolean onFocusRightClick(ItemStack wand, Level level, Player p) {
            // Compares by identity to find the hand holding this exact stack; anything else falls
            // back to the main hand.
            FociContent.startUsing(p, p.getOffhandItem() == wand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            return true;
        }

        @Override
        public void onUsingFocusTick(ItemStack wand, Player p, int count) {
            Level level = p.level();
            FociContent.getFocusItem(wand);
            // The false call serves as an affordability check each tick and stops use at once if
            // it fails; the true calls further down sit where a block actually breaks.
            if (!FociContent.consumeAllVis(wand, p, getVisCost(FociContent.getFocusItem(wand)), false)) { p.releaseUsingItem(); return; }
            String key = (level.isClientSide ? "R" : "S") + p.getUUID();
            BlockHitResult hit = target(p, 10.0);
            boolean onBlock = hit.getType() == HitResult.Type.BLOCK;
            Vec3 to = onBlock ? hit.getLocation() : p.getEyePosition().add(p.getViewVector(1.0F).scale(10.0));
            // On the server the rumble plays at most once per 1200 ms while the beam rests on a
            // block. Aiming off every block clears the timer, so the rumble plays again at once on
            // the next hit.
            long[] delay = sound.computeIfAbsent(key, k -> new long[1]);
            if (onBlock) {
                if (!level.isClientSide && delay[0] < System.currentTimeMillis()) {
                    level.playSound(null, to.x, to.y, to.z, FociContent.sound("rumble"), SoundSource.PLAYERS, 0.3F, 1.0F);
                    delay[0] = System.currentTimeMillis() + 1200L;
                }
            } else delay[0] = 0L;
            // The client draws the beam to the hit point, or to the full 10-block reach on a miss.
            if (level.isClientSide) FociFx.beam(p, to.x, to.y, to.z, 2, 0x00FF66, onBlock ? 2.0F : 0.0F, onBlock ? 5 : 0);
            BlockPos pos = onBlock ? hit.getBlockPos() : null;
            // With no block, or no right to interact there, progress is cleared, so coming back to
            // the same block starts from zero.
            if (pos == null || !level.mayInteract(p, pos)) { reset(key); return; }
            BlockState state = level.getBlockState(pos);
            float hardness = state.getDestroySpeed(level, pos);
            // Negative hardness marks unbreakable blocks; returning here leaves the stored
            // progress untouched.
            if (hardness < 0.0F) return;
            int potency = FociContent.getFocusPotency(wand);
            // Example at potency 2: base speed is 0.05+0.2=0.25; pickaxe or shovel blocks get
            // 0.25+0.5=0.75, and obsidian triples that to 2.25.
            float speed = 0.05F + potency * 0.1F;
            if (state.is(BlockTags.MINEABLE_WITH_PICKAXE) || state.is(BlockTags.MINEABLE_WITH_SHOVEL)) speed = 0.25F + potency * 0.25F;
            if (state.is(net.minecraft.world.level.block.Blocks.OBSIDIAN)) speed *= 3.0F;
            // The first tick on a new block only records it. For stone (hardness 1.5) at speed
            // 0.75, progress reads 0, then 0.75, then 1.5, so the break happens on the fourth tick
            // of aiming.
            if (!pos.equals(last.get(key))) { last.put(key, pos); breakCount.put(key, 0.0F); return; }
            float done = breakCount.getOrDefault(key, 0.0F);
            // The client only advances its own copy to drive the crack stage, which is
            // progress/hardness scaled to 0..9 (0.75/1.5 gives stage 4). It wraps to zero at
            // hardness and never breaks anything.
            if (level.isClientSide) {
                if (done > 0.0F && !state.isAir()) FociFx.excavate(p, pos, (int) ((done / hardness) * 9.0F));
                breakCount.put(key, done >= hardness ? 0.0F : done + speed);
                return;
            }
            // The server breaks the block only when progress has reached hardness and the real
            // charge succeeds; otherwise it keeps building up progress.
            if (done >= hardness && FociContent.consumeAllVis(wand, p, getVisCost(FociContent.getFocusItem(wand)), true)) {
                if (excavate((ServerLevel) level, wand, (ServerPlayer) p, pos)) {
                    // Each ENLARGE level makes one more attempt to break a neighbour around the
                    // original position that matches the state captured before the break. Each
                    // extra block broken pays a full cost; a failed check or a missing match just
                    // skips that attempt.
                    for (int a = 0; a < upgrade(wand, ENLARGE); a++) {
                        if (FociContent.consumeAllVis(wand, p, getVisCost(FociContent.getFocusItem(wand)), false)
                                && breakNeighbour((ServerLevel) level, (ServerPlayer) p, pos, state, wand)) {
                            FociContent.consumeAllVis(wand, p, getVisCost(FociContent.getFocusItem(wand)), true);
                        }
                    }
                }
                // Progress is reset after any break attempt, whether or not the break event was
                // cancelled.
                reset(key);
            } else breakCount.put(key, done + speed);
        }

        /**
         * Stores null rather than removing the entry, so last.get returns null and the next tick
         * treats any block as new.
         */
        private void reset(String key) { last.put(key, null); breakCount.put(key, 0.0F); }

        /** Breaks one block the way the wand would: it may be claimed, the drops carry the wand's
         *  Fortune/Silk Touch, and a player with no build rights changes nothing. */
        private static boolean excavate(ServerLevel level, ItemStack wand, ServerPlayer player, BlockPos pos) {
            BlockState state = level.getBlockState(pos);
            // The break event lets protection and other handlers veto the break; a cancelled event
            // drops and removes nothing and returns false, so no enlarged breaks follow.
            BlockEvent.BreakEvent event = CommonHooks.fireBlockBreak(level, player.gameMode.getGameModeForPlayer(), player, pos, state);
            if (event.isCanceled()) return false;
            // Drops are computed as if mined with a diamond pickaxe enchanted from the wand's
            // upgrades. Silk touch takes precedence; otherwise treasure level n becomes Fortune n.
            ItemStack tool = new ItemStack(net.minecraft.world.item.Items.DIAMOND_PICKAXE);
            var enchantments = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            if (upgrade(wand, SILKTOUCH) > 0) tool.enchant(enchantments.getOrThrow(Enchantments.SILK_TOUCH), 1);
            else if (upgrade(wand, TREASURE) > 0) tool.enchant(enchantments.getOrThrow(Enchantments.FORTUNE), upgrade(wand, TREASURE));
            // The block entity is passed so that its contents can shape the drops.
            net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(pos);
            Block.dropResources(state, level, pos, be, player, tool);
            level.removeBlock(pos, false);
            level.levelEvent(2001, pos, Block.getId(state));
            return true;
        }

        private static boolean breakNeighbour(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state, ItemStack wand) {
            // Directions are shuffled with a Random seeded from the level's random, so which
            // neighbour is tried first varies between breaks.
            java.util.ArrayList<net.minecraft.core.Direction> directions =
                    new java.util.ArrayList<>(List.of(net.minecraft.core.Direction.values()));
            java.util.Collections.shuffle(directions, new java.util.Random(level.random.nextLong()));
            for (net.minecraft.core.Direction d : directions) {
                BlockPos at = pos.relative(d);
                // States are compared by identity, so the same block in a different state (for
                // example another axis) does not match. The loop stops after the first successful
                // break.
                if (level.getBlockState(at) == state && excavate(level, wand, player, at)) return true;
            }
            return false;
        }

        @Override
        public void onPlayerStoppedUsingFocus(ItemStack wand, Level level, Player p, int count) {
            // Uses the same side prefix as onUsingFocusTick, so only this side's progress is
            // cleared.
            reset((level.isClientSide ? "R" : "S") + p.getUUID());
            if (level.isClientSide) FociFx.stopBeam(p);
        }
    }

    /**
     * Replaces blocks with the block stored on the focus; as a Warding.Architect it can also
     * select an area of blocks to replace.
     */
    public static final class TradeFocus extends Focus implements Warding.Architect {
        private static final AspectList COST = new AspectList().add(Aspect.ENTROPY, 5).add(Aspect.EARTH, 5).add(Aspect.ORDER, 5);
        private static final AspectList COST_SILK = new AspectList().add(Aspect.AIR, 1).add(Aspect.FIRE, 1)
                .add(Aspect.EARTH, 6).add(Aspect.WATER, 1).add(Aspect.ORDER, 6).add(Aspect.ENTROPY, 6);

        @Override public AspectList getVisCost(ItemStack focus) {
            return getUpgradeLevel(focus, SILKTOUCH) > 0 ? COST_SILK : COST;
        }
        @Override public String getSortingHelperBase() { return "BT"; }

        @Override
        public int[] getPossibleUpgradesByRank(ItemStack focus, int rank) {
            return FociContent.byRank(rank,
                    new int[]{1, ENLARGE},
                    new int[]{1, ENLARGE},
                    new int[]{1, ENLARGE, TREASURE, FociContent.ARCHITECT},
                    new int[]{1, ENLARGE},
                    new int[]{1, ENLARGE, SILKTOUCH});
        }

        @Override public int getFocusColor(ItemStack focus) { return 0x857B93; }
        /**
         * Example: ENLARGE 2 gives an area size of 3+2*2=7.
         */
        @Override public int getMaxAreaSize(ItemStack focus) { return 3 + getUpgradeLevel(focus, ENLARGE) * 2; }

        @Override
        public java.util.List<BlockPos> architectBlocks(ItemStack wand, Level level, BlockPos origin, int side, Player player) {
            java.util.ArrayList<BlockPos> out = new java.util.ArrayList<>();
            // For faces 2 and 3 (north and south in get3DDataValue order) the two extents are
            // swapped before the flood fill uses them.
            int sx = Warding.areaX(wand), sz = Warding.areaZ(wand);
            if (side == 2 || side == 3) { int t = sx; sx = sz; sz = t; }
            // The flood fill starts at the origin and accepts only blocks in exactly the origin's
            // state.
            checkNeighbours(level, origin, origin, level.getBlockState(origin), side, sx, sz, player, new java.util.HashSet<>(), out);
            return out;
        }

        private void checkNeighbours(Level level, BlockPos origin, BlockPos pos, BlockState source, int side,
                                     int sx, int sz, Player player, java.util.Set<BlockPos> checked, java.util.List<BlockPos> out) {
            // The visited set stops a position from being checked twice and ends the recursion on
            // loops.
            if (!checked.add(pos)) return;
            // Bounds are half-extents in the plane of the clicked face: XZ for faces 0 and 1, XY
            // for faces 2 and 3, YZ for faces 4 and 5. With sx=sz=1 on a top face the area is at
            // most 3x3.
            int dx = Math.abs(pos.getX() - origin.getX()), dy = Math.abs(pos.getY() - origin.getY()), dz = Math.abs(pos.getZ() - origin.getZ());
            if (side < 2) { if (dx > sx || dz > sz) return; }
            else if (side < 4) { if (dx > sx || dy > sz) return; }
            else if (dy > sx || dz > sz) return;
            BlockState state = level.getBlockState(pos);
            // A block joins only if it has the same state, is exposed, is not air, is breakable
            // and the player may interact with it; a rejected block also stops the fill from
            // passing through it.
            if (state != source || !exposed(level, pos) || state.isAir()
                    || state.getDestroySpeed(level, pos) < 0.0F || !level.mayInteract(player, pos)) return;
            out.add(pos);
            // Directions along the face's own axis are skipped, so the fill stays in a single
            // layer; recursion depth grows with the size of the area.
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
                if (d.get3DDataValue() == side || d.getOpposite().get3DDataValue() == side) continue;
                checkNeighbours(level, origin, pos.relative(d), source, side, sx, sz, player, checked, out);
            }
        }

        @Override
        public boolean showAxis(ItemStack wand, Level level, Player player, int side, Warding.Axis axis) {
            // areaDim 0 shows both axes of the face's plane, 1 only the first one listed per face,
            // and 2 only the second.
            int dim = Warding.areaDim(wand);
            return switch (side) {
                case 0, 1 -> (axis == Warding.Axis.X && (dim == 0 || dim == 1)) || (axis == Warding.Axis.Z && (dim == 0 || dim == 2));
                case 2, 3 -> (axis == Warding.Axis.Y && (dim == 0 || dim == 1)) || (axis == Warding.Axis.X && (dim == 0 || dim == 2));
                default -> (axis == Warding.Axis.Y && (dim == 0 || dim == 1)) || (axis == Warding.Axis.Z && (dim == 0 || dim == 2));
            };
        }

        private static BlockHitResult reach(Player p) {
            // Reach follows the player's own block interaction range rather than a fixed distance.
            double reach = p.blockInteractionRange();
            Vec3 eye = p.getEyePosition();
            return p.level().clip(new ClipContext(eye, eye.add(p.getViewVector(1.0F).scale(reach)),
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        }

        @Override
        public boolean onFocusRightClick(ItemStack wand, Level level, Player p) {
            BlockHitResult hit = reach(p);
            if (hit.getType() != HitResult.Type.BLOCK) return true;
            BlockPos pos = hit.getBlockPos();
            // Shift-click on the server over a block with no block entity stores a one-count copy
            // of the pick-block item, or the block's own item if that copy is empty. On the
            // client, or over a block with an entity, the hand only swings.
            if (p.isShiftKeyDown()) {
                if (!level.isClientSide && level.getBlockEntity(pos) == null) {
                    BlockState state = level.getBlockState(pos);
                    ItemStack picked = state.getCloneItemStack(hit, level, pos, p);
                    storePicked(wand, picked.isEmpty() ? new ItemStack(state.getBlock()) : picked.copyWithCount(1));
                } else p.swing(InteractionHand.MAIN_HAND);
                return true;
            }
            ItemStack picked = picked(wand);
            // The client only swings; the server queues swaps, skipping blocks with entities and
            // taint blocks.
            if (!picked.isEmpty() && level.isClientSide) p.swing(InteractionHand.MAIN_HAND);
            else if (!picked.isEmpty() && level.getBlockEntity(pos) == null && !isTaint(level.getBlockState(pos))) {
                // With upgrade id 6 on the focus, every block in the architect selection is queued
                // with life 0, so none spreads. Otherwise only the hit block is queued, with life
                // 3 plus ENLARGE; ENLARGE 1 gives 4 spreading steps. The selected hotbar slot is
                // recorded so the tick handler can find the wand again.
                if (isUpgradedWith(FociContent.getFocusItem(wand), 6)) {
                    for (BlockPos at : architectBlocks(wand, level, pos, hit.getDirection().get3DDataValue(), p))
                        FociWorld.addSwapper((ServerLevel) level, at, level.getBlockState(at), picked, 0, p,
                                p.getInventory().selected);
                } else FociWorld.addSwapper((ServerLevel) level, pos, level.getBlockState(pos), picked,
                        3 + upgrade(wand, ENLARGE), p, p.getInventory().selected);
            }
            return true;
        }

        static void swing(Player p, ItemStack wand) {
            // Called for a left-click start; it swaps only the targeted block, with life 0, and
            // only on the server.
            if (p.level().isClientSide || !(FociContent.getFocus(wand) instanceof TradeFocus)) return;
            ItemStack picked = picked(wand);
            BlockHitResult hit = reach(p);
            if (picked.isEmpty() || hit.getType() != HitResult.Type.BLOCK) return;
            BlockPos pos = hit.getBlockPos();
            if (p.level().getBlockEntity(pos) == null && !isTaint(p.level().getBlockState(pos)))
                FociWorld.addSwapper((ServerLevel) p.level(), pos, p.level().getBlockState(pos), picked, 0, p,
                        p.getInventory().selected);
        }

        // Taint blocks are recognised by a "taint" path in this mod's namespace and are never swapped.
        private static boolean isTaint(BlockState state) {
            net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock());
            return id.getNamespace().equals("tc4modern") && id.getPath().contains("taint");
        }

        static ItemStack picked(ItemStack wand) {
            ItemStack focus = FociContent.getFocusItem(wand);
            net.minecraft.world.item.component.CustomData data =
                    focus.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
            // A missing component or missing key gives EMPTY; parseOptional also returns EMPTY for
            // a tag it cannot read.
            if (data != null && data.copyTag().contains("picked"))
                return ItemStack.parseOptional(FociContent.registries(), data.copyTag().getCompound("picked"));
            return ItemStack.EMPTY;
        }

        private static void storePicked(ItemStack wand, ItemStack picked) {
            ItemStack focus = FociContent.getFocusItem(wand);
            net.minecraft.world.item.component.CustomData.update(
                    net.minecraft.core.component.DataComponents.CUSTOM_DATA, focus,
                    tag -> tag.put("picked", picked.save(FociContent.registries())));
            // The changed focus is set back on the wand so the wand carries the updated data.
            FociContent.setFocus(wand, focus);
        }
    }

    /**
     * A queued replacement: where, the state expected there, the item to place, the spreading
     * steps left, the player, and the inventory slot that held the wand.
     */
    private record Swapper(BlockPos pos, BlockState source, ItemStack target, int life, Player player, int slot) {}
    /**
     * One queue per dimension, created on first use, so each level's tick only drains its own
     * swaps.
     */
    private static final Map<ResourceKey<Level>, java.util.concurrent.LinkedBlockingQueue<Swapper>> SWAPS = new HashMap<>();

    static void addSwapper(ServerLevel level, BlockPos pos, BlockState source, ItemStack target, int life,
                           Player player, int slot) {
        // Air, unbreakable blocks and blocks that are already the target are never queued.
        if (source.isAir() || source.getDestroySpeed(level, pos) < 0.0F || sameAsTarget(source, target)) return;
        SWAPS.computeIfAbsent(level.dimension(), k -> new java.util.concurrent.LinkedBlockingQueue<>())
                .offer(new Swapper(pos, source, target, life, player, slot));
        level.playSound(null, player, FociContent.sound("wand"), SoundSource.PLAYERS, 0.25F, 1.0F);
    }

    private static boolean sameAsTarget(BlockState state, ItemStack target) {
        return target.getItem() instanceof BlockItem item && item.getBlock() == state.getBlock();
    }

    @SubscribeEvent
    static void tickSwaps(net.neoforged.neoforge.event.tick.LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        java.util.concurrent.LinkedBlockingQueue<Swapper> queue = SWAPS.get(level.dimension());
        if (queue == null) return;
        Swapper vs;
        // Entries that fail a check are dropped, not requeued. The method returns after the first
        // completed swap, so at most one block changes per level tick, and the spread entries
        // offered in that tick wait for later ticks.
        while ((vs = queue.poll()) != null) {
            Player player = vs.player;
            BlockState state = level.getBlockState(vs.pos);
            // The wand is read again from the recorded slot; if the player has since put something
            // else there, the focus is null and the entry is dropped.
            ItemStack wand = player.getInventory().getItem(vs.slot);
            Focus focus = WandData.isWand(wand) ? FociContent.getFocus(wand) : null;
            if (!player.isAlive() || !level.mayInteract(player, vs.pos) || sameAsTarget(state, vs.target)
                    || focus == null) continue;
            // A dry affordability check only; the charge itself comes after the item is taken.
            if (!FociContent.consumeAllVis(wand, player, focus.getVisCost(FociContent.getFocusItem(wand)), false)) continue;
            int carried = carrying(player, vs.target);
            // In creative mode the slot is forced to 1 so the carried check passes, and the
            // inventory and vis are never touched.
            if (player.getAbilities().instabuild) carried = 1;
            // Identity check against the queued state, so a block changed since queueing is
            // skipped.
            if (state != vs.source || carried < 0 || !(vs.target.getItem() instanceof BlockItem blockItem)) continue;
            if (!player.getAbilities().instabuild) {
                // One replacement item is taken from the first matching slot. The old block's
                // drops go into the inventory, or spill as an item entity at the block's centre
                // when the inventory is full.
                player.getInventory().removeItem(carried, 1);
                ItemStack tool = new ItemStack(net.minecraft.world.item.Items.DIAMOND_PICKAXE);
                var enchantments = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
                if (upgrade(wand, SILKTOUCH) > 0) tool.enchant(enchantments.getOrThrow(Enchantments.SILK_TOUCH), 1);
                else if (upgrade(wand, TREASURE) > 0) tool.enchant(enchantments.getOrThrow(Enchantments.FORTUNE), upgrade(wand, TREASURE));
                for (ItemStack drop : Block.getDrops(state, level, vs.pos, null, player, tool)) {
                    if (!player.getInventory().add(drop)) level.addFreshEntity(new ItemEntity(level,
                            vs.pos.getX() + 0.5, vs.pos.getY() + 0.5, vs.pos.getZ() + 0.5, drop));
                }
                // Vis is charged only on this survival path, after the swap has been paid for in
                // items.
                FociContent.consumeAllVis(wand, player, focus.getVisCost(FociContent.getFocusItem(wand)), true);
            }
            // Places the target block's default state, not a placement-dependent state.
            level.setBlock(vs.pos, blockItem.getBlock().defaultBlockState(), Block.UPDATE_ALL);
            blockItem.getBlock().setPlacedBy(level, vs.pos, level.getBlockState(vs.pos), player, vs.target);
            sparkle(level, vs.pos, 0xC0C0FF, 1);
            level.levelEvent(2001, vs.pos, Block.getId(vs.source));
            // Spreads to all 26 surrounding positions, diagonals included, that still hold the
            // source state and are exposed. Each new entry gets one less life: life 2 queues
            // neighbours at 1, then theirs at 0, and then spreading stops.
            if (vs.life > 0) {
                for (int xx = -1; xx <= 1; xx++) for (int yy = -1; yy <= 1; yy++) for (int zz = -1; zz <= 1; zz++) {
                    if (xx == 0 && yy == 0 && zz == 0) continue;
                    BlockPos at = vs.pos.offset(xx, yy, zz);
                    if (level.getBlockState(at) == vs.source && exposed(level, at))
                        queue.offer(new Swapper(at, vs.source, vs.target, vs.life - 1, player, vs.slot));
                }
            }
            return;
        }
    }

    /** The inventory slot holding the replacement, or -1. */
    private static int carrying(Player player, ItemStack target) {
        Inventory inventory = player.getInventory();
        // Only the main inventory list is searched, and isSameItem compares the item alone, so
        // components on the target are ignored.
        for (int i = 0; i < inventory.items.size(); i++) {
            if (ItemStack.isSameItem(inventory.items.get(i), target)) return i;
        }
        return -1;
    }

    @SubscribeEvent
    static void swing(PlayerInteractEvent.LeftClickBlock event) {
        // Only the START action of a left click counts, and only with a wand holding a trade
        // focus.
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START
                || !WandData.isWand(event.getItemStack())
                || !(FociContent.getFocus(event.getItemStack()) instanceof TradeFocus)) return;
        TradeFocus.swing(event.getEntity(), event.getItemStack());
        // Cancelling stops the left click from also mining or hitting the block normally.
        event.setCanceled(true);
    }

    // ---- Portable Hole: a tunnel of hole blocks through everything holeable ----

    public static final class PortableHoleFocus extends Focus {
        private static final AspectList COST = new AspectList().add(Aspect.ENTROPY, 10).add(Aspect.AIR, 10);

        /**
         * Returns a copy because onFocusRightClick merges amounts into the returned list in place.
         */
        @Override public AspectList getVisCost(ItemStack focus) { return COST.copy(); }
        @Override public String getSortingHelperBase() { return "BPH"; }

        @Override
        public int[] getPossibleUpgradesByRank(ItemStack focus, int rank) {
            // Every rank from 1 to 5 offers the same list; any other rank gives null.
            return rank < 1 || rank > 5 ? null : new int[]{1, ENLARGE, EXTEND};
        }

        @Override public int getFocusColor(ItemStack focus) { return 0x091429; }

        @Override
        public boolean onFocusRightClick(ItemStack wand, Level level, Player p) {
            BlockHitResult hit = target(p, p.blockInteractionRange());
            if (hit.getType() != HitResult.Type.BLOCK) return true;
            BlockPos start = hit.getBlockPos();
            // In the OuterDimension level the focus refuses: only a fail sound and a swing, with
            // no hole and no charge.
            if (level.dimension() == OuterDimension.KEY) {
                if (!level.isClientSide) level.playSound(null, start.getX() + 0.5, start.getY() + 0.5,
                        start.getZ() + 0.5, FociContent.sound("wandfail"), SoundSource.PLAYERS, 1.0F, 1.0F);
                p.swing(InteractionHand.MAIN_HAND);
                return true;
            }
            // The tunnel runs opposite to the clicked face, that is, into the wall.
            net.minecraft.core.Direction into = hit.getDirection().getOpposite();
            // Example: ENLARGE 0 allows 33 blocks; ENLARGE 2 allows 33+16=49.
            int max = 33 + upgrade(wand, ENLARGE) * 8;
            BlockPos at = start;
            int distance = 0;
            // Counts holeable blocks from the hit block inward without the placing checks,
            // stopping at the first one that fails. Five stone blocks then air give distance 5.
            while (distance < max && holeable(level, at, false)) { distance++; at = at.relative(into); }
            AspectList cost = getVisCost(FociContent.getFocusItem(wand));
            // Each aspect is merged with its base amount times the distance, so a tunnel of 5
            // offers 50 of each base-10 aspect.
            for (Aspect a : cost.getAspects()) cost.merge(a, cost.getAmount(a) * distance);
            if (!level.isClientSide && FociContent.consumeAllVis(wand, p, cost, true)) {
                // Example: EXTEND 1 keeps each hole open 120+60=180 ticks.
                short duration = (short) (120 + 60 * upgrade(wand, EXTEND));
                // The chain starts with count distance+1. Each hole entity spawns the next one
                // inward, and the chain ends where createHole meets the first unholeable block.
                FociWorld.createHole((ServerLevel) level, start, hit.getDirection().get3DDataValue(), (byte) (distance + 1), duration);
            }
            p.swing(InteractionHand.MAIN_HAND);
            if (!level.isClientSide) level.playSound(null, start.getX() + 0.5, start.getY() + 0.5,
                    start.getZ() + 0.5, net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
            return true;
        }
    }

    /** Whether a hole may pass through {@code pos}; when placing, the block must also hold no
     *  block entity and not be replaceable. */
    static boolean holeable(Level level, BlockPos pos, boolean placing) {
        BlockState state = level.getBlockState(pos);
        if (PortableHoleConfig.blocked(state)) return false;
        if (state.is(net.minecraft.world.level.block.Blocks.BEDROCK)) return false;
        if (state.is(HOLE.get())) return false;
        if (state.isAir() || state.getDestroySpeed(level, pos) == -1.0F) return false;
        // When placing, blocks with a block entity and replaceable blocks (such as grass) are also
        // refused; that is why the tunnel's own measurement does not check them.
        return !placing || (level.getBlockEntity(pos) == null && !state.canBeReplaced());
    }

    /** Turns {@code pos} into a hole that tunnels on for {@code count} blocks away from face {@code side}. */
    static boolean createHole(ServerLevel level, BlockPos pos, int side, byte count, short max) {
        // Returns false without changes when the block is not holeable, which is how callers
        // detect the end of the tunnel.
        if (!holeable(level, pos, true)) return false;
        BlockState old = level.getBlockState(pos);
        // Placed with UPDATE_CLIENTS only, so clients see the change without the neighbour-update
        // flag.
        level.setBlock(pos, HOLE.get().defaultBlockState(), Block.UPDATE_CLIENTS);
        // The entity is created by setBlock, so its fields can only be filled after that call. It
        // stores the replaced state so the same state can be put back later.
        if (level.getBlockEntity(pos) instanceof HoleEntity hole) {
            hole.old = old;
            hole.countdownMax = max;
            hole.count = count;
            hole.direction = (byte) side;
            hole.setChanged();
        }
        sparkle(level, pos, 0x400040, 1);
        return true;
    }

    /** The invisible hole block itself: no collision and no rendered shape. */
    public static final class HoleBlock extends BaseEntityBlock {
        HoleBlock(Properties properties) { super(properties); }

        @Override protected MapCodec<? extends BaseEntityBlock> codec() { return simpleCodec(HoleBlock::new); }
        /**
         * INVISIBLE together with the empty shape means nothing is drawn or hit; only the entity's
         * client sparkles show where the hole is.
         */
        @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
        @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Shapes.empty();
        }
        /**
         * Lets skylight pass down through the hole as through air.
         */
        @Override protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) { return true; }
        /**
         * No pick-block item, so the hole cannot be copied with pick-block.
         */
        @Override public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) { return ItemStack.EMPTY; }
        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new HoleEntity(pos, state); }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            // The ticker is returned on both sides; tick decides what each side does.
            return createTickerHelper(type, HOLE_ENTITY.get(),
                    (tickLevel, tickPos, tickState, hole) -> HoleEntity.tick(tickLevel, tickPos, tickState, hole));
        }
    }

    /** Counts down to the block it replaced, spawning the next hole block as it goes. */
    public static final class HoleEntity extends BlockEntity {
        /**
         * The state to restore; air until createHole or a load sets it.
         */
        BlockState old = Blocks.AIR.defaultBlockState();
        /**
         * Ticks elapsed since placement, compared with countdownMax.
         */
        short countdown = 0;
        short countdownMax = 120;
        /**
         * Tunnel length still to place, counting this block; 1 means no further hole.
         */
        byte count = 0;
        /**
         * The clicked face's 3D data value; ring holes get -1 and never extend.
         */
        byte direction = 0;

        public HoleEntity(BlockPos pos, BlockState state) { super(HOLE_ENTITY.get(), pos, state); }

        static void tick(Level level, BlockPos pos, BlockState state, HoleEntity hole) {
            // The client only draws sparkles. The server spawns neighbours only on the tick when
            // countdown is still 0, so each hole extends the tunnel once.
            if (level.isClientSide) {
                hole.sparkles();
            } else if (hole.countdown == 0 && hole.count > 1 && hole.direction != -1) {
                ServerLevel server = (ServerLevel) level;
                Direction.Axis axis = Direction.from3DDataValue(hole.direction).getAxis();
                // a runs 0..8 with i=a/3-1 and j=a%3-1, skipping a=4, which is the centre (i=j=0);
                // a=0 gives i=j=-1.
                for (int a = 0; a < 9; a++) { // the eight blocks around this one, across the tunnel
                    if (a / 3 == 1 && a % 3 == 1) continue;
                    int i = a / 3 - 1, j = a % 3 - 1;
                    // The offsets lie in the plane perpendicular to the tunnel axis, widening the
                    // tunnel to 3x3.
                    BlockPos ring = switch (axis) {
                        case X -> pos.offset(0, i, j);
                        case Y -> pos.offset(i, 0, j);
                        case Z -> pos.offset(i, j, 0);
                    };
                    // Ring holes get count 1 and direction -1, so they never spawn anything
                    // themselves.
                    createHole(server, ring, -1, (byte) 1, hole.countdownMax);
                }
                // When the next block cannot become a hole, count drops to 0 and the tunnel stops
                // here.
                BlockPos next = pos.relative(Direction.from3DDataValue(hole.direction).getOpposite());
                if (!createHole(server, next, hole.direction, (byte) (hole.count - 1), hole.countdownMax)) hole.count = 0;
            }
            hole.countdown++;
            // At the end of the countdown the server restores the saved state and schedules a
            // block tick for it two ticks later; the client shows a last sparkle.
            if (hole.countdown >= hole.countdownMax) {
                if (level.isClientSide) FociFx.blockSparkle(pos, 0x400040, 1);
                else {
                    level.setBlock(pos, hole.old, Block.UPDATE_CLIENTS);
                    level.scheduleTick(pos, hole.old.getBlock(), 2);
                }
            }
        }

        /** Flecks along the edges where solid neighbours meet open sides that are not holes. */
        private void sparkles() {
            // Each test pairs an open neighbour with a solid neighbour on a perpendicular side and
            // puts one fleck at a random point along their shared edge, but only when the open
            // neighbour is not itself a hole block.
            Level world = level;
            net.minecraft.util.RandomSource random = world.random;
            int x = worldPosition.getX(), y = worldPosition.getY(), z = worldPosition.getZ();
            boolean yp = solid(0, 1, 0), xp = solid(1, 0, 0), zp = solid(0, 0, 1);
            boolean yn = solid(0, -1, 0), xn = solid(-1, 0, 0), zn = solid(0, 0, -1);
            boolean b1 = notHole(0, 1, 0), b2 = notHole(0, -1, 0), b3 = notHole(0, 0, -1);
            boolean b4 = notHole(0, 0, 1), b5 = notHole(-1, 0, 0), b6 = notHole(1, 0, 0);
            if (!xp && yp && b6) FociFx.sparkle(x + 1, y + 1, z + random.nextFloat(), 2);
            if (!xn && yp && b5) FociFx.sparkle(x, y + 1, z + random.nextFloat(), 2);
            if (!zp && yp && b4) FociFx.sparkle(x + random.nextFloat(), y + 1, z + 1, 2);
            if (!zn && yp && b3) FociFx.sparkle(x + random.nextFloat(), y + 1, z, 2);
            if (!xp && yn && b6) FociFx.sparkle(x + 1, y, z + random.nextFloat(), 2);
            if (!xn && yn && b5) FociFx.sparkle(x, y, z + random.nextFloat(), 2);
            if (!zp && yn && b4) FociFx.sparkle(x + random.nextFloat(), y, z + 1, 2);
            if (!zn && yn && b3) FociFx.sparkle(x + random.nextFloat(), y, z, 2);
            if (!yp && xp && b1) FociFx.sparkle(x + 1, y + 1, z + random.nextFloat(), 2);
            if (!yn && xp && b2) FociFx.sparkle(x + 1, y, z + random.nextFloat(), 2);
            if (!zp && xp && b4) FociFx.sparkle(x + 1, y + random.nextFloat(), z + 1, 2);
            if (!zn && xp && b3) FociFx.sparkle(x + 1, y + random.nextFloat(), z, 2);
            if (!yp && xn && b1) FociFx.sparkle(x, y + 1, z + random.nextFloat(), 2);
            if (!yn && xn && b2) FociFx.sparkle(x, y, z + random.nextFloat(), 2);
            if (!zp && xn && b4) FociFx.sparkle(x, y + random.nextFloat(), z + 1, 2);
            if (!zn && xn && b3) FociFx.sparkle(x, y + random.nextFloat(), z, 2);
            if (!xp && zp && b6) FociFx.sparkle(x + 1, y + random.nextFloat(), z + 1, 2);
            if (!xn && zp && b5) FociFx.sparkle(x, y + random.nextFloat(), z + 1, 2);
            if (!yp && zp && b1) FociFx.sparkle(x + random.nextFloat(), y + 1, z + 1, 2);
            if (!yn && zp && b2) FociFx.sparkle(x + random.nextFloat(), y, z + 1, 2);
            if (!xp && zn && b6) FociFx.sparkle(x + 1, y + random.nextFloat(), z, 2);
            if (!xn && zn && b5) FociFx.sparkle(x, y + random.nextFloat(), z, 2);
            if (!yp && zn && b1) FociFx.sparkle(x + random.nextFloat(), y + 1, z, 2);
            if (!yn && zn && b2) FociFx.sparkle(x + random.nextFloat(), y, z, 2);
        }

        private boolean solid(int dx, int dy, int dz) {
            BlockPos at = worldPosition.offset(dx, dy, dz);
            return level.getBlockState(at).isSolidRender(level, at);
        }

        private boolean notHole(int dx, int dy, int dz) {
            return !level.getBlockState(worldPosition.offset(dx, dy, dz)).is(HOLE.get());
        }

        /**
         * The tag keys written here must match those read in loadAdditional.
         */
        @Override
        protected void saveAdditional(net.minecraft.nbt.CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            tag.put("oldblock", net.minecraft.nbt.NbtUtils.writeBlockState(old));
            tag.putShort("countdown", countdown);
            tag.putShort("countdownmax", countdownMax);
            tag.putByte("count", count);
            tag.putByte("direction", direction);
        }

        @Override
        protected void loadAdditional(net.minecraft.nbt.CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            // The old state is read through the block registry lookup, so a state saved with a
            // block that no longer exists cannot resolve to it.
            old = net.minecraft.nbt.NbtUtils.readBlockState(registries.lookupOrThrow(Registries.BLOCK),
                    tag.getCompound("oldblock"));
            countdown = tag.getShort("countdown");
            countdownMax = tag.getShort("countdownmax");
            count = tag.getByte("count");
            direction = tag.getByte("direction");
        }

        /**
         * The full saved data is sent to clients, so the client copy has countdownMax and can run
         * its own countdown for the final sparkle.
         */
        @Override
        public net.minecraft.nbt.CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
        @Override
        public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    }

    // ---- Dowsing: turns ore drops into their native clusters ----

    @EventBusSubscriber(modid = "tc4modern")
    static final class Dowsing {
        /**
         * cluster names the output item, chance scales the roll, and perBlock gives one cluster
         * regardless of the drop's stack size.
         */
        record Special(String cluster, float chance, boolean perBlock) {}

        /** Built on first use. */
        private static final Map<Item, Special> SPECIAL = new HashMap<>();

        /**
         * Filled on first call rather than at class load, so the cinnabar item lookups run once
         * the item registry is filled.
         */
        static Map<Item, Special> special() {
            if (SPECIAL.isEmpty()) {
                Special iron = new Special("iron_cluster", 1.0F, false),
                        gold = new Special("gold_cluster", 0.90F, false),
                        copper = new Special("copper_cluster", 1.0F, true);
                // Iron converts at full chance, gold at 0.9, and copper at full chance but always
                // as a single cluster.
                for (Item i : List.of(Items.IRON_ORE, Items.DEEPSLATE_IRON_ORE, Items.RAW_IRON)) SPECIAL.put(i, iron);
                for (Item i : List.of(Items.GOLD_ORE, Items.DEEPSLATE_GOLD_ORE, Items.NETHER_GOLD_ORE, Items.RAW_GOLD)) SPECIAL.put(i, gold);
                for (Item i : List.of(Items.COPPER_ORE, Items.DEEPSLATE_COPPER_ORE, Items.RAW_COPPER)) SPECIAL.put(i, copper);
                SPECIAL.put(BuiltInRegistries.ITEM.get(AlchemyContent.id("cinnabar_ore")), new Special("cinnabar_cluster", 0.9F, false));
                SPECIAL.put(BuiltInRegistries.ITEM.get(AlchemyContent.id("deepslate_cinnabar_ore")), new Special("cinnabar_cluster", 0.9F, false));
            }
            return SPECIAL;
        }

        /** What the dowser turns this drop into: the hand-written table if the drop is in it,
         *  otherwise the addon native-cluster rule. */
        static Special resolve(ItemStack stack) {
            // The hand-written table takes precedence over any addon rule for the same item.
            Special base = special().get(stack.getItem());
            if (base != null) return base;
            TC4Addons.NativeCluster addon = TC4Addons.nativeCluster(stack);
            // The addon output is stored as a full namespaced key, so clusterItem parses it
            // instead of prefixing this mod's namespace.
            return addon == null ? null : new Special(
                    BuiltInRegistries.ITEM.getKey(addon.output().get()).toString(), addon.factor(), addon.perBlock());
        }

        /** The cluster item a result names; a name without a namespace is in this mod's. */
        static Item clusterItem(Special result) {
            // Example: "iron_cluster" resolves in this mod's namespace; a name with a colon is
            // parsed as a full id.
            net.minecraft.resources.ResourceLocation key = result.cluster().contains(":")
                    ? net.minecraft.resources.ResourceLocation.parse(result.cluster())
                    : AlchemyContent.id(result.cluster());
            return BuiltInRegistries.ITEM.get(key);
        }

        @SubscribeEvent
        static void drops(net.neoforged.neoforge.event.level.BlockDropsEvent event) {
            // Only breaks by a player with at least one drop are handled.
            if (!(event.getBreaker() instanceof Player player) || event.getDrops().isEmpty()) return;
            ItemStack held = player.getMainHandItem();
            boolean pick = held.getItem() instanceof ElementalTools.Pick || held.getItem() instanceof PrimalCrusher.Crusher;
            if (!pick && !(WandData.isWand(held) && upgrade(held, DOWSING) > 0)) return;
            // Pick-type tools take their level from the Fortune enchantment; wands use their
            // treasure upgrade level instead.
            int fortune = pick ? BasicsEnchantments.level(player, held, Enchantments.FORTUNE) : upgrade(held, TREASURE);
            // Example: fortune 3 gives 0.2+0.225=0.425, and a gold drop then converts with chance
            // 0.425*0.9=0.3825.
            float chance = 0.2F + 0.075F * fortune;
            ServerLevel level = event.getLevel();
            for (ItemEntity drop : event.getDrops()) {
                ItemStack is = drop.getItem();
                Special result = resolve(is);
                // Each drop gets its own roll; a roll above the scaled chance leaves that drop as
                // it was.
                if (result == null || level.random.nextFloat() > chance * result.chance()) continue;
                Item cluster = clusterItem(result);
                // The drop entity's item is replaced in place, keeping its position and motion.
                drop.setItem(new ItemStack(cluster, result.perBlock() ? 1 : is.getCount()));
                level.playSound(null, event.getPos(), net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP,
                        SoundSource.BLOCKS, 0.2F, 0.7F + level.random.nextFloat() * 0.2F);
            }
        }
    }
}
