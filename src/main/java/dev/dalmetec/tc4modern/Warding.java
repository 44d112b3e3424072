/*
 * Adds a wand focus that swaps solid blocks for an invisible barrier block, and swaps the barrier
 * back again. The barrier's block entity keeps the replaced state, its light level and an owner
 * hash. On the server, right-clicking with the focus runs a flood fill from the targeted block,
 * limited to a box. Each block found is either swapped for a barrier or, if it is a barrier with
 * the same owner hash, restored. The barrier block sends shape, light, support, plant and entity
 * callbacks to the stored state through stored(). A bodyless client-to-server packet toggles the
 * held shovel or changes the area settings kept in the wand's custom data, which every area getter
 * clamps to the focus maximum.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * Warding: targets a block and swaps it for an invisible barrier that remembers
 * the original block and replicates its shape, lighting and interactions;
 * targeting a barrier you own restores the original block. Also handles the
 * misc-toggle packet (elemental shovel toggle / wand area settings).
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class Warding {
	/**
	 * These holders start as ids only and are bound when register() adds the matching objects, so
	 * get() works only after that registration.
	 */
	public static final DeferredHolder<Item, Item> FOCUS = DeferredHolder.create(Registries.ITEM, AlchemyContent.id("focus_warding"));
	public static final DeferredHolder<Block, Block> WARDED = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("warded"));
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WardedEntity>> WARDED_ENTITY = DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("warded"));

	private Warding() {
	}

	@SubscribeEvent
	static void register(RegisterEvent event) {
		// The barrier's shape depends on its block entity, not on its block state, so
		// dynamicShape() is needed or the engine would cache one fixed shape. Hardness -1 makes it
		// unbreakable by hand. PushReaction.BLOCK stops pistons, and the spawn predicate rejects
		// every mob.
		event.register(Registries.BLOCK, h -> h.register(WARDED.getId(), new WardedBlock(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(-1.0F, 599.4F).sound(SoundType.STONE).noLootTable().noOcclusion().dynamicShape().pushReaction(PushReaction.BLOCK).isValidSpawn((s, l, p, t) -> false))));
		// The type builder resolves WARDED.get() here, so this relies on the block registry being
		// filled before block entity types.
		event.register(Registries.BLOCK_ENTITY_TYPE, h -> h.register(WARDED_ENTITY.getId(), BlockEntityType.Builder.of(WardedEntity::new, WARDED.get()).build(null)));
		event.register(Registries.ITEM, h -> h.register(FOCUS.getId(), new WardingFocus()));
	}

	@SubscribeEvent
	static void payloads(RegisterPayloadHandlersEvent event) {
		// The handler runs through enqueueWork so the item change happens on the server thread.
		// Only the main-hand item is checked, and a shovel takes precedence over a wand.
		event.registrar("tc4-warding-1").playToServer(MiscToggle.TYPE, MiscToggle.CODEC, (toggle, ctx) -> ctx.enqueueWork(() -> {
			if (ctx.player() instanceof ServerPlayer player) {
				ItemStack held = player.getMainHandItem();
				if (held.getItem() instanceof ElementalShovel)
					ElementalShovel.toggle(held);
				else if (WandData.isWand(held))
					toggleMisc(held, player);
			}
		}));
	}

	public record MiscToggle() implements CustomPacketPayload {
		public static final Type<MiscToggle> TYPE = new Type<>(AlchemyContent.id("misc_toggle"));
		/**
		 * The unit codec writes no bytes. Every decode yields the same empty record, so the
		 * packet's arrival is the whole message.
		 */
		public static final StreamCodec<FriendlyByteBuf, MiscToggle> CODEC = StreamCodec.unit(new MiscToggle());

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	private static CompoundTag tag(ItemStack wand) {
		// Getters read a copied tag, and every write goes through CustomData.update instead.
		return wand.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
	}

	// area can never exceed the focus's max, so every getter clamps to it
	private static int max(ItemStack wand) {
		FociContent.Focus f = FociContent.getFocus(wand);
		// A wand with no focus gets a maximum of 1.
		return f == null ? 1 : f.getMaxAreaSize(FociContent.getFocusItem(wand));
	}

	static int areaDim(ItemStack wand) {
		// A missing key reads as 0, which is the "all axes" mode.
		return tag(wand).getInt("aread");
	}

	static int area(ItemStack wand, String key) {
		CompoundTag t = tag(wand);
		int m = max(wand);
		// An absent key defaults to the full maximum, not 0. With a maximum of 4, a stored 6 reads
		// as 4 and a missing key also reads as 4.
		return t.contains(key) ? Math.min(t.getInt(key), m) : m;
	}

	static int areaX(ItemStack wand) {
		return area(wand, "areax");
	}

	static int areaY(ItemStack wand) {
		return area(wand, "areay");
	}

	static int areaZ(ItemStack wand) {
		return area(wand, "areaz");
	}

	// sneak cycles the selected dimension (all→x→z→y→all); otherwise grow the
	// selected axis (or all of them), wrapping back to 0 past the max.
	static void toggleMisc(ItemStack wand, Player player) {
		FociContent.Focus focus = FociContent.getFocus(wand);
		// Area editing needs a focus that implements Architect and carries the ARCHITECT upgrade;
		// otherwise the packet does nothing.
		if (!(focus instanceof Architect) || !focus.isUpgradedWith(FociContent.getFocusItem(wand), ARCHITECT))
			return;
		int dim = areaDim(wand);
		if (player.isShiftKeyDown()) {
			// For most foci the value cycles 0→1→2→3→0; for the trade focus it cycles 0→1→2→0.
			dim++;
			// the trade focus only cycles up to dimension 2
			if (dim > (focus instanceof FociWorld.TradeFocus ? 2 : 3))
				dim = 0;
			// Copies dim into an effectively final local so the lambda can capture it.
			int d = dim;
			CustomData.update(DataComponents.CUSTOM_DATA, wand, t -> t.putInt("aread", d));
			return;
		}
		// These values are already clamped to m by area(), so adding one can exceed m by at most
		// one.
		int x = areaX(wand), y = areaY(wand), z = areaZ(wand), m = max(wand);
		if (dim == 0) {
			x++;
			z++;
			y++;
		} else if (dim == 1)
			x++;
		else if (dim == 2)
			z++;
		else if (dim == 3)
			y++;
		// Each axis wraps on its own. For example, with m=4, mode 0 and x=4, y=2, z=4, the new
		// values become 5, 3, 5 and are saved as 0, 3, 0. All three keys are written, which also
		// stores any defaults that were previously missing.
		int fx = x > m ? 0 : x, fy = y > m ? 0 : y, fz = z > m ? 0 : z;
		CustomData.update(DataComponents.CUSTOM_DATA, wand, t -> {
			t.putInt("areax", fx);
			t.putInt("areay", fy);
			t.putInt("areaz", fz);
		});
	}

	// ---- architect (area selection for foci) ----

	public enum Axis {
		X, Y, Z
	}

	public interface Architect {
		List<BlockPos> architectBlocks(ItemStack wand, Level level, BlockPos pos, int side, Player player);

		boolean showAxis(ItemStack wand, Level level, Player player, int side, Axis axis);
	}

	/**
	 * Upgrade identifiers, passed to isUpgradedWith and getUpgradeLevel.
	 */
	static final int FRUGAL = 1;
	static final int ARCHITECT = 6;
	static final int ENLARGE = 3;

	public static final class WardingFocus extends FociContent.Focus implements Architect {
		private static final AspectList COST = new AspectList().add(Aspect.EARTH, 25).add(Aspect.ORDER, 25).add(Aspect.WATER, 10);
		// 500ms cooldown per position so a held right-click doesn't fire every tick
		private static final HashMap<String, Long> DELAY = new HashMap<>();

		@Override
		public AspectList getVisCost(ItemStack f) {
			return COST.copy();
		}

		@Override
		public String getSortingHelperBase() {
			return "BWA";
		}

		@Override
		public int getFocusColor(ItemStack f) {
			return 0xffe9cf;
		}

		@Override
		public int getMaxAreaSize(ItemStack f) {
			// The box half-size grows by one per ENLARGE level; with two levels it is 5.
			return 3 + getUpgradeLevel(f, ENLARGE);
		}

		@Override
		public int[] getPossibleUpgradesByRank(ItemStack f, int r) {
			// ARCHITECT appears only in the second rank's list, while FRUGAL is offered at every
			// rank.
			return FociContent.byRank(r, new int[] { FRUGAL }, new int[] { FRUGAL, ARCHITECT }, new int[] { FRUGAL, ENLARGE }, new int[] { FRUGAL, ENLARGE }, new int[] { FRUGAL, ENLARGE });
		}

		@Override
		public boolean canApplyUpgrade(ItemStack f, Player p, int t, int r) {
			// ENLARGE can only be applied once ARCHITECT is present; every other upgrade passes.
			return t != ENLARGE || isUpgradedWith(f, ARCHITECT);
		}

		@Override
		public boolean onFocusRightClick(ItemStack wand, Level level, Player player) {
			player.swing(InteractionHand.MAIN_HAND);
			// The swing runs on both sides, but all world changes happen only on the server, and
			// the method returns true whether or not a block was hit.
			BlockHitResult hit = FociWorld.target(player, player.blockInteractionRange());
			if (!level.isClientSide && hit.getType() == HitResult.Type.BLOCK) {
				// cooldown keyed by position and dimension
				BlockPos pos = hit.getBlockPos();
				// Example key: "10:64:-3:minecraft:overworld".
				String key = pos.getX() + ":" + pos.getY() + ":" + pos.getZ() + ":" + level.dimension().location();
				if (DELAY.containsKey(key) && DELAY.get(key) > System.currentTimeMillis())
					return true;
				DELAY.put(key, System.currentTimeMillis() + 500);
				BlockEntity tile = level.getBlockEntity(pos);
				int side = hit.getDirection().get3DDataValue();
				// Ownership is the String hash of the player's name text. Any name with the same
				// hash counts as the same owner, on both the swap and the restore paths.
				int owner = player.getName().getString().hashCode();
				// The clicked block decides the mode: a solid block with no block entity means
				// swap, and a barrier with the caller's hash means restore.
				if (tile == null && solid(level, pos)) {
					// target a real block → swap it (and the area)
					for (BlockPos c : architectBlocks(wand, level, pos, side, player)) {
						// Vis is charged once per candidate position before that position is
						// checked, and the loop stops at the first position the wand cannot
						// afford.
						if (!FociContent.consumeAllVis(wand, player, getVisCost(wand), true))
							break;
						if (level.getBlockEntity(c) == null && solid(level, c)) {
							BlockState state = level.getBlockState(c);
							// The light level is read before setBlock, because afterwards the
							// original state is no longer in the world.
							int light = state.getLightEmission(level, c);
							// Flag 3 notifies neighbours and sends the change to clients.
							level.setBlock(c, WARDED.get().defaultBlockState(), 3);
							// setBlock created the entity with its defaults (stone, light 0). The
							// real values are set afterwards, and sync() pushes them to clients
							// and rechecks lighting.
							if (level.getBlockEntity(c) instanceof WardedEntity w) {
								w.state = state;
								w.light = (byte) light;
								w.owner = owner;
								w.sync();
							}
							FociWorld.sparkle((ServerLevel) level, c, 0xfca000, 1);
						}
					}
					level.playSound(null, pos, FociContent.sound("zap"), SoundSource.PLAYERS, 0.25F, 1.0F);
				} else if (tile instanceof WardedEntity w && w.owner == owner) {
					// target a swapped block → restore it (and the area)
					for (BlockPos c : architectBlocks(wand, level, pos, side, player))
						if (level.getBlockEntity(c) instanceof WardedEntity w2 && w2.owner == owner) {
							w2.restoring = true;
							// Replacing the barrier with its stored state removes the barrier,
							// which triggers onRemove and its light recheck.
							level.setBlock(c, w2.state, 3);
							FociWorld.sparkle((ServerLevel) level, c, 0xfca000, 1);
						}
					level.playSound(null, pos, FociContent.sound("zap"), SoundSource.PLAYERS, 0.25F, 1.0F);
				}
				return true;
			}
			return true;
		}

		// a real solid, non-air block
		static boolean solid(Level level, BlockPos pos) {
			BlockState state = level.getBlockState(pos);
			// isSolidRender rejects see-through or partial blocks, so only full opaque blocks
			// qualify.
			return !state.isAir() && state.isSolidRender(level, pos);
		}

		// flood-fill from the target, limited to the area box around it and to
		// blocks this player could swap (or restore)
		@Override
		public List<BlockPos> architectBlocks(ItemStack wand, Level level, BlockPos pos, int side, Player player) {
			ArrayList<BlockPos> out = new ArrayList<>();
			BlockEntity tt = level.getBlockEntity(pos);
			// The mode follows the clicked block, so one click never mixes swapping and restoring.
			boolean tiles = tt instanceof WardedEntity;
			// Without ARCHITECT all sizes stay 0, and the box holds only the clicked block.
			int sx = 0, sy = 0, sz = 0;
			if (isUpgradedWith(FociContent.getFocusItem(wand), ARCHITECT)) {
				sx = areaX(wand);
				sy = areaY(wand);
				sz = areaZ(wand);
			}
			HashSet<BlockPos> checked = new HashSet<>();
			// The sizes are reordered per face so that areaY always limits depth along the clicked
			// face's normal. On north/south faces, areaZ limits x and areaX limits y. Clicking the
			// top face with areas 2,1,2 allows a 5×3×5 box centred on the target.
			if (side == 2 || side == 3)
				check(level, pos, pos, side, sz, sy, sx, out, player, tiles, checked);
			else
				check(level, pos, pos, side, sx, sy, sz, out, player, tiles, checked);
			return out;
		}

		private void check(Level level, BlockPos o, BlockPos pos, int side, int sizeX, int sizeY, int sizeZ, List<BlockPos> list, Player player, boolean tiles, Set<BlockPos> checked) {
			// Every visited position is recorded here, even a rejected one, so no position is
			// tested twice and the recursion ends.
			if (!checked.add(pos))
				return;
			int dx = Math.abs(pos.getX() - o.getX());
			int dy = Math.abs(pos.getY() - o.getY());
			int dz = Math.abs(pos.getZ() - o.getZ());
			// outside the area box → never collect
			switch (side) {
				case 0, 1 -> { if (dx > sizeX || dz > sizeZ || dy > sizeY) return; }
				case 2, 3 -> { if (dx > sizeX || dy > sizeZ || dz > sizeY) return; }
				default -> { if (dy > sizeX || dz > sizeZ || dx > sizeY) return; }
			}
			BlockEntity tt = level.getBlockEntity(pos);
			if (tiles && !(tt instanceof WardedEntity))
				return; // hit a swapped block: only restore warding blocks
			if (!tiles && (tt != null || !solid(level, pos)))
				return; // hit a real block: only swap solid, non-tile blocks
			if (tiles && ((WardedEntity) tt).owner != player.getName().getString().hashCode()) // yours only
				return;
			if (level.isEmptyBlock(pos))
				return;
			list.add(pos);
			// Recursing into all six neighbours only from accepted blocks keeps the result
			// connected: a gap or a rejected block stops the spread past it.
			for (Direction d : Direction.values())
				check(level, o, pos.relative(d), side, sizeX, sizeY, sizeZ, list, player, tiles, checked);
		}

		// which axis the outline highlights for the selected dimension on this face
		@Override
		public boolean showAxis(ItemStack wand, Level level, Player player, int side, Axis axis) {
			int dim = areaDim(wand);
			// Mode 0 grows every axis, so every axis is highlighted.
			if (dim == 0)
				return true;
			return switch (side) {
				// Each branch mirrors the size mapping in check(), so the highlighted axis is the
				// world axis that the selected value actually limits on this face.
				case 0, 1 -> (axis == Axis.X && dim == 1) || (axis == Axis.Z && dim == 2) || (axis == Axis.Y && dim == 3);
				case 2, 3 -> (axis == Axis.Y && dim == 1) || (axis == Axis.X && dim == 2) || (axis == Axis.Z && dim == 3);
				default -> (axis == Axis.Y && dim == 1) || (axis == Axis.Z && dim == 2) || (axis == Axis.X && dim == 3);
			};
		}
	}

	// ---- the swapped block -----------------------------------------------------

	public static final class WardedBlock extends BaseEntityBlock {
		WardedBlock(Properties p) {
			super(p);
		}

		@Override
		protected MapCodec<? extends BaseEntityBlock> codec() {
			return simpleCodec(WardedBlock::new);
		}

		@Override
		public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
			return new WardedEntity(pos, state);
		}

		@Override
		protected RenderShape getRenderShape(BlockState state) {
			// The barrier's own model is never drawn.
			return RenderShape.INVISIBLE;
		}

		// the stored block's behaviour drives everything
		static BlockState stored(BlockGetter level, BlockPos pos) {
			// Falls back to stone when the block entity is missing, for example before client data
			// arrives, or when the stored state is the barrier itself, which would make every
			// delegating method call back into this one.
			return level.getBlockEntity(pos) instanceof WardedEntity w && !w.state.is(WARDED.get()) ? w.state : Blocks.STONE.defaultBlockState();
		}

		@Override
		protected VoxelShape getShape(BlockState s, BlockGetter level, BlockPos pos, CollisionContext c) {
			return stored(level, pos).getShape(level, pos, c);
		}

		@Override
		protected VoxelShape getCollisionShape(BlockState s, BlockGetter level, BlockPos pos, CollisionContext c) {
			return stored(level, pos).getCollisionShape(level, pos, c);
		}

		@Override
		protected VoxelShape getOcclusionShape(BlockState s, BlockGetter level, BlockPos pos) {
			// An empty occlusion shape, matching noOcclusion(), keeps neighbouring faces rendered.
			return Shapes.empty(); // we're transparent
		}

		@Override
		public int getLightEmission(BlockState s, BlockGetter level, BlockPos pos) {
			// Emission comes from the saved byte, not the stored state, and is 0 until the entity
			// exists.
			return level.getBlockEntity(pos) instanceof WardedEntity w ? w.light : 0;
		}

		@Override
		protected int getLightBlock(BlockState s, BlockGetter level, BlockPos pos) {
			return stored(level, pos).getLightBlock(level, pos);
		}

		@Override
		protected VoxelShape getBlockSupportShape(BlockState s, BlockGetter level, BlockPos pos) {
			return stored(level, pos).getBlockSupportShape(level, pos);
		}

		@Override
		public boolean isLadder(BlockState s, LevelReader level, BlockPos pos, LivingEntity entity) {
			return stored(level, pos).isLadder(level, pos, entity);
		}

		@Override
		public TriState canSustainPlant(BlockState s, BlockGetter level, BlockPos pos, Direction facing, BlockState plant) {
			return stored(level, pos).canSustainPlant(level, pos, facing, plant);
		}

		@Override
		public boolean isFertile(BlockState s, BlockGetter level, BlockPos pos) {
			return stored(level, pos).isFertile(level, pos);
		}

		@Override
		public float getEnchantPowerBonus(BlockState s, LevelReader level, BlockPos pos) {
			return stored(level, pos).getEnchantPowerBonus(level, pos);
		}

		// particles and entity effects come from the stored block, not the barrier
		@Override
		public void animateTick(BlockState s, Level level, BlockPos pos, RandomSource random) {
			BlockState original = stored(level, pos);
			// The stored block's animation runs at the barrier's position with the stored state.
			original.getBlock().animateTick(original, level, pos, random);
		}

		@Override
		public void stepOn(Level level, BlockPos pos, BlockState s, Entity entity) {
			BlockState original = stored(level, pos);
			original.getBlock().stepOn(level, pos, original, entity);
		}

		@Override
		public void fallOn(Level level, BlockState s, BlockPos pos, Entity entity, float distance) {
			BlockState original = stored(level, pos);
			original.getBlock().fallOn(level, original, pos, entity, distance);
		}

		@Override
		protected void entityInside(BlockState s, Level level, BlockPos pos, Entity entity) {
			stored(level, pos).entityInside(level, pos, entity);
		}

		// pick-block returns the block it replaced
		@Override
		public ItemStack getCloneItemStack(BlockState s, HitResult target, LevelReader level, BlockPos pos, Player player) {
			return stored(level, pos).getCloneItemStack(target, level, pos, player);
		}

		// unbreakable to mobs and explosions
		@Override
		public boolean canEntityDestroy(BlockState s, BlockGetter level, BlockPos pos, Entity entity) {
			// Returning false here stops mobs from destroying the barrier.
			return false;
		}

		/**
		 * The empty body leaves the barrier in place when an explosion reaches it.
		 */
		@Override
		public void onBlockExploded(BlockState s, Level level, BlockPos pos, Explosion explosion) {
		}

		@Override
		public boolean canDropFromExplosion(BlockState s, BlockGetter level, BlockPos pos, Explosion explosion) {
			return false;
		}

		// refresh lighting once the barrier is gone
		@Override
		protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
			super.onRemove(state, level, pos, next, moved);
			// The barrier's emission came from its entity, so light is recomputed after it is
			// replaced.
			level.getLightEngine().checkBlock(pos);
		}

	}

	public static final class WardedEntity extends BlockEntity {
		/**
		 * Defaults to stone so stored() and the save code always have a non-null state.
		 */
		public BlockState state = Blocks.STONE.defaultBlockState();
		public byte light;
		public int owner;
		boolean restoring;

		public WardedEntity(BlockPos pos, BlockState block) {
			super(WARDED_ENTITY.get(), pos, block);
		}

		void sync() {
			// setChanged marks the data for saving, and sendBlockUpdated makes the server send
			// getUpdatePacket to clients.
			setChanged();
			if (level != null) {
				level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
				level.getLightEngine().checkBlock(worldPosition);
			}
		}

		@Override
		protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
			super.saveAdditional(tag, lookup);
			// The same three keys are read back by loadAdditional.
			tag.put("bs", NbtUtils.writeBlockState(state));
			tag.putByte("ll", light);
			tag.putInt("oi", owner);
		}

		@Override
		protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
			super.loadAdditional(tag, lookup);
			state = NbtUtils.readBlockState(lookup.lookupOrThrow(Registries.BLOCK), tag.getCompound("bs"));
			// An air result falls back to stone, so the barrier keeps a solid shape instead of
			// delegating to air.
			if (state.isAir())
				state = Blocks.STONE.defaultBlockState();
			light = tag.getByte("ll");
			owner = tag.getInt("oi");
			// On the client, this also runs when update data arrives, so light is rechecked with
			// the received emission value.
			if (level != null && level.isClientSide)
				level.getLightEngine().checkBlock(worldPosition);
		}

		@Override
		public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
			// The update tag carries the full saved data, so clients receive the stored state
			// needed for shapes and collisions.
			return saveWithoutMetadata(lookup);
		}

		@Override
		public ClientboundBlockEntityDataPacket getUpdatePacket() {
			// The packet is built from getUpdateTag, and sync() triggers its sending.
			return ClientboundBlockEntityDataPacket.create(this);
		}
	}
}
