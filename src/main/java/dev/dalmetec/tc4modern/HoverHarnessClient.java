/*
 * Gives the hover harness its client side: the H key toggle, the armor model drawn on anyone
 * wearing the harness, and the screen for its menu. Each key press in tick is checked against the
 * worn chest item and the fuel in its jar. If the press passes, receive applies the new state to
 * the local player and a Toggle packet reports it to the server. Registration hooks up the key,
 * the screen and an item extension that hands out one shared Model. That Model's entity and stack
 * fields are rewritten just before each render, and the two WeakHashMaps keep per-player sound and
 * bolt timers.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class HoverHarnessClient {
    /**
     * Running tallies raised by Model.renderToBuffer, ring and bolt spawning. Nothing here reads
     * or resets them.
     */
    static int modelsRendered;
    static int ringsRendered;
    static int boltsSpawned;

    /**
     * Defaults to H in the misc category. It has no effect until Registration.keys registers it.
     */
    static final KeyMapping KEY = new KeyMapping("key.tc4modern.hover_harness", InputConstants.Type.KEYSYM,
            InputConstants.KEY_H, "key.categories.misc");
    /**
     * Maps each player to the wall-clock millisecond before which hum stays silent. Weak keys let
     * entries go once a Player object is no longer referenced.
     */
    static final Map<Player, Long> HUM = new WeakHashMap<>();
    /**
     * Maps each player to the wall-clock millisecond before which no new bolt is tried in
     * Model.renderToBuffer.
     */
    static final Map<Player, Long> SHOCK = new WeakHashMap<>();

    /**
     * Plays the faint jacobs sound at most once per 1200 ms per player, at a pitch between 1.0 and
     * 1.05. A player with no entry reads 0, so their first call always plays.
     */
    static void hum(Player p) {
        long time = System.currentTimeMillis();
        if (HUM.getOrDefault(p, 0L) < time) {
            HUM.put(p, time + 1200L);
            p.level().playLocalSound(p.getX(), p.getY(), p.getZ(), InfusionContent.MatrixEntity.sound("jacobs"),
                    SoundSource.PLAYERS, 0.05F, 1F + p.getRandom().nextFloat() * 0.05F, false);
        }
    }

    /**
     * Mirrors a hover state onto the local player. It writes the shared STATES map and the
     * persistent "TC4Hover" flag, and with no player it does nothing.
     */
    static void receive(boolean enabled) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return;
        boolean previous = HoverHarness.active(p);
        HoverHarness.STATES.put(p, enabled);
        p.getPersistentData().putBoolean("TC4Hover", enabled);
        // Creative players keep their own flight flag. For everyone else, flight follows the
        // harness state.
        if (!p.getAbilities().instabuild) p.getAbilities().flying = enabled;
        // previous is read before the map is overwritten, so a repeated state changes nothing
        // audible. Only a real switch plays hhon or hhoff.
        if (previous != enabled) p.level().playLocalSound(p.getX(), p.getY(), p.getZ(),
                InfusionContent.MatrixEntity.sound(enabled ? "hhon" : "hhoff"), SoundSource.PLAYERS, 0.33F, 1.0F,
                false);
    }

    /**
     * Drains every queued press each tick, so several presses in one tick flip the state several
     * times.
     */
    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        while (KEY.consumeClick()) {
            // Presses count only in game with no screen open, and only while the chest slot holds
            // the harness. Other presses are consumed and dropped.
            if (mc.player != null && mc.screen == null &&
                    HoverHarness.chest(mc.player).is(HoverHarness.harness())) {
                boolean enabled = !HoverHarness.active(mc.player);
                // Turning on needs fuel above 0 in the harness jar, and a press that fails this is
                // skipped. Turning off is never blocked.
                if (enabled && HoverHarness.fuel(HoverHarness.jar(
                        HoverHarness.chest(mc.player), mc.player.registryAccess())) <= 0) continue;
                // The local state changes first so flight and sound respond at once. The server
                // hears of it through the packet after.
                receive(enabled);
                PacketDistributor.sendToServer(new HoverHarness.Toggle(enabled));
            }
        }
    }

    /**
     * Listens on the mod bus, where registration events fire, unlike the outer class's default bus
     * that carries ClientTickEvent.
     */
    @EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    static final class Registration {
        @SubscribeEvent static void keys(RegisterKeyMappingsEvent e) { e.register(KEY); }
        @SubscribeEvent
        static void menus(RegisterMenuScreensEvent e) {
            e.register(HoverHarness.MENU.get(),
                    (menu, inventory, title) -> new Screen(menu, inventory, title));
        }
        @SubscribeEvent
        static void extension(RegisterClientExtensionsEvent e) {
            e.registerItem(new IClientItemExtensions() {
                // A single lazily built Model serves every entity wearing the harness. Each call
                // overwrites entity and stack, so they describe whoever is being rendered right
                // now.
                Model model;
                @Override
                public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                                                              EquipmentSlot slot,
                                                              HumanoidModel<?> original) {
                    if (model == null) model = new Model();
                    model.entity = entity;
                    model.stack = stack;
                    return model;
                }
            }, HoverHarness.harness());
        }
    }

    static final class Screen extends AbstractContainerScreen<HoverHarness.Menu> {
        Screen(HoverHarness.Menu menu, Inventory inventory, Component title) {
            super(menu, inventory, title);
            // 176 by 166 is the part of the 256 by 256 texture drawn as the background.
            imageWidth = 176;
            imageHeight = 166;
        }

        @Override
        protected void renderBg(GuiGraphics gui, float partial, int x, int y) {
            gui.blit(AlchemyContent.id("textures/gui/guihoverharness.png"), leftPos, topPos,
                    0, 0, imageWidth, imageHeight, 256, 256);
            // When the menu comes from the main hand, a 16 by 16 marker taken from u=240 covers
            // the hotbar slot in use. Slots are 18 pixels apart, so held=3 puts it at leftPos+62,
            // topPos+142.
            if (!menu.offhand) gui.blit(AlchemyContent.id("textures/gui/guihoverharness.png"),
                    leftPos + 8 + menu.held * 18, topPos + 142, 240, 0, 16, 16, 256, 256);
        }

        /**
         * Left empty, so neither the title nor the inventory label is drawn over the background.
         */
        @Override protected void renderLabels(GuiGraphics gui, int x, int y) {}

        @Override
        public void render(GuiGraphics gui, int x, int y, float partial) {
            super.render(gui, x, y, partial);
            renderTooltip(gui, x, y);
        }
    }

    static final class Model extends HumanoidModel<LivingEntity> {
        /**
         * Mesh drawn on the wearer's back, read once from the bundled .obj file.
         */
        static final ObjParts BACK = new ObjParts(AlchemyContent.id("textures/models/hoverharness.obj"));
        LivingEntity entity;
        ItemStack stack = ItemStack.EMPTY;

        /**
         * Builds a humanoid part tree in which only the body has a cube. The other parts exist
         * with no geometry, so HumanoidModel can still find them.
         */
        static ModelPart root() {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.getRoot();
            for (String part : List.of("head", "hat", "right_arm", "left_arm", "right_leg", "left_leg"))
                root.addOrReplaceChild(part, CubeListBuilder.create(), PartPose.ZERO);
            // This is the standard 8x12x4 torso box inflated by 0.6, on a 64 by 32 texture.
            root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16)
                            .addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(0.6F)),
                    PartPose.ZERO);
            return LayerDefinition.create(mesh, 64, 32).bakeRoot();
        }

        Model() { super(root()); }

        /**
         * Draws in three stages: the torso plate, then the back mesh, then, while hovering, the
         * rings and bolts. Each stage wraps its transforms in a push/pop pair so the caller's pose
         * comes back unchanged.
         */
        @Override
        public void renderToBuffer(PoseStack poses, VertexConsumer vertices, int light, int overlay,
                                   int color) {
            modelsRendered++;
            super.renderToBuffer(poses, vertices, light, overlay, color);
            MultiBufferSource.BufferSource buffers =
                    Minecraft.getInstance().renderBuffers().bufferSource();

            poses.pushPose();
            // The mesh is scaled to a tenth and turned -90 degrees about X. Sneaking tilts it
            // further so it follows the leaning body.
            poses.scale(0.1F, 0.1F, 0.1F);
            poses.mulPose(Axis.XN.rotationDegrees(90));
            if (entity != null && entity.isShiftKeyDown())
                poses.mulPose(Axis.XP.rotationDegrees(28.64789F));
            poses.translate(0.0, 0.33, -3.7);
            RenderType type = RenderType.entityCutoutNoCull(
                    AlchemyContent.id("textures/models/hoverharness2.png"));
            // Drawn at full brightness, so world light has no effect on the back mesh.
            BACK.renderAll(type, poses, buffers, LightTexture.FULL_BRIGHT, overlay, color);
            poses.popPose();

            // Rings and bolts appear only while the stack's "hover" tag byte is exactly 1, and
            // never when no entity was set.
            if (entity == null || NoteData.tag(stack).getByte("hover") != 1) return;
            poses.pushPose();
            if (entity.isShiftKeyDown()) {
                poses.mulPose(Axis.XP.rotationDegrees(28.64789F));
                poses.translate(0.0, 0.075, -0.05);
            }
            poses.translate(0.0, 0.2, 0.55);
            // The first ring is 2.5 units wide and white. The second is turned 180 degrees about Y
            // so it faces the other way, pushed 0.03 along the new Z, and is 1.5 wide with green
            // at 0.5.
            ring(poses, buffers, 2.5F, 1.0F);
            poses.mulPose(Axis.YP.rotationDegrees(180.0F));
            poses.translate(0.0, 0.0, 0.03);
            ring(poses, buffers, 1.5F, 0.5F);
            poses.popPose();

            if (entity instanceof Player p) {
                long time = System.currentTimeMillis();
                // Bolts are tried during rendering, at most once every 50 to 99 ms per player,
                // since nextInt(50) adds 0 to 49.
                if (SHOCK.getOrDefault(p, 0L) < time) {
                    SHOCK.put(p, time + 50 + p.getRandom().nextInt(50));
                    double mod = p.isShiftKeyDown() ? 0.075 : 0;
                    // Yaw runs from yBodyRot-269 to yBodyRot-90 and pitch from -80 to 79. That
                    // aims the ray at a random point in a wide fan.
                    float yaw = p.yBodyRot - 90 - p.getRandom().nextInt(180);
                    float pitch = -80 + p.getRandom().nextInt(160);
                    Vec3 direction = Vec3.directionFromRotation(pitch, yaw);
                    // The ray starts 0.45 below the player's feet position, 0.075 lower when
                    // sneaking, and reaches 6 blocks. Fluids are ignored, and the player is the
                    // clip context's entity.
                    Vec3 start = new Vec3(p.getX(), p.getY() - 0.45 - mod, p.getZ());
                    BlockHitResult hit = p.level().clip(new ClipContext(start, start.add(direction.scale(6)),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                    // Only a block hit spawns a bolt, so a ray into open air wastes this cooldown
                    // slot.
                    if (hit.getType() == HitResult.Type.BLOCK) {
                        // The bolt starts 0.5 away from the player's position along the angle
                        // yBodyRot+90 in radians, and ends where the ray hit.
                        double angle = (p.yBodyRot + 90) / 180 * Math.PI;
                        Vec3 end = hit.getLocation();
                        boltsSpawned++;
                        NodeBoltParticle.spawn(Minecraft.getInstance().level,
                                p.getX() - Math.cos(angle) * 0.5, start.y, p.getZ() - Math.sin(angle) * 0.5,
                                end.x, end.y, end.z, 1, 2, 3, 6, 0.015F);
                    }
                }
            }
        }

        /**
         * Emits one square quad in the local XY plane, centred on the pose origin and textured
         * with the lightningring sprite from the block atlas. The additive render type adds it to
         * what is behind it.
         */
        static void ring(PoseStack pose, MultiBufferSource buffers, float size, float green) {
            ringsRendered++;
            Minecraft mc = Minecraft.getInstance();
            TextureAtlasSprite sprite = mc.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                    .apply(AlchemyContent.id("items/lightningring"));
            RenderType type = NodeRenderTypes.additive(TextureAtlas.LOCATION_BLOCKS);
            VertexConsumer out = buffers.getBuffer(type);
            // Corners sit at plus or minus half, so size 2.5 spans -1.25 to 1.25. Vertices go
            // round the square and each carries the matching sprite UV corner.
            float half = size / 2;
            PoseStack.Pose matrix = pose.last();
            // The colour is (1, green, 1, 1): green 1 gives white, and green 0.5 gives a magenta
            // tint.
            out.addVertex(matrix, -half, -half, 0).setUv(sprite.getU0(), sprite.getV0())
                    .setColor(1, green, 1, 1);
            out.addVertex(matrix, half, -half, 0).setUv(sprite.getU1(), sprite.getV0())
                    .setColor(1, green, 1, 1);
            out.addVertex(matrix, half, half, 0).setUv(sprite.getU1(), sprite.getV1())
                    .setColor(1, green, 1, 1);
            out.addVertex(matrix, -half, half, 0).setUv(sprite.getU0(), sprite.getV1())
                    .setColor(1, green, 1, 1);
        }
    }
}
