/*
 * Client-only wiring and drawing for straw golems, registered through NeoForge mod-bus events:
 * model properties on the golem placer items, renderers for the golem, its dart and its fishing
 * bobber, and the golem menu screen. The screen draws every widget from one GUI texture and turns
 * clicks into numbered menu button ids, with the layout chosen by the golem's core number. The
 * golem model builds two baked part trees, the body and a separate accessory set. setupAnim stores
 * the golem and poses the parts, and renderToBuffer then reads that stored golem, so posing must
 * come before drawing. Both projectile renderers draw hand-built quads through a shared quad
 * helper.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class GolemClient {
    @SubscribeEvent
    static void setup(FMLClientSetupEvent e) {
        // Client setup events can run off the main thread, so property registration is queued to
        // run on it.
        e.enqueueWork(() -> {
            for (GolemMaterial m : GolemMaterial.values()) {
                // The "core" property is 1 only when the stack's tag has a "core" byte of zero or
                // more. A missing key or a value of -1 both give 0, which item models can test to
                // choose a variant.
                ItemProperties.register(Golemancy.placer(m).get(), AlchemyContent.id("core"),
                        (stack, level, entity, seed) -> NoteData.tag(stack).contains("core") && NoteData.tag(stack).getByte("core") >= 0 ? 1F : 0F);
            }
            for (GolemMaterial m : GolemMaterial.values()) {
                // Unlike "core", the "advanced" property only tests whether the key exists,
                // whatever value it holds.
                ItemProperties.register(Golemancy.placer(m).get(), AlchemyContent.id("advanced"),
                        (stack, level, entity, seed) -> NoteData.tag(stack).contains("advanced") ? 1F : 0F);
            }
        });
    }

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // The golem, dart and bobber entity types each get their own renderer, built from the
        // context the event supplies.
        e.registerEntityRenderer(Golemancy.ENTITY.get(), Renderer::new);
        e.registerEntityRenderer(Golemancy.DART.get(), DartRenderer::new);
        e.registerEntityRenderer(Golemancy.BOBBER.get(), BobberRenderer::new);
    }

    @SubscribeEvent
    static void screens(RegisterMenuScreensEvent e) {
        // Opening the golem menu type creates a Screen with the menu, the player inventory and the
        // title.
        e.register(Golemancy.MENU.get(), Screen::new);
    }

    static final class Screen extends AbstractContainerScreen<GolemMenu> {
        Screen(GolemMenu m, Inventory i, Component t) {
            super(m, i, t);
            // The panel is 176 by 166 pixels, taken from the top-left of a 256 by 256 texture.
            imageWidth = 176;
            imageHeight = 166;
        }

        @Override
        protected void renderBg(GuiGraphics g, float partial, int mx, int my) {
            var tex = AlchemyContent.id("textures/gui/guigolem.png");
            g.blit(tex, leftPos, topPos, 0, 0, imageWidth, imageHeight, 256, 256);
            if (menu.golem != null && menu.golem.core() == 4) {
                for (int i = 0; i < 4; i++) {
                    boolean available = i == 0 || menu.golem.upgrades(4) > 0;
                    boolean enabled = (menu.golem.getEntityData().get(StrawGolem.ATTACK_FLAGS) & (1 << i)) == 0;
                    g.drawString(font, Component.translatable("golem.guard." + i), leftPos + 96, topPos + 12 + i * 15,
                            available ? enabled ? 0xFF55FF55 : 0xFFFF5555 : 0xFF888888, false);
                }
            } else {
                // Up to six filter slots are shown per page: min(6, filterCount - page * 6). Slot
                // a sits in column a / 2 (28 px steps) and row a % 2 (31 px steps), so a = 3 lands
                // at (+124, +43). The sprite row is picked by material ordinal times 24, and row 0
                // is used when there is no golem.
                for (int a = 0; a < Math.min(6, menu.filterCount - menu.page * 6); a++) {
                    g.blit(tex, leftPos + 96 + a / 2 * 28, topPos + 12 + (a % 2) * 31, 184,
                            menu.golem == null ? 0 : menu.golem.material().ordinal() * 24, 24, 24, 256, 256);
                }
            }
            if (menu.colorsEnabled()) {
                // Each colour tab sits 8 pixels above its slot, 24 by 12 pixels, with the same
                // column and row layout as the slots.
                for (int a = 0; a < Math.min(6, menu.filterCount - menu.page * 6); a++) {
                    g.blit(tex, leftPos + 96 + a / 2 * 28, topPos + 4 + (a % 2) * 31, 72, 168, 24, 12, 256, 256);
                    int c = menu.visibleColors[a];
                    // A colour index of -1 means no colour is set, so only the blank tab is drawn.
                    if (c > -1) {
                        int rgb = GolemColors.RGB[c];
                        // The packed RGB value is split into channels that tint the 6 by 6 swatch.
                        // The tint is reset to white afterwards, or every later blit would be
                        // tinted as well.
                        g.setColor(((rgb >> 16) & 255) / 255F, ((rgb >> 8) & 255) / 255F, (rgb & 255) / 255F, 1F);
                        g.blit(tex, leftPos + 105 + a / 2 * 28, topPos + 7 + (a % 2) * 31, 0, 176, 6, 6, 256, 256);
                        g.setColor(1F, 1F, 1F, 1F);
                    }
                }
            }
            if (menu.golem != null) {
                // The golem preview fills the box from (8, 8) to (82, 75) at scale 40 and turns to
                // follow the mouse.
                InventoryScreen.renderEntityInInventoryFollowsMouse(g, leftPos + 8, topPos + 8,
                        leftPos + 82, topPos + 75, 40, 0.15F, mx, my, menu.golem);
            }
            if (menu.golem != null && menu.golem.core() == 8) {
                g.pose().pushPose();
                // The z offset of 300 lifts the toggles and labels above the entity preview, which
                // is drawn with depth.
                g.pose().translate(0, 0, 300);
                for (int i = 0; i < 3; i++) {
                    boolean on = (menu.golem.useFlags() & (1 << i)) != 0;
                    g.blit(tex, leftPos + 42, topPos + 40 + i * 10, 8, on ? 168 : 176, 8, 8, 256, 256);
                    // Each label gets its own push and pop, so the half scale does not build up
                    // from one row to the next.
                    g.pose().pushPose();
                    g.pose().translate(leftPos + 53, topPos + 42 + i * 10, 0);
                    g.pose().scale(0.5F, 0.5F, 1F);
                    g.drawString(font, Component.translatable("golem.use." + i + (on ? ".on" : ".off")), 0, 0, 0xFDFDFD, false);
                    g.pose().popPose();
                }
                g.pose().popPose();
            }
            // The page arrows are hidden for core 4, whose guard list takes that area. An arrow
            // uses texture row 200 when it can move and row 208 otherwise. For example, on page 0
            // of 2 the left arrow uses 208 and the right arrow uses 200.
            if (menu.pages() > 1 && (menu.golem == null || menu.golem.core() != 4)) {
                g.blit(tex, leftPos + 111, topPos + 68, 0, menu.page > 0 ? 200 : 208, 24, 8, 256, 256);
                g.blit(tex, leftPos + 135, topPos + 68, 24, menu.page + 1 < menu.pages() ? 200 : 208, 24, 8, 256, 256);
            }
            // Core 0 shows a 10 by 10 fill-mode box marked "+" or "=". Its tooltip is drawn here
            // in renderBg while the mouse is over the box.
            if (menu.golem != null && menu.golem.core() == 0) {
                g.fill(leftPos + 62, topPos + 54, leftPos + 72, topPos + 64, 0xFF999999);
                g.drawString(font, menu.golem.fillAny ? "+" : "=", leftPos + 64, topPos + 55, 0xFF000000, false);
                if (mx >= leftPos + 62 && mx < leftPos + 72 && my >= topPos + 54 && my < topPos + 64) {
                    g.renderTooltip(font, Component.translatable(menu.golem.fillAny ? "golem.fill.any" : "golem.fill.precise"), mx, my);
                }
            }
        }

        @Override
        public boolean mouseClicked(double x, double y, int button) {
            // The left 8 pixels of a colour tab send id 100 + a and the right 8 pixels send 110 +
            // a. The middle 8 pixels of the 24-pixel tab do nothing.
            if (menu.colorsEnabled()) {
                for (int a = 0; a < Math.min(6, menu.filterCount - menu.page * 6); a++) {
                    double cx = x - (leftPos + 96 + a / 2 * 28);
                    double cy = y - (topPos + 4 + (a % 2) * 31);
                    if (cy >= 0 && cy < 12 && cx >= 0 && cx < 8) {
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 100 + a);
                        return true;
                    }
                    if (cy >= 0 && cy < 12 && cx >= 16 && cx < 24) {
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 110 + a);
                        return true;
                    }
                }
            }
            // The guard area is 60 pixels tall, so (y - topPos - 12) / 15 gives rows 0 to 3. An
            // offset of 40 gives row 2 and id 82. Whether the row is available is not checked
            // here.
            if (menu.golem != null && menu.golem.core() == 4 && x >= leftPos + 96 && x < leftPos + 176 &&
                    y >= topPos + 12 && y < topPos + 72) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 80 + (int) (y - topPos - 12) / 15);
                return true;
            }
            // The two arrows form a 48-pixel strip. Clicks left of x 135 send id 66 and the rest
            // send id 67.
            if (menu.pages() > 1 && y >= topPos + 68 && y < topPos + 76 && x >= leftPos + 111 && x < leftPos + 159) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, x < leftPos + 135 ? 66 : 67);
                return true;
            }
            if (menu.golem != null && menu.golem.core() == 0 && x >= leftPos + 62 && x < leftPos + 72 &&
                    y >= topPos + 54 && y < topPos + 64) {
                // Id 0 is the same button that the fill-mode box draws for core 0.
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
                return true;
            }
            // Toggle rows start 10 pixels apart and are 8 pixels high. The % 10 < 8 test skips the
            // 2-pixel gaps: an offset of 25 gives row 2 (id 52), while an offset of 28 gives a
            // remainder of 8 and is ignored.
            if (menu.golem != null && menu.golem.core() == 8 && x >= leftPos + 42 && x < leftPos + 50 &&
                    y >= topPos + 40 && y < topPos + 68 && (int) (y - topPos - 40) % 10 < 8) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 50 + (int) (y - topPos - 40) / 10);
                return true;
            }
            // Any click that hits no custom widget falls through to normal slot handling.
            return super.mouseClicked(x, y, button);
        }

        /**
         * Left empty so the default title and inventory labels are not drawn over the custom
         * panel.
         */
        @Override
        protected void renderLabels(GuiGraphics g, int x, int y) {
        }

        @Override
        public void render(GuiGraphics g, int mx, int my, float p) {
            // super.render draws the background and slots first, so the hover label below sits on
            // top of them.
            super.render(g, mx, my, p);
            // When the golem has an inventory core and a kind-5 upgrade, hovering a colour tab
            // shows that colour's name. The name is centred at x leftPos + 133, just above the
            // panel, and "Any color" is shown for index -1.
            if (menu.golem != null && GolemMenu.hasInventory(menu.golem.core()) && menu.golem.upgrades(5) > 0) {
                for (int a = 0; a < Math.min(6, menu.filterCount - menu.page * 6); a++) {
                    int cx = mx - (leftPos + 96 + a / 2 * 28);
                    int cy = my - (topPos + 4 + (a % 2) * 31);
                    if (cx >= 0 && cy >= 0 && cx < 24 && cy < 12) {
                        int c = menu.visibleColors[a];
                        String text = c >= 0 ? GolemColors.NAMES[c] : "Any color";
                        g.drawString(font, text, leftPos + 133 - font.width(text) / 2, topPos - 6, 0xFDFDFD, false);
                    }
                }
            }
            // Item tooltips are drawn last so they cover everything else.
            renderTooltip(g, mx, my);
        }
    }

    static int rendered;

    /** Renders the straw golem with its material's texture. */
    static final class Renderer extends MobRenderer<StrawGolem, Model> {
        Renderer(EntityRendererProvider.Context c) {
            // The shadow radius is 0.25.
            super(c, new Model(), 0.25f);
        }

        @Override
        public ResourceLocation getTextureLocation(StrawGolem g) {
            // Each material has its own skin texture, named by the material's id.
            return AlchemyContent.id("textures/models/golem_" + g.material().id() + ".png");
        }

        @Override
        public void render(StrawGolem g, float yaw, float partial, PoseStack pose,
                           MultiBufferSource b, int light) {
            rendered++;
            super.render(g, yaw, partial, pose, b, light);
        }
    }

    /** The six-part golem model, drawn at 0.4 scale in {@link #renderToBuffer}, with a separately
     *  baked accessory model. */
    static final class Model extends EntityModel<StrawGolem> {
        /**
         * The baked body tree, drawn with the skin. The named fields below are its children, kept
         * so setupAnim can pose them.
         */
        final ModelPart root;
        /**
         * The accessory tree is never drawn whole. renderAccessories draws its children one at a
         * time, as the golem's decorations require.
         */
        final ModelPart accessories;
        final ModelPart head;
        final ModelPart body;
        final ModelPart rightArm;
        final ModelPart leftArm;
        final ModelPart rightLeg;
        final ModelPart leftLeg;
        /**
         * This is set by setupAnim and read while drawing. It stays null until the first setupAnim
         * call.
         */
        StrawGolem golem;

        Model() {
            super(RenderType::entityCutoutNoCull);
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition r = mesh.getRoot();
            // The head, body and arms hang from y 30 and the legs from y 48. These are unscaled
            // model units, shrunk later by the 0.4 scale.
            r.addOrReplaceChild("head", CubeListBuilder.create()
                            .texOffs(0, 0).addBox(-4f, -11f, -5.5f, 8f, 9f, 8f),
                    PartPose.offset(0f, 30f, -2f));
            // The second body box is inflated by 0.5 on each side.
            r.addOrReplaceChild("body", CubeListBuilder.create()
                            .texOffs(0, 40).addBox(-8f, -2f, -6f, 16f, 12f, 11f)
                            .texOffs(0, 70).addBox(-4.5f, 10f, -3f, 9f, 5f, 6f, new CubeDeformation(0.5f)),
                    PartPose.offset(0f, 30f, 0f));
            r.addOrReplaceChild("right_arm", CubeListBuilder.create()
                            .texOffs(60, 21).addBox(-12f, -2.5f, -3f, 4f, 25f, 6f),
                    PartPose.offset(0f, 30f, 0f));
            // The left arm mirrors the right arm's texture and sits at x 8 to 12, against the
            // right arm's -12 to -8.
            r.addOrReplaceChild("left_arm", CubeListBuilder.create()
                            .texOffs(60, 21).mirror()
                            .addBox(8f, -2.5f, -3f, 4f, 25f, 6f),
                    PartPose.offset(0f, 30f, 0f));
            r.addOrReplaceChild("right_leg", CubeListBuilder.create()
                            .texOffs(37, 0).addBox(-3.5f, -3f, -3f, 6f, 16f, 5f),
                    PartPose.offset(-4f, 48f, 0f));
            r.addOrReplaceChild("left_leg", CubeListBuilder.create()
                            .texOffs(37, 0).mirror()
                            .addBox(-3.5f, -3f, -3f, 6f, 16f, 5f),
                    PartPose.offset(5f, 48f, 0f));
            // Both trees use a 128 by 128 texture layout.
            root = LayerDefinition.create(mesh, 128, 128).bakeRoot();
            head = root.getChild("head");
            body = root.getChild("body");
            rightArm = root.getChild("right_arm");
            leftArm = root.getChild("left_arm");
            rightLeg = root.getChild("right_leg");
            leftLeg = root.getChild("left_leg");

            // Accessories are a separate model drawn with the decoration texture. Head pieces sit
            // at the head's offset, the rest at the body's.
            MeshDefinition am = new MeshDefinition();
            PartDefinition a = am.getRoot();
            // hp and bp copy the head and body offsets, so accessories line up with those parts
            // once rotations are copied over.
            PartPose hp = PartPose.offset(0f, 30f, -2f), bp = PartPose.offset(0f, 30f, 0f);
            a.addOrReplaceChild("fez", CubeListBuilder.create().texOffs(0, 94).addBox(-4.5f, -15f, -6f, 9f, 7f, 9f), hp);
            a.addOrReplaceChild("plate", CubeListBuilder.create().texOffs(32, 40).addBox(-6.5f, -1f, -7f, 13f, 12f, 13f)
                    .texOffs(0, 44).addBox(-8.5f, -4f, -6.5f, 3f, 6f, 12f)
                    .texOffs(0, 44).mirror().addBox(5.5f, -4f, -6.5f, 3f, 6f, 12f), bp);
            a.addOrReplaceChild("hat", CubeListBuilder.create().texOffs(0, 110).addBox(-4.5f, -17f, -6f, 9f, 9f, 9f)
                            .texOffs(36, 114).addBox(-6.5f, -9f, -8f, 13f, 1f, 13f), hp);
            a.addOrReplaceChild("glasses", CubeListBuilder.create().texOffs(0, 80).addBox(-4.5f, -8f, -6f, 9f, 4f, 9f), hp);
            a.addOrReplaceChild("visor", CubeListBuilder.create().texOffs(0, 70).addBox(-5f, -8f, -6f, 10f, 5f, 5f), hp);
            a.addOrReplaceChild("dartgun", CubeListBuilder.create().texOffs(80, 80).addBox(7.9f, 7.5f, -3.5f, 6f, 16f, 7f), bp);
            a.addOrReplaceChild("mace", CubeListBuilder.create().texOffs(80, 26).addBox(-13f, 15f, -5f, 6f, 8f, 10f), bp);
            a.addOrReplaceChild("bowtie", CubeListBuilder.create().texOffs(0, 0).addBox(-8.5f, -2f, -6.5f, 17f, 4f, 12f), bp);
            a.addOrReplaceChild("jar", CubeListBuilder.create().texOffs(96, 56).addBox(-4f, -15f, -5.5f, 8f, 4f, 8f), hp);
            a.addOrReplaceChild("brain", CubeListBuilder.create().texOffs(96, 70).addBox(-3.5f, -14f, -5f, 7f, 3f, 7f), hp);
            a.addOrReplaceChild("evil", CubeListBuilder.create().texOffs(64, 65).addBox(-4f, -9f, -5.5f, 8f, 7f, 8f), hp);
            accessories = LayerDefinition.create(am, 128, 128).bakeRoot();
        }

        /** Accessories use their own decoration texture, separate from the skin. */
        static final ResourceLocation DECORATION = AlchemyContent.id("textures/models/golem_decoration.png");

        static int accessoryParts;

        /** Draws the pieces named by the golem's decoration letters, plus the brain, evil shell
         *  and jar on advanced golems. Head pieces follow the head, the dart gun and mace the arms;
         *  the bowtie and jar go in a translucent pass. */
        void renderAccessories(PoseStack p, MultiBufferSource buffers, int light, int overlay) {
            // The decoration letters map to parts: R is the dart gun, F the fez, H the hat, P the
            // plate, G the glasses, V the visor, M the mace and B the bowtie.
            String deco = golem.decoration();
            boolean adv = golem.advanced();
            if (deco.isEmpty() && !adv) return;
            // Accessories are not children of the head, so the head's rotation is copied onto
            // every head piece each frame.
            for (var n : List.of("fez", "hat", "glasses", "visor", "jar", "brain", "evil")) {
                ModelPart part = accessories.getChild(n);
                part.xRot = head.xRot;
                part.yRot = head.yRot;
            }
            accessories.getChild("dartgun").xRot = leftArm.xRot;
            accessories.getChild("mace").xRot = rightArm.xRot;
            // Solid pieces are all drawn before the translucent ones, so the bowtie and jar blend
            // over what is beneath them.
            var solid = buffers.getBuffer(RenderType.entityCutoutNoCull(DECORATION));
            p.pushPose();
            p.scale(0.4f, 0.4f, 0.4f); // same scale as the golem model
            // Each entry is a letter, a colon and a part name, so substring(2) gives the part
            // name. With "FB", the fez is drawn here and the bowtie later.
            for (var e : List.of("R:dartgun", "F:fez", "H:hat", "P:plate", "G:glasses", "V:visor", "M:mace")) {
                if (deco.indexOf(e.charAt(0)) >= 0) {
                    p.pushPose();
                    if (adv && (e.charAt(0) == 'F' || e.charAt(0) == 'H'))
                        p.translate(0, -0.01f, 0); // advanced golems lift the fez and hat slightly
                    accessories.getChild(e.substring(2)).render(p, solid, light, overlay);
                    accessoryParts++;
                    p.popPose();
                }
            }
            if (adv) {
                accessories.getChild("brain").render(p, solid, light, overlay);
                accessoryParts++;
                // A slightly enlarged shell over the head when a core is fitted.
                if (golem.core() >= 0) {
                    p.pushPose();
                    // The shell is widened by 1% only on x and z, which keeps it from clashing
                    // with the head surface in the same place.
                    p.scale(1.01f, 1f, 1.01f);
                    accessories.getChild("evil").render(p, solid, light, overlay);
                    accessoryParts++;
                    p.popPose();
                }
            }
            var blend = buffers.getBuffer(RenderType.entityTranslucent(DECORATION));
            if (deco.indexOf('B') >= 0) { accessories.getChild("bowtie").render(p, blend, light, overlay); accessoryParts++; }
            if (adv) { accessories.getChild("jar").render(p, blend, light, overlay); accessoryParts++; }
            p.popPose();
        }

        /** A triangle wave of period {@code p}, amplitude ±1. */
        static float wave(float a, float p) {
            // a % p maps a into [0, p). Then |x - p/2| - p/4 runs from +p/4 down to -p/4 and back,
            // and dividing by p/4 gives the ±1 range. With p = 13: a = 0 gives 1, a = 3.25 gives
            // 0, and a = 6.5 gives -1. The range holds only for a ≥ 0; Java's % is negative for
            // negative a, so a = -1, p = 5 gives 1.8.
            return (Math.abs(a % p - p * 0.5f) - p * 0.25f) / (p * 0.25f);
        }

        @Override
        public void setupAnim(StrawGolem g, float limb, float amount, float age, float yaw, float pitch) {
            golem = g;
            // Every pose is reset first, so rotations from an earlier frame cannot carry over.
            // This matters for the coreless branch, which sets only head.xRot.
            root.getAllParts().forEach(ModelPart::resetPose);
            if (g.core() < 0) { // a coreless golem stands still with its head tilted
                head.xRot = 0.57595867f; // +33°
                return;
            }
            // Yaw and pitch arrive in degrees and are converted to radians.
            head.yRot = yaw * 3.1415927f / 180f;
            head.xRot = pitch * 3.1415927f / 180f;
            // The legs swing with the walk; the arms swing too, except while carrying, when both
            // are held forward, and during an action, when both are raised.
            rightLeg.xRot = -1.5f * wave(limb, 13f) * amount;
            leftLeg.xRot = 1.5f * wave(limb, 13f) * amount;
            if (g.action > 0) {
                // age - tickCount is the partial tick, so the arm phase moves smoothly between
                // ticks. Arm rotation ranges from -3.5 to -0.5. For example, action 5 at partial 0
                // gives 5 % 5 = 0, a wave of 1, and -0.5.
                rightArm.xRot = leftArm.xRot = -2F + 1.5F * wave(g.action - (age - g.tickCount), 5F);
            } else if (!g.displayCarried().isEmpty()) {
                rightArm.xRot = leftArm.xRot = -1F;
            } else {
                // Each arm swings against the leg on the same side. The -0.2 offset is scaled by
                // amount too, so the arms hang straight when the golem is still.
                rightArm.xRot = (-0.2f + 1.5f * wave(limb, 13f)) * amount;
                leftArm.xRot = (-0.2f - 1.5f * wave(limb, 13f)) * amount;
            }
        }

        @Override
        public void renderToBuffer(PoseStack p, VertexConsumer v, int light, int overlay, int color) {
            // The model is drawn at 0.4 scale.
            p.pushPose();
            p.scale(0.4f, 0.4f, 0.4f);
            // Only the body tree goes into the consumer passed in. Everything after this draws
            // into the game's main buffer source.
            root.render(p, v, light, overlay, color);
            p.popPose();
            var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
            if (golem == null) return; // no golem bound yet
            // Damage overlay: the whole model again in the damage texture, its alpha the
            // fraction of health missing.
            if (golem.getHealth() < golem.getMaxHealth()) {
                p.pushPose();
                p.scale(0.4f, 0.4f, 0.4f);
                // For example, 15 of 20 health gives 255 * 0.25, which is 63. The colour becomes
                // 0x3FFFFFFF, a mostly transparent white tint.
                int alpha = (int) (255f * (1f - golem.getHealth() / golem.getMaxHealth()));
                root.render(p, buffers.getBuffer(RenderType.entityTranslucent(
                                AlchemyContent.id("textures/models/golem_damage.png"))),
                        light, overlay, (alpha << 24) | 0xFFFFFF);
                p.popPose();
            }
            renderAccessories(p, buffers, light, overlay);
            // The core item sits on the golem's front, the upgrade items in a row above it.
            if (golem.core() >= 0) {
                p.pushPose();
                // With the decoration plate worn the core sits further out.
                p.translate(0, 0.78, golem.deco('P') ? -0.185 : -0.155);
                // The 180° turn about X stands the item upright again in the inverted space the
                // mob renderer draws models in.
                p.mulPose(Axis.XP.rotationDegrees(180f));
                p.scale(0.17f, 0.17f, 0.17f);
                Minecraft.getInstance().getItemRenderer().renderStatic(new ItemStack(Golemancy.core(golem.core())),
                        net.minecraft.world.item.ItemDisplayContext.FIXED, light, overlay, p, buffers,
                        golem.level(), 0);
                p.popPose();
            }
            // The upgrade items are centred on the row: the offset is (slot - (total - 1) / 2) *
            // 0.10. With total 3, the slots sit at -0.10, 0 and +0.10.
            int slot = 0, total = golem.upgradeCount();
            for (int i = 0; i < 6; i++) {
                // Each of the six upgrade kinds adds one item per count, so the order follows the
                // kind index.
                for (int n = 0; n < golem.upgrades(i); n++) {
                    p.pushPose();
                    p.translate((slot++ - (total - 1) * 0.5) * 0.10, 0.94, -0.160);
                    p.mulPose(Axis.XP.rotationDegrees(180f));
                    p.scale(0.09f, 0.09f, 0.09f);
                    Minecraft.getInstance().getItemRenderer().renderStatic(new ItemStack(Golemancy.upgrade(i)),
                            net.minecraft.world.item.ItemDisplayContext.FIXED, light, overlay, p, buffers,
                            golem.level(), 0);
                    p.popPose();
                }
            }
            if (!golem.displayCarried().isEmpty()) {
                p.pushPose();
                p.translate(0, 1.0, -0.5); // hanging in front of the model's hands
                p.mulPose(Axis.XP.rotationDegrees(180));
                p.scale(0.4f, 0.4f, 0.4f);
                if (golem.core() == 6) {
                    // Core 6 shows the carried item larger, growing with its carry limit.
                    float s = 0.5f + Math.min(64, golem.carryLimit()) / 128f;
                    p.scale(s, s, s);
                    p.translate(0, 0.45, 0);
                    Minecraft.getInstance().getItemRenderer().renderStatic(golem.displayCarried(),
                            net.minecraft.world.item.ItemDisplayContext.NONE, light, overlay, p, buffers,
                            golem.level(), 0);
                } else {
                    Minecraft.getInstance().getItemRenderer().renderStatic(golem.displayCarried(),
                            net.minecraft.world.item.ItemDisplayContext.FIXED, light, overlay, p, buffers,
                            golem.level(), 0);
                }
                p.popPose();
            }
        }
    }

    /** An arrow drawn from quads with the {@link PrimalArrowsClient.Renderer} helper on the
     *  vanilla arrow texture, tinted grey. */
    static final class DartRenderer extends EntityRenderer<GolemDart> {
        static final ResourceLocation ARROW = ResourceLocation.withDefaultNamespace(
                "textures/entity/projectiles/arrow.png");

        DartRenderer(EntityRendererProvider.Context c) {
            super(c);
        }

        @Override
        public ResourceLocation getTextureLocation(GolemDart d) {
            return ARROW;
        }

        static int rendered;

        @Override
        public void render(GolemDart dart, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light) {
            rendered++;
            pose.pushPose();
            // Yaw and pitch are interpolated between the last tick and this one, so the dart turns
            // smoothly between ticks. The 90° yaw offset lines the model's long x axis up with the
            // flight direction.
            pose.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partial, dart.yRotO, dart.getYRot()) - 90f));
            pose.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partial, dart.xRotO, dart.getXRot())));
            // The shake swings with sin(shake * 3) and shrinks as shakeTime counts down. It stops
            // once shake reaches zero.
            float shake = dart.shakeTime - partial;
            if (shake > 0) {
                pose.mulPose(Axis.ZP.rotationDegrees(-Mth.sin(shake * 3f) * shake));
            }
            pose.mulPose(Axis.XP.rotationDegrees(45f));
            // x is scaled less than y and z, so the dart is shorter in proportion than it is
            // thick. The -4 shift then moves it along that length.
            pose.scale(0.01921875f, 0.025625f, 0.025625f);
            pose.translate(-4f, 0f, 0f);
            var c = buffers.getBuffer(RenderType.entityCutout(ARROW));
            // The tint is ARGB: opaque, with the blue channel a little above the red and green.
            int tint = 0xFF7F7F99;
            // The back end from both sides, then the four sides of the shaft.
            PrimalArrowsClient.Renderer.quad(pose, c, new float[][]{
                    {-7, -2, -2, 0, 0.15625f}, {-7, -2, 2, 0.15625f, 0.15625f},
                    {-7, 2, 2, 0.15625f, 0.3125f}, {-7, 2, -2, 0, 0.3125f}}, tint, light);
            PrimalArrowsClient.Renderer.quad(pose, c, new float[][]{
                    {-7, 2, -2, 0, 0.15625f}, {-7, 2, 2, 0.15625f, 0.15625f},
                    {-7, -2, 2, 0.15625f, 0.3125f}, {-7, -2, -2, 0, 0.3125f}}, tint, light);
            for (int i = 0; i < 4; i++) {
                // The 90° rotations build up on the same pose, so the four shaft quads lie at
                // quarter turns around the x axis, starting from the earlier 45°.
                pose.mulPose(Axis.XP.rotationDegrees(90f));
                PrimalArrowsClient.Renderer.quad(pose, c, new float[][]{
                        {-8, -2, 0, 0, 0}, {8, -2, 0, 1 / 2f, 0}, {8, 2, 0, 1 / 2f, 0.15625f},
                        {-8, 2, 0, 0, 0.15625f}}, tint, light);
            }
            pose.popPose();
            // super.render is called last, after the pose is restored, so the name tag is drawn
            // from the entity's own origin.
            super.render(dart, yaw, partial, pose, buffers, light);
        }
    }

    /** A camera-facing fishing hook. While a golem holds the rod, a black line is also drawn from
     *  the bobber to the fisher's hand, recomputed every frame from the fisher's body rotation. */
    static final class BobberRenderer extends EntityRenderer<GolemBobber> {
        static final ResourceLocation HOOK = ResourceLocation.withDefaultNamespace(
                "textures/entity/fishing_hook.png");
        static int rendered;

        BobberRenderer(EntityRendererProvider.Context c) {
            super(c);
        }

        @Override
        public ResourceLocation getTextureLocation(GolemBobber b) {
            return HOOK;
        }

        @Override
        public void render(GolemBobber b, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light) {
            rendered++;
            // The hook: a cutout quad facing the camera.
            pose.pushPose();
            // Rotating by the camera orientation makes the half-scale hook always face the viewer.
            // The pop before the line keeps that rotation off the line.
            pose.scale(0.5f, 0.5f, 0.5f);
            pose.mulPose(entityRenderDispatcher.cameraOrientation());
            var c = buffers.getBuffer(RenderType.entityCutout(HOOK));
            PrimalArrowsClient.Renderer.quad(pose, c, new float[][]{
                    {-0.5f, -0.5f, 0, 0, 1}, {0.5f, -0.5f, 0, 1, 1},
                    {0.5f, 0.5f, 0, 1, 0}, {-0.5f, 0.5f, 0, 0, 0}}, 0xFFFFFFFF, light);
            pose.popPose();

            // The line: the fisher's hand relative to the bobber, drawn as a 16-segment curve.
            StrawGolem f = b.fisher();
            if (f != null) {
                // The hand point is placed from the fisher's interpolated body yaw: 0.70 along the
                // facing direction, 0.25 to the side, and 0.4 below eye height.
                float bodyRot = Mth.lerp(partial, f.yBodyRotO, f.yBodyRot) * 3.1415927f / 180f;
                double sin = Math.sin(bodyRot), cos = Math.cos(bodyRot);
                double hx = Mth.lerp(partial, f.xo, f.getX()) - cos * 0.25 - sin * 0.70;
                double hy = Mth.lerp(partial, f.yo, f.getY()) + f.getEyeHeight() - 0.4;
                double hz = Mth.lerp(partial, f.zo, f.getZ()) - sin * 0.25 + cos * 0.70;
                // The line starts 0.25 above the bobber's origin.
                double bx = Mth.lerp(partial, b.xo, b.getX());
                double by = Mth.lerp(partial, b.yo, b.getY()) + 0.25;
                double bz = Mth.lerp(partial, b.zo, b.getZ());
                // The line's vertices are relative to the bobber, because the pose stack is
                // already at the bobber's rendered position.
                float dX = (float) (hx - bx), dY = (float) (hy - by), dZ = (float) (hz - bz);
                var lines = buffers.getBuffer(RenderType.lineStrip());
                PoseStack.Pose last = pose.last();
                for (int i = 0; i <= 16; ++i) {
                    float t = i / 16F, t1 = (i + 1) / 16F;
                    // x and z move linearly, while y follows 0.25 + dY * (t² + t) / 2, which runs
                    // from 0.25 at t = 0 to 0.25 + dY at t = 1. With dY = 2 at t = 0.5 this gives
                    // 1.0, against 1.25 for a straight line, so the line sags.
                    float x = dX * t, y = 0.25F + dY * (t * t + t) * 0.5F, z = dZ * t;
                    // The normal points toward the next point. It is also found for the last
                    // vertex, where t1 goes past 1.
                    float nx = dX * t1 - x, ny = 0.25F + dY * (t1 * t1 + t1) * 0.5F - y, nz = dZ * t1 - z;
                    float len = Mth.sqrt(nx * nx + ny * ny + nz * nz);
                    // When two points coincide, such as when the hand is exactly at the bobber,
                    // the length is zero. Setting it to 1 avoids dividing by zero.
                    if (len < 1.0E-6F) len = 1F;
                    lines.addVertex(last, x, y, z).setColor(0xFF000000).setNormal(last, nx / len, ny / len, nz / len);
                }
            }
            super.render(b, yaw, partial, pose, buffers, light);
        }
    }
}
