/*
 * Runs a persistent hopping chest mob that follows the player who placed it, carries a 36-slot
 * inventory and can hold one upgrade that changes its behaviour. Each server AI step moves it by
 * face-and-hop toward the owner or an angry target, teleports it near the owner past 20 blocks,
 * and records it in the static LINKED map under the owner's UUID. Follow reads LINKED to carry
 * trunks along when the owner changes dimension. Synced entity data gives the client what it needs
 * for the lid animation and the menu. The Spawner item places an owned trunk and restores the
 * upgrade and inventory tags that retrieve writes, and Registration binds the entity, item, menu
 * and attributes.
 */
package dev.dalmetec.tc4modern;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Hopping chest companion that follows its owner, also across dimensions. */
public final class TravelingTrunk extends Mob {
    /**
     * ENTITY, ITEM and MENU are bound when Registration registers objects under these same ids, so
     * get() is only usable after that registration event has run.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TravelingTrunk>> ENTITY = DeferredHolder.create(Registries.ENTITY_TYPE, AlchemyContent.id("traveling_trunk"));
    public static final DeferredHolder<Item, Item> ITEM = DeferredHolder.create(Registries.ITEM, AlchemyContent.id("trunk_spawner"));
    public static final DeferredHolder<MenuType<?>, MenuType<Menu>> MENU = DeferredHolder.create(Registries.MENU, AlchemyContent.id("traveling_trunk"));
    /**
     * Set only by Menu on the server when it opens and closes; the client reads it in tick to
     * raise or lower the lid.
     */
    static final EntityDataAccessor<Boolean> OPEN = SynchedEntityData.defineId(TravelingTrunk.class, EntityDataSerializers.BOOLEAN);
    /**
     * When true the trunk neither follows, teleports nor defends, and Follow leaves it behind on
     * dimension changes; Menu button 1 toggles it.
     */
    static final EntityDataAccessor<Boolean> STAY = SynchedEntityData.defineId(TravelingTrunk.class, EntityDataSerializers.BOOLEAN);
    /**
     * Empty until owner(Player) or a saved OwnerUUID sets it; while no owner player can be found,
     * customServerAiStep holds the trunk still.
     */
    static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(TravelingTrunk.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Kept as text so the name stays readable and saved while the owner is offline.
     */
    static final EntityDataAccessor<String> OWNER_NAME = SynchedEntityData.defineId(TravelingTrunk.class, EntityDataSerializers.STRING);
    /**
     * -1 means no upgrade. Otherwise the trunk upgrade id picks one behaviour: 0 faster hops, 1
     * four rows, 2 defends the owner, 3 damage immunity with owner-only access and healing every
     * tick, 4 inventory kept in the retrieved item, 5 pulls in nearby items.
     */
    static final EntityDataAccessor<Byte> UPGRADE = SynchedEntityData.defineId(TravelingTrunk.class, EntityDataSerializers.BYTE);
    /**
     * Written only by upgrade(int), which derives it from the upgrade id, so the two always agree.
     */
    static final EntityDataAccessor<Byte> ROWS = SynchedEntityData.defineId(TravelingTrunk.class, EntityDataSerializers.BYTE);
    /**
     * Server-tick countdown; while positive the trunk chases its target and does not follow its
     * owner.
     */
    static final EntityDataAccessor<Integer> ANGER = SynchedEntityData.defineId(TravelingTrunk.class, EntityDataSerializers.INT);
    // Upgrade item index -> trunk upgrade id
    static final int[] ORIGINAL = {0, 1, 3, 2, 4, 5};
    /**
     * Weak references let trunks that have left memory drop out without being unregistered; dead
     * or removed entries are pruned whenever any linked trunk of that owner runs its AI step.
     */
    static final Map<UUID, List<WeakReference<TravelingTrunk>>> LINKED = new HashMap<>();
    /**
     * Always 36 slots, but insert and the menu use only the first slots() of them, while dropAll,
     * save and load cover all 36.
     */
    public final SimpleContainer inventory = new SimpleContainer(36);
    /**
     * Client-side lid angle, capped at 0.2 while closed and 0.5 while open; lidrotO is copied from
     * it at the start of each client tick.
     */
    public float lidrot;
    public float lidrotO;
    /**
     * Ticks left before the next hop; starts at 10..29 and after each hop is reset to (5..14)/3,
     * that is 1..4.
     */
    int jumpDelay;
    int eatDelay;
    /**
     * Ticks until the next bite is allowed; set to 10..14 after each hit.
     */
    int attackDelay;
    /**
     * Returned as the flying speed, so it sets how far the trunk drifts while airborne; raised on
     * each hop and put back to 0.02 on landing.
     */
    float airSpeed = 0.02F;

    /**
     * Inverse of ORIGINAL: upgrade id 3 is stored at index 2, so portIndex(3) returns 2; an id
     * absent from the table, such as -1, gives -1.
     */
    static int portIndex(int original) {
        for (int i = 0; i < 6; i++) {
            if (ORIGINAL[i] == original) return i;
        }
        return -1;
    }

    /**
     * Persistence keeps the trunk from despawning, and the move and jump controls are replaced
     * with empty ticks so only the xxa, zza and jumping values set in customServerAiStep drive its
     * motion.
     */
    TravelingTrunk(EntityType<? extends TravelingTrunk> type, Level level) {
        super(type, level);
        setPersistenceRequired();
        jumpDelay = random.nextInt(20) + 10;
        moveControl = new MoveControl(this) { public void tick() {} };
        jumpControl = new JumpControl(this) { public void tick() {} };
    }

    /**
     * Starts with no upgrade, three rows, lid closed, following, and no owner.
     */
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OPEN, false);
        builder.define(STAY, false);
        builder.define(OWNER, Optional.empty());
        builder.define(OWNER_NAME, "");
        builder.define(UPGRADE, (byte) -1);
        builder.define(ROWS, (byte) 3);
        builder.define(ANGER, 0);
    }

    public int upgrade() {
        return entityData.get(UPGRADE);
    }

    /**
     * Writes ROWS together with UPGRADE so they stay consistent: 1 gives 4 rows (36 slots), any
     * other value including -1 gives 3 rows (27 slots).
     */
    void upgrade(int value) {
        entityData.set(UPGRADE, (byte) value);
        entityData.set(ROWS, (byte) (value == 1 ? 4 : 3));
    }

    public int rows() {
        return entityData.get(ROWS);
    }

    public int slots() {
        return rows() * 9;
    }

    public boolean stay() {
        return entityData.get(STAY);
    }

    void stay(boolean value) {
        entityData.set(STAY, value);
    }

    public boolean open() {
        return entityData.get(OPEN);
    }

    void open(boolean value) {
        entityData.set(OPEN, value);
    }

    public int anger() {
        return entityData.get(ANGER);
    }

    void anger(int value) {
        entityData.set(ANGER, value);
    }

    public String ownerName() {
        return entityData.get(OWNER_NAME);
    }

    /**
     * False while no owner is set.
     */
    boolean isOwner(Player player) {
        return entityData.get(OWNER).map(player.getUUID()::equals).orElse(false);
    }

    void owner(Player player) {
        entityData.set(OWNER, Optional.of(player.getUUID()));
        entityData.set(OWNER_NAME, player.getGameProfile().getName());
    }

    /**
     * Null when no owner is set or the owner is not in this trunk's level, which is what stops a
     * trunk in another dimension from moving.
     */
    Player owner() {
        return entityData.get(OWNER).map(id -> level().getPlayerByUUID(id)).orElse(null);
    }

    /**
     * Damage that bypasses invulnerability always goes through; otherwise cactus damage, and all
     * damage while upgrade 3 is installed, is refused.
     */
    public boolean hurt(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurt(source, amount);
        if (source.is(DamageTypes.CACTUS) || upgrade() == 3) return false;
        return super.hurt(source, amount);
    }

    /**
     * Falls never hurt; customServerAiStep also zeroes fallDistance every step.
     */
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    protected float getFlyingSpeed() {
        return airSpeed;
    }

    /**
     * Written keys are Stay, upgrade, OwnerUUID (only when an owner exists), Owner and Inventory.
     */
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Stay", stay());
        tag.putByte("upgrade", (byte) upgrade());
        entityData.get(OWNER).ifPresent(id -> tag.putUUID("OwnerUUID", id));
        tag.putString("Owner", ownerName());
        tag.put("Inventory", save(inventory, registryAccess()));
    }

    /**
     * A missing upgrade key becomes -1, and upgrade(int) recomputes ROWS from it.
     */
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        stay(tag.getBoolean("Stay"));
        upgrade(tag.contains("upgrade") ? tag.getByte("upgrade") : -1);
        if (tag.hasUUID("OwnerUUID")) entityData.set(OWNER, Optional.of(tag.getUUID("OwnerUUID")));
        entityData.set(OWNER_NAME, tag.getString("Owner"));
        // List type 10 is the NBT compound tag type, matching the compounds save writes.
        load(inventory, tag.getList("Inventory", 10), registryAccess());
    }

    /**
     * Only non-empty slots are written, each with its index stored as a byte under Slot.
     */
    static ListTag save(SimpleContainer container, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (!container.getItem(i).isEmpty()) {
                CompoundTag item = new CompoundTag();
                item.putByte("Slot", (byte) i);
                list.add(container.getItem(i).save(registries, item));
            }
        }
        return list;
    }

    /**
     * Clearing first makes slots absent from the list come back empty; the index is masked with
     * 255 to read the byte unsigned, and indices past the container size are skipped.
     */
    static void load(SimpleContainer container, ListTag list, HolderLookup.Provider registries) {
        container.clearContent();
        for (Tag element : list) {
            CompoundTag item = (CompoundTag) element;
            int slot = item.getByte("Slot") & 255;
            if (slot < container.getContainerSize()) container.setItem(slot, ItemStack.parseOptional(registries, item));
        }
    }

    /**
     * Runs on both sides; pullItems inserts items only on the server but adjusts item velocities
     * on both.
     */
    public void aiStep() {
        super.aiStep();
        if (upgrade() == 5) pullItems();
    }

    /**
     * The small upward push in water each tick keeps the trunk floating. On the client, an open
     * lid gains 0.035 per tick, reaching its 0.5 cap in about 15 ticks from shut; a closed lid on
     * ground or in water loses 0.1 per tick. On the server, a hurt trunk heals 1 every tick with
     * upgrade 3, otherwise once per 50 ticks.
     */
    public void tick() {
        super.tick();
        if (isInWater()) setDeltaMovement(getDeltaMovement().add(0, 0.033, 0));
        if (level().isClientSide) {
            lidrotO = lidrot;
            if (!onGround() && getDeltaMovement().y < 0 && !isInWater()) lidrot += 0.015F;
            if ((onGround() || isInWater()) && !open()) lidrot = Math.max(0, lidrot - 0.1F);
            if (open()) lidrot += 0.035F;
            float max = open() ? 0.5F : 0.2F;
            if (lidrot > max) lidrot = max;
        } else if (getHealth() < getMaxHealth() && (upgrade() == 3 || tickCount % 50 == 0)) {
            heal(1);
        }
    }

    /**
     * Counters tick down first, then owner lookup, registration in LINKED, teleport, target upkeep
     * and finally movement, so a teleport ends the step before any hop.
     */
    protected void customServerAiStep() {
        if (anger() > 0) anger(anger() - 1);
        if (eatDelay > 0) eatDelay--;
        if (attackDelay > 0) attackDelay--;
        fallDistance = 0;
        Player owner = owner();
        if (owner == null) {
            xxa = 0;
            zza = 0;
            setJumping(false);
            return;
        }
        // The noneMatch check keeps this trunk from being added twice when the step runs every
        // tick.
        List<WeakReference<TravelingTrunk>> list = LINKED.computeIfAbsent(owner.getUUID(), id -> new ArrayList<>());
        list.removeIf(ref -> ref.get() == null || ref.get().isRemoved());
        if (list.stream().noneMatch(ref -> ref.get() == this)) list.add(new WeakReference<>(this));
        // Returns only when a teleport spot was found; otherwise the trunk keeps hopping toward
        // the owner.
        if (!stay() && distanceTo(owner) > 20 && teleportNear(owner)) return;
        LivingEntity target = getTarget();
        // A dead target leaves anger at 5, which for five ticks blocks both the defend check below
        // and following the owner.
        if (target != null && !target.isAlive()) {
            setTarget(null);
            anger(5);
        }
        // Defend upgrade acts only when idle: it takes the owner's last attacker if alive and in
        // sight, and stays angry for 600 ticks.
        if (!stay() && upgrade() == 2 && anger() == 0 && getTarget() == null) {
            LivingEntity attacker = owner.getLastHurtByMob();
            if (attacker != null && attacker.isAlive() && hasLineOfSight(attacker)) {
                anger(600);
                setTarget(attacker);
            }
        }
        boolean move = false;
        target = getTarget();
        // The owner is never chased. A bite needs the cooldown spent, distance under 1.5 and
        // overlapping vertical extents; entity event 17 makes the client snap the lid.
        if (anger() > 0 && target != null && target.isAlive() && target != owner) {
            face(target);
            move = true;
            if (attackDelay <= 0 && distanceTo(target) < 1.5 && target.getBoundingBox().maxY > getBoundingBox().minY && target.getBoundingBox().minY < getBoundingBox().maxY) {
                attackDelay = 10 + random.nextInt(5);
                target.hurt(damageSources().mobAttack(this), 4);
                level().broadcastEntityEvent(this, (byte) 17);
                playSound(SoundEvents.BLAZE_HURT, 0.5F, random.nextFloat() * 0.1F + 0.9F);
            }
        }
        // Following starts only beyond 5 blocks, so the trunk settles within that range of its
        // owner.
        if (distanceTo(owner) > 5 && anger() == 0 && !stay()) {
            face(owner);
            move = true;
        }
        // Short-circuiting means jumpDelay counts down only while on ground or in water. No hop
        // happens unless the delay has run out and something gave a reason to move; on the ground,
        // inputs are cleared and airSpeed reset.
        if (!(onGround() || isInWater()) || jumpDelay-- > 0 || !move) {
            setJumping(false);
            if (onGround()) {
                zza = 0;
                xxa = 0;
                airSpeed = 0.02F;
            }
        } else {
            // A hop pushes forward with a random sideways value in -1..1; forward input is cut to
            // 0.75 in water, and upgrade 0 hops with higher air speed.
            boolean fast = upgrade() == 0;
            jumpDelay = (random.nextInt(10) + 5) / 3;
            setJumping(true);
            xxa = 1 - random.nextFloat() * 2;
            zza = 1;
            if (isInWater()) zza *= 0.75F;
            airSpeed = fast ? 0.04F : 0.03F;
            playSound(SoundEvents.CHEST_CLOSE, 0.1F, random.nextFloat() * 0.1F + 0.9F);
        }
    }

    /**
     * atan2(dz, dx) measures from the +X axis, and subtracting 90 turns it into yaw where 0 faces
     * +Z; for a target straight along +Z that is 90 - 90 = 0. Each call turns at most 10 degrees.
     */
    void face(Entity entity) {
        double dx = entity.getX() - getX();
        double dz = entity.getZ() - getZ();
        float yaw = (float) (Mth.atan2(dz, dx) * 180 / Math.PI) - 90;
        setYRot(Mth.approachDegrees(getYRot(), yaw, 10));
        yBodyRot = yHeadRot = getYRot();
    }

    /**
     * Scans the 5x5 square around the owner's block, checking only its outer ring of 16 cells so
     * the trunk never lands in the owner's own 3x3. A cell qualifies if the block under it
     * conducts redstone or holds water and the two blocks above do not. The first match in scan
     * order wins; false means none was found.
     */
    boolean teleportNear(Player owner) {
        int i = Mth.floor(owner.getX()) - 2;
        int j = Mth.floor(owner.getZ()) - 2;
        int k = Mth.floor(owner.getBoundingBox().minY);
        for (int a = 0; a <= 4; a++) {
            for (int b = 0; b <= 4; b++) {
                if (a < 1 || b < 1 || a > 3 || b > 3) {
                    BlockPos floor = new BlockPos(i + a, k - 1, j + b);
                    var world = level();
                    if (world.getBlockState(floor).isRedstoneConductor(world, floor) || world.getFluidState(floor).is(FluidTags.WATER)) {
                        if (!world.getBlockState(floor.above()).isRedstoneConductor(world, floor.above()) && !world.getBlockState(floor.above(2)).isRedstoneConductor(world, floor.above(2))) {
                            world.playSound(null, i + a + 0.5, k, j + b + 0.5, SoundEvents.ENDERMAN_TELEPORT, SoundSource.NEUTRAL, 0.5F, 1);
                            moveTo(i + a + 0.5, k, j + b + 0.5, getYRot(), getXRot());
                            setTarget(null);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * First, on the server, item entities within half a block are inserted; a copy is passed, and
     * the world item changes only through discard or setItem, with no sound if nothing fit. Then
     * every item within 3 blocks of the bounding box is nudged by 0.075 per tick along the line to
     * the trunk, skipping near-zero distances to avoid dividing by zero.
     */
    void pullItems() {
        if (isRemoved() || getHealth() <= 0) return;
        if (!level().isClientSide) {
            for (var item : level().getEntitiesOfClass(ItemEntity.class, new AABB(getX() - 0.5, getY() - 0.5, getZ() - 0.5, getX() + 0.5, getY() + 0.5, getZ() + 0.5))) {
                int before = item.getItem().getCount();
                ItemStack left = insert(item.getItem().copy());
                if (left.getCount() == before) continue;
                playSound(SoundEvents.GENERIC_EAT, 0.5F, random.nextFloat() * 0.5F + 0.5F);
                level().broadcastEntityEvent(this, (byte) 17);
                if (left.isEmpty()) item.discard();
                else item.setItem(left);
            }
        }
        for (var item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(3.0))) {
            double dx = item.getX() - getX();
            double dy = item.getY() - getY() + getBbHeight() * 0.8;
            double dz = item.getZ() - getZ();
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d < 0.000001) continue;
            item.setDeltaMovement(item.getDeltaMovement().subtract(dx / d * 0.075, dy / d * 0.075, dz / d * 0.075));
        }
    }

    /**
     * Two passes over the first slots() slots: top up matching stacks, then put the rest into the
     * first empty slot. The passed stack is shrunk and returned as leftover, empty if all fit.
     * Example: 40 of an item against a slot holding 50 of 64 merges 14, and the other 26 go into
     * the first empty slot.
     */
    ItemStack insert(ItemStack stack) {
        for (int i = 0; i < slots() && !stack.isEmpty(); i++) {
            ItemStack s = inventory.getItem(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) {
                int move = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                if (move > 0) {
                    s.grow(move);
                    stack.shrink(move);
                }
            }
        }
        for (int i = 0; i < slots() && !stack.isEmpty(); i++) {
            if (inventory.getItem(i).isEmpty()) {
                inventory.setItem(i, stack.copy());
                stack.setCount(0);
            }
        }
        inventory.setChanged();
        return stack;
    }

    /**
     * Covers all 36 slots, removing each before dropping it.
     */
    void dropAll() {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack s = inventory.removeItemNoUpdate(i);
            if (!s.isEmpty()) spawnAtLocation(s, 0);
        }
    }

    /**
     * Items are dropped on the server before the death handling in super runs.
     */
    public void die(DamageSource source) {
        if (!level().isClientSide) dropAll();
        super.die(source);
    }

    /**
     * Checks run in order: sneaking and the bell pass, an upgrade item is applied only when none
     * is installed, food heals a hurt trunk, upgrade 3 turns away non-owners, and only then does
     * the menu open.
     */
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (player.isShiftKeyDown()) return InteractionResult.PASS;
        ItemStack held = player.getItemInHand(hand);
        if (held.is(Golemancy.BELL.get())) return InteractionResult.PASS;
        // A non-negative result is used as an index into ORIGINAL to get the trunk upgrade id.
        int port = Golemancy.upgradeId(held);
        if (upgrade() == -1 && port >= 0) {
            if (!level().isClientSide) {
                upgrade(ORIGINAL[port]);
                if (!player.getAbilities().instabuild) held.shrink(1);
                Golemancy.sound(this, "upgrade");
            }
            player.swing(hand);
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // Heals by the food's nutrition; a burp plays when this brings the trunk to full, and
        // event 18 shows hearts on the client.
        var food = held.get(net.minecraft.core.component.DataComponents.FOOD);
        if (food != null && getHealth() < getMaxHealth()) {
            if (!level().isClientSide) {
                heal(food.nutrition());
                held.consume(1, player);
                playSound(getHealth() >= getMaxHealth() ? SoundEvents.PLAYER_BURP : SoundEvents.GENERIC_EAT, 0.5F, random.nextFloat() * 0.5F + 0.5F);
                level().broadcastEntityEvent(this, (byte) 18);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // Non-owners get SUCCESS with no menu, so the click is consumed.
        if (upgrade() == 3 && !isOwner(player)) return InteractionResult.SUCCESS;
        if (!level().isClientSide && player instanceof ServerPlayer sp) {
            // The entity id and row count are written in the order the MENU factory in
            // Registration reads them.
            sp.openMenu(new SimpleMenuProvider((id, inv, p) -> new Menu(id, inv, this, rows()), getDisplayName()), b -> {
                b.writeVarInt(getId());
                b.writeByte(rows());
            });
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /**
     * Client side: 17 snaps the lid to 0.15; 18 does the same and adds one heart particle at a
     * random spot within twice the trunk's width and its height.
     */
    public void handleEntityEvent(byte id) {
        if (id == 17) lidrot = 0.15F;
        else if (id == 18) {
            lidrot = 0.15F;
            level().addParticle(ParticleTypes.HEART, getX() + random.nextFloat() * getBbWidth() * 2 - getBbWidth(), getY() + 0.5 + random.nextFloat() * getBbHeight(), getZ() + random.nextFloat() * getBbWidth() * 2 - getBbWidth(), random.nextGaussian() * 0.02, random.nextGaussian() * 0.02, random.nextGaussian() * 0.02);
        } else super.handleEntityEvent(id);
    }

    /**
     * Sneaking drops a bare spawner, a 50% chance of the installed upgrade item, and the whole
     * inventory. Otherwise the spawner keeps the custom name and the upgrade id, and with upgrade
     * 4 it also packs the inventory instead of dropping it. Example: upgrade id 3 maps through
     * portIndex to index 2 for the dropped upgrade item.
     */
    boolean retrieve(Player player) {
        if (upgrade() == 3 && !isOwner(player)) return false;
        ItemStack dropped = new ItemStack(ITEM.get());
        CompoundTag tag = new CompoundTag();
        if (player.isShiftKeyDown()) {
            if (upgrade() > -1 && random.nextBoolean()) spawnAtLocation(new ItemStack(Golemancy.upgrade(portIndex(upgrade()))), 0.5F);
        } else {
            if (hasCustomName()) dropped.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, getCustomName());
            tag.putByte("upgrade", (byte) upgrade());
            if (upgrade() == 4) tag.put("inventory", save(inventory, registryAccess()));
        }
        // The tag is empty only on the sneaking path, so a bare spawner carries no extra data.
        if (!tag.isEmpty()) Golemancy.tag(dropped, tag);
        spawnAtLocation(dropped, 0.5F);
        if (upgrade() != 4 || player.isShiftKeyDown()) dropAll();
        Golemancy.sound(this, "zap");
        discard();
        return true;
    }

    @EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
    static final class Registration {
        @SubscribeEvent
        static void register(RegisterEvent event) {
            event.register(Registries.ITEM, helper -> helper.register(ITEM.getId(), new Spawner()));
            event.register(Registries.ENTITY_TYPE, helper -> helper.register(ENTITY.getId(), EntityType.Builder.of(TravelingTrunk::new, MobCategory.MISC).sized(0.8F, 0.8F).fireImmune().clientTrackingRange(4).updateInterval(3).build(ENTITY.getId().toString())));
            event.register(Registries.MENU, helper -> helper.register(MENU.getId(), IMenuTypeExtension.create((id, inv, buf) -> new Menu(id, inv, (TravelingTrunk) inv.player.level().getEntity(buf.readVarInt()), buf.readByte()))));
        }

        @SubscribeEvent
        static void attributes(EntityAttributeCreationEvent event) {
            // 75 health is what the food and regeneration healing in this class restore toward.
            event.put(ENTITY.get(), Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 75).add(Attributes.ATTACK_DAMAGE, 4).add(Attributes.MOVEMENT_SPEED, 0.3).build());
        }
    }

    @EventBusSubscriber(modid = "tc4modern")
    static final class Follow {
        @SubscribeEvent
        static void changed(PlayerEvent.PlayerChangedDimensionEvent event) {
            if (!(event.getEntity() instanceof ServerPlayer p)) return;
            List<WeakReference<TravelingTrunk>> list = LINKED.get(p.getUUID());
            if (list == null) return;
            for (WeakReference<TravelingTrunk> ref : List.copyOf(list)) {
                TravelingTrunk trunk = ref.get();
                if (trunk == null || trunk.isRemoved() || trunk.stay() || trunk.level() == p.level()) continue;
                trunk.changeDimension(new DimensionTransition(p.serverLevel(), p.position().add(0, 0.25, 0), Vec3.ZERO, trunk.getYRot(), trunk.getXRot(), DimensionTransition.DO_NOTHING));
            }
        }
    }

    public static final class Spawner extends Item {
        Spawner() {
            super(new Item.Properties().stacksTo(1));
        }

        /**
         * The client returns SUCCESS and does nothing. The server spawns the trunk in the block
         * next to the clicked face with a random yaw, makes the user its owner, and restores the
         * name, upgrade and inventory that retrieve stored before adding it to the level.
         */
        public InteractionResult useOn(UseOnContext context) {
            if (!(context.getLevel() instanceof ServerLevel level) || context.getPlayer() == null) return InteractionResult.SUCCESS;
            ItemStack stack = context.getItemInHand();
            BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
            TravelingTrunk trunk = new TravelingTrunk(ENTITY.get(), level);
            trunk.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, net.minecraft.util.Mth.wrapDegrees(level.random.nextFloat() * 360), 0);
            trunk.yHeadRot = trunk.yBodyRot = trunk.getYRot();
            trunk.owner(context.getPlayer());
            if (stack.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)) trunk.setCustomName(stack.getHoverName());
            CompoundTag tag = NoteData.tag(stack);
            if (tag.contains("upgrade")) trunk.upgrade(tag.getByte("upgrade"));
            if (tag.contains("inventory")) load(trunk.inventory, tag.getList("inventory", 10), level.registryAccess());
            level.addFreshEntity(trunk);
            trunk.playAmbientSound();
            if (!context.getPlayer().getAbilities().instabuild) stack.shrink(1);
            return InteractionResult.CONSUME;
        }

        /**
         * Shows the upgrade item's name, mapped through portIndex, and a contents line when an
         * inventory was packed.
         */
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<net.minecraft.network.chat.Component> text, net.minecraft.world.item.TooltipFlag flag) {
            CompoundTag tag = NoteData.tag(stack);
            if (tag.contains("upgrade") && tag.getByte("upgrade") > -1) text.add(Golemancy.upgrade(portIndex(tag.getByte("upgrade"))).getDescription().copy().withStyle(net.minecraft.ChatFormatting.BLUE));
            if (tag.contains("inventory")) text.add(net.minecraft.network.chat.Component.translatable("item.tc4modern.trunk_spawner.contents"));
        }
    }

    /**
     * Slot order is the trunk's rows times 9, then the 27 main inventory slots, then the 9 hotbar
     * slots; quickMoveStack relies on that split.
     */
    public static final class Menu extends AbstractContainerMenu {
        public final TravelingTrunk trunk;
        final int rows;

        Menu(int id, Inventory inv, TravelingTrunk trunk, int rows) {
            super(MENU.get(), id);
            this.trunk = trunk;
            // Clamped to 3..4 rows, the only layouts the 36-slot container supports.
            this.rows = Math.max(3, Math.min(4, rows));
            // A detached 36-slot container stands in on the client when the entity could not be
            // found.
            Container box = trunk == null ? new SimpleContainer(36) : trunk.inventory;
            for (int j = 0; j < rows; j++) {
                for (int i = 0; i < 9; i++) addSlot(new Slot(box, i + j * 9, 8 + i * 18, 15 + j * 23));
            }
            for (int k = 0; k < 3; k++) {
                for (int j = 0; j < 9; j++) addSlot(new Slot(inv, j + k * 9 + 9, 8 + j * 18, 118 + k * 18));
            }
            for (int column = 0; column < 9; column++) addSlot(new Slot(inv, column, 8 + column * 18, 176));
            // Only the server sets OPEN; the synced value then drives the lid on clients.
            if (trunk != null && !inv.player.level().isClientSide) {
                trunk.open(true);
                trunk.playSound(SoundEvents.CHEST_OPEN, 0.5F, trunk.random.nextFloat() * 0.1F + 0.9F);
            }
        }

        /**
         * Button 1 is the only one handled and toggles staying; other ids are refused.
         */
        public boolean clickMenuButton(Player player, int id) {
            if (id != 1 || trunk == null) return false;
            trunk.stay(!trunk.stay());
            return true;
        }

        /**
         * Trunk slots move into the player inventory, filled from the end; player slots move into
         * the trunk. A failed move returns EMPTY so the quick-move loop stops.
         */
        public ItemStack quickMoveStack(Player player, int index) {
            Slot slot = slots.get(index);
            if (!slot.hasItem()) return ItemStack.EMPTY;
            ItemStack s = slot.getItem();
            ItemStack copy = s.copy();
            int box = rows * 9;
            if (index < box ? !moveItemStackTo(s, box, slots.size(), true) : !moveItemStackTo(s, 0, box, false)) return ItemStack.EMPTY;
            if (s.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
            else slot.setChanged();
            return copy;
        }

        /**
         * 64 is 8 blocks squared, so the menu closes beyond 8 blocks or when the trunk dies.
         */
        public boolean stillValid(Player player) {
            return trunk != null && trunk.isAlive() && player.distanceToSqr(trunk) < 64;
        }

        /**
         * Clears OPEN on the server so the lid closes for everyone.
         */
        public void removed(Player player) {
            super.removed(player);
            if (trunk != null && !player.level().isClientSide) {
                trunk.open(false);
                trunk.playSound(SoundEvents.CHEST_CLOSE, 0.5F, trunk.random.nextFloat() * 0.1F + 0.9F);
            }
        }
    }
}
