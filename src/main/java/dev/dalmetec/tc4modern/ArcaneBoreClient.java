/*
 * Client-only setup for the arcane bore: it registers block entity renderers for the base and the
 * bore, registers the menu screen, and installs the effects method as the ArcaneBore.effects hook.
 * The renderers draw the fixed base and the turning head, whose angles come from the bore's
 * rotX/rotZ fields offset by the vRadX/vRadZ values that effects keeps steering. Each effects call
 * aims the head at the current dig target, shortens the beam after a pause, ray-casts it, spawns
 * debris and sounds, and keeps two BoreBeam particles per bore alive through the BEAMS map. Debris
 * particles fly from the hit block to the block in front of the bore and are removed on reaching
 * it.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
final class ArcaneBoreClient {
    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(ArcaneBore.BASE_ENTITY.get(), BaseRenderer::new);
        e.registerBlockEntityRenderer(ArcaneBore.BORE_ENTITY.get(), Renderer::new);
        // The effects hook is assigned during renderer registration, so ArcaneBore.effects refers
        // to this method only after this event has fired.
        ArcaneBore.effects = ArcaneBoreClient::effects;
    }

    @SubscribeEvent
    static void screens(RegisterMenuScreensEvent e) {
        e.register(ArcaneBore.MENU.get(), Screen::new);
    }

    static final class Screen extends AbstractContainerScreen<ArcaneBore.Menu> {
        Screen(ArcaneBore.Menu m, Inventory inv, Component title) {
            super(m, inv, title);
            // The 176 by 141 size is also the region blitted from the background texture and is
            // what leftPos and topPos are centred around.
            imageWidth = 176;
            imageHeight = 141;
        }

        @Override
        protected void renderBg(GuiGraphics g, float partial, int x, int y) {
            g.blit(AlchemyContent.id("textures/gui/gui_arcanebore.png"), leftPos, topPos, 0, 0, imageWidth, imageHeight, 256, 256);
            ArcaneBore.BoreEntity t = menu.bore;
            // properties() is called before area, speed, fortune, clusters() and silk() are read
            // below.
            t.properties();
            ItemStack pick = t.items.get(1);
            // Warning icon when the pickaxe is one use away from breaking
            if (!pick.isEmpty() && pick.getDamageValue() + 1 >= pick.getMaxDamage()) {
                g.blit(AlchemyContent.id("textures/gui/gui_arcanebore.png"), leftPos + 74, topPos + 18, 184, 0, 16, 16, 256, 256);
            }
            var ps = g.pose();
            ps.pushPose();
            // The text block is anchored right of the icon; z 200 lifts it above the blitted
            // background, and after the half scale each 10-unit row is 5 screen pixels tall.
            ps.translate(leftPos + 112, topPos + 8, 200);
            ps.scale(.5f, .5f, 1);
            // Width is derived from area: area 0 gives 1 + 2 * 2 = 5, and area 1 gives 1 + 3 * 2 =
            // 7.
            g.drawString(font, "Width: " + (1 + (2 + t.area) * 2), 0, 0, 0xFFFFFF, false);
            g.drawString(font, "Speed: +" + t.speed, 0, 10, 0xFFFFFF, false);
            g.drawString(font, "Other properties:", 0, 24, 0xFFFFFF, false);
            // Property rows start at 34 and only present properties advance row by 9, so missing
            // ones leave no gap.
            int row = 34;
            if (t.clusters()) {
                g.drawString(font, "Native Clusters", 4, row, 0xC0C0C0, false);
                row += 9;
            }
            if (t.fortune > 0) {
                g.drawString(font, "Fortune " + t.fortune, 4, row, 0xC0C0C0, false);
                row += 9;
            }
            if (t.silk()) g.drawString(font, "Silk Touch", 4, row, 0xC0C0C0, false);
            ps.popPose();
        }

        @Override
        protected void renderLabels(GuiGraphics g, int x, int y) {}

        @Override
        public void render(GuiGraphics g, int x, int y, float partial) {
            super.render(g, x, y, partial);
            // The tooltip is drawn after super.render so it sits above the slots and background.
            renderTooltip(g, x, y);
        }
    }

    /**
     * Looks up a named child of the baked model and draws it with the shared bore texture;
     * getChild throws if the name is not present in the model.
     */
    static void part(ModelPart root, String name, PoseStack p, MultiBufferSource b, int light, int overlay) {
        root.getChild(name).render(p, b.getBuffer(RenderType.entityCutout(AlchemyContent.id("textures/models/bore.png"))), light, overlay);
    }

    static final class BaseRenderer implements BlockEntityRenderer<ArcaneBore.BaseEntity> {
        final ModelPart model;

        BaseRenderer(BlockEntityRendererProvider.Context c) {
            model = ArcaneBoreModels.ModelBoreBase();
        }

        @Override
        public void render(ArcaneBore.BaseEntity t, float partial, PoseStack p, MultiBufferSource b, int light, int overlay) {
            rendered++;
            p.pushPose();
            // Centres the model horizontally while y stays at 0, so the base sits on the block
            // floor.
            p.translate(.5, 0, .5);
            for (String name : new String[]{"Base1", "Base2", "PillarMid", "Pillar1", "Pillar2", "Pillar3", "Pillar4"}) {
                part(model, name, p, b, light, overlay);
            }
            // Only the nozzle turns with facing; for example NORTH gives 90 degrees about Y, and
            // EAST, UP and DOWN all fall to 0.
            float f = switch (t.facing()) {
                case NORTH -> 90f;
                case SOUTH -> 270f;
                case WEST -> 180f;
                default -> 0f;
            };
            p.mulPose(Axis.YP.rotationDegrees(f));
            part(model, "Nozzle1", p, b, light, overlay);
            part(model, "Nozzle2", p, b, light, overlay);
            p.popPose();
        }
    }

    static final class Renderer implements BlockEntityRenderer<ArcaneBore.BoreEntity> {
        final ModelPart model, emit, jar;

        Renderer(BlockEntityRendererProvider.Context c) {
            model = ArcaneBoreModels.ModelBore();
            emit = ArcaneBoreModels.ModelBoreEmit();
            jar = jarModel();
        }

        @Override
        public net.minecraft.world.phys.AABB getRenderBoundingBox(ArcaneBore.BoreEntity t) {
            // The box is widened by two blocks so the head and beam start are not culled when the
            // block's own cube leaves the view.
            return new net.minecraft.world.phys.AABB(t.getBlockPos()).inflate(2);
        }

        @Override
        public void render(ArcaneBore.BoreEntity t, float partial, PoseStack p, MultiBufferSource b, int light, int overlay) {
            rendered++;
            p.pushPose();
            p.translate(.5, .5, .5);
            // The yaw is rotX minus the steering offset vRadX, plus partial * speedX to
            // interpolate between ticks.
            p.mulPose(Axis.YP.rotationDegrees((t.rotX - t.vRadX) + partial * t.speedX));
            p.pushPose();
            // A bore mounted on DOWN has its frame flipped 180 degrees about Z, so the stand hangs
            // from the ceiling.
            if (t.mount() == Direction.DOWN) p.mulPose(Axis.ZP.rotationDegrees(180));
            p.translate(0, -.5, 0);
            for (String name : new String[]{"Base", "Side1", "Side2", "NozCrossbar"}) {
                part(model, name, p, b, light, overlay);
            }
            p.popPose();
            // The pitch is applied after the yaw and before the inner pushes, so the nozzle and
            // emitter inherit both angles.
            p.mulPose(Axis.ZP.rotationDegrees((t.rotZ - t.vRadZ) + partial * t.speedZ));
            p.pushPose();
            // The extra 90 degrees lays the nozzle along the pitched axis before it is shifted
            // half a block.
            p.mulPose(Axis.ZP.rotationDegrees(90));
            p.translate(0, -.5, 0);
            part(model, "NozFront", p, b, light, overlay);
            part(model, "NozMid", p, b, light, overlay);
            p.popPose();
            p.pushPose();
            // topRotation spins the emitter cross; effects grows it by beamLength / 6 per call, so
            // it stops once the beam has shrunk to 0.
            p.mulPose(Axis.YP.rotationDegrees(t.topRotation));
            p.translate(0, .5, 0);
            for (String name : new String[]{"Cross1", "Cross2", "Cross3", "Rod"}) {
                part(emit, name, p, b, light, overlay);
            }
            // The knob is only drawn when slot 0 holds an ExcavationFocus.
            if (t.items.get(0).getItem() instanceof FociWorld.ExcavationFocus) part(emit, "Knob", p, b, light, overlay);
            p.popPose();
            // The game time is taken modulo 45 and multiplied by 8, so one cycle covers 45 * 8 =
            // 360 degrees and the spin wraps without a jump.
            float rotation = (t.getLevel().getGameTime() % 45 + partial) * 8;
            for (int i = 0; i < 3; i++) {
                p.pushPose();
                // Three vortex layers step down by .04: radius .4 with alpha 1, then .3 and .2
                // with alpha .8; only the middle one (i == 1) spins the other way.
                p.translate(0, -.17 - i * .04, 0);
                p.mulPose(Axis.XN.rotationDegrees(90));
                p.mulPose(Axis.ZP.rotationDegrees(i == 1 ? rotation : -rotation));
                p.mulPose(Axis.YP.rotationDegrees(10));
                quad(p, b, "textures/misc/vortex.png", .4f - i * .1f, i == 0 ? 1 : .8f);
                p.popPose();
            }
            p.pushPose();
            // The jar is flipped upside down, moved .3 along the flipped axis and scaled to .6
            // before drawing.
            p.mulPose(Axis.ZP.rotationDegrees(180));
            p.translate(0, .3, 0);
            p.scale(.6f, .6f, .6f);
            jar(p, b, light, overlay);
            p.popPose();
            // Closes the outer push from the start of render, so the caller's pose is left as it
            // was.
            p.popPose();
        }

        void jar(PoseStack p, MultiBufferSource b, int light, int overlay) {
            jar.render(p, b.getBuffer(RenderType.entityTranslucent(AlchemyContent.id("textures/models/jar.png"))), light, overlay);
        }

        /**
         * Builds a single 10 by 12 by 10 box on a 64 by 32 texture and bakes it once when the
         * renderer is constructed.
         */
        static ModelPart jarModel() {
            net.minecraft.client.model.geom.builders.MeshDefinition mesh = new net.minecraft.client.model.geom.builders.MeshDefinition();
            mesh.getRoot().addOrReplaceChild("Core", net.minecraft.client.model.geom.builders.CubeListBuilder.create()
                    .texOffs(0, 0).addBox(-5, -12, -5, 10, 12, 10), net.minecraft.client.model.geom.PartPose.ZERO);
            return net.minecraft.client.model.geom.builders.LayerDefinition.create(mesh, 64, 32).bakeRoot();
        }
    }

    /**
     * Draws a square of half-size size centred at the pose origin in its XY plane, mapped to the
     * whole texture and tinted white with the given alpha.
     */
    static void quad(PoseStack p, MultiBufferSource b, String tex, float size, float alpha) {
        com.mojang.blaze3d.vertex.VertexConsumer out = b.getBuffer(NodeRenderTypes.translucent(AlchemyContent.id(tex)));
        org.joml.Matrix4f m = p.last().pose();
        out.addVertex(m, -size, -size, 0).setUv(0, 1).setColor(1, 1, 1, alpha);
        out.addVertex(m, size, -size, 0).setUv(1, 1).setColor(1, 1, 1, alpha);
        out.addVertex(m, size, size, 0).setUv(1, 0).setColor(1, 1, 1, alpha);
        out.addVertex(m, -size, size, 0).setUv(0, 0).setColor(1, 1, 1, alpha);
    }

    /**
     * A WeakHashMap keys the two beams by bore entity, so an entry does not keep a bore reachable
     * after nothing else refers to it.
     */
    static final java.util.Map<ArcaneBore.BoreEntity, BoreBeam[]> BEAMS = new java.util.WeakHashMap<>();
    static int rendered;
    static int beamsRendered;
    static int particlesSpawned;

    /**
     * Runs one client effects step for a bore; it reads and writes the bore's steering, pause and
     * beam fields, which persist between calls.
     */
    static void effects(ArcaneBore.BoreEntity t) {
        ClientLevel l = (ClientLevel) t.getLevel();
        // paused counts calls since the last new dig target and is reset to 0 below when toDig is
        // set.
        t.paused++;
        if (t.toDig) {
            t.paused = 0;
            t.beamLength = 64;
            // Pause length comes from hardness and speed: speed 2 on a block with destroy speed
            // 1.5 gives 10 + max(8, 3 - 4) = 18, and without speedyTime it becomes 72.
            t.maxPause = 10 + Math.max(10 - t.speed, (int) (l.getBlockState(t.dig).getDestroySpeed(l, t.dig) * 2) - t.speed * 2);
            if (t.speedyTime <= 0) t.maxPause *= 4;
            t.toDig = false;
            // The vector points from the dig block to the bore; rx is its yaw in the XZ plane and
            // rz its elevation shifted by 90 degrees.
            net.minecraft.world.phys.Vec3 delta = Vec3.atCenterOf(t.getBlockPos()).subtract(Vec3.atCenterOf(t.dig));
            float rx = (float) (Math.atan2(delta.z, delta.x) * 180 / Math.PI);
            float rz = (float) (-Math.atan2(delta.y, Math.sqrt(delta.x * delta.x + delta.z * delta.z)) * 180 / Math.PI) + 90;
            // The yaw target is kept relative to the wrapped rotX, and for EAST facing the sum is
            // wrapped again into -180..180.
            t.tRadX = Mth.wrapDegrees(t.rotX) + rx;
            if (t.facing() == Direction.EAST) t.tRadX = Mth.wrapDegrees(t.tRadX);
            t.tRadZ = rz - t.rotZ;
            // get3DDataValue is 0 for DOWN and 1 for UP, so vertical mounts flip the pitch target
            // and move vRadX by 360 to turn the short way.
            if (t.facing().get3DDataValue() <= 1) {
                t.tRadZ += 180;
                if (t.vRadX - t.tRadX >= 180) t.vRadX -= 360;
                if (t.vRadX - t.tRadX <= -180) t.vRadX += 360;
            }
            // Each axis starts stepping one sixth of its remaining gap; with the 0.9 decay applied
            // after every call the steps shrink as the head closes in.
            t.mRadX = Math.abs((t.vRadX - t.tRadX) / 6);
            t.mRadZ = Math.abs((t.vRadZ - t.tRadZ) / 6);
            t.digState = l.getBlockState(t.dig);
        }
        // While paused is below maxPause the head steers toward the target; afterwards both
        // offsets decay toward 0 by 10 percent per call.
        if (t.paused < t.maxPause) {
            t.vRadX = approach(t.vRadX, t.tRadX, t.mRadX);
            t.vRadZ = approach(t.vRadZ, t.tRadZ, t.mRadZ);
        } else {
            t.vRadX *= .9f;
            t.vRadZ *= .9f;
        }
        t.mRadX *= .9f;
        t.mRadZ *= .9f;
        // Once the pause is over the beam shrinks by one per call from its reset length of 64.
        if (t.beamLength > 0 && t.paused > t.maxPause) t.beamLength--;
        // The beam direction is built from the bore's base angles minus the current steering
        // offsets, turned into a unit vector.
        float vx = (t.rotX + 90 - t.vRadX) * Mth.DEG_TO_RAD;
        float vz = (t.rotZ + 90 - t.vRadZ) * Mth.DEG_TO_RAD;
        net.minecraft.world.phys.Vec3 direction = new net.minecraft.world.phys.Vec3(Mth.sin(vx) * Mth.cos(vz), Mth.sin(vz), Mth.cos(vx) * Mth.cos(vz));
        net.minecraft.world.phys.Vec3 origin = Vec3.atCenterOf(t.getBlockPos());
        net.minecraft.world.phys.Vec3 end = origin.add(direction.scale(t.beamLength));
        // The ray starts one unit out from the bore centre so the bore's own block is not hit, and
        // fluids are ignored.
        net.minecraft.world.phys.BlockHitResult hit = l.clip(new net.minecraft.world.level.ClipContext(
                origin.add(direction), end, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, net.minecraft.world.phys.shapes.CollisionContext.empty()));
        // A zero-length beam never counts as an impact, even if the clip result reports a block.
        boolean impact = t.beamLength > 0 && hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK;
        if (impact) {
            end = hit.getLocation();
            debris(t, hit.getBlockPos(), l.getBlockState(hit.getBlockPos()));
        }
        // The dug block has vanished: play its break sound and burst of debris once
        if (l.isEmptyBlock(t.dig) && !t.digState.isAir()) {
            SoundType sound = t.digState.getSoundType();
            l.playLocalSound(t.dig.getX() + .5, t.dig.getY() + .5, t.dig.getZ() + .5, sound.getBreakSound(),
                    net.minecraft.sounds.SoundSource.BLOCKS, (sound.getVolume() + 1) / 2, sound.getPitch() * .8f, false);
            // The particle setting picks the burst size: 20 for ALL, 10 for DECREASED and none for
            // MINIMAL.
            int particleCount = switch (Minecraft.getInstance().options.particles().get()) {
                case ALL -> 20;
                case DECREASED -> 10;
                case MINIMAL -> 0;
            };
            for (int i = 0; i < particleCount; i++) {
                debris(t, t.dig, t.digState);
            }
            // Resetting digState to air keeps this burst from repeating until a new dig target
            // stores a new state.
            t.digState = net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        }
        // The rumble is rate-limited by wall-clock time to one play every 1200 to 1299
        // milliseconds, and only while steering.
        if (t.paused < t.maxPause && t.soundDelay < System.currentTimeMillis()) {
            t.soundDelay = System.currentTimeMillis() + 1200L + l.random.nextInt(100);
            l.playLocalSound(origin.x, origin.y, origin.z, InfusionContent.MatrixEntity.sound("rumble"),
                    net.minecraft.sounds.SoundSource.BLOCKS, .25f, .9f + l.random.nextFloat() * .2f, false);
        }
        // Each bore gets two beam slots, side 0 and side 1, which pick different textures and
        // colours in BoreBeam.render.
        BoreBeam[] beams = BEAMS.computeIfAbsent(t, k -> new BoreBeam[2]);
        for (int side = 0; side < 2; side++) {
            // A missing or expired beam is recreated at the current origin and end, then
            // registered with the particle engine.
            if (beams[side] == null || !beams[side].isAlive()) {
                beams[side] = new BoreBeam(l, origin, end, side);
                Minecraft.getInstance().particleEngine.add(beams[side]);
            }
            beams[side].update(end, impact);
        }
        t.topRotation += t.beamLength / 6;
    }

    /**
     * Moves value one step of amount toward target and returns it unchanged when they are equal;
     * the step is not cut short at the target.
     */
    static float approach(float value, float target, float amount) {
        return value < target ? value + amount : value > target ? value - amount : value;
    }

    /**
     * Spawns one particle at a random point inside block p, aimed at the centre of the block in
     * front of the bore; one in ten comes out as a glowing sparkle.
     */
    static void debris(ArcaneBore.BoreEntity t, net.minecraft.core.BlockPos p, net.minecraft.world.level.block.state.BlockState state) {
        ClientLevel l = (ClientLevel) t.getLevel();
        net.minecraft.world.phys.Vec3 start = new net.minecraft.world.phys.Vec3(p.getX() + l.random.nextFloat(),
                p.getY() + l.random.nextFloat(), p.getZ() + l.random.nextFloat());
        net.minecraft.world.phys.Vec3 end = Vec3.atCenterOf(t.getBlockPos().relative(t.facing()));
        particlesSpawned++;
        Minecraft.getInstance().particleEngine.add(new BoreDebris(l, start, end, state, l.random.nextInt(10) == 0));
    }

    /**
     * A debris particle that steers toward a fixed target, rendered either as a fragment of the
     * block's particle sprite or as a glowing additive sprite.
     */
    static final class BoreDebris extends TextureSheetParticle {
        final net.minecraft.world.phys.Vec3 target;
        final boolean sparkle;
        /**
         * Random offsets in 0..3 choose which quarter-wide window of the block sprite this
         * fragment shows.
         */
        final float fragmentU = random.nextFloat() * 3;
        final float fragmentV = random.nextFloat() * 3;

        BoreDebris(ClientLevel l, net.minecraft.world.phys.Vec3 start, net.minecraft.world.phys.Vec3 end,
                   net.minecraft.world.level.block.state.BlockState state, boolean glow) {
            super(l, start.x, start.y, start.z);
            target = end;
            sparkle = glow;
            // Lifetime grows with distance: a 4-block flight gives base 12 and a lifetime of 6 to
            // 17 ticks, and base is at least 1 so nextInt never gets 0.
            int base = Math.max(1, (int) (start.distanceTo(end) * 3));
            lifetime = base / 2 + random.nextInt(base);
            xd = random.nextGaussian() * .01;
            yd = random.nextGaussian() * .01;
            zd = random.nextGaussian() * .01;
            // Sparkles get quadSize .5 to 1, while fragments get .04 to .07.
            quadSize = glow ? random.nextFloat() * .5f + .5f : (random.nextFloat() * .3f + .4f) * .1f;
            hasPhysics = true;
            if (glow) {
                setColor(.2f, .6f + random.nextFloat() * .3f, .2f);
            } else {
                // Only fragments take the block's particle icon; sparkles use no sprite and draw
                // their own texture in render.
                setSprite(Minecraft.getInstance().getBlockRenderer().getBlockModelShaper().getParticleIcon(state));
                setColor(.6f, .6f, .6f);
            }
        }

        @Override
        protected float getU0() {
            // Each UV bound divides the fragment offset by 4, so the drawn window is a quarter of
            // the sprite wide, for example .5 to .75 when fragmentU is 2.
            return sprite.getU(fragmentU / 4);
        }

        @Override
        protected float getU1() {
            return sprite.getU((fragmentU + 1) / 4);
        }

        @Override
        protected float getV0() {
            return sprite.getV(fragmentV / 4);
        }

        @Override
        protected float getV1() {
            return sprite.getV((fragmentV + 1) / 4);
        }

        @Override
        public net.minecraft.client.particle.ParticleRenderType getRenderType() {
            // Sparkles use CUSTOM because they fill their own buffer in render instead of the
            // terrain sheet.
            return sparkle ? net.minecraft.client.particle.ParticleRenderType.CUSTOM : net.minecraft.client.particle.ParticleRenderType.TERRAIN_SHEET;
        }

        // Nudges a particle stuck inside a solid block toward its nearest open face
        void pushOut() {
            BlockPos pos = BlockPos.containing(x, y, z);
            if (level.isEmptyBlock(pos) || level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) return;
            // 9999 is larger than any distance inside one block, which is at most 1, so the first
            // open face always replaces it.
            double nearest = 9999;
            Direction face = null;
            for (Direction f : Direction.values()) {
                // Faces whose neighbour is a solid full block are skipped, so the particle is only
                // pushed toward space it can enter.
                if (level.getBlockState(pos.relative(f)).isSolidRender(level, pos.relative(f))) continue;
                double distance = switch (f) {
                    case NORTH -> z - pos.getZ();
                    case SOUTH -> 1 - (z - pos.getZ());
                    case WEST -> x - pos.getX();
                    case EAST -> 1 - (x - pos.getX());
                    case DOWN -> y - pos.getY();
                    case UP -> 1 - (y - pos.getY());
                };
                if (distance < nearest) {
                    nearest = distance;
                    face = f;
                }
            }
            float speed = random.nextFloat() * .05f + .025f;
            float other = (random.nextFloat() - random.nextFloat()) * .1f;
            // If every neighbour is solid, face stays null and the velocity is left unchanged.
            if (face != null) {
                xd = face.getAxis() == Direction.Axis.X ? speed * face.getStepX() : other;
                yd = face.getAxis() == Direction.Axis.Y ? speed * face.getStepY() : other;
                zd = face.getAxis() == Direction.Axis.Z ? speed * face.getStepZ() : other;
            }
        }

        @Override
        public void render(com.mojang.blaze3d.vertex.VertexConsumer out, net.minecraft.client.Camera camera, float partial) {
            // Fragments use the standard sprite quad; sparkles build their own quad below.
            if (!sparkle) {
                super.render(out, camera, partial);
                return;
            }
            MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
            com.mojang.blaze3d.vertex.VertexConsumer v = buffers.getBuffer(NodeRenderTypes.additive(
                    AlchemyContent.id("textures/misc/particles.png")));
            // The size pulses with sin(age / 3), between half and one and a half times .1 *
            // quadSize.
            float size = .1f * quadSize * (Mth.sin(age / 3f) * .5f + 1);
            float u = age % 4 / 16f, w = 4 * .015609375f;
            net.minecraft.world.phys.Vec3 eye = camera.getPosition();
            // The position is interpolated between the previous and current tick and made relative
            // to the camera, since the vertices are written without a pose.
            float px = (float) (Mth.lerp(partial, xo, x) - eye.x);
            float py = (float) (Mth.lerp(partial, yo, y) - eye.y);
            float pz = (float) (Mth.lerp(partial, zo, z) - eye.z);
            int[] xs = {1, 1, -1, -1};
            int[] ys = {-1, 1, 1, -1};
            float[] us = {u, u, u + w, u + w};
            float[] vs = {.25f + w, .25f, .25f, .25f + w};
            for (int i = 0; i < 4; i++) {
                // Each corner is rotated by the camera rotation so the sparkle always faces the
                // viewer.
                org.joml.Vector3f q = new org.joml.Vector3f(xs[i] * size, ys[i] * size, 0).rotate(camera.rotation());
                v.addVertex(px + q.x, py + q.y, pz + q.z).setUv(us[i], vs[i]).setColor(rCol, gCol, bCol, 1);
            }
        }

        @Override
        public void tick() {
            xo = x;
            yo = y;
            zo = z;
            // The particle also dies early once it reaches the target's block.
            if (age++ >= lifetime || BlockPos.containing(x, y, z).equals(BlockPos.containing(target))) {
                remove();
                return;
            }
            // pushOut runs before move so a particle inside a solid block first gets a velocity
            // out of it.
            pushOut();
            move(xd, yd, zd);
            xd *= .985;
            yd *= .985;
            zd *= .985;
            net.minecraft.world.phys.Vec3 d = target.subtract(x, y, z);
            double length = d.length();
            double acc = .3;
            // Within 4 blocks of the target the particle shrinks 10 percent per tick and pulls
            // twice as hard.
            if (length < 4) {
                quadSize *= .9f;
                acc = .6;
            }
            if (length > 0) {
                // Acceleration along the unit vector to the target is added and each axis is
                // clamped to plus or minus .35; the length check avoids dividing by 0 on arrival.
                xd = Mth.clamp((float) (xd + d.x / length * acc), -.35f, .35f);
                yd = Mth.clamp((float) (yd + d.y / length * acc), -.35f, .35f);
                zd = Mth.clamp((float) (zd + d.z / length * acc), -.35f, .35f);
            }
        }
    }

    /**
     * A beam particle drawn from its spawn point to target; it lives while effects keeps calling
     * update, and it fades out over four ticks after the calls stop.
     */
    static final class BoreBeam extends net.minecraft.client.particle.Particle {
        net.minecraft.world.phys.Vec3 target;
        final int type;
        boolean impact;

        BoreBeam(ClientLevel l, net.minecraft.world.phys.Vec3 origin, net.minecraft.world.phys.Vec3 end, int id) {
            super(l, origin.x, origin.y, origin.z);
            target = end;
            type = id;
            // The starting lifetime of 8 ticks gives the first update call room before the beam
            // expires.
            lifetime = 8;
            hasPhysics = false;
        }

        // Keeps the beam alive for at least four more ticks
        void update(net.minecraft.world.phys.Vec3 end, boolean hit) {
            // update raises lifetime until at least four ticks remain, so the fade in render only
            // starts once updates stop.
            target = end;
            impact = hit;
            while (lifetime - age < 4) lifetime++;
        }

        @Override
        public void tick() {
            // Removal happens when age reaches lifetime, which update keeps moving ahead.
            if (age++ >= lifetime) remove();
        }

        @Override
        public net.minecraft.client.particle.ParticleRenderType getRenderType() {
            return net.minecraft.client.particle.ParticleRenderType.CUSTOM;
        }

        @Override
        public net.minecraft.world.phys.AABB getRenderBoundingBox(float p) {
            // An infinite box keeps the beam from being culled when its origin is off screen but
            // its length is in view.
            return net.minecraft.world.phys.AABB.INFINITE;
        }

        @Override
        public void render(com.mojang.blaze3d.vertex.VertexConsumer unused, net.minecraft.client.Camera camera, float partial) {
            beamsRendered++;
            MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
            // The delta runs from target back to the origin; yaw and pitch derived from it line
            // the beam quads up with that axis.
            net.minecraft.world.phys.Vec3 delta = new net.minecraft.world.phys.Vec3(x, y, z).subtract(target);
            float length = (float) delta.length();
            float yaw = (float) (Math.atan2(delta.x, delta.z) * 180 / Math.PI);
            float pitch = (float) (Math.atan2(delta.y, Math.sqrt(delta.x * delta.x + delta.z * delta.z)) * 180 / Math.PI);
            // The beam grows to full length and width over its first four ticks: age 2 gives size
            // .5.
            float size = Math.min(age / 4f, 1);
            // Opacity is .4 until four ticks remain, then drops by .1 per tick: three left gives
            // .3 and zero left gives 0.
            float op = lifetime - age <= 4 ? .4f - (4 - (lifetime - age)) * .1f : .4f;
            PoseStack p = new PoseStack();
            net.minecraft.world.phys.Vec3 eye = camera.getPosition();
            p.translate(x - eye.x, y - eye.y, z - eye.z);
            p.mulPose(Axis.XP.rotationDegrees(90));
            p.mulPose(Axis.ZN.rotationDegrees(180 + yaw));
            p.mulPose(Axis.XP.rotationDegrees(pitch));
            // The extra spin about the beam axis follows day time, one full turn every 72 ticks at
            // 5 degrees per tick.
            p.mulPose(Axis.YP.rotationDegrees(level.getDayTime() % 72 * 5 + 5 * partial));
            float slide = ((Minecraft.getInstance().player == null ? 0 : Minecraft.getInstance().player.tickCount) + partial) * (type == 0 ? -1 : 1);
            // The texture scroll runs in opposite directions for the two beam types, taken from
            // the player's tick count, and the floor term keeps the offset bounded.
            float shift = -slide * .2f - Mth.floor(-slide * .1f);
            // With an impact the far end widens to twice the near width; otherwise the quad tapers
            // to a point at the target.
            float w = .15f * size, we = impact ? 2 * w : 0;
            com.mojang.blaze3d.vertex.VertexConsumer out = buffers.getBuffer(NodeRenderTypes.additive(
                    AlchemyContent.id("textures/misc/beam" + (type + 1) + ".png")));
            int color = type == 0 ? 0xFF66 : 0xFF8855;
            float r = (color >> 16 & 255) / 255f;
            float g = (color >> 8 & 255) / 255f;
            float b = (color & 255) / 255f;
            // Each pass turns another 60 degrees before drawing, so the three quads sit 60 degrees
            // apart around the beam axis.
            for (int i = 0; i < 3; i++) {
                p.mulPose(Axis.YP.rotationDegrees(60));
                org.joml.Matrix4f m = p.last().pose();
                float len = length * size;
                // Each quad's texture start is offset by a third, so the three planes do not
                // scroll in step.
                float v0 = -1 + shift + i / 3f;
                float v1 = len + v0;
                out.addVertex(m, -we, len, 0).setUv(1, v1).setColor(r, g, b, op);
                out.addVertex(m, -w, 0, 0).setUv(1, v0).setColor(r, g, b, op);
                out.addVertex(m, w, 0, 0).setUv(0, v0).setColor(r, g, b, op);
                out.addVertex(m, we, len, 0).setUv(0, v1).setColor(r, g, b, op);
            }
            // On impact a camera-facing flare is drawn at the target in the beam's colour at fixed
            // alpha .66.
            if (impact) {
                com.mojang.blaze3d.vertex.VertexConsumer flare = buffers.getBuffer(NodeRenderTypes.additive(
                        AlchemyContent.id("textures/misc/particles.png")));
                float u = age % 16 / 16f, uv = 4 * .015609375f, sz = 1;
                int[] xs = {1, 1, -1, -1};
                int[] ys = {-1, 1, 1, -1};
                float[] us = {u, u, u + uv, u + uv};
                float[] vs = {5 * 4 / 64f + uv, 5 * 4 / 64f, 5 * 4 / 64f, 5 * 4 / 64f + uv};
                for (int i = 0; i < 4; i++) {
                    org.joml.Vector3f q = new org.joml.Vector3f(xs[i] * sz, ys[i] * sz, 0).rotate(camera.rotation());
                    flare.addVertex((float) (target.x - eye.x) + q.x, (float) (target.y - eye.y) + q.y, (float) (target.z - eye.z) + q.z)
                            .setUv(us[i], vs[i]).setColor(r, g, b, .66f);
                }
            }
        }
    }
}
