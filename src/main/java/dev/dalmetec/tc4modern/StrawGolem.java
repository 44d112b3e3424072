/*
 * Implements a worker golem mob whose state lives mostly in synced entity data, so clients see its
 * material, core, decorations, upgrades and carried stack. Derived stats come from
 * material(GolemMaterial, boolean). Any change to decorations or upgrades calls it again and then
 * re-applies the home restriction radius from range(). Player clicks in mobInteract are checked in
 * a fixed order: bell, addon hooks, decoration, upgrade, core, then menu. One "Golem" compound
 * from itemData/restoreData serves both entity NBT and the golem item, and goals are gated by core
 * number; the nested Gather goal picks up items near home and inserts them into the block behind
 * it.
 */
package dev.dalmetec.tc4modern;

import dev.dalmetec.tc4modern.api.TC4Addons;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * Implements MenuProvider so mobInteract can open a GolemMenu through getDisplayName and
 * createMenu.
 */
public final class StrawGolem extends PathfinderMob implements MenuProvider {
    // Synced: what the golem looks like holding (visual) — the actual carried stack lives in CARRIED
    static final EntityDataAccessor<ItemStack> FLUID_VISUAL =
            SynchedEntityData.defineId(StrawGolem.class, EntityDataSerializers.ITEM_STACK);
    // Actual fluid carried (server authoritative; persisted to NBT)
    FluidStack fluidCarried = FluidStack.EMPTY;

    // Essentia carried by jar golems
    Aspect essentia;
    /**
     * Kept consistent by essentia(Aspect, int): a null aspect or a non-positive amount resets both
     * fields to null and 0.
     */
    int essentiaAmount;

    // Synced decoration string: one char per applied decoration
    static final EntityDataAccessor<String> DECORATION =
            SynchedEntityData.defineId(StrawGolem.class, EntityDataSerializers.STRING);
    /**
     * restoreData keeps only the low 3 bits of the saved value.
     */
    static final EntityDataAccessor<Integer> USE_FLAGS = SynchedEntityData.defineId(StrawGolem.class, EntityDataSerializers.INT);
    /**
     * Advanced golems gain speed, range and attack speed, plus one extra upgrade slot in
     * installUpgrade.
     */
    static final EntityDataAccessor<Boolean> ADVANCED = SynchedEntityData.defineId(StrawGolem.class, EntityDataSerializers.BOOLEAN);
    /**
     * restoreData keeps only the low 4 bits of the saved value.
     */
    static final EntityDataAccessor<Integer> ATTACK_FLAGS = SynchedEntityData.defineId(StrawGolem.class, EntityDataSerializers.INT);
    // Synced upgrade counts, 2 bits per upgrade type (six types)
    static final EntityDataAccessor<Integer> UPGRADES = SynchedEntityData.defineId(StrawGolem.class, EntityDataSerializers.INT);
    /**
     * Holds the material ordinal written by material(GolemMaterial, boolean); material() maps it
     * back through GolemMaterial.byId.
     */
    static final EntityDataAccessor<Byte> MATERIAL = SynchedEntityData.defineId(StrawGolem.class, EntityDataSerializers.BYTE);
    // -1 = no core yet
    static final EntityDataAccessor<Byte> CORE = SynchedEntityData.defineId(StrawGolem.class, EntityDataSerializers.BYTE);
    // addon data
    static final EntityDataAccessor<CompoundTag> ADDON = SynchedEntityData.defineId(StrawGolem.class,
            EntityDataSerializers.COMPOUND_TAG);
    /**
     * The real carried item, synced so clients can show it; carried(ItemStack) stores a copy.
     */
    static final EntityDataAccessor<ItemStack> CARRIED = SynchedEntityData.defineId(StrawGolem.class,
            EntityDataSerializers.ITEM_STACK);

    /**
     * Anchor for restrictTo, the return-home goal and Gather; aiStep teleports the golem back when
     * it is 48 or more blocks from it.
     */
    public BlockPos home = BlockPos.ZERO;
    /** Side of the block behind {@link #home} that the golem delivers items into. */
    public Direction homeFace = Direction.UP;
    public java.util.UUID owner;
    public final SimpleContainer filters = new SimpleContainer(18); // 6 + 6 per filter upgrade
    /** Per-filter color, or -1 for any. Same indices as filters. */
    public final byte[] colors = new byte[18];
    /**
     * Persisted as a list of compound tags; restoreData reads it back with type id 10 (compound).
     */
    public net.minecraft.nbt.ListTag markers;
    public boolean paused; // a paused golem idles instead of working
    public boolean fillAny;
    /**
     * regen counts server ticks until the next heal; action counts down from 6 after act() or
     * entity event 7.
     */
    int regen; int action;

