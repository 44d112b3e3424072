/*
 * Turns some mobs into champions with one of thirteen traits and runs those traits through game
 * events. A synced attribute stores each mob's state: -2 until its first server join, -1 once
 * declined, otherwise an index into NAMES. The join handler rolls the chance and calls make, which
 * stores the index and adds permanent stat modifiers. The tick, damage and drops handlers then
 * read the index through type to heal, shield, retaliate, afflict victims and drop loot bags. The
 * nested Registration class creates the attribute and adds it to each entity type the modification
 * event lists.
 */
package dev.dalmetec.tc4modern;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.common.entities.monster.EntityTaintSpider;
import thaumcraft.common.lib.world.dim.Cell;

@EventBusSubscriber(modid = "tc4modern")
public final class Champions {
    /**
     * Index i is champion type i, for example 0 bold, 3 mighty, 5 warded, 7 undying, 11 vampiric;
     * translation keys are champion.mod.<name>.
     */
    public static final String[] NAMES = {"bold", "spine", "armor", "mighty", "grim", "warded", "warp", "undying", "fiery", "sickly", "venomous", "vampiric", "infested"};
    /**
     * Holds the per-mob champion state; Registration registers it with range -2 to 100.
     */
    public static final DeferredHolder<Attribute, Attribute> MOD = DeferredHolder.create(Registries.ATTRIBUTE, AlchemyContent.id("champion"));
    /**
     * Called on the client for each living champion every tick; the default does nothing.
     */
    public static Consumer<Mob> visual = m -> {};
    /**
     * Marks boss mobs: they skip the health, damage and name changes in make, get no loot bag, and
     * weigh 200 in whitelist.
     */
    public interface Boss {}

    /**
     * Returns -1 when the attribute is absent and the stored value otherwise, so both -2 (not yet
     * rolled) and -1 (declined) read as not a champion.
     */
    public static int type(LivingEntity mob) { return mob.getAttribute(MOD) == null ? -1 : (int)mob.getAttributeValue(MOD); }
    public static boolean boss(Mob m) { return m instanceof Boss; }

    // Modifier ids are champion_<name>, so applying one again replaces the previous modifier.
    static AttributeModifier modifier(String name, double amount, AttributeModifier.Operation operation) { return new AttributeModifier(AlchemyContent.id("champion_" + name), amount, operation); }
    /**
     * Does nothing when the mob lacks the attribute.
     */
    static void apply(Mob mob, Holder<Attribute> attribute, String name, double amount, AttributeModifier.Operation operation) { AttributeInstance value = mob.getAttribute(attribute); if (value != null) { AttributeModifier mod = modifier(name, amount, operation); value.removeModifier(mod.id()); value.addPermanentModifier(mod); } }

