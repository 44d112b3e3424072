/*
 * Runic charge from worn armor and the first four bauble slots forms a damage shield kept in each
 * player's persistent data. On the server, the player tick recomputes capacity, waits out a break
 * delay, and buys one charge point at a time with air and earth vis from a wand in the inventory.
 * The incoming-damage handler subtracts charge from damage and fires upgrade effects when the
 * shield drops to zero. Both paths push a Charge packet to the owner when values change, and hits
 * also send an Impact packet to nearby players. The client keeps the last Charge and draws it as
 * icons above the hotbar.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

@EventBusSubscriber(modid = "tc4modern")
public final class RunicRingShield {
    /**
     * One static flag shared by all players. Login and the refill upgrade set it, and the next
     * player tick that recomputes info() clears it, so other players fall back to the 40-tick
     * refresh.
     */
    static boolean dirty = true;
    /**
     * Five values per player: index 0 is the next allowed recharge as a wall-clock millisecond
     * timestamp, index 1 is the remaining recharge delay in ticks, and indices 2 to 4 are
     * millisecond cooldown ends matching the upgrade indices of info().
     */
    static final Map<UUID, long[]> clocks = new HashMap<>();

    /**
     * Each login starts with an empty shield and fresh timers, and the client is told 0/0 so its
     * bar stays hidden until tick() sends real values.
     */
    @SubscribeEvent
    static void login(PlayerEvent.PlayerLoggedInEvent event) {
        Player p = event.getEntity();
        p.getPersistentData().remove("TC4RunicInfo");
        p.getPersistentData().putInt("TC4RunicCharge", 0);
        p.getPersistentData().putInt("TC4RunicMax", 0);
        clocks.remove(p.getUUID()); dirty = true; send(p, 0, 0);
    }

    @SubscribeEvent
    static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clocks.remove(event.getEntity().getUUID()); }

    // Index 0 holds the total charge; the other indices count equipped upgrades of each kind.
    static int[] info(Player p) {
        // Armor pieces add charge only. Upgrades are counted from bauble slots 0 to 3 alone, and
        // an upgrade value must lie between 1 and 4 to fit the array.
        int[] out = new int[5];
        for (ItemStack stack : p.getArmorSlots()) out[0] += RunicAccessories.charge(stack);
        for (int i = 0; i < 4; i++) {
            ItemStack stack = BaublesInventory.of(p).getItem(i);
            out[0] += RunicAccessories.charge(stack);
            if (stack.getItem() instanceof RunicAccessories.RunicItem r && r.kind.upgrade > 0) out[r.kind.upgrade]++;
        }
        return out;
    }

    /**
     * Fake players are skipped, so only real server players receive packets.
     */
    static void send(Player p, int charge, int max) {
        if (p instanceof ServerPlayer server && !(server instanceof FakePlayer))
            PacketDistributor.sendToPlayer(server, new Charge(charge, max));
    }

    @SubscribeEvent
    static void tick(PlayerTickEvent.Post event) {
        Player p = event.getEntity();
        if (p.level().isClientSide) return;
        CompoundTag tag = p.getPersistentData();
        int[] values;
        // The bauble scan runs when the shared flag is set, every 40 ticks of the player's age, or
        // when no cached array exists. Otherwise the stored array is reused, so gear changes can
        // take up to 40 ticks to show.
        if (dirty || p.tickCount % 40 == 0 || !tag.contains("TC4RunicInfo")) {
            values = info(p); tag.putIntArray("TC4RunicInfo", values); dirty = false;
        } else values = tag.getIntArray("TC4RunicInfo");
        // Stored charge is clamped to the current capacity, so removing gear lowers the shield at
        // once.
        int max = values[0], old = tag.getInt("TC4RunicMax"), charge = Math.min(max, tag.getInt("TC4RunicCharge"));
        long[] clock = clocks.computeIfAbsent(p.getUUID(), id -> new long[5]);
        long time = System.currentTimeMillis();
        // While the break delay set by damage() counts down, one per tick, no recharge happens.
        if (clock[1] > 0) clock[1]--;
        else if (charge < max && clock[0] < time) {
            AspectList cost = new AspectList().add(Aspect.AIR, RunicConfig.cost()).add(Aspect.EARTH, RunicConfig.cost());
            // Slots 35 down to 0 cover the main inventory, then the hotbar. Only the first wand
            // that pays the full cost is used, and each success adds exactly one point.
            for (int slot = 35; slot >= 0; slot--) {
                ItemStack wand = p.getInventory().getItem(slot);
                if (WandData.isWand(wand) && FociContent.consumeAllVis(wand, p, cost, true)) {
                    // The next recharge is a wall-clock deadline. Each index-1 upgrade takes 500
                    // ms off RunicConfig.speed(), so two upgrades mean 1000 ms less.
                    charge++; clock[0] = time + RunicConfig.speed() - values[1] * 500; break;
                }
            }
        }
        // The comparison reads the stored value before it is overwritten, so a packet goes out
        // only when charge or capacity actually moved.
        boolean changed = charge != tag.getInt("TC4RunicCharge") || max != old;
        tag.putInt("TC4RunicMax", max); tag.putInt("TC4RunicCharge", charge);
        if (changed) send(p, charge, max);
    }

    /**
     * Low priority lets higher-priority handlers change the amount first, so the shield works on
     * the final figure.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    static void damage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof Player p) || p.level().isClientSide) return;
        DamageSource source = event.getSource();
        // These damage types pass straight through and leave the charge untouched.
        if (source.is(DamageTypes.DROWN) || source.is(DamageTypes.STARVE) || source.is(DamageTypes.WITHER) || source.is(DamageTypes.FELL_OUT_OF_WORLD)) return;
        CompoundTag tag = p.getPersistentData();
        int charge = tag.getInt("TC4RunicCharge"); float damage = event.getAmount();
        if (charge <= 0 || damage <= 0.0F) return;
        // The leftover is truncated to an int. Charge 10 against 3.5 damage leaves 6, and the hit
        // is fully absorbed. Charge 4 against 6 leaves 0, and 2 damage gets through. Charge 5
        // against 4.5 also leaves 0 and counts as a break.
        int remaining = (int) (charge > damage ? charge - damage : 0);
        event.setAmount(Math.max(0.0F, damage - charge));
        int[] values = info(p); long[] clock = clocks.computeIfAbsent(p.getUUID(), id -> new long[5]); long time = System.currentTimeMillis();
        // Upgrade effects fire only when this hit empties the shield. Each has its own wall-clock
        // cooldown in clock[2] to clock[4].
        if (remaining == 0) {
            // Index-2 upgrades cause an explosion at the player's middle with power 1.5 plus 0.5
            // per upgrade (two give 2.5). It does no block damage and has a 20 s cooldown.
            if (values[2] > 0 && clock[2] < time) { clock[2] = time + 20000L; p.level().explode(p, p.getX(), p.getY() + p.getBbHeight() / 2.0F, p.getZ(), 1.5F + values[2] * 0.5F, false, Level.ExplosionInteraction.NONE); }
            // Index-3 upgrades grant 240 ticks of regeneration with amplifier equal to the upgrade
            // count, on a 20 s cooldown.
            if (values[3] > 0 && clock[3] < time) { clock[3] = time + 20000L; p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 240, values[3])); p.level().playSound(null, p.blockPosition(), InfusionContent.MatrixEntity.sound("runicshieldeffect"), SoundSource.PLAYERS, 1, 1); }
            // Index-4 upgrades refill 8 charge per upgrade, capped at capacity: three upgrades
            // with capacity 20 give 20. This has a 60 s cooldown.
            if (values[4] > 0 && clock[4] < time) { clock[4] = time + 60000L; remaining = Math.min(values[0], 8 * values[4]); dirty = true; p.level().playSound(null, p.blockPosition(), InfusionContent.MatrixEntity.sound("runicshieldcharge"), SoundSource.PLAYERS, 1, 1); }
            // Only when no refill happened does the delay start, holding off tick() recharge for
            // that many ticks.
            if (remaining <= 0) clock[1] = RunicConfig.delay();
        }
        tag.putInt("TC4RunicCharge", remaining);
        if (p.level() instanceof ServerLevel level) {
            // Target code for the client: the direct attacker's entity id, -1 when there is none,
            // -2 for falls and -3 for falling anvils or blocks. Later checks override earlier
            // ones.
            int target = source.getDirectEntity() != null ? source.getDirectEntity().getId() : -1;
            if (source.is(DamageTypes.FALL)) target = -2;
            if (source.is(DamageTypes.FALLING_ANVIL) || source.is(DamageTypes.FALLING_BLOCK)) target = -3;
            // Sent to everyone within 64 blocks, the damaged player included.
            PacketDistributor.sendToPlayersNear(level, null, p.getX(), p.getY(), p.getZ(), 64.0, new Impact(p.getId(), target));
        }
        send(p, remaining, values[0]);
    }

    @SubscribeEvent
    static void tooltip(ItemTooltipEvent event) {
        // Any stack with runic charge gets a gold "+N" tooltip line.
        int charge = RunicAccessories.charge(event.getItemStack());
        if (charge > 0) event.getToolTip().add(Component.translatable("item.runic.charge").append(" +" + charge).withStyle(ChatFormatting.GOLD));
    }

    /**
     * Carries the damaged player's entity id and the target code built in damage(). Both ints are
     * written in declaration order.
     */
    public record Impact(int source, int target) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Impact> TYPE = new CustomPacketPayload.Type<>(AlchemyContent.id("runic_impact"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Impact> CODEC = StreamCodec.composite(
                ByteBufCodecs.INT, Impact::source, ByteBufCodecs.INT, Impact::target, Impact::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Charge(int current, int max) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Charge> TYPE = new CustomPacketPayload.Type<>(AlchemyContent.id("runic_charge"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Charge> CODEC = StreamCodec.composite(
                ByteBufCodecs.INT, Charge::current, ByteBufCodecs.INT, Charge::max, Charge::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
    public static final class Network {
        @SubscribeEvent
        static void payload(RegisterPayloadHandlersEvent event) {
            // Both payloads flow server to client, and each handler passes its work to the main
            // thread through enqueueWork. Impact goes to RunicShieldClient and Charge to Client
            // below.
            event.registrar("tc4-basics-1").playToClient(Impact.TYPE, Impact.CODEC, (Impact packet, IPayloadContext context) -> context.enqueueWork(() -> RunicShieldClient.receive(packet)));
            event.registrar("tc4-basics-1").playToClient(Charge.TYPE, Charge.CODEC, (Charge packet, IPayloadContext context) -> context.enqueueWork(() -> Client.receive(packet)));
        }
    }

    @EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
    public static final class Client {
        /**
         * These are the last values received, reset to zero on leaving a world so no bar carries
         * over.
         */
        private static int charge, max;
        static void receive(Charge packet) { charge = packet.current; max = packet.max; }

        @SubscribeEvent
        static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) { charge = 0; max = 0; }

        @SubscribeEvent
        static void render(RenderGuiEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            // The bar is hidden when the HUD is off, when the game mode cannot hurt the player, or
            // with no charge. The max check also guards the division below.
            if (mc.player == null || mc.options.hideGui || mc.gameMode == null || !mc.gameMode.canHurtPlayer() || max <= 0 || charge <= 0) return;
            GuiGraphics gui = event.getGuiGraphics();
            // Pending batched draws are flushed before the state change. Depth is turned off so
            // the icons draw over what is already on screen.
            gui.flush(); RenderSystem.disableDepthTest(); RenderSystem.depthMask(false); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
            // Left edge of the 182-pixel hotbar, 39 pixels above the screen bottom.
            int x = gui.guiWidth() / 2 - 91, y = gui.guiHeight() - 39;
            ResourceLocation texture = AlchemyContent.id("textures/misc/particles.png");
            // The icon count is the charge fraction times ten, rounded up: charge 3 of 8 gives
            // 3.75, so four icons at 8-pixel steps.
            for (int i = 0; i < (float) charge / max * 10.0F; i++) {
                gui.blit(texture, x + i * 8, y, 160, 16, 9, 9);
                // Orange tint whose alpha swings between 0.2 and 1.0 with the tick count, offset
                // per icon so they pulse out of step. The overlay frame is drawn at half size.
                RenderSystem.setShaderColor(1.0F, 0.75F, 0.24F, (float) Math.sin(mc.player.tickCount / 4.0F + i) * 0.4F + 0.6F);
                gui.pose().pushPose(); gui.pose().translate(x + i * 8, y, 0.0F); gui.pose().scale(0.5F, 0.5F, 1.0F); gui.blit(texture, 0, 0, i * 16, 96, 16, 16); gui.pose().popPose();
                RenderSystem.setShaderColor(1, 1, 1, 1);
            }
            // Restores the blend and depth state changed above.
            RenderSystem.disableBlend(); RenderSystem.depthMask(true); RenderSystem.enableDepthTest();
        }
    }
}
