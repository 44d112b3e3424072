/*
 * Registers five elemental tools on a shared tier, a following-item entity type and a client-bound
 * block-bubble payload during mod setup. When the axe breaks a log, furthest finds the farthest
 * connected log of the same block and harvest breaks that one instead; the clicked spot is
 * resynced and nearby clients are told to show a bubble there. Holding the axe's use pulls loose
 * items toward the player. harvest posts the break event, destroys the block, swaps freshly
 * spawned drops for FollowingItem copies that fly to the player, and then schedules ticks in the
 * surrounding cube. FollowingItem keeps its target id and particle kind in synced entity data.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.SimpleTier;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class ElementalTools {
    /**
     * Blocks that diamond tools cannot harvest stay unharvestable; 1500 uses, mining speed 10,
     * attack bonus 3, enchantability 18, repaired with thaumium.
     */
    public static final Tier TIER = new SimpleTier(BlockTags.INCORRECT_FOR_DIAMOND_TOOL, 1500, 10F, 3F, 18, () -> Ingredient.of(TC4Modern.THAUMIUM.get()));
    /**
     * The holder exists before registration and is bound through its id in register, so get() only
     * works once the entity registry has been filled.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FollowingItem>> FOLLOWING = DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("following_item"));

    /**
     * Looks up an item by suffix, e.g. "axe" resolves the Axe registered as elemental_axe.
     */
    public static Item item(String name) {
        return BuiltInRegistries.ITEM.get(AlchemyContent.id("elemental_" + name));
    }

    @SubscribeEvent static void register(RegisterEvent e) {
        e.register(Registries.ITEM, h -> {
            h.register(AlchemyContent.id("elemental_hoe"), new ElementalHoe());
            h.register(AlchemyContent.id("elemental_shovel"), new ElementalShovel());
            h.register(AlchemyContent.id("elemental_sword"), new ElementalSword());
            h.register(AlchemyContent.id("elemental_axe"), new Axe());
            h.register(AlchemyContent.id("elemental_pickaxe"), new Pick());
        });

        // A 0.25 block cube, tracked within 8 chunks and synced every tick so the flight path
        // looks smooth on clients.
        e.register(Registries.ENTITY_TYPE, h -> h.register(FOLLOWING.getId(), EntityType.Builder.of(FollowingItem::new, MobCategory.MISC).sized(0.25F, 0.25F).clientTrackingRange(8).updateInterval(1).build("tc4modern:following_item")));
    }

    @SubscribeEvent static void payloads(RegisterPayloadHandlersEvent e) {
        // The handler is queued onto the main thread before the client code reads the position.
        e.registrar("1").playToClient(BlockBubble.TYPE, BlockBubble.CODEC, (data, ctx) -> ctx.enqueueWork(() -> ElementalToolsClient.blockBubble(data.pos())));
    }

    /**
     * The damage and speed values are added on top of the tier's bonus through the digger
     * attribute helper, e.g. the pick passes 2 and -2.8.
     */
    static Item.Properties properties(float damage, float speed) {
        return new Item.Properties().rarity(Rarity.RARE).attributes(DiggerItem.createAttributes(TIER, damage, speed));
    }

    static void sound(Level level, BlockPos pos, String name, float volume, float pitch) {
        // A null player means every nearby listener hears it, including the user.
        level.playSound(null, pos, SoundEvent.createVariableRangeEvent(AlchemyContent.id(name)), SoundSource.PLAYERS, volume, pitch);
    }

    public static BlockPos furthest(Level level, BlockPos origin, Block block) {
        BlockPos result = origin;
        double distance = 0;

        // walks from log to log, always stepping to a neighbour further from the origin, until none is left or the search leaves its bounds
        search:
        while (true) {
            for (int x = -2; x <= 2; x++) {
                for (int y = 2; y >= -2; y--) {
                    for (int z = -2; z <= 2; z++) {
                        BlockPos tmp = result.offset(x, y, z);
                        int dx = tmp.getX() - origin.getX(), dy = tmp.getY() - origin.getY(), dz = tmp.getZ() - origin.getZ();
                        // The whole search stops as soon as any probed position lies more than 24
                        // blocks sideways or 48 vertically from the origin, even if other cells of
                        // the cube are still in range; e.g. a straight vertical trunk advances two
                        // blocks per step and ends at height 48.
                        if (Math.abs(dx) > 24 || Math.abs(dy) > 48 || Math.abs(dz) > 24) return result;
                        BlockState state = level.getBlockState(tmp);
                        // Squared distance in doubles avoids a square root and int overflow; since
                        // it must strictly grow each step, the walk cannot loop.
                        double d = (double) dx * dx + (double) dy * dy + (double) dz * dz;
                        // A negative destroy speed marks an unbreakable block, which is never
                        // chosen.
                        if (state.is(block) && state.is(BlockTags.LOGS) && state.getDestroySpeed(level, tmp) >= 0 && d > distance) {
                            result = tmp;
                            distance = d;
                            continue search;
                        }
                    }
                }
            }
            // No cell of the 5x5x5 cube around the current log was further away, so the current
            // log is the answer.
            return result;
        }
    }

    static boolean harvest(ServerPlayer p, BlockPos pos) {
        // Type 10 makes the spawned followers show the bubble effect.
        return harvest(p, pos, 10);
    }

    public static boolean harvest(ServerPlayer p, BlockPos pos, int type) {
        ServerLevel level = p.serverLevel();
        BlockState state = level.getBlockState(pos);
        // Refuses air, unbreakable blocks, spots the player may not modify and game-mode
        // restrictions, returning false before anything changes.
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0 || !level.mayInteract(p, pos) || p.blockActionRestricted(level, pos, p.gameMode.getGameModeForPlayer())) return false;
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, p);
        NeoForge.EVENT_BUS.post(event);
        // Another listener cancelled the break, so nothing is destroyed and no drops appear.
        if (event.isCanceled()) return false;
        // The block entity is read before removal so playerDestroy can still use it for drops.
        BlockEntity be = level.getBlockEntity(pos);
        ItemStack stack = p.getMainHandItem();
        // Creative players and blocks that the held tool cannot harvest yield no drops.
        boolean drop = !p.getAbilities().instabuild && state.canHarvestBlock(level, pos, p);
        // Vanilla break particles and sound for the original state.
        level.levelEvent(2001, pos, Block.getId(state));
        // When the block refuses removal the method stops here, before destroy or drops run.
        if (!state.onDestroyedByPlayer(level, pos, p, drop, level.getFluidState(pos))) return false;
        state.getBlock().destroy(level, pos, state);
        if (drop) {
            state.getBlock().playerDestroy(level, p, pos, state, be, stack);
            List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2));
            // Drops are recognised as item entities within 2 blocks that were created this tick;
            // existing followers are skipped so they are not wrapped again.
            for (var item : items) if (item.tickCount == 0 && !(item instanceof FollowingItem)) {
                var flying = new FollowingItem(FOLLOWING.get(), level);
                // The follower copies the stack, position and velocity, and the original is
                // discarded only after the copy has been added, so the stack is neither lost nor
                // doubled.
                flying.setItem(item.getItem().copy());
                flying.setPos(item.position());
                flying.setDeltaMovement(item.getDeltaMovement());
                flying.target(p);
                flying.getEntityData().set(FollowingItem.PARTICLE, type);
                level.addFreshEntity(flying);
                item.discard();
            }
        }
        // Every block in the 7x7x7 cube, air included, gets a scheduled tick 150 to 299 ticks
        // later, since nextInt(150) yields 0 to 149.
        for (int x = -3; x <= 3; x++) for (int y = -3; y <= 3; y++) for (int z = -3; z <= 3; z++) {
            BlockPos at = pos.offset(x, y, z);
            level.scheduleTick(at, level.getBlockState(at).getBlock(), 150 + level.random.nextInt(150));
        }
        return true;
    }

    /**
     * Carries only the block position; the codec writes and reads just that.
     */
    public record BlockBubble(BlockPos pos) implements CustomPacketPayload {
        static final Type<BlockBubble> TYPE = new Type<>(AlchemyContent.id("block_bubble"));
        static final StreamCodec<FriendlyByteBuf, BlockBubble> CODEC = StreamCodec.composite(BlockPos.STREAM_CODEC, BlockBubble::pos, BlockBubble::new);
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static final class Pick extends PickaxeItem {
        Pick() {
            super(TIER, properties(2F, -2.8F));
        }

        @Override
        public boolean onLeftClickEntity(ItemStack s, Player p, Entity victim) {
            // Runs only on the server; players are set on fire only when PvP is enabled. Returning
            // false lets the normal attack proceed.
            if (!p.level().isClientSide && (!(victim instanceof Player) || p.getServer().isPvpAllowed())) victim.igniteForSeconds(2F);
            return false;
        }

        /**
         * Every click on a block costs 5 durability, on both sides; the client starts a scan at
         * the clicked position and the server plays a low-pitched sound between 0.2 and 0.4.
         */
        public InteractionResult useOn(UseOnContext c) {
            Player player = c.getPlayer();
            if (player == null) return InteractionResult.PASS;
            Level level = c.getLevel();
            c.getItemInHand().hurtAndBreak(5, player, LivingEntity.getSlotForHand(c.getHand()));
            if (level.isClientSide) {
                ElementalToolsClient.startScan(c.getClickedPos());
                player.swing(c.getHand());
            } else sound(level, c.getClickedPos(), "wandfail", 0.2F, 0.2F + level.random.nextFloat() * 0.2F);
            return InteractionResult.PASS;
        }
    }

    public static final class Axe extends AxeItem {
        Axe() {
            super(TIER, properties(3F, -3F));
        }

        public UseAnim getUseAnimation(ItemStack s) {
            return UseAnim.BOW;
        }

        /**
         * 72000 ticks keeps the use running until the player lets go.
         */
        public int getUseDuration(ItemStack s, LivingEntity e) { return 72000; }

        /**
         * Returning PASS replaces the vanilla axe's stripping behaviour on blocks.
         */
        public InteractionResult useOn(UseOnContext c) {
            return InteractionResult.PASS;
        }

        public InteractionResultHolder<ItemStack> use(Level level, Player p, InteractionHand h) {
            p.startUsingItem(h);
            return InteractionResultHolder.consume(p.getItemInHand(h));
        }

        public void onUseTick(Level level, LivingEntity user, ItemStack s, int remaining) {
            if (!(user instanceof Player p)) return;
            // Each tick of holding use, items within 10 blocks that are not already flying to a
            // live target get pulled toward the player's mid-height.
            for (var item : level.getEntitiesOfClass(ItemEntity.class, new AABB(p.position(), p.position()).inflate(10))) if (item.isAlive() && (!(item instanceof FollowingItem f) || f.target() == null)) {
                double dx = item.getX() - p.getX(), dy = item.getY() - p.getY() - p.getBbHeight() / 2, dz = item.getZ() - p.getZ(), length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // An item exactly at the centre would divide by zero, so it is skipped.
                if (length == 0) continue;
                Vec3 v = item.getDeltaMovement();
                // Adds 0.3 per tick toward the player and clamps each axis to 0.35; e.g. a resting
                // item 5 blocks east gets x velocity -0.3, then -0.6 clamped to -0.35.
                item.setDeltaMovement(Mth.clamp(v.x - dx / length * 0.3, -0.35, 0.35), Mth.clamp(v.y - dy / length * 0.3, -0.35, 0.35), Mth.clamp(v.z - dz / length * 0.3, -0.35, 0.35));
                if (level.isClientSide) ElementalToolsClient.bubble(item);
            }
        }

        public boolean onBlockStartBreak(ItemStack s, BlockPos pos, Player p) {
            Level level = p.level();
            // Sneaking or a non-log block returns false, so vanilla breaks the block normally.
            if (p.isShiftKeyDown() || !level.getBlockState(pos).is(BlockTags.LOGS)) return false;
            if (p instanceof ServerPlayer server) {
                // The farthest connected log is broken instead of the clicked one; the clicked log
                // is only broken when no further log is found.
                BlockPos target = furthest(level, pos, level.getBlockState(pos).getBlock());
                harvest(server, target);
                PacketDistributor.sendToPlayersNear(server.serverLevel(), null, pos.getX(), pos.getY(), pos.getZ(), 32, new BlockBubble(pos));
                // Resends the clicked block to the breaking player, whose client may have
                // predicted its removal.
                server.connection.send(new ClientboundBlockUpdatePacket(level, pos));
                level.levelEvent(2001, pos, Block.getId(level.getBlockState(pos)));
                sound(level, pos, "bubble", 0.15F, 1F);
            }
            s.hurtAndBreak(1, p, EquipmentSlot.MAINHAND);
            // Returning true cancels the vanilla break; durability is charged on both sides.
            return true;
        }
    }

    public static final class FollowingItem extends ItemEntity {
        /**
         * PARTICLE 10 selects the bubble effect and any other value is passed on to
         * FociFx.sparkle; TARGET holds an entity id, with -1 meaning none.
         */
        static final EntityDataAccessor<Integer> PARTICLE = SynchedEntityData.defineId(FollowingItem.class, EntityDataSerializers.INT), TARGET = SynchedEntityData.defineId(FollowingItem.class, EntityDataSerializers.INT);

        FollowingItem(EntityType<? extends FollowingItem> type, Level level) {
            super(type, level);
            setPickUpDelay(10);
        }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder b) {
            super.defineSynchedData(b);
            b.define(TARGET, -1);
            b.define(PARTICLE, 10);
        }

        /**
         * Returns null for -1 or when the entity is not loaded in this level.
         */
        Entity target() { return level().getEntity(entityData.get(TARGET)); }

        void target(Entity e) { entityData.set(TARGET, e.getId()); }

        @Override
        public void tick() {
            Entity target = target();
            if (target == null || !target.isAlive()) {
                noPhysics = false;
                setNoGravity(false);
            } else {
                noPhysics = true;
                Vec3 delta = target.position().add(0, target.getBbHeight() / 2, 0).subtract(position());
                double d = delta.length();
                if (d > 0.5) {
                    int delay = Math.max(1, 10 - tickCount);
                    // The direction is normalised and divided by delay, so speed rises from 0.1
                    // blocks per tick on the first tick to 1 block per tick from tick 9 onward.
                    setDeltaMovement(delta.scale(1D / (d * delay))); // attempt to faze tf into the target over multiple ticks
                } else {
                    // Within half a block the item slows to a tenth and drops its target; gravity
                    // comes back next tick, when the target is null.
                    setDeltaMovement(getDeltaMovement().scale(0.1D));
                    entityData.set(TARGET, -1);
                    noPhysics = false;
                }
                if (level().isClientSide) {
                    if (entityData.get(PARTICLE) == 10) ElementalToolsClient.bubble(this);
                    else FociFx.sparkle(getX() + (random.nextFloat() - random.nextFloat()) * 0.125D, getY() + getBbHeight() / 2 + (random.nextFloat() - random.nextFloat()) * 0.125D, getZ() + (random.nextFloat() - random.nextFloat()) * 0.125D, 1.5F, entityData.get(PARTICLE), 0F);
                }
                setNoGravity(true);
            }
            // Runs last so the normal item movement and pickup logic uses the velocity set above.
            super.tick();
        }

        @Override
        public void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            // Only the particle kind is saved; a reloaded follower has no target and falls like a
            // normal item.
            tag.putShort("type", (short) (int) entityData.get(PARTICLE));
        }

        @Override
        public void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            // A tag without this key yields 0, not the default 10.
            entityData.set(PARTICLE, (int) tag.getShort("type"));
        }
    }
}
