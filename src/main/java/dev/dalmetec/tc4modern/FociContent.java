/*
 * Registers three wand foci and two projectile entity types, keeps the equipped focus as custom
 * data on the wand stack and each focus's upgrades as custom data on the focus stack, and runs
 * casting from wand use. A right-click goes through wandUse, which checks a per-side cooldown map,
 * starts the focus's cooldown and calls onFocusRightClick. Foci that fire while held call
 * startUsing, then get useTick on each use tick and release at the end, with FOCUS_USERS marking
 * who is mid-use. Vis is tested and deducted through consumeAllVis, which reads the frugal level
 * from the focus's upgrade list. Two payloads carry focus switching from client to server
 * (changeFocus) and chain-lightning arcs from server to nearby clients.
 */
package dev.dalmetec.tc4modern;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingSwapItemsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.lib.vis.VisStorage;

/**
 * The three foci (fire, frost, shock), their projectile entity types, the
 * wand-focus data helpers and the focus network payloads.
 *
 * <p>The focus sits in the wand's custom data (set with {@code setFocus(wand, stack)}).
 * Right-clicking the wand calls {@code onFocusRightClick}; foci that keep firing while
 * held call {@code startUsing}, after which each use tick goes to
 * {@code onUsingFocusTick} and the release to {@code onPlayerStoppedUsingFocus}.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class FociContent {
	/**
	 * Only static members and nested types are used; the class is never instantiated.
	 */
	private FociContent() {
	}

	/**
	 * Creates only a reference by id; the Item instance behind it is supplied later in register().
	 */
	private static DeferredHolder<Item, Item> item(String name) {
		return DeferredHolder.create(Registries.ITEM, AlchemyContent.id(name));
	}

	// --- focus items ---------------------------------------------------------------------------
	public static final DeferredHolder<Item, Item> FIRE = item("focus_fire");
	public static final DeferredHolder<Item, Item> FROST = item("focus_frost");
	public static final DeferredHolder<Item, Item> SHOCK = item("focus_shock");

	@SubscribeEvent
	static void register(RegisterEvent event) {
		// RegisterEvent fires once per registry, and each lambda runs only for its own registry
		// key, so items and entity types are added in separate passes.
		event.register(Registries.ITEM, h -> {
			h.register(FIRE.getId(), new FireFocus());
			h.register(FROST.getId(), new FrostFocus());
			h.register(SHOCK.getId(), new ShockFocus());
		});
		// --- projectile entities ---------------------------------------------------------------
		event.register(Registries.ENTITY_TYPE, h -> {
			// Both projectiles share the same small 0.25 hitbox, tracking range and update
			// interval; only their factory and name differ.
			h.register(EMBER.getId(), EntityType.Builder.<FociEntities.Ember>of(FociEntities.Ember::new, MobCategory.MISC)
					.sized(0.25F, 0.25F).clientTrackingRange(4).updateInterval(10).build("ember"));
			h.register(FROST_SHARD.getId(), EntityType.Builder.<FociEntities.FrostShard>of(FociEntities.FrostShard::new, MobCategory.MISC)
					.sized(0.25F, 0.25F).clientTrackingRange(4).updateInterval(10).build("frost_shard"));
		});
	}

	// --- entity types (registered in register()) ----------------------------------------------
	public static final DeferredHolder<EntityType<?>, EntityType<FociEntities.Ember>> EMBER = DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("ember"));
	/**
	 * These holders are static fields, so they exist once the class is loaded, before register()
	 * reads their ids.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<FociEntities.FrostShard>> FROST_SHARD = DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("frost_shard"));

	// ============================================================================================
	// Focus upgrades; ids are the values stored in the focus data.
	// ============================================================================================
	public record UpgradeType(int id, String key, AspectList aspects) {
		public ResourceLocation icon() {
			return AlchemyContent.id("textures/foci/" + key + ".png");
		}

		public String nameKey() {
			return "focus.upgrade." + key + ".name";
		}

		public String textKey() {
			return "focus.upgrade." + key + ".text";
		}
	}

	/**
	 * Indexed by upgrade id, so the array length must cover the highest id used in the static
	 * block below.
	 */
	private static final UpgradeType[] UPGRADES = new UpgradeType[21];

	static {
		// Each id from 0 to 20 is filled exactly once, so every in-range slot holds an entry and
		// upgradeType never returns null for ids 0..20.
		upgrade(0, "potency", new AspectList().add(Aspect.WEAPON, 1));
		upgrade(1, "frugal", new AspectList().add(Aspect.HUNGER, 1));
		upgrade(2, "treasure", new AspectList().add(Aspect.GREED, 1));
		upgrade(3, "enlarge", new AspectList().add(Aspect.TRAVEL, 1));
		upgrade(4, "alchemistsfire", new AspectList().add(Aspect.ENERGY, 1).add(Aspect.SLIME, 1));
		upgrade(5, "alchemistsfrost", new AspectList().add(Aspect.COLD, 1).add(Aspect.TRAP, 1));
		upgrade(6, "architect", new AspectList().add(Aspect.CRAFT, 1));
		upgrade(7, "extend", new AspectList().add(Aspect.EXCHANGE, 1));
		upgrade(8, "silktouch", new AspectList().add(Aspect.GREED, 1));
		upgrade(9, "fireball", new AspectList().add(Aspect.DARKNESS, 1));
		upgrade(10, "firebeam", new AspectList().add(Aspect.ENERGY, 1).add(Aspect.AIR, 1));
		upgrade(11, "scattershot", new AspectList().add(Aspect.COLD, 1).add(Aspect.WEAPON, 1));
		upgrade(12, "iceboulder", new AspectList().add(Aspect.COLD, 1).add(Aspect.CRYSTAL, 1));
		upgrade(13, "batbombs", new AspectList().add(Aspect.ENERGY, 1).add(Aspect.TRAP, 1));
		upgrade(14, "devilbats", new AspectList().add(Aspect.ARMOR, 1));
		upgrade(15, "nightshade", new AspectList().add(Aspect.LIFE, 1).add(Aspect.POISON, 1).add(Aspect.MAGIC, 1));
		upgrade(16, "seeker", new AspectList().add(Aspect.SENSES, 1).add(Aspect.MIND, 1));
		upgrade(17, "chainlightning", new AspectList().add(Aspect.WEATHER, 1));
		upgrade(18, "earthshock", new AspectList().add(Aspect.WEATHER, 1));
		upgrade(19, "vampirebats", new AspectList().add(Aspect.HUNGER, 1).add(Aspect.LIFE, 1));
		upgrade(20, "dowsing", new AspectList().add(Aspect.MINE, 1));
	}

	/**
	 * Stores the entry at its own id, keeping UPGRADES[id].id() equal to id.
	 */
	private static void upgrade(int id, String name, AspectList aspects) {
		UPGRADES[id] = new UpgradeType(id, name, aspects);
	}

	/**
	 * Guards the array bounds so a stored id of -1 (an empty upgrade slot) or anything past 20
	 * gives null instead of throwing.
	 */
	public static UpgradeType upgradeType(int id) {
		return id >= 0 && id < UPGRADES.length ? UPGRADES[id] : null;
	}

	// upgrade ids used by the foci
	static final int POTENCY = 0, FRUGAL = 1, ENLARGE = 3, ARCHITECT = 6;
	static final int ALCHEMISTSFIRE = 4, ALCHEMISTSFROST = 5;
	static final int FIREBALL = 9, FIREBEAM = 10;
	static final int SCATTERSHOT = 11, ICEBOULDER = 12;
	static final int CHAINLIGHTNING = 17, EARTHSHOCK = 18;

	// the upgrade list for rank 1..n, null outside that range
	static int[] byRank(int rank, int[]... ranks) {
		// Rank is 1-based over the varargs: with five arrays, rank 1 gives ranks[0], rank 5 gives
		// ranks[4], and rank 0 or 6 gives null.
		return rank >= 1 && rank <= ranks.length ? ranks[rank - 1] : null;
	}

	// ============================================================================================
	// The wand-focus glue: the focus is a custom DATA tag on the wand stack
	// ============================================================================================
	public static ItemStack getFocusItem(ItemStack wand) {
		// A wand with no custom data at all has no focus.
		CustomData data = wand.get(DataComponents.CUSTOM_DATA);
		if (data == null)
			return ItemStack.EMPTY;
		// copyTag works on a copy, so reading here never changes the wand; edits to the returned
		// stack reach the wand only through setFocus.
		CompoundTag tag = data.copyTag();
		if (!tag.contains("focus"))
			return ItemStack.EMPTY;
		// Each call parses the stored tag anew with the current registries, so callers that need
		// the focus several times pay for several parses.
		return ItemStack.parseOptional(registries(), tag.getCompound("focus"));
	}

	// registry access for reading and writing stored focus stacks: the running server's
	// registries, otherwise the client world's (empty when no world is loaded)
	static HolderLookup.Provider registries() {
		// Whenever a server is running its registries are used, whichever side the caller is on.
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server != null)
			return server.registryAccess();
		// only reached without a running server, i.e. on the client
		return ClientRegistries.get();
	}

	// Kept in its own class so the client-only Minecraft reference is loaded only when invoked.
	static final class ClientRegistries {
		static HolderLookup.Provider get() {
			// With no client level loaded, RegistryAccess.EMPTY is returned in place of a real
			// lookup.
			ClientLevel level = Minecraft.getInstance().level;
			return level == null ? RegistryAccess.EMPTY : level.registryAccess();
		}
	}

	public static Focus getFocus(ItemStack wand) {
		// Null for a wand without a focus or whose stored stack is not a Focus item.
		return getFocusItem(wand).getItem() instanceof Focus f ? f : null;
	}

	public static void setFocus(ItemStack wand, ItemStack focus) {
		// A null or empty focus clears the key, so getFocusItem then yields ItemStack.EMPTY;
		// otherwise the stack is saved whole, including its own upgrade data.
		CustomData.update(DataComponents.CUSTOM_DATA, wand, tag -> {
			if (focus == null || focus.isEmpty())
				tag.remove("focus");
			else
				tag.put("focus", focus.save(registries()));
		});
	}

	public static int getFocusPotency(ItemStack wand) {
		Focus f = getFocus(wand);
		// Potency is the count of potency upgrades plus one when the wand rod has runes: two
		// potency upgrades on a runed rod give 3, and a wand with no focus gives 0.
		return f == null ? 0 : f.getUpgradeLevel(getFocusItem(wand), POTENCY) + (WandParts.rod(wand).runes() ? 1 : 0);
	}

	// tests (and with doit deducts) the vis cost from the wand; frugal lowers the cost
	public static boolean consumeAllVis(ItemStack wand, Player player, AspectList cost, boolean doit) {
		// Non-wands and a null cost fail without touching anything.
		if (!WandData.isWand(wand) || cost == null)
			return false;
		CompoundTag tag = NoteData.tag(wand);
		Focus f = getFocus(wand);
		// Each frugal upgrade lowers the per-aspect multiplier by 0.1.
		int frugal = f == null ? 0 : f.getUpgradeLevel(getFocusItem(wand), FRUGAL);
		Map<Aspect, Integer> need = new HashMap<>();
		for (Aspect a : cost.getAspects()) {
			// The multiplier is floored at 0.1, so no aspect ever costs nothing unless the amount
			// itself truncates to 0: a modifier of 1.0 with frugal 2 gives 0.8.
			float mod = Math.max(WandData.craftingModifier(wand, player, a) - frugal / 10f, 0.1f);
			// Truncating cast: 10 fire at multiplier 0.8 needs 8, and 66 at 0.8 (52.8) needs 52.
			int amount = (int) (cost.getAmount(a) * mod);
			// Every aspect is checked before anything is deducted, so a shortfall in any one
			// returns false with the wand untouched.
			if (VisStorage.getVis(tag, a) < amount)
				return false;
			need.put(a, amount);
		}
		// With doit false this is only an affordability test; callers pass !isClientSide so the
		// client tests while the server pays.
		if (doit) {
			for (var e : need.entrySet())
				VisStorage.storeVis(tag, e.getKey(), VisStorage.getVis(tag, e.getKey()) - e.getValue());
			// The edited copy is written back as a new component, since the tag read above is not
			// the wand's live data.
			wand.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		}
		return true;
	}

	// ============================================================================================
	// Focus use state
	// ============================================================================================
	private static final Map<Integer, Long> COOLDOWN_CLIENT = new ConcurrentHashMap<>();
	private static final Map<Integer, Long> COOLDOWN_SERVER = new ConcurrentHashMap<>();
	// per player: id * 2 + (client ? 1 : 0), so client and server of one JVM stay apart
	private static final Set<Integer> FOCUS_USERS = ConcurrentHashMap.newKeySet();

	public static boolean isOnCooldown(LivingEntity e) {
		// Client and server keep separate maps, so an integrated server and its client in one JVM
		// never share a cooldown.
		Map<Integer, Long> m = e.level().isClientSide ? COOLDOWN_CLIENT : COOLDOWN_SERVER;
		Long t = m.get(e.getId());
		// Stored values are absolute expiry times in milliseconds, so an entry whose time has
		// passed counts as ready without being removed.
		return t != null && t > System.currentTimeMillis();
	}

	// seconds of cooldown left on the client side (0 when ready)
	public static float cooldownSeconds(LivingEntity e) {
		Long t = COOLDOWN_CLIENT.get(e.getId());
		// Converts the remaining milliseconds to seconds: an expiry 1500 ms ahead reports 1.5, and
		// a past expiry reports 0.
		return t == null ? 0f : Math.max(0f, (t - System.currentTimeMillis()) / 1000f);
	}

	public static void setCooldown(LivingEntity e, int cd) {
		// A zero cooldown clears the entry on both sides at once, not just the caller's side.
		if (cd == 0) {
			COOLDOWN_CLIENT.remove(e.getId());
			COOLDOWN_SERVER.remove(e.getId());
		} else {
			(e.level().isClientSide ? COOLDOWN_CLIENT : COOLDOWN_SERVER)
					.put(e.getId(), System.currentTimeMillis() + cd);
		}
	}

	// right-click with a wand: null if there is no focus, it is on cooldown, or the focus declines
	public static InteractionResultHolder<ItemStack> wandUse(Level level, Player player, InteractionHand hand) {
		ItemStack wand = player.getItemInHand(hand);
		Focus focus = getFocus(wand);
		// Returning null leaves the normal item use to the caller, both when there is no focus and
		// while the cooldown runs.
		if (focus == null || isOnCooldown(player))
			return null;
		// The cooldown starts before the focus acts, so it applies even when onFocusRightClick
		// then declines; a focus whose cooldown is 0 clears both maps instead.
		setCooldown(player, focus.getActivationCooldown(getFocusItem(wand)));
		// A declined use also yields null so the caller falls back to its own handling.
		if (!focus.onFocusRightClick(wand, level, player))
			return null;
		return InteractionResultHolder.sidedSuccess(wand, level.isClientSide);
	}

	// begins a held focus use; ended by release()
	public static void startUsing(Player player, InteractionHand hand) {
		// Marks the user for this side only, with the same id * 2 + side key that usingFocus and
		// release read: entity 7 gives 14 on the server and 15 on the client.
		FOCUS_USERS.add(player.getId() * 2 + (player.level().isClientSide ? 1 : 0));
		player.startUsingItem(hand);
		setCooldown(player, -1); // cooldown already expired, so the first use tick fires
	}

	public static boolean usingFocus(LivingEntity e) {
		// True only between startUsing and release on the side asking.
		return FOCUS_USERS.contains(e.getId() * 2 + (e.level().isClientSide ? 1 : 0));
	}

	// one use tick: runs the focus once its cooldown has run out
	public static void useTick(ItemStack wand, Player player, int count) {
		Focus focus = getFocus(wand);
		// Held use fires at most once per activation cooldown; ticks that fall inside it do
		// nothing.
		if (focus == null || isOnCooldown(player))
			return;
		// The cooldown is renewed before the focus runs, so a focus with cooldown 0 clears the
		// maps and fires again on the next tick.
		setCooldown(player, focus.getActivationCooldown(getFocusItem(wand)));
		focus.onUsingFocusTick(wand, player, count);
	}

	// end of a held focus use
	public static void release(ItemStack wand, Level level, LivingEntity entity, int count) {
		// Removes the mark even when the wand no longer holds a focus, so a focus swapped mid-use
		// cannot leave the player flagged.
		FOCUS_USERS.remove(entity.getId() * 2 + (level.isClientSide ? 1 : 0));
		// Only players get the stop callback; other living entities just lose the mark.
		if (entity instanceof Player p && getFocus(wand) != null)
			getFocus(wand).onPlayerStoppedUsingFocus(wand, level, p, count);
	}

	// ============================================================================================
	// The Focus base class
	// ============================================================================================
	public static abstract class Focus extends Item {
		protected Focus() {
			// Every focus stack is single and rare; subclasses add only behaviour.
			super(new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
		}

		public abstract AspectList getVisCost(ItemStack focus);

		/**
		 * Chooses between the two tooltip cost headings in appendHoverText.
		 */
		public boolean isVisCostPerTick(ItemStack focus) {
			return false;
		}

		public Animation getAnimation(ItemStack focus) {
			return Animation.WAVE;
		}

		/**
		 * Milliseconds, as fed to setCooldown; 0 means no cooldown at all.
		 */
		public int getActivationCooldown(ItemStack focus) {
			return 0;
		}

		public abstract String getSortingHelperBase();

		public int getFocusColor(ItemStack focus) {
			return 0x000000;
		}

		public String getDepthTexture(ItemStack focus) {
			return null;
		}

		public String getSortingHelper(ItemStack focus) {
			// Appends all five slots including empties, so plain FIRE sorts as "AF-1-1-1-1-1" and
			// with potency in rank 1 as "AF0-1-1-1-1"; changeFocus uses this as its map key.
			StringBuilder s = new StringBuilder(getSortingHelperBase());
			for (short id : getAppliedUpgrades(focus))
				s.append(id);
			return s.toString();
		}

		public abstract boolean onFocusRightClick(ItemStack wand, Level level, Player player);

		public void onUsingFocusTick(ItemStack wand, Player player, int count) {
		}

		public void onPlayerStoppedUsingFocus(ItemStack wand, Level level, Player player, int count) {
		}

		// applied upgrades — DATA on the FOCUS (fixed array of 5, id = -1 empty)
		public short[] getAppliedUpgrades(ItemStack focus) {
			// Always five slots, one per rank; -1 marks a rank not yet filled.
			short[] l = new short[]{-1, -1, -1, -1, -1};
			CustomData data = focus.get(DataComponents.CUSTOM_DATA);
			if (data == null)
				return l;
			// Reads the compound entries of the "upgrade" list; a missing list reads as empty,
			// leaving all slots at -1.
			ListTag list = data.copyTag().getList("upgrade", 10);
			// Entries past the fifth are ignored, and a shorter list leaves the remaining slots at
			// -1.
			for (int j = 0; j < list.size() && j < 5; j++)
				l[j] = list.getCompound(j).getShort("id");
			return l;
		}

		public int getUpgradeLevel(ItemStack focus, int typeID) {
			// Counts repeats, so the same upgrade in two ranks gives level 2.
			int n = 0;
			for (short id : getAppliedUpgrades(focus))
				if (id == typeID)
					n++;
			return n;
		}

		public boolean isUpgradedWith(ItemStack focus, int typeID) {
			return getUpgradeLevel(focus, typeID) > 0;
		}

		public int getMaxAreaSize(ItemStack focus) {
			return 1;
		}

		// upgrade ids offered at each rank 1..5
		public int[] getPossibleUpgradesByRank(ItemStack focus, int rank) {
			return null;
		}

		public boolean canApplyUpgrade(ItemStack focus, Player player, int typeID, int rank) {
			return true;
		}

		public boolean applyUpgrade(ItemStack focus, int typeID, int rank) {
			short[] upgrades = getAppliedUpgrades(focus);
			// Only ranks 1..5 whose slot is still empty can be filled; rank and emptiness are the
			// only checks made here.
			if (rank < 1 || rank > 5 || upgrades[rank - 1] != -1)
				return false;
			// Rank r lands in slot r - 1, matching getAppliedUpgrades.
			upgrades[rank - 1] = (short) typeID;
			CustomData.update(DataComponents.CUSTOM_DATA, focus, tag -> {
				// The whole five-slot list is rewritten, empties included, replacing any previous
				// list.
				ListTag list = new ListTag();
				for (short id : upgrades) {
					CompoundTag f = new CompoundTag();
					f.putShort("id", id);
					list.add(f);
				}
				tag.put("upgrade", list);
			});
			return true;
		}

		@Override
		public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> list, TooltipFlag flag) {
			AspectList al = getVisCost(stack);
			// No cost heading is shown for a focus without a cost.
			if (al != null && al.size() > 0) {
				list.add(Component.translatable(isVisCostPerTick(stack) ? "item.Focus.cost2" : "item.Focus.cost1"));
				// Amounts are shown divided by 100 with up to two decimals, so a cost of 66 shows
				// as 0.66 and 10 as 0.1.
				DecimalFormat df = new DecimalFormat("#####.##");
				// Each aspect line is coloured with a section-sign code and reset after the name.
				for (Aspect a : al.getAspectsSorted())
					list.add(Component.literal(" §" + a.getChatcolor() + a.getName()
							+ "§r x " + df.format(al.getAmount(a) / 100f)));
			}
			// applied upgrades; a repeated upgrade shows an enchantment-style level
			LinkedHashMap<Short, Integer> levels = new LinkedHashMap<>();
			// Empty slots (negative ids) are skipped; the linked map keeps upgrades in
			// first-applied order.
			for (short id : getAppliedUpgrades(stack))
				if (id >= 0)
					levels.merge(id, 1, Integer::sum);
			for (var e : levels.entrySet()) {
				// Unknown ids are dropped from the tooltip rather than failing.
				UpgradeType type = upgradeType(e.getKey());
				if (type == null)
					continue;
				MutableComponent line = Component.translatable(type.nameKey());
				// A single upgrade shows just its name; potency in two ranks shows the name
				// followed by the level-2 text.
				if (e.getValue() > 1)
					line.append(" ").append(Component.translatable("enchantment.level." + e.getValue()));
				list.add(line.withStyle(ChatFormatting.DARK_PURPLE));
			}
		}
	}

	/**
	 * Returned by getAnimation; fire without fireball and shock without earth shock report CHARGE,
	 * the others WAVE.
	 */
	public enum Animation {
		WAVE, CHARGE
	}

	// ============================================================================================
	// FOCUS FIRE
	// ============================================================================================
	public static final class FireFocus extends Focus {
		private static final AspectList COST = new AspectList().add(Aspect.FIRE, 10);
		private static final AspectList COST_BEAM = new AspectList().add(Aspect.FIRE, 10).add(Aspect.ORDER, 3);
		private static final AspectList COST_BALL = new AspectList().add(Aspect.FIRE, 66).add(Aspect.ENTROPY, 33);

		@Override
		public AspectList getVisCost(ItemStack focus) {
			// Fire beam takes precedence over fireball when picking the cost, and the plain cost
			// applies otherwise.
			return isUpgradedWith(focus, FIREBEAM) ? COST_BEAM : (isUpgradedWith(focus, FIREBALL) ? COST_BALL : COST);
		}

		@Override
		public int getActivationCooldown(ItemStack focus) {
			// Only fireball has a cooldown (one second); the held stream fires on every use tick.
			return isUpgradedWith(focus, FIREBALL) ? 1000 : 0;
		}

		@Override
		public boolean isVisCostPerTick(ItemStack focus) {
			return true;
		}

		@Override
		public String getSortingHelperBase() {
			return "AF";
		}

		@Override
		public Animation getAnimation(ItemStack focus) {
			// Fireball is a single cast, so it reports WAVE; the held stream reports CHARGE.
			return isUpgradedWith(focus, FIREBALL) ? Animation.WAVE : Animation.CHARGE;
		}

		@Override
		public int getFocusColor(ItemStack focus) {
			return 0xE55104;
		}

		// per player entity id: the time before which the loop sound is not replayed
		private final Map<Integer, Long> soundDelays = new ConcurrentHashMap<>();

		@Override
		public int[] getPossibleUpgradesByRank(ItemStack focus, int rank) {
			// Fireball and fire beam are offered only at rank 3, and alchemist's fire at ranks 2
			// and 4.
			return byRank(rank, new int[]{FRUGAL, POTENCY}, new int[]{FRUGAL, POTENCY, ALCHEMISTSFIRE},
					new int[]{FRUGAL, POTENCY, FIREBALL, FIREBEAM}, new int[]{FRUGAL, POTENCY, ALCHEMISTSFIRE}, new int[]{FRUGAL, POTENCY});
		}

		/**
		 * Only a second alchemist's fire on a fireball focus is refused; without fireball it may
		 * be taken at both rank 2 and rank 4.
		 */
		@Override
		public boolean canApplyUpgrade(ItemStack focus, Player player, int typeID, int rank) {
			// with fireball, alchemist's fire can only be applied once
			return !(typeID == ALCHEMISTSFIRE && isUpgradedWith(focus, FIREBALL) && isUpgradedWith(focus, ALCHEMISTSFIRE));
		}

		@Override
		public boolean onFocusRightClick(ItemStack wand, Level level, Player player) {
			ItemStack focus = getFocusItem(wand);
			// Fireball casts once per click; all other fire foci switch to held use.
			if (isUpgradedWith(focus, FIREBALL)) {
				// The client only tests affordability, the server deducts, so both sides agree on
				// whether the cast happens.
				if (consumeAllVis(wand, player, getVisCost(getFocusItem(wand)), !level.isClientSide)) {
					if (!level.isClientSide) {
						FocusProjectiles.ExplosiveOrb orb = new FocusProjectiles.ExplosiveOrb(level, player);
						// Each potency level adds 0.4 to the orb's strength.
						orb.strength += getFocusPotency(wand) * 0.4f;
						orb.onFire = isUpgradedWith(focus, ALCHEMISTSFIRE);
						level.addFreshEntity(orb);
						level.playSound(null, player.blockPosition(), SoundEvents.GHAST_SHOOT, SoundSource.HOSTILE, 2f,
								(level.random.nextFloat() - level.random.nextFloat()) * 0.2f + 1f);
					}
					// The swing runs on both sides, but only when the cast was affordable.
					player.swing(InteractionHand.MAIN_HAND);
				}
				return true;
			} else {
				// The hand is found by identity against the off-hand stack, so a wand held in the
				// off hand starts use from that hand.
				startUsing(player, player.getOffhandItem() == wand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
				return true;
			}
		}

		@Override
		public void onUsingFocusTick(ItemStack wand, Player player, int count) {
			// Running out of vis ends the held use on either side, which in turn reaches release.
			if (!consumeAllVis(wand, player, getVisCost(getFocusItem(wand)), false)) {
				player.releaseUsingItem();
				return;
			}
			Level level = player.level();
			ItemStack focus = getFocusItem(wand);
			// soundDelays lives on the single FireFocus item, so it is shared by all players,
			// keyed by entity id, and written only on the server.
			Long delay = soundDelays.get(player.getId());
			// The loop sound is replayed at most every 500 ms per player.
			if (!level.isClientSide && (delay == null || delay < System.currentTimeMillis())) {
				level.playSound(null, player.blockPosition(), sound("fireloop"), SoundSource.PLAYERS, 0.33f, 2f);
				soundDelays.put(player.getId(), System.currentTimeMillis() + 500);
			}
			// embers are spawned on the server only
			if (!level.isClientSide && consumeAllVis(wand, player, getVisCost(getFocusItem(wand)), true)) {
				// Vis is deducted once per tick on the server for the whole burst, not per ember.
				boolean beam = isUpgradedWith(focus, FIREBEAM);
				// Spawns 2 + potency embers each tick, so potency 2 fires four.
				for (int a = 0; a < 2 + getFocusPotency(wand); a++) {
					FociEntities.Ember orb = new FociEntities.Ember(level, player, beam ? 0.25f : 15f);
					// Base damage is 2 + potency; the beam then adds 0.5 and multiplies by 1.5, so
					// potency 1 gives 3, then 3.5, then 5.25, and sets the duration to 30.
					orb.damage = 2 + getFocusPotency(wand);
					// The beam passes 0.25 as the ember's third constructor argument instead of
					// 15.
					if (beam) {
						orb.damage += 0.5f;
						orb.damage *= 1.5f;
						orb.duration = 30;
					}
					orb.firey = getUpgradeLevel(focus, ALCHEMISTSFIRE);
					// Moves each ember forward by one step of its own motion before it is added.
					orb.setPos(orb.getX() + orb.getDeltaMovement().x, orb.getY() + orb.getDeltaMovement().y, orb.getZ() + orb.getDeltaMovement().z);
					level.addFreshEntity(orb);
				}
			}
		}
	}

	// ============================================================================================
	// FOCUS FROST
	// ============================================================================================
	public static final class FrostFocus extends Focus {
		private static final AspectList COST = new AspectList().add(Aspect.WATER, 5).add(Aspect.FIRE, 2).add(Aspect.ENTROPY, 2);
		private static final AspectList COST_SCATTER = new AspectList().add(Aspect.WATER, 20).add(Aspect.FIRE, 2).add(Aspect.ENTROPY, 2).add(Aspect.AIR, 5);
		private static final AspectList COST_BOULDER = new AspectList().add(Aspect.WATER, 20).add(Aspect.FIRE, 2).add(Aspect.ENTROPY, 2).add(Aspect.EARTH, 5);

		@Override
		public AspectList getVisCost(ItemStack focus) {
			// Scattershot is checked before ice boulder, so it decides the cost if both are
			// present.
			return isUpgradedWith(focus, SCATTERSHOT) ? COST_SCATTER : (isUpgradedWith(focus, ICEBOULDER) ? COST_BOULDER : COST);
		}

		@Override
		public int getActivationCooldown(ItemStack focus) {
			// Cooldown in milliseconds: 500 with scattershot or ice boulder, else 200.
			return (isUpgradedWith(focus, SCATTERSHOT) || isUpgradedWith(focus, ICEBOULDER)) ? 500 : 200;
		}

		@Override
		public String getSortingHelperBase() {
			return "BF";
		}

		@Override
		public int getFocusColor(ItemStack focus) {
			return 0x4F69CC;
		}

		@Override
		public int[] getPossibleUpgradesByRank(ItemStack focus, int rank) {
			// Alchemist's frost is offered at ranks 1, 3 and 5; scattershot and ice boulder only
			// at rank 3.
			return byRank(rank, new int[]{FRUGAL, POTENCY, ALCHEMISTSFROST}, new int[]{FRUGAL, POTENCY},
					new int[]{FRUGAL, POTENCY, SCATTERSHOT, ICEBOULDER, ALCHEMISTSFROST}, new int[]{FRUGAL, POTENCY}, new int[]{FRUGAL, POTENCY, ALCHEMISTSFROST});
		}

		@Override
		public boolean onFocusRightClick(ItemStack wand, Level level, Player player) {
			// Everything happens on the server after paying; the client skips straight to the
			// swing.
			if (!level.isClientSide && consumeAllVis(wand, player, getVisCost(getFocusItem(wand)), true)) {
				ItemStack focus = getFocusItem(wand);
				int frosty = getUpgradeLevel(focus, ALCHEMISTSFROST);
				FociEntities.FrostShard shard = null;
				if (isUpgradedWith(focus, SCATTERSHOT)) {
					// Scattershot fires 5 + 2 × potency fragile shards of damage 1 each: potency 1
					// gives 7.
					for (int a = 0; a < 5 + getFocusPotency(wand) * 2; a++) {
						shard = new FociEntities.FrostShard(level, player, 8f);
						shard.setDamage(1f);
						shard.fragile = true;
						shard.setFrosty(frosty);
						level.addFreshEntity(shard);
					}
				} else if (isUpgradedWith(focus, ICEBOULDER)) {
					shard = new FociEntities.FrostShard(level, player, 1f);
					// Ice boulder deals 4 + 2 × potency and bounces up to six times, keeping 0.8
					// of its speed per bounce.
					shard.setDamage(4 + getFocusPotency(wand) * 2);
					shard.bounce = 0.8;
					shard.bounceLimit = 6;
					shard.setFrosty(frosty);
					level.addFreshEntity(shard);
				} else {
					shard = new FociEntities.FrostShard(level, player, 1f);
					// The plain shard deals 3 + 1.5 × potency, so potency 1 gives 4.5.
					shard.setDamage((float) (3 + getFocusPotency(wand) * 1.5));
					shard.setFrosty(frosty);
					level.addFreshEntity(shard);
				}
				// Every branch assigns shard, so the sound plays at the last shard spawned.
				level.playSound(null, shard.blockPosition(), sound("ice"), SoundSource.PLAYERS, 0.4f, 1f + level.random.nextFloat() * 0.1f);
			}
			// Swings and returns true on both sides even when the cast was unaffordable.
			player.swing(InteractionHand.MAIN_HAND);
			return true;
		}
	}

	// ============================================================================================
	// FOCUS SHOCK
	// ============================================================================================
	public static final class ShockFocus extends Focus {
		private static final AspectList COST = new AspectList().add(Aspect.AIR, 25);
		private static final AspectList COST_CHAIN = new AspectList().add(Aspect.AIR, 40).add(Aspect.WATER, 10);
		private static final AspectList COST_GROUND = new AspectList().add(Aspect.AIR, 75).add(Aspect.EARTH, 25);

		@Override
		public AspectList getVisCost(ItemStack focus) {
			// Chain lightning wins over earth shock when both are present.
			return isUpgradedWith(focus, CHAINLIGHTNING) ? COST_CHAIN : (isUpgradedWith(focus, EARTHSHOCK) ? COST_GROUND : COST);
		}

		@Override
		public int getActivationCooldown(ItemStack focus) {
			// 500 ms for chain lightning, 1000 ms for earth shock, 250 ms for the plain held bolt.
			return isUpgradedWith(focus, CHAINLIGHTNING) ? 500 : (isUpgradedWith(focus, EARTHSHOCK) ? 1000 : 250);
		}

		@Override
		public String getSortingHelperBase() {
			return "BL";
		}

		@Override
		public Animation getAnimation(ItemStack focus) {
			return isUpgradedWith(focus, EARTHSHOCK) ? Animation.WAVE : Animation.CHARGE;
		}

		@Override
		public int getFocusColor(ItemStack focus) {
			return 0x9FB3BF;
		}

		@Override
		public int[] getPossibleUpgradesByRank(ItemStack focus, int rank) {
			// Chain lightning and earth shock are offered only at rank 3, and enlarge at ranks 4
			// and 5.
			return byRank(rank, new int[]{FRUGAL, POTENCY}, new int[]{FRUGAL, POTENCY},
					new int[]{FRUGAL, POTENCY, CHAINLIGHTNING, EARTHSHOCK}, new int[]{FRUGAL, POTENCY, ENLARGE}, new int[]{FRUGAL, POTENCY, ENLARGE});
		}

		/**
		 * Refuses only enlarge, and only while neither rank-3 branch upgrade is applied.
		 */
		@Override
		public boolean canApplyUpgrade(ItemStack focus, Player player, int typeID, int rank) {
			// enlarge needs chain lightning or earth shock first
			return !(typeID == ENLARGE && !isUpgradedWith(focus, CHAINLIGHTNING) && !isUpgradedWith(focus, EARTHSHOCK));
		}

		@Override
		public boolean onFocusRightClick(ItemStack wand, Level level, Player player) {
			ItemStack focus = getFocusItem(wand);
			// Earth shock casts a single orb per click; the other shock variants switch to held
			// use.
			if (isUpgradedWith(focus, EARTHSHOCK)) {
				// Client tests, server deducts, so the swing below only happens on an affordable
				// cast.
				if (consumeAllVis(wand, player, getVisCost(getFocusItem(wand)), !level.isClientSide)) {
					if (!level.isClientSide) {
						FocusProjectiles.ShockOrb orb = new FocusProjectiles.ShockOrb(level, player);
						// Each enlarge level widens the orb's area by 2.
						orb.area += getUpgradeLevel(focus, ENLARGE) * 2;
						// Potency adds 1.33 per level before the int cast, so potency 2 adds 2.66
						// and the total is rounded down.
						orb.damage = (int) (orb.damage + getFocusPotency(wand) * 1.33);
						level.addFreshEntity(orb);
						level.playSound(null, orb.blockPosition(), sound("zap"), SoundSource.PLAYERS, 1f,
								1f + (level.random.nextFloat() - level.random.nextFloat()) * 0.2f);
					}
					player.swing(InteractionHand.MAIN_HAND);
				}
				return true;
			} else {
				// Held shock use runs from the hand that holds the wand.
				startUsing(player, player.getOffhandItem() == wand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
				return true;
			}
		}

		@Override
		public void onUsingFocusTick(ItemStack wand, Player player, int count) {
			Level level = player.level();
			// Unlike the fire stream, shock deducts here on the server every fired tick.
			if (!consumeAllVis(wand, player, getVisCost(getFocusItem(wand)), !level.isClientSide)) {
				player.releaseUsingItem();
				return;
			}
			// Read once here so every hit this tick uses the same potency.
			int potency = getFocusPotency(wand);
			// Both sides pick the same 20-block target, the client for visuals and the server for
			// damage.
			Entity pointed = pointedEntity(player, 20.0);
			if (level.isClientSide) {
				RandomSource r = level.random;
				Vec3 look = player.getViewVector(2f);
				// The bolt end starts 10 blocks along the look vector from the player's feet
				// position.
				double px = player.getX() + look.x * 10;
				double py = player.getY() + look.y * 10;
				double pz = player.getZ() + look.z * 10;
				// A block hit within 10 blocks moves the end there and adds five sparkles jittered
				// by up to 0.3.
				BlockHitResult mop = FociWorld.target(player, 10.0);
				if (mop.getType() != HitResult.Type.MISS) {
					px = mop.getLocation().x;
					py = mop.getLocation().y;
					pz = mop.getLocation().z;
					for (int a = 0; a < 5; a++)
						FociFx.sparkle(px + (r.nextFloat() - r.nextFloat()) * 0.3f, py + (r.nextFloat() - r.nextFloat()) * 0.3f, pz + (r.nextFloat() - r.nextFloat()) * 0.3f,
								2 + r.nextFloat(), 2, 0.05f + r.nextFloat() * 0.05f);
				}
				// A pointed entity overrides the block point, aiming at the middle of its bounding
				// box height.
				if (pointed != null) {
					px = pointed.getX();
					py = pointed.getBoundingBox().minY + pointed.getBbHeight() / 2f;
					pz = pointed.getZ();
					for (int a = 0; a < 5; a++)
						FociFx.sparkle(px + (r.nextFloat() - r.nextFloat()) * 0.6f, py + (r.nextFloat() - r.nextFloat()) * 0.6f, pz + (r.nextFloat() - r.nextFloat()) * 0.6f,
								2 + r.nextFloat(), 2, 0.05f + r.nextFloat() * 0.05f);
				}
				// The bolt is drawn to whichever end point won.
				FociFx.shootLightning(player, px, py, pz);
			} else {
				level.playSound(null, player.getX(), player.getY(), player.getZ(), sound("shock"), SoundSource.PLAYERS, 0.25f, 1f);
				// Players are skipped as targets when PvP is off, both for the first hit and for
				// every chain jump.
				boolean pvp = level.getServer().isPvpAllowed();
				if (pointed instanceof LivingEntity && !(pointed instanceof Player && !pvp)) {
					ItemStack focus = getFocusItem(wand);
					// Two extra jumps per chain-lightning level; 0 means no chain.
					int cl = getUpgradeLevel(focus, CHAINLIGHTNING) * 2;
					// The first target takes 6 + potency with chain lightning, else 4 + potency.
					pointed.hurt(level.damageSources().playerAttack(player), (cl > 0 ? 6 : 4) + potency);
					if (cl > 0) {
						// Enlarge adds two more jumps only on a chain focus: one chain and one
						// enlarge give 4 jumps.
						cl += getUpgradeLevel(focus, ENLARGE) * 2;
						Entity center = pointed;
						List<Integer> targets = new ArrayList<>();
						targets.add(pointed.getId());
						// cl is decremented before the search, so a jump that finds no target
						// still counts and the loop always ends.
						while (cl > 0) {
							cl--;
							// Searches a box 8 blocks each way around the current centre, never
							// including the caster.
							List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class,
									new AABB(center.getX(), center.getY(), center.getZ(), center.getX(), center.getY(), center.getZ()).inflate(8), e -> e != player);
							double d = Double.MAX_VALUE;
							Entity closest = null;
							for (LivingEntity e : list) {
								// Entities already hit in this chain are never hit twice.
								if (targets.contains(e.getId()) || (e instanceof Player && !pvp))
									continue;
								double dd = e.distanceToSqr(center);
								if (dd < d) {
									closest = e;
									d = dd;
								}
							}
							// With no new target the centre stays put, so later jumps search the
							// same spot again.
							if (closest == null)
								continue;
							// Each arc is sent to players within 64 blocks of the current centre,
							// matching the Zap handler registered in payloads.
							PacketDistributor.sendToPlayersNear((ServerLevel) level, null,
									center.getX(), center.getY(), center.getZ(), 64.0, new Zap(center.getId(), closest.getId()));
							targets.add(closest.getId());
							closest.hurt(level.damageSources().playerAttack(player), 4 + potency);
							center = closest;
						}
					}
				}
			}
		}
	}

	public record Zap(int source, int target) implements CustomPacketPayload {
		public static final Type<Zap> TYPE = new Type<>(AlchemyContent.id("fx_zap"));
		/**
		 * Sends the source and target entity ids as two var-ints.
		 */
		public static final StreamCodec<FriendlyByteBuf, Zap> CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_INT, Zap::source, ByteBufCodecs.VAR_INT, Zap::target, Zap::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	// Focus Change
	// ============================================================================================
	public record FocusChange(String key) implements CustomPacketPayload {
		/**
		 * Carries the sorting key the client wants, or "REMOVE".
		 */
		public static final Type<FocusChange> TYPE = new Type<>(AlchemyContent.id("focus_change"));
		public static final StreamCodec<FriendlyByteBuf, FocusChange> CODEC = StreamCodec.composite(
				ByteBufCodecs.STRING_UTF8, FocusChange::key, FocusChange::new);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	// Swaps the wand's focus for the one with the given sorting key, or else the next key
	// after it (wrapping), taken from the inventory, its focus pouches or focus pouches in
	// bauble slots; REMOVE (or an empty pool) puts the focus back into the inventory.
	static void changeFocus(ItemStack wand, Player player, String key) {
		Inventory inventory = player.getInventory();
		// Keyed by sorting helper, so foci with identical keys collapse to the last one scanned,
		// and bauble pouches scan after the inventory.
		TreeMap<String, FocusSlot> available = new TreeMap<>();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			// A loose focus is recorded with pouch slot -1.
			if (stack.getItem() instanceof Focus focus)
				available.put(focus.getSortingHelper(stack), new FocusSlot(slot, -1, stack));
			// foci inside focus pouches count too
			if (stack.getItem() instanceof FocusPouchItem) {
				List<ItemStack> contents = FocusPouchItem.contents(stack);
				for (int inside = 0; inside < contents.size(); inside++)
					if (contents.get(inside).getItem() instanceof Focus focus)
						available.put(focus.getSortingHelper(contents.get(inside)), new FocusSlot(slot, inside, contents.get(inside)));
			}
		}
		// baubles; their slots are stored as negative inventory slots (-1 - slot)
		BaublesInventory baubles = BaublesInventory.of(player);
		// Bauble index b is stored as -1 - b, so b = 0 becomes -1 and b = 2 becomes -3.
		for (int b = 0; b < baubles.getContainerSize(); b++) {
			ItemStack stack = baubles.getItem(b);
			// only focus pouches are searched in bauble slots
			if (stack.getItem() instanceof FocusPouchItem) {
				List<ItemStack> contents = FocusPouchItem.contents(stack);
				for (int inside = 0; inside < contents.size(); inside++)
					if (contents.get(inside).getItem() instanceof Focus focus)
						available.put(focus.getSortingHelper(contents.get(inside)), new FocusSlot(-1 - b, inside, contents.get(inside)));
			}
		}
		// The copy keeps the old focus independent of the wand once setFocus overwrites it.
		ItemStack old = getFocusItem(wand).copy();
		// With nothing to pick from, the call acts like REMOVE.
		if (key.equals("REMOVE") || available.isEmpty()) {
			// If the inventory cannot take the focus it stays on the wand; an empty wand does
			// nothing and plays no sound.
			if (!old.isEmpty() && inventory.add(old)) {
				setFocus(wand, null);
				player.level().playSound(null, player.blockPosition(), sound("cameraticks"), SoundSource.PLAYERS, 0.3f, 0.9f);
			}
			return;
		}
		// An exact key wins; otherwise the next larger key, so the nextKey suffix skips past the
		// current focus.
		String chosen = available.containsKey(key) ? key : available.higherKey(key);
		if (chosen == null)
			chosen = available.firstKey();
		FocusSlot slot = available.get(chosen);
		// A loose focus slot receives the old focus, which may be an empty stack when the wand had
		// none.
		if (slot.pouchSlot < 0) {
			inventory.setItem(slot.inventorySlot, old);
		} else {
			// the old focus takes the chosen one's place in the pouch
			ItemStack pouch = slot.inventorySlot < 0 ? baubles.getItem(-1 - slot.inventorySlot)
					: inventory.getItem(slot.inventorySlot);
			// A negative slot decodes back to the bauble index: -3 becomes 2.
			List<ItemStack> contents = FocusPouchItem.contents(pouch);
			// The old focus replaces the chosen one inside the pouch, then the list is written
			// back to the pouch stack.
			contents.set(slot.pouchSlot, old);
			FocusPouchItem.store(pouch, contents);
			// Bauble storage is marked changed only when the pouch came from a bauble slot.
			if (slot.inventorySlot < 0)
				baubles.setChanged();
		}
		// A copy goes onto the wand, since the found stack stays referenced by the slot just
		// overwritten.
		setFocus(wand, slot.focus.copy());
		inventory.setChanged();
		player.level().playSound(null, player.blockPosition(), sound("cameraticks"), SoundSource.PLAYERS, 0.3f, 1f);
	}

	// where a focus was found (pouchSlot = -1 for a loose inventory stack);
	// inventorySlot < 0 encodes bauble slot (-1 - slot)
	private record FocusSlot(int inventorySlot, int pouchSlot, ItemStack focus) {
	}

	// a key just past the current focus's, so changeFocus picks the next focus
	static String nextKey(ItemStack wand) {
		Focus f = getFocus(wand);
		return f == null ? "" : f.getSortingHelper(getFocusItem(wand)) + "\uFFFF";
	}

	// variable-range sound event for a mod sound id
	static SoundEvent sound(String name) {
		return SoundEvent.createVariableRangeEvent(AlchemyContent.id(name));
	}

	// ============================================================================================
	// Networking
	// ============================================================================================
	@SubscribeEvent
	static void payloads(RegisterPayloadHandlersEvent event) {
		// The string is this registrar's protocol version for both payloads below.
		PayloadRegistrar registrar = event.registrar("claude-foci-1");

		// client asks to switch the focus of the wand in the main hand (not for sceptres)
		registrar.playToServer(FocusChange.TYPE, FocusChange.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
			// Work is queued onto the main thread, and only server players are handled.
			if (ctx.player() instanceof ServerPlayer player) {
				// Only the main-hand wand is changed, and sceptres are excluded.
				if (WandData.isWand(player.getMainHandItem()) && !WandParts.isSceptre(player.getMainHandItem()))
					changeFocus(player.getMainHandItem(), player, p.key());
			}
		}));
		// server tells nearby clients to draw a chain lightning arc
		registrar.playToClient(Zap.TYPE, Zap.CODEC, (p, ctx) -> ctx.enqueueWork(() -> FociFx.zap(p.source(), p.target())));
	}

	// hand swapping is cancelled while a wand is in the main hand
	@EventBusSubscriber(modid = "tc4modern")
	static final class SwapGuard {
		@SubscribeEvent
		static void swap(LivingSwapItemsEvent.Hands event) {
			// Applies to any living entity holding a wand in the main hand, not just one that is
			// using a focus.
			if (WandData.isWand(event.getEntity().getMainHandItem()))
				event.setCanceled(true);
		}
	}

	// ============================================================================================
	// Target geometry
	// ============================================================================================
	// the first pickable entity along the player's look within range, stopped by blocks
	static Entity pointedEntity(Player p, double range) {
		// Casts from the eyes along a view vector taken at partial tick 1.
		Vec3 eye = p.getEyePosition();
		Vec3 look = p.getViewVector(1);
		Vec3 end = eye.add(look.scale(range));
		// Only collider shapes stop the ray; fluids are ignored.
		BlockHitResult block = p.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
		// Squared distance to the block hit, or to the ray's end when nothing is hit, so entities
		// behind a wall are out of reach.
		double max = block.getLocation().distanceToSqr(eye);
		// The entity ray is cut at the block distance, and the search box spans the full range
		// grown by 1.1 so wide hitboxes near the line are caught.
		EntityHitResult hit = ProjectileUtil.getEntityHitResult(p, eye, eye.add(look.scale(Math.sqrt(max))),
				p.getBoundingBox().expandTowards(look.scale(range)).inflate(1.1),
				e -> !e.isSpectator() && e.isPickable(), max);
		// Null when no pickable, non-spectator entity lies before the first block.
		return hit == null ? null : hit.getEntity();
	}

}