    /**
     * Both accessors copy the tag, so editing a returned tag never changes the synced value unless
     * it is set again.
     */
    public net.minecraft.nbt.CompoundTag addonData() { return entityData.get(ADDON).copy(); }
    public void addonData(net.minecraft.nbt.CompoundTag t) { entityData.set(ADDON, t.copy()); }

    /**
     * Colors of the filter slots matching {@code stack}; with no filters set, the color of
     * every filter slot.
     */
    List<Byte> colorsMatching(ItemStack stack) {
        // With no filters at all, every slot's color is returned. With filters and an empty stack,
        // the list stays empty.
        List<Byte> out = new ArrayList<>();
        boolean empty = true;
        for (int i = 0; i < filterCount(); i++) {
            ItemStack f = filters.getItem(i);
            if (f.isEmpty()) continue;
            empty = false;
            // Example: slot 0 holds stone with color 3 and slot 1 holds dirt with color -1; a
            // stone stack yields [3].
            if (stack.isEmpty() || !matches(f, stack)) continue;
            out.add(colors[i]);
        }
        if (empty) for (int i = 0; i < filterCount(); i++) out.add(colors[i]);
        return out;
    }

    /** Does {@code markerColor} sit in the golem's matched-color set? (-1 = "any".) */
    boolean colorAllows(ItemStack stack, int markerColor) {
        // Example: with a matched set of [3], marker 3 passes and marker 5 fails; any -1 entry
        // passes every marker.
        for (byte c : colorsMatching(stack)) if (c == -1 || c == markerColor) return true;
        return false;
    }

