package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client side of warding: the G key that sends {@link Warding.MiscToggle} (architect area
 * sizes on a wand, the layout of the elemental shovel), the architect overlay that shows which
 * blocks a click would affect, the warded glass drawing shared with {@link WardedArcanaClient}
 * and the flash a warded block shows when struck.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class WardingClient {
    private WardingClient() {
    }

    /** The misc toggle key, G by default. */
    public static final KeyMapping KEY_G = new KeyMapping("key.tc4modern.misc_toggle",
            InputConstants.Type.KEYSYM, InputConstants.KEY_G, "key.categories.misc");

    /** Frames in which the architect overlay was drawn; only ever grows. */
    public static int architectRendered;

    /** Registered on the mod bus and only on the client, where key mappings exist. */
    @EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    static final class ModEvents {
        @SubscribeEvent
        static void keys(RegisterKeyMappingsEvent event) {
            event.register(KEY_G);
        }
    }

    /**
     * Each press sends one toggle while the main hand holds an elemental shovel or a wand; the
     * server decides what it changes. Presses with anything else in hand are dropped.
     */
    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        LocalPlayer player = Minecraft.getInstance().player;
        while (KEY_G.consumeClick()) {
            if (player == null) continue;
            ItemStack held = player.getMainHandItem();
            if (held.getItem() instanceof ElementalShovel || WandData.isWand(held)) {
                PacketDistributor.sendToServer(new Warding.MiscToggle());
            }
        }
    }

    /**
     * While the player aims at a block with an architect tool (the elemental shovel, or a wand
     * whose focus has the architect upgrade), the blocks a click would affect are drawn as one
     * glowing glass body, through walls.
     */
    @SubscribeEvent
    static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        if (player == null || level == null || !(minecraft.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) return;
        ItemStack held = player.getMainHandItem();
        Warding.Architect architect = null;
        int color = 0x80FFFFFF;
        if (held.getItem() instanceof Warding.Architect tool) {
            architect = tool;
            color = 0x80C8A060;
        } else if (WandData.isWand(held) && FociContent.getFocus(held) instanceof Warding.Architect focus
                && FociContent.getFocus(held).isUpgradedWith(FociContent.getFocusItem(held), Warding.ARCHITECT)) {
            architect = focus;
            color = 0x80000000 | FociContent.getFocus(held).getFocusColor(FociContent.getFocusItem(held));
        }
        if (architect == null) return;
        List<BlockPos> blocks = architect.architectBlocks(held, level, hit.getBlockPos(),
                hit.getDirection().get3DDataValue(), player);
        if (blocks.isEmpty()) return;
        Set<BlockPos> area = new HashSet<>(blocks);
        PoseStack pose = new PoseStack();
        pose.mulPose(event.getModelViewMatrix());
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        RenderType type = NodeRenderTypes.additiveThrough(TextureAtlas.LOCATION_BLOCKS);
        for (BlockPos pos : blocks) {
            pose.pushPose();
            pose.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
            glass(pose, buffers, pos, area::contains, true, color, area::contains, type);
            pose.popPose();
        }
        buffers.endBatch(type);
        architectRendered++;
    }

    /** Sprite of the warded glass border; index 0..15 is the mask of joined edges (up, right, down, left). */
    static TextureAtlasSprite sprite(int joined) {
        return Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                .apply(AlchemyContent.id("blocks/warded_glass_" + (1 + joined)));
    }

    /**
     * Draws a warded glass box over the block at the pose's origin. A face toward a neighbour for
     * which {@code hidden} holds is left out, so a group of blocks reads as one body. Each face
     * takes one of sixteen border sprites by which of its four edge neighbours {@code joins}, so
     * the border runs only round the outside of the group. With {@code inflate} the box is grown
     * slightly, to draw over a solid block without flickering against it.
     *
     * @param color ARGB tint of the glass
     */
    public static void glass(PoseStack pose, MultiBufferSource buffers, BlockPos pos, Predicate<BlockPos> hidden,
                             boolean inflate, int color, Predicate<BlockPos> joins, RenderType type) {
        VertexConsumer out = buffers.getBuffer(type);
        float lo = inflate ? -0.002F : 0.0F, hi = 1.0F - lo;
        Matrix4f matrix = pose.last().pose();
        for (Direction face : Direction.values()) {
            if (hidden.test(pos.relative(face))) continue;
            // The face's own axes: u runs right and v up when looking at the face from outside.
            Direction up = face.getAxis() == Direction.Axis.Y ? Direction.NORTH : Direction.UP;
            Direction right = rightOf(face, up);
            int joined = (joins.test(pos.relative(up)) ? 1 : 0) | (joins.test(pos.relative(right)) ? 2 : 0)
                    | (joins.test(pos.relative(up.getOpposite())) ? 4 : 0)
                    | (joins.test(pos.relative(right.getOpposite())) ? 8 : 0);
            TextureAtlasSprite sprite = sprite(joined);
            Vec3 centre = new Vec3(0.5 + face.getStepX() * 0.5, 0.5 + face.getStepY() * 0.5, 0.5 + face.getStepZ() * 0.5);
            Vec3 u = new Vec3(right.getStepX() * 0.5, right.getStepY() * 0.5, right.getStepZ() * 0.5);
            Vec3 v = new Vec3(up.getStepX() * 0.5, up.getStepY() * 0.5, up.getStepZ() * 0.5);
            float[][] corners = {{-1, -1, sprite.getU0(), sprite.getV1()}, {1, -1, sprite.getU1(), sprite.getV1()},
                    {1, 1, sprite.getU1(), sprite.getV0()}, {-1, 1, sprite.getU0(), sprite.getV0()}};
            for (float[] corner : corners) {
                Vec3 at = centre.add(u.scale(corner[0])).add(v.scale(corner[1]));
                out.addVertex(matrix, grow((float) at.x, lo, hi), grow((float) at.y, lo, hi), grow((float) at.z, lo, hi))
                        .setColor(color).setUv(corner[2], corner[3]).setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(LightTexture.FULL_BRIGHT).setNormal(face.getStepX(), face.getStepY(), face.getStepZ());
            }
        }
    }

    /** Moves a coordinate on the block's edge (0 or 1) out to the grown edge. */
    private static float grow(float value, float lo, float hi) {
        return value <= 0.0F ? lo : value >= 1.0F ? hi : value;
    }

    /** The direction to the right when facing the given face from outside with {@code up} upward. */
    private static Direction rightOf(Direction face, Direction up) {
        Vector3f cross = new Vector3f(up.getStepX(), up.getStepY(), up.getStepZ())
                .cross(face.getStepX(), face.getStepY(), face.getStepZ());
        return Direction.getNearest(cross.x, cross.y, cross.z);
    }

    /** A warding rune flaring on the struck face of a warded block, fading over half a second. */
    public static final class WardParticle extends TextureSheetParticle {
        private final Direction face;

        public WardParticle(ClientLevel level, BlockHitResult hit) {
            super(level, hit.getLocation().x + hit.getDirection().getStepX() * 0.01,
                    hit.getLocation().y + hit.getDirection().getStepY() * 0.01,
                    hit.getLocation().z + hit.getDirection().getStepZ() * 0.01);
            face = hit.getDirection();
            setSprite(sprite(0));
            lifetime = 10;
            gravity = 0.0F;
            hasPhysics = false;
            quadSize = 0.25F;
            setColor(1.0F, 0.9F, 0.6F);
        }

        @Override
        public void tick() {
            xo = x;
            yo = y;
            zo = z;
            if (age++ >= lifetime) {
                remove();
                return;
            }
            alpha = 1.0F - (float) age / lifetime;
        }

        /** Drawn flat on the struck face rather than turned to the camera. */
        @Override
        public void render(VertexConsumer out, Camera camera, float partial) {
            Vec3 eye = camera.getPosition();
            float cx = (float) (Mth.lerp(partial, xo, x) - eye.x);
            float cy = (float) (Mth.lerp(partial, yo, y) - eye.y);
            float cz = (float) (Mth.lerp(partial, zo, z) - eye.z);
            Direction up = face.getAxis() == Direction.Axis.Y ? Direction.NORTH : Direction.UP;
            Direction right = rightOf(face, up);
            float size = getQuadSize(partial) * (1.0F + 0.5F * age / lifetime);
            float[][] corners = {{-1, -1, getU0(), getV1()}, {1, -1, getU1(), getV1()}, {1, 1, getU1(), getV0()},
                    {-1, 1, getU0(), getV0()}};
            for (float[] corner : corners) {
                float px = cx + (right.getStepX() * corner[0] + up.getStepX() * corner[1]) * size;
                float py = cy + (right.getStepY() * corner[0] + up.getStepY() * corner[1]) * size;
                float pz = cz + (right.getStepZ() * corner[0] + up.getStepZ() * corner[1]) * size;
                out.addVertex(px, py, pz).setUv(corner[2], corner[3]).setColor(rCol, gCol, bCol, alpha)
                        .setLight(LightTexture.FULL_BRIGHT);
            }
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.TERRAIN_SHEET;
        }
    }
}