    /**
     * Precondition: the mob has the champion attribute, since its instance is fetched without a
     * null check.
     */
    public static void make(Mob mob, int type, boolean persist) {
        if (type < 0 || type >= NAMES.length) throw new IllegalArgumentException("Invalid champion " + type);
        // Creepers always become bold whatever was rolled, and the stored value and the name both
        // use the replaced type.
        if (mob instanceof Creeper) type = 0;
        mob.getAttribute(MOD).setBaseValue(type);
        if (!boss(mob)) {
            // Example: a non-boss with 20 base health ends at 50 max health, and the 2.0 total
            // multiplier triples final attack damage, so 3 becomes 9.
            apply(mob, Attributes.MAX_HEALTH, "health", 30.0, AttributeModifier.Operation.ADD_VALUE);
            apply(mob, Attributes.ATTACK_DAMAGE, "damage", 2.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            // Heals 25 so most of the new maximum is filled straight away.
            mob.heal(25.0F);
            mob.setCustomName(Component.translatable("champion.mod." + NAMES[type]).append(" ").append(mob.getName()));
        }
        if (mob instanceof ThaumcraftBoss boss) boss.generateName();
        if (persist) mob.setPersistenceRequired();
        switch (type) {
            case 0 -> apply(mob, Attributes.MOVEMENT_SPEED, "bold", 0.3, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
            // Total multipliers stack by product, each giving 1 plus its amount: a non-boss mighty
            // champion deals 3 × 4 = 12 times its base attack damage, a boss 4 times.
            case 3 -> apply(mob, Attributes.ATTACK_DAMAGE, "mighty", 3.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            // The cap is half the base max health and ignores the +30 modifier: base 20 gives a
            // 10-point absorption limit, filled at once and later refilled by tick.
            case 5 -> { int bh = (int)mob.getAttributeBaseValue(Attributes.MAX_HEALTH) / 2; apply(mob, Attributes.MAX_ABSORPTION, "warded", bh, AttributeModifier.Operation.ADD_VALUE); mob.setAbsorptionAmount(mob.getAbsorptionAmount() + bh); }
        }
    }

    /**
     * Returns an eligibility weight: -1 means never, 0 and 1 add no bonus, and each point above 1
     * lowers the roll by one, so 3 gives -2 and 200 gives -199.
     */
    static int whitelist(Mob m) {
        if (boss(m)) return 200;
        if (m instanceof InhabitedZombie) return 3;
        if (m instanceof Taintacle t && !t.small()) return 2;
        if (m instanceof Wisp || m instanceof Witch || m instanceof CultistEntity || m instanceof PechEntity) return 1;
        return m instanceof Zombie || m instanceof Spider || m instanceof Blaze || m instanceof EnderMan || m instanceof AbstractSkeleton || m instanceof EldritchCrab ? 0 : -1;
    }

    /**
     * Lower is better; join accepts a result of 0 or less. Easy or disabled adds 2. When enabled,
     * hard subtracts 2, spooky 2 and a dangerous cell 10, and weight applies to every mob; when
     * disabled, spooky costs only 1, dangerous 3, and weight applies to bosses alone. Outer lands
     * always subtracts 3. Example: enabled, hard, spooky, roll 4 gives 4 - 2 - 2 = 0, a champion.
     * A boss's 199 penalty outweighs any roll.
     */
    static int chance(int roll, Difficulty difficulty, boolean enabled, boolean outer, boolean spooky, boolean dangerous, int weight, boolean boss) { int chance = roll; if (difficulty == Difficulty.EASY || !enabled) chance += 2; if (difficulty == Difficulty.HARD) chance -= enabled ? 2 : 0; if (outer) chance -= 3; if (spooky) chance -= enabled ? 2 : 1; if (dangerous) chance -= enabled ? 10 : 3; if (enabled || boss) chance -= Math.max(0, weight - 1); return chance; }
    /**
     * Finds the maze cell by chunk coordinates (block coordinates shifted right by 4); a missing
     * cell counts as not dangerous.
     */
    static boolean dangerous(ServerLevel level, BlockPos pos) { if (!level.dimension().location().equals(AlchemyContent.id("outer_lands"))) return false; Cell cell = OuterMazeData.get(level).cell(pos.getX() >> 4, pos.getZ() >> 4); return cell != null && (cell.feature == 6 || cell.feature == 8); }

    @SubscribeEvent
    static void join(EntityJoinLevelEvent e) {
        // Runs once per mob: -2 means undecided, and every path below stores -1 or a type, so a
        // mob that joins again is not rerolled.
        if (!(e.getLevel() instanceof ServerLevel level) || !(e.getEntity() instanceof Mob mob) || mob.getAttribute(MOD) == null || mob.getAttributeValue(MOD) >= -1) return;
        int weight = whitelist(mob);
        boolean outer = level.dimension().location().equals(AlchemyContent.id("outer_lands"));
        Holder<Biome> biome = level.getBiome(mob.blockPosition());
        // Nether, End, biomes tagged c:is_spooky and the eerie biome all count as spooky.
        boolean spooky = level.dimension() == Level.NETHER || level.dimension() == Level.END || biome.is(TagKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("c", "is_spooky"))) || biome.is(AlchemyContent.id("eerie"));
        int roll = chance(level.random.nextInt(100), level.getDifficulty(), SpawnConfig.champions(), outer, spooky, dangerous(level, mob.blockPosition()), weight, boss(mob));
        // Mobs under 10 base max health are declined even when the roll succeeds; the type is
        // drawn uniformly from all thirteen names.
        if (weight >= 0 && roll <= 0 && mob.getAttributeBaseValue(Attributes.MAX_HEALTH) >= 10) make(mob, level.random.nextInt(NAMES.length), false);
        else mob.getAttribute(MOD).setBaseValue(-1);
    }

    @SubscribeEvent
    static void tick(EntityTickEvent.Post e) {
        if (!(e.getEntity() instanceof Mob mob) || !mob.isAlive()) return;
        int type = type(mob);
        if (type < 0) return;
        // The attribute is synced, so the client also sees the type but only drives the visual
        // hook; healing and shields run on the server.
        if (mob.level().isClientSide) { visual.accept(mob); return; }
        // Undying heals 1 health every 20 ticks.
        if (type == 7 && mob.tickCount % 20 == 0) mob.heal(1);
        // Warded regains 1 absorption every 25 ticks outside post-hit invulnerability, stopping at
        // half the base max health as in make.
        if (type == 5 && mob.invulnerableTime <= 0 && mob.tickCount % 25 == 0 && mob.getAbsorptionAmount() < (int)mob.getAttributeBaseValue(Attributes.MAX_HEALTH) / 2) mob.setAbsorptionAmount(mob.getAbsorptionAmount() + 1);
    }

    @SubscribeEvent
    static void damage(LivingIncomingDamageEvent e) {
        if (e.getEntity().level().isClientSide) return;
        // amount is a local copy; branches below may lower it and it is written back at the end.
        LivingEntity victim = e.getEntity(); DamageSource source = e.getSource(); float amount = e.getAmount(); int type = type(victim);
        if (victim instanceof Mob mob && type >= 0) {
            // While absorption remains, warded only shows the shield impact and sound; amount is
            // left unchanged here.
            if (type == 5 && mob.getAbsorptionAmount() > 0) shield(mob, source);
            else if (source.getDirectEntity() instanceof LivingEntity attacker) switch (type) {
                // Thorns damage is excluded so two spine champions cannot reflect back and forth
                // endlessly; each reflection deals 1 to 3.
                case 1 -> { if (!source.is(DamageTypes.THORNS)) { attacker.hurt(mob.damageSources().thorns(mob), 1 + mob.getRandom().nextInt(3)); attacker.playSound(SoundEvents.THORNS_HIT, 0.5F, 1); } }
                // Keeps 19/25 of the damage, a 24% cut: 10 incoming becomes 7.6.
                case 2 -> { if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) amount = amount * 19 / 25; }
                // 40% chance per hit to spawn a taint spider at the champion's mid height with a
                // random yaw.
                case 12 -> { if (mob.getRandom().nextFloat() < 0.4F) { EntityTaintSpider spider = TC4Modern.TAINT_SPIDER.get().create(mob.level()); spider.moveTo(mob.getX(), mob.getY() + mob.getBbHeight() / 2, mob.getZ(), mob.getRandom().nextFloat() * 360, 0); mob.level().addFreshEntity(spider); mob.playSound(FociContent.sound("gore"), 0.5F, 1); } }
            }
        }
        // Also runs when the victim is no champion, and uses the amount after armor reduction; the
        // direct entity must be a Mob, so a champion's projectiles carry no trait.
        if (amount > 0 && source.getDirectEntity() instanceof Mob attacker) switch (type(attacker)) {
            // Durations are in ticks: wither lasts 10 seconds, hunger below 25 and poison 5.
            case 4 -> { if (attacker.getRandom().nextFloat() < 0.4F) victim.addEffect(new MobEffectInstance(MobEffects.WITHER, 200)); }
            // Only players gain warp: a 33% chance to add 1 to 3 temporary points.
            case 6 -> { if (attacker.getRandom().nextFloat() < 0.33F && victim instanceof Player p) PlayerWarp.add(p, WarpState.Kind.TEMPORARY, 1 + attacker.getRandom().nextInt(3)); }
            case 8 -> { if (attacker.getRandom().nextFloat() < 0.4F) victim.igniteForSeconds(4); }
            case 9 -> { if (attacker.getRandom().nextFloat() < 0.4F) victim.addEffect(new MobEffectInstance(MobEffects.HUNGER, 500)); }
            case 10 -> { if (attacker.getRandom().nextFloat() < 0.4F) victim.addEffect(new MobEffectInstance(MobEffects.POISON, 100)); }
            // Heals on every hit, at least 2: a 10 damage hit heals 5, a 3 damage hit heals 2.
            case 11 -> attacker.heal(Math.max(2.0F, amount / 2.0F));
        }
        e.setAmount(amount);
    }

    // Sends the runic shield impact to nearby players; target -2 marks fall damage, -3 falling blocks.
    static void shield(Mob mob, DamageSource source) { int target = source.getEntity() == null ? -1 : source.getEntity().getId(); if (source.is(DamageTypes.FALL)) target = -2; if (source.is(DamageTypes.FALLING_ANVIL) || source.is(DamageTypes.FALLING_BLOCK)) target = -3; PacketDistributor.sendToPlayersNear((ServerLevel)mob.level(), null, mob.getX(), mob.getY(), mob.getZ(), 32, new RunicRingShield.Impact(mob.getId(), target)); mob.playSound(FociContent.sound("runicshieldeffect"), 0.66F, 1.1F + mob.getRandom().nextFloat() * 0.1F); }

    /**
     * Reads the Looting level from the killer's equipment; 0 when the killer is absent or not
     * living.
     */
    static int looting(Mob mob, DamageSource source) { return source.getEntity() instanceof LivingEntity killer ? EnchantmentHelper.getEnchantmentLevel(mob.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.LOOTING), killer) : 0; }