    StrawGolem(EntityType<? extends StrawGolem> t, Level l) {
        super(t, l);
        // -1 means "any color", so filter slots with no color picked accept every marker.
        java.util.Arrays.fill(colors, (byte) -1);
        markers = new net.minecraft.nbt.ListTag();
        setPersistenceRequired();
        getNavigation().setCanFloat(true);
        // A step height of 1 lets the golem walk up full blocks without jumping.
        getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.STEP_HEIGHT).setBaseValue(1.0);
    }

    static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder attributes() {
        // material(GolemMaterial, boolean) later overwrites the base health, speed, armor and
        // attack damage; follow range stays at 16.
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10).add(Attributes.MOVEMENT_SPEED, 0.38).add(Attributes.FOLLOW_RANGE, 16)
                .add(Attributes.ATTACK_DAMAGE, 2).add(Attributes.ARMOR, 0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(FLUID_VISUAL, ItemStack.EMPTY);
        b.define(DECORATION, "");
        b.define(ADVANCED, false);
        b.define(USE_FLAGS, 0);
        b.define(ATTACK_FLAGS, 0);
        b.define(UPGRADES, 0);
        b.define(MATERIAL, (byte) 0);
        // A fresh golem has no core (-1), which is the only state in which mobInteract accepts a
        // core item.
        b.define(CORE, (byte) -1);
        b.define(CARRIED, ItemStack.EMPTY);
        b.define(ADDON, new net.minecraft.nbt.CompoundTag());
    }

    public GolemMaterial material() { return GolemMaterial.byId(entityData.get(MATERIAL)); }

    @Override
    protected Component getTypeName() { return Golemancy.placer(material()).get().getDescription(); }

    public String decoration() { return entityData.get(DECORATION); }

    public boolean deco(char c) { return decoration().indexOf(c) >= 0; }

    public boolean advanced() { return entityData.get(ADVANCED); }

    public int useFlags() { return entityData.get(USE_FLAGS); }

    /**
     * Returns false for a duplicate or a blocked code, and the caller then keeps the item.
     */
    boolean addDecoration(char c) {
        String d = decoration();
        if (d.indexOf(c) >= 0) return false;
        // F/H, G/V and B/P are exclusive pairs: with 'H' applied, adding 'F' fails.
        if ((c == 'F' || c == 'H') && (deco('F') || deco('H'))) return false;
        if ((c == 'G' || c == 'V') && (deco('G') || deco('V'))) return false;
        if ((c == 'B' || c == 'P') && (deco('P') || deco('B'))) return false;
        entityData.set(DECORATION, d + c);
        // Heal is false, so a raised max health ('H') leaves current health where it was.
        material(material(), false); // re-derive attributes (MAX_HEALTH / SPEED changed)
        // Range can grow with 'G', so the restriction radius is re-applied.
        restrictTo(home, (int) Math.ceil(range()));
        return true;
    }

    /**
     * Ticks between attacks: 20, or 18 for an advanced golem.
     */
    int attackSpeed() { return 20 - (advanced() ? 2 : 0); }

    void shootDart(LivingEntity target) {
        // The last argument drops from 7 to 3.5 as upgrade 2 goes from 0 to 2.
        GolemDart dart = new GolemDart(this, target, 1.6f, 7f - 1.75f * upgrades(2));
        // The dart deals 40% of attack damage, so an attack damage of 5 gives 2.
        dart.setBaseDamage(getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE) * 0.4);
        playSound(InfusionContent.MatrixEntity.sound("golemironshoot"), 0.5f, 1f / (random.nextFloat() * 0.4f + 0.6f));
        level().addFreshEntity(dart);
        act();
    }

    void material(GolemMaterial m, boolean heal) {
        entityData.set(MATERIAL, (byte) m.ordinal());
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(m.health + (deco('H') ? 5 : 0));
        // Speed multiplies material speed by 1.1 for 'B', 0.88 for 'P', 1 + 0.15 per upgrade 0 and
        // 1.1 if advanced. Example: two speed upgrades alone give ×1.3.
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(m.speed * (deco('B') ? 1.1f : 1f) * (deco('P') ? 0.88f : 1f) * (1f + 0.15f * upgrades(0)) * (advanced() ? 1.1f : 1f));
        // Armor adds 1 for 'V' and 4 for 'P' and is capped at 20.
        getAttribute(Attributes.ARMOR).setBaseValue(Math.min(20, m.armor + (deco('V') ? 1 : 0) + (deco('P') ? 4 : 0)));
        // Example: material strength 1, one upgrade 1 and 'M' give 2 + 1 + 2 + 2 = 7.
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(2 + m.strength + 2 * upgrades(1) + (deco('M') ? 2 : 0));
        // Heavy materials sink instead of floating; the FloatGoal in registerGoals is disabled for
        // them too.
        getNavigation().setCanFloat(!m.heavy());
        if (heal) setHealth(getMaxHealth());
    }

    /**
     * Two bits per type, so a field could hold 0 to 3, but installUpgrade stops each at 2.
     * Example: packed 0b0110 gives type 0 = 2 and type 1 = 1.
     */
    public int upgrades(int type) { return (entityData.get(UPGRADES) >> (type * 2)) & 3; }

    int upgradeCount() {
        int c = 0;
        for (int i = 0; i < 6; i++) c += upgrades(i);
        return c;
    }

    /**
     * Core 5 gets 1 to 3 slots; other cores get 6, 12 or 18, and the highest matches the
     * container's 18 slots.
     */
    public int filterCount() { return core() == 5 ? 1 + upgrades(3) : 6 + 6 * upgrades(3); }

    /** Fluid carry limit = sqrt(item carry limit) * 1000. */
    public int fluidCarryLimit() { return (int) Math.sqrt(carryLimit()) * 1000; }

    public FluidStack fluidCarried() { return fluidCarried.copy(); }

    public void fluidCarried(FluidStack f) {
        fluidCarried = f.copy();
        // The visual is a filled bucket of the fluid, or empty when the fluid is empty.
        entityData.set(FLUID_VISUAL, f.isEmpty() ? ItemStack.EMPTY : net.neoforged.neoforge.fluids.FluidUtil.getFilledBucket(f));
    }

    public Aspect essentia() { return essentia; }

    public int essentiaAmount() { return essentiaAmount; }

    public void essentia(Aspect aspect, int amount) {
        if (aspect == null || amount <= 0) { aspect = null; amount = 0; }
        this.essentia = aspect;
        this.essentiaAmount = amount;
        // Jar visual showing the carried essentia
        net.minecraft.world.item.ItemStack jar = new net.minecraft.world.item.ItemStack(EssentiaDevices.JAR.get());
        if (aspect != null)
            EssentiaItems.setAspects(jar, new AspectList().add(aspect, (int)(64f * amount / carryLimit())));
        entityData.set(FLUID_VISUAL, jar);
    }

    ItemStack displayCarried() {
        // Cores 5 and 6 display FLUID_VISUAL (bucket or jar) in place of the item stack.
        return (core() == 5 || core() == 6) ? entityData.get(FLUID_VISUAL) : carried();
    }

    /**
     * Filter match = exact item/components, or — with upgrade 5 — items the ore/tag bridge
     * treats as equivalent.
     */
    public boolean matches(ItemStack sample, ItemStack stack) {
        return ItemStack.isSameItemSameComponents(sample, stack)
                || (upgrades(5) > 0 && OreTagBridge.equivalent(sample, stack));
    }

    /** Decoration 'V' credits hits to a fake player; upgrade 3 sets the target on fire. */
    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        // Server only: the hit is credited to the level's fake player.
        if (hit && deco('V') && target instanceof LivingEntity le && level() instanceof net.minecraft.server.level.ServerLevel sl)
            le.setLastHurtByPlayer(net.neoforged.neoforge.common.util.FakePlayerFactory.getMinecraft(sl));
        // Burns for 4 seconds per level of upgrade 3: 4 or 8.
        if (hit && upgrades(3) > 0) target.igniteForSeconds(4 * upgrades(3));
        return hit;
    }

    /** With upgrade 5, attackers take thorns damage back. */
    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        net.minecraft.world.entity.Entity attacker = source.getEntity();
        int entropy = upgrades(5);
        // Thorns damage is not reflected, so two such golems cannot bounce damage back and forth,
        // and self-damage or blocked damage is ignored.
        if (!level().isClientSide && entropy > 0 && attacker != null && attacker != this
                && !source.is(net.minecraft.world.damagesource.DamageTypes.THORNS)
                && !isInvulnerableTo(source)) {
            // Reflected damage is 2·n plus a random 0 to 2·n−1: 2 to 3 at level 1, 4 to 7 at level
            // 2. It is dealt before super.hurt decides whether the golem itself is hurt.
            attacker.hurt(damageSources().thorns(this),
                    entropy * 2 + getRandom().nextInt(entropy * 2));
            playSound(net.minecraft.sounds.SoundEvents.THORNS_HIT, 0.5f, 1f);
        }
        return super.hurt(source, amount);
    }

    /**
     * Example: one upgrade 2 gives 20, 'G' adds max(2, 1) = 2 for 22, and advanced adds max(4.4,
     * 2) for 26.4, which callers round up to 27.
     */
    public float range() { float d = 16 + 4 * upgrades(2); if (deco('G')) d += Math.max(d * 0.1f, 1); if (advanced()) d += Math.max(d * 0.2f, 2); return d; }

    int strength() { return material().strength + upgrades(1); }

    /** base(material) + step * strength upgrades, step = min(16, max(4, base)). */
    public int carryLimit() {
        int base = material().carry;
        // Example: base 1 uses step 4, for 1, 5 or 9; base 32 uses step 16, for 32, 48 or 64.
        int step = Math.min(16, Math.max(4, base));
        return base + step * upgrades(1);
    }

    boolean installUpgrade(int type) {
        // At most 2 per type, and a total limited by the material's slots plus one when advanced.
        if (type < 0 || type >= 6 || upgrades(type) >= 2 || upgradeCount() >= material().upgrades + (advanced() ? 1 : 0)) return false;
        // Adding 1 to the type's 2-bit field cannot carry into the next one, because the count
        // here is below 2.
        entityData.set(UPGRADES, entityData.get(UPGRADES) + (1 << (type * 2)));
        material(material(), false);
        restrictTo(home, (int) Math.ceil(range()));
        return true;
    }

    /** Re-apply upgrades from a packed bitset. */
    void restoreUpgrades(int packed) {
        // Clears the field and re-installs one at a time, so the current limits apply. Types are
        // filled in order 0 to 5, so once the total cap is reached, higher types are dropped.
        entityData.set(UPGRADES, 0);
        for (int t = 0; t < 6; t++) for (int n = (packed >> (t * 2)) & 3; n > 0; n--) installUpgrade(t);
        // Repeated so stats and radius are refreshed even when nothing gets installed.
        material(material(), false);
        restrictTo(home, (int) Math.ceil(range()));
    }

    @Override
    public boolean fireImmune() { return material().fireResist; }

    @Override
    protected int decreaseAirSupply(int air) { return air; } // never runs out of air

    /** Core selection: -1 = no core. */
    public byte core() { return entityData.get(CORE); }
    public ItemStack carried() { return entityData.get(CARRIED); }
    public void carried(ItemStack s) { entityData.set(CARRIED, s.copy()); }

    @Override
    protected void registerGoals() {
        // Priorities: lower numbers are picked first, so gathering, liquid and essentia work (1)
        // outrank combat (3) and the return-home goal (6).
        goalSelector.addGoal(0, new FloatGoal(this) { @Override public boolean canUse() { return !material().heavy() && super.canUse(); } });
        goalSelector.addGoal(1, new Gather(this));
        goalSelector.addGoal(3, new GolemCombatGoal(this));
        goalSelector.addGoal(2, new GolemInventoryGoal(this));
        goalSelector.addGoal(2, new GolemHarvestGoal(this));
        goalSelector.addGoal(2, new GolemLumberGoal(this));
        goalSelector.addGoal(1, new GolemLiquidGoal(this));
        goalSelector.addGoal(1, new GolemEssentiaGoal(this));
        goalSelector.addGoal(2, new GolemFishGoal(this));
        goalSelector.addGoal(2, new GolemSortingGoal(this));
        goalSelector.addGoal(2, new GolemUseGoal(this));
        // cores 3, 4, 7 and 9 walk back to their home when away from it
    goalSelector.addGoal(6, new net.minecraft.world.entity.ai.goal.Goal() {
        { setFlags(java.util.EnumSet.of(Flag.MOVE)); }
        @Override
        public boolean canUse() {
            // Checked every 20 ticks; it starts once the golem is at least √3 ≈ 1.7 blocks from
            // the centre of home.
            return (core() == 3 || core() == 4 || core() == 7 || core() == 9)
                    && working() && tickCount % 20 == 0 && distanceToSqr(home.getX() + 0.5, home.getY() + 0.5, home.getZ() + 0.5) >= 3;
        }
        @Override
        public boolean canContinueToUse() {
            return (core() == 3 || core() == 4 || core() == 7 || core() == 9)
                    && working() && !getNavigation().isDone();
        }
        @Override
        public void start() { getNavigation().moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 1); }
        @Override
        public void stop() { getNavigation().stop(); }
    });
    // Idle looking runs at the lowest priorities, after all work goals; addon hooks then register
    // their own goals.
    goalSelector.addGoal(7, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this, net.minecraft.world.entity.player.Player.class, 6));
        goalSelector.addGoal(8, new net.minecraft.world.entity.ai.goal.RandomLookAroundGoal(this));
        // addon goals
        for (TC4Addons.GolemHook h : TC4Addons.golemHooks())
            h.goals(this, goalSelector::addGoal);
    }

    /**
     * A golem with no core, a paused one, or one standing on an active GolemFetter block does no
     * work.
     */
    public boolean working() { return core() >= 0 && !paused && !GolemFetter.active(level().getBlockState(blockPosition().below())); }

    /** Filter gate for picking up / selecting items: empty filter accepts anything; otherwise a matching filter. */
    boolean accepts(ItemStack stack) {
        // Example: with no filters set, anything passes; with only stone set, dirt is rejected.
        boolean any = false;
        for (int i = 0; i < filterCount(); i++) {
            ItemStack s = filters.getItem(i);
            if (s.isEmpty()) continue;
            any = true;
            if (matches(s, stack)) return true;
        }
        return !any;
    }

    @Override
    public void aiStep() {
        // action ticks down on both sides, but healing and the return-home check run only on the
        // server.
        super.aiStep();
        if (action > 0) action--;
        if (level().isClientSide) return;
        // regenerate 1 health every regenDelay ticks; decoration 'F' shortens the delay
        if (regen > 0) regen--;
        else {
            // Example: a regenDelay of 100 becomes 66 with 'F'.
            regen = deco('F') ? (int) (material().regenDelay * 0.66f) : material().regenDelay;
            // The heal is broadcast as entity event 5, which handleEntityEvent passes on to the
            // superclass.
            if (getHealth() < getMaxHealth()) { heal(1); level().broadcastEntityEvent(this, (byte) 5); }
        }
        // teleport back home when far away or stuck in a wall
        if (distanceToSqr(home.getX(), home.getY(), home.getZ()) >= 48 * 48 || isInWall()) returnHome();
    }

    void returnHome() {
        // Scans the 3×3×3 box around home, top layer first, and takes the first spot with a sturdy
        // floor and no collision. If none fits, nothing happens and aiStep tries again next tick.
        for (int dy = 1; dy >= -1; dy--)
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos p = home.offset(dx, dy, dz);
                    if (level().getBlockState(p.below()).isFaceSturdy(level(), p.below(), Direction.UP)
                            && level().getBlockState(p).getCollisionShape(level(), p).isEmpty()) {
                        moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, getYRot(), getXRot());
                        getNavigation().stop();
                        return;
                    }
                }
    }

    @Override
    protected net.minecraft.world.InteractionResult mobInteract(Player p, InteractionHand hand) {
        ItemStack held = p.getItemInHand(hand);
        // bell first, before addon hooks and everything else
        if (held.is(Golemancy.BELL.get())) return held.interactLivingEntity(p, this, hand);
        // The first addon hook that returns anything other than PASS ends the interaction.
        for (TC4Addons.GolemHook h : TC4Addons.golemHooks()) {
            net.minecraft.world.InteractionResult r = h.interact(this, p, hand);
            if (r != net.minecraft.world.InteractionResult.PASS) return r;
        }
        // sneaking never installs anything
        if (p.isShiftKeyDown()) return net.minecraft.world.InteractionResult.PASS;
        // decoration: consumes one item when it can be applied
        if (held.getItem() instanceof Golemancy.Decoration dec) {
            // The client reports SUCCESS without changing anything; the server applies the
            // decoration. A rejected decoration still swings and returns CONSUME but keeps the
            // item.
            if (level().isClientSide) return net.minecraft.world.InteractionResult.SUCCESS;
            if (addDecoration(dec.code)) { held.shrink(1); Golemancy.sound(this, "cameraclack"); }
            p.swing(hand, true);
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        // A negative id means the item is not an upgrade; a failed install returns PASS and keeps
        // the item.
        if (Golemancy.upgradeId(held) >= 0) {
            int install = Golemancy.upgradeId(held);
            if (level().isClientSide) return net.minecraft.world.InteractionResult.SUCCESS;
            if (installUpgrade(install)) { held.shrink(1); Golemancy.sound(this, "upgrade"); return net.minecraft.world.InteractionResult.CONSUME; }
            return net.minecraft.world.InteractionResult.PASS;
        }
        // core slotting: only into a golem without a core
        if (core() == -1 && Golemancy.coreId(held) >= 0) {
            if (!level().isClientSide) {
                entityData.set(CORE, (byte) Golemancy.coreId(held));
                // The jar core starts with an empty jar visual.
                if (core() == 6) essentia(null, 0); // jar slot starts empty
                // Event 7 sets action to 6 on clients, as act() does.
                held.shrink(1); Golemancy.sound(this, "upgrade"); level().broadcastEntityEvent(this, (byte) 7);
            }
            return net.minecraft.world.InteractionResult.sidedSuccess(level().isClientSide);
        }
        // open the menu for cores that have one, unless holding a wand
        if (core() >= 0 && core() != 3 && core() != 6 && core() != 7 && core() != 9 && core() != 11 && !(held.getItem() instanceof BasicWandItem)) {
            // The entity id is written to the menu buffer so the client can find this golem.
            if (!level().isClientSide) p.openMenu(this, b -> b.writeVarInt(getId()));
            return net.minecraft.world.InteractionResult.sidedSuccess(level().isClientSide);
        }
        return super.mobInteract(p, hand);
    }

    // ---- MenuProvider ----
    @Override
    public Component getDisplayName() {
        return hasCustomName() ? getCustomName()
                : Component.translatable("item.tc4modern.golem_" + material().id());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) { return new GolemMenu(id, inv, this); }

    // ---- behaviour ----
protected SoundEvent getAmbientSound() { return InfusionContent.MatrixEntity.sound("cameraclack"); }
    @Override
    protected SoundEvent getHurtSound(DamageSource s) { return getAmbientSound(); }
    @Override
    protected SoundEvent getDeathSound() { return getAmbientSound(); }

    @Override public boolean removeWhenFarAway(double d) { return false; }
    @Override public boolean canBeLeashed() { return false; }

    void dropCarried() {
        // Drops the stack and clears it, so it cannot drop a second time.
        if (!carried().isEmpty()) { spawnAtLocation(carried(), 0.5f); carried(ItemStack.EMPTY); }
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel l, DamageSource d, boolean recent) {
        // Drops the carried stack before the superclass adds its own loot.
        dropCarried();
        super.dropCustomDeathLoot(l, d, recent);
    }

    // ---- persistence ----

    /** "Golem" data blob: core, filters, markers, carried fluid/essentia, flags, upgrades and decorations. */
    CompoundTag itemData() {
        CompoundTag t = new CompoundTag();
        // With no core the key is omitted, and restoreData reads a missing key as -1.
        if (core() >= 0) t.putByte("core", core());
        ListTag list = new ListTag();
        for (int i = 0; i < filters.getContainerSize(); i++) {
            // Only non-empty filter slots are saved, each with its slot index.
            if (filters.getItem(i).isEmpty()) continue;
            CompoundTag n = new CompoundTag();
            n.putByte("Slot", (byte) i);
            n.put("item", filters.getItem(i).save(registryAccess()));
            list.add(n);
        }
        t.put("Inventory", list);
        t.put("markers", markers.copy());
        if (!fluidCarried.isEmpty()) t.put("FluidCarried", fluidCarried.saveOptional(registryAccess()));
        if (essentia != null && essentiaAmount > 0) {
            t.putString("essentia", essentia.getTag());
            t.putInt("essentiaAmount", essentiaAmount);
        }
        t.putInt("AttackFlags", entityData.get(ATTACK_FLAGS));
        t.putInt("UseFlags", entityData.get(USE_FLAGS));
        t.putBoolean("FillAny", fillAny);
        // A clone, so later color changes don't touch the saved tag.
        t.putByteArray("colors", colors.clone());
        t.putInt("Upgrades", entityData.get(UPGRADES));
        if (!decoration().isEmpty()) t.putString("deco", decoration());
        if (advanced()) t.putByte("advanced", (byte) 1);
        return t;
    }

    /** Golem item: Golem blob in custom data + name component. */
    ItemStack asItem() {
        // The placer item is chosen by material; the material itself is not part of itemData.
        ItemStack s = new ItemStack(Golemancy.placer(material()).get());
        Golemancy.tag(s, itemData());
        if (hasCustomName()) s.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, getCustomName());
        return s;
    }

    /** Restore golem state from a golem item. */
    void restoreItem(ItemStack s) { restoreData(NoteData.tag(s)); }

    /** Apply a "Golem" data blob. Position/owner untouched. */
    void restoreData(CompoundTag t) {
        entityData.set(DECORATION, t.getString("deco"));
        // Advanced is true whenever the key is present, whatever its value.
        entityData.set(ADVANCED, t.contains("advanced"));
        // Any byte from 0 to 11 is kept; anything else, or a missing key, becomes -1 (no core).
        entityData.set(CORE, t.contains("core") && ((t.getByte("core") >= 0 && t.getByte("core") <= 7) || t.getByte("core") == 9 || t.getByte("core") == 8 || t.getByte("core") == 10 || t.getByte("core") == 11) ? t.getByte("core") : (byte) -1);
        // Also refreshes FLUID_VISUAL; for core 6 the essentia call below replaces it with the
        // jar.
        fluidCarried(net.neoforged.neoforge.fluids.FluidStack.parseOptional(registryAccess(), t.getCompound("FluidCarried")));
        entityData.set(ATTACK_FLAGS, t.getInt("AttackFlags") & 0xf);
        entityData.set(USE_FLAGS, t.getInt("UseFlags") & 7);
        filters.clearContent();
        // Tag type 10 is compound; out-of-range slot numbers are skipped.
        for (Tag entry : t.getList("Inventory", 10)) {
            CompoundTag n = (CompoundTag) entry;
            int slot = n.getByte("Slot");
            if (slot >= 0 && slot < filters.getContainerSize()) filters.setItem(slot, ItemStack.parseOptional(registryAccess(), n.getCompound("item")));
        }
        fillAny = t.getBoolean("FillAny");
        // Colors are reset to -1 first: a shorter saved array leaves the rest at "any", and a
        // longer one is cut to 18.
        java.util.Arrays.fill(colors, (byte) -1);
        byte[] cb = t.getByteArray("colors");
        System.arraycopy(cb, 0, colors, 0, Math.min(cb.length, colors.length));
        // ADVANCED must already be set so the extra slot counts. Material and home must already be
        // loaded, because this re-derives stats and the restriction radius.
        restoreUpgrades(t.getInt("Upgrades"));
        // Only jar-core golems keep essentia; other cores clear the fields without touching the
        // visual.
        if (core() == 6) {
            essentia(Aspect.getAspect(t.getString("essentia")), t.getInt("essentiaAmount"));
        } else { essentia = null; essentiaAmount = 0; }
        markers = t.getList("markers", 10).copy();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag t) {
        super.addAdditionalSaveData(t);
        t.putByte("Material", (byte) material().ordinal());
        t.put("Golem", itemData());
        // Home is stored as a packed long, and the facing as its 3D data value.
        t.putLong("Home", home.asLong());
        t.putByte("HomeFacing", (byte) homeFace.get3DDataValue());
        if (owner != null) t.putUUID("Owner", owner);
        t.put("ItemCarried", carried().saveOptional(registryAccess()));
        if (!entityData.get(ADDON).isEmpty()) t.put("AddonData", entityData.get(ADDON).copy());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag t) {
        super.readAdditionalSaveData(t);
        // material() rewrites the max health, so the health loaded by the superclass is saved and
        // put back.
        float h = getHealth();
        material(GolemMaterial.byId(t.getByte("Material")), false);
        setHealth(h);
        home = BlockPos.of(t.getLong("Home"));
        homeFace = Direction.from3DDataValue(t.getByte("HomeFacing"));
        if (t.hasUUID("Owner")) owner = t.getUUID("Owner");
        // Runs after home is loaded, because restoreUpgrades restricts the golem to home.
        restoreData(t.getCompound("Golem"));
        carried(ItemStack.parseOptional(registryAccess(), t.getCompound("ItemCarried")));
        addonData(t.getCompound("AddonData"));
        restrictTo(home, (int) Math.ceil(range()));
    }

    @Override
    public void handleEntityEvent(byte e) {
        // Client side of act(): the server sets action itself and broadcasts event 7.
        if (e == 7) action = 6;
        else super.handleEntityEvent(e);
    }

    public void act() { action = 6; level().broadcastEntityEvent(this, (byte) 7); }

    // ---- basic gather task: walk to nearby items, pick them up, deliver to home inventory ----
    static final class Gather extends net.minecraft.world.entity.ai.goal.Goal {
        final StrawGolem g;
        ItemEntity target;
        /**
         * Ticks left to reach the current target before giving up; set to 200 when a target is
         * picked.
         */
        int retry;

        Gather(StrawGolem g) { this.g = g; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override
        public boolean canUse() { return g.core() == 2 && g.working();}
        @Override
        public boolean canContinueToUse() { return g.core() == 2 && g.working(); }

        @Override
        public void stop() { target = null; g.getNavigation().stop(); }

        @Override
        public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            // While carrying, the golem only delivers and never looks for new items.
            if (!g.carried().isEmpty()) {
                target = null;
                double d = g.distanceToSqr(g.home.getX() + 0.5, g.home.getY() + 0.5, g.home.getZ() + 0.5);
                // Walks until within √5 ≈ 2.2 blocks of home's centre, re-pathing every 5 ticks.
                if (d > 5) {
                    if (g.tickCount % 5 == 0) g.getNavigation().moveTo(g.home.getX() + 0.5, g.home.getY(), g.home.getZ() + 0.5, 1);
                    return;
                }
                g.getNavigation().stop();
                if (g.tickCount % GolemConfig.delay() != 0) return;
                // Inserts into the block behind home, on the side homeFace; with no item handler
                // there, it keeps carrying.
                var inv = g.level().getCapability(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, g.home.relative(g.homeFace.getOpposite()), g.homeFace);
                if (inv != null) {
                    ItemStack remaining = net.neoforged.neoforge.items.ItemHandlerHelper.insertItemStacked(inv, g.carried().copy(), false);
                    // A partial insert keeps the remainder; if nothing fits, it retries on the
                    // next delay tick.
                    if (remaining.getCount() != g.carried().getCount()) {
                        g.carried(remaining);
                        g.act();
                        GolemChests.interact(g.level(), g.home.relative(g.homeFace.getOpposite()));
                    }
                }
                return;
            }
            // Drops a target that despawned, was emptied, or no longer passes the filters.
            if (target != null && (!target.isAlive() || target.getItem().isEmpty() || !g.accepts(target.getItem()))) target = null;
            if (target == null && g.tickCount % GolemConfig.delay() == 0) {
                double best = Double.MAX_VALUE;
                // Candidates lie within range of home's centre, not of the golem, and have no
                // pickup delay; the one nearest the golem wins.
                for (ItemEntity e : g.level().getEntitiesOfClass(ItemEntity.class, new AABB(g.home).inflate(g.range()))) {
                    if (e.hasPickUpDelay() || !g.accepts(e.getItem()) || e.distanceToSqr(g.home.getX() + 0.5, g.home.getY() + 0.5, g.home.getZ() + 0.5) > g.range() * g.range()) continue;
                    double d = g.distanceToSqr(e);
                    if (d < best) { best = d; target = e; }
                }
                if (target != null) { retry = 200; g.getNavigation().moveTo(target, 1); }
            }
            if (target != null) {
                g.getLookControl().setLookAt(target, 30, 30);
                // Within √2 blocks, it takes up to min(carryLimit, max stack). Example: 64
                // cobblestone with a limit of 16 takes 16 and leaves 48 on the ground.
                if (g.distanceToSqr(target) <= 2) {
                    ItemStack s = target.getItem();
                    g.carried(s.split(Math.min(g.carryLimit(), s.getMaxStackSize())));
                    // split shrinks s in place, so the entity is removed when empty or else
                    // updated with the rest.
                    if (s.isEmpty()) target.discard(); else target.setItem(s);
                    g.playSound(net.minecraft.sounds.SoundEvents.ITEM_PICKUP, 0.2f, 2.0f);
                    g.act();
                    target = null;
                    g.getNavigation().stop();
                } else if (--retry <= 0) {
                    target = null;
                    g.getNavigation().stop();
                } else if (!g.getNavigation().isDone() || g.distanceToSqr(target) >= 4) {
                    if (g.tickCount % 10 == 0) g.getNavigation().moveTo(target, 1);
                } else {
                    g.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), 1);
                }
            } else if (g.distanceToSqr(g.home.getX() + 0.5, g.home.getY(), g.home.getZ() + 0.5) > 4 && g.tickCount % 20 == 0) {
                // With nothing to fetch, it walks back when more than 2 blocks from home, checking
                // every 20 ticks.
                g.getNavigation().moveTo(g.home.getX() + 0.5, g.home.getY(), g.home.getZ() + 0.5, 1);
            }
        }
    }
}