    @SubscribeEvent
    static void drops(LivingDropsEvent e) {
        // Bosses, non-champions and kills not counted as recently hit drop nothing extra.
        if (!(e.getEntity() instanceof Mob mob) || mob.level().isClientSide || boss(mob) || type(mob) < 0 || !e.isRecentlyHit()) return;
        if (e.getSource().getEntity() instanceof FakePlayer) return;
        // Grants 5 to 7 experience beyond normal drops.
        ExperienceOrb.award((ServerLevel)mob.level(), mob.position(), 5 + mob.getRandom().nextInt(3));
        // Loot bag rarity rises with the killer's Looting level, capped at 2.
        int rarity = Math.min(2, (mob.getRandom().nextInt(9) + looting(mob, e.getSource()) + 4) / 5);
        // With no Looting the sums 4 to 12 give rarity 0 on 1 of 9 rolls, 1 on 5 and 2 on 3; with
        // Looting 3 rarity 0 cannot occur and 2 comes up on 6 of 9 rolls.
        e.getDrops().add(new ItemEntity(mob.level(), mob.getX(), mob.getEyeY(), mob.getZ(), new ItemStack(LootBags.ITEMS.get(rarity).get())));
    }

    @EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        /**
         * Default -2 makes new mobs start undecided; syncing lets the client tick handler read the
         * type.
         */
        @SubscribeEvent
        static void register(RegisterEvent e) { e.register(Registries.ATTRIBUTE, h -> h.register(MOD.getId(), new RangedAttribute("attribute.tc4modern.champion", -2, -2, 100).setSyncable(true))); }
        /**
         * Adds the attribute to each type the event offers, which type, make and join rely on.
         */
        @SubscribeEvent static void attributes(EntityAttributeModificationEvent e) { for (EntityType<? extends LivingEntity> type : e.getTypes()) e.add(type, MOD); }
    }
}
