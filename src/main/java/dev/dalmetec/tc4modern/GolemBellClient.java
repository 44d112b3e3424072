/*
 * Draws client-side overlays while the player holds a golem bell or golem placer: the bell's home
 * face, each stored marker face, an outline of the open block in front of each marker, and
 * animated links from the selected golem to each marker. render reads the held stack's tag,
 * resolves the golem through selected, and passes everything through face and line, which both
 * emit quads with vertex and tint them with color. The four render types are flushed at the end of
 * each frame. The static counters record what was drawn so the bell interaction audit can confirm
 * that rendering happened.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class GolemBellClient {
    // RGB per dye index used by marker colours
    static final int[] COLORS = {15790320, 15435844, 12801229, 6719955, 14602026, 4312372, 14188952, 4408131, 10526880, 2651799, 8073150, 2437522, 5320730, 3887386, 11743532, 1973019};
    /**
     * Cumulative counts of drawn home faces, marker faces and links; nothing here resets them, so
     * they only grow during a session.
     */
    static long homes;
    static long marks;
    static long links;
    /**
     * Overwritten by each line call with the last segment's height, the link quality and the
     * segment count.
     */
    static double lastWave;
    static int lastQuality;
    static int lastSegments;
    /**
     * Each type is additive and textured from the mod's textures folder; render fetches buffers by
     * these same instances and flushes them by name.
     */
    static final RenderType HOME = type("misc/home.png"), MARK = type("misc/mark.png"), EMPTY = type("blocks/empty.png"), SCRIPT = type("misc/script.png");

    static RenderType type(String path) {
        return NodeRenderTypes.additive(AlchemyContent.id("textures/" + path));
    }

    // Dyed markers use their fixed colour; undyed ones shimmer through pale tones over time
    static int color(double time, int phase, int dye, float alpha) {
        // Any dye outside 0..15, including the -1 used for the home face, takes the shimmer
        // branch: each channel swings between 0.6 and 1.0 of 255 (sin 1 gives 255, sin -1 gives
        // 153), and the periods 12, 14 and 16 let the channels drift apart.
        int rgb = dye >= 0 && dye < 16 ? COLORS[dye] : ((int) ((0.8 + 0.2 * Math.sin(time / 12.0D + phase)) * 255) << 16) | ((int) ((0.8 + 0.2 * Math.sin(time / 14.0D + phase)) * 255) << 8) | (int) ((0.8 + 0.2 * Math.sin(time / 16.0D + phase)) * 255);
        // Alpha goes in the top byte, so alpha 1 gives 255 there and the int turns negative, which
        // is still a valid packed ARGB value.
        return ((int) (255 * alpha) << 24) | rgb;
    }

    static void vertex(VertexConsumer out, PoseStack pose, Vec3 p, float u, float v, int color) {
        out.addVertex(pose.last(), (float) p.x, (float) p.y, (float) p.z).setUv(u, v).setColor(color);
    }

    static void face(VertexConsumer out, PoseStack pose, Vec3 center, Direction side, double size, int color) {
        Vec3 normal = Vec3.atLowerCornerOf(side.getNormal());
        // u and v span the face plane: Y faces use the X axis, and side faces rotate the normal a
        // quarter turn about Y; for NORTH, normal (0,0,-1) gives u (1,0,0) and v = normal × u =
        // (0,-1,0).
        Vec3 u = side.getAxis() == Direction.Axis.Y ? new Vec3(1, 0, 0) : new Vec3(-normal.z, 0, normal.x), v = normal.cross(u);
        u = u.scale(size / 2);
        v = v.scale(size / 2);
        // The corners go around the square, and the UVs map the whole texture onto the face.
        vertex(out, pose, center.subtract(u).subtract(v), 0, 1, color);
        vertex(out, pose, center.add(u).subtract(v), 1, 1, color);
        vertex(out, pose, center.add(u).add(v), 1, 0, color);
        vertex(out, pose, center.subtract(u).add(v), 0, 0, color);
    }

    // Point i of a wobbling link from start to end that bends into the marked face near its end
    static Vec3 point(Vec3 start, Vec3 end, Direction side, double dist, int i, int length, double time) {
        // The envelope is 0 at both ends and 1 at the midpoint; with length 8, i=4 gives 1 and i=0
        // or 8 gives 0, which pins the wobble's ends.
        double f = (double) i / length, envelope = 1 - Math.abs(i - length / 2D) / (length / 2D);
        // Width shrinks toward the end, and subtracting time/5 from the phase makes the wave
        // travel along the link.
        double width = dist * (1 - f) * WarpClientConfig.golemLinkQuality(), phase = side.ordinal() * 20 + width - time / 5;
        // Taking the end coordinates modulo 16 gives each target its own wobble pattern.
        Vec3 wobble = new Vec3(Math.sin((phase + end.z % 16) / 4), Math.sin((phase + end.x % 16) / 3), Math.sin((phase + end.y % 16) / 2)).scale(0.5 * envelope);
        // The last quality/2 points pull the aim back from half a block in front of the face to
        // the face itself; with quality 8, i=length-2 gives taper 0.5.
        double taper = Math.min(1, (length - i) / (WarpClientConfig.golemLinkQuality() / 2D));
        // At i=0, f=0 returns start; at i=length, f=1, the envelope and taper are both 0, so the
        // point lands exactly on end.
        return start.add(end.add(Vec3.atLowerCornerOf(side.getNormal()).scale(0.5 * taper)).subtract(start).add(wobble).scale(f));
    }

    static void line(VertexConsumer out, PoseStack pose, Vec3 start, Vec3 end, Direction side, double time, int dye) {
        double dist = start.distanceTo(end);
        int quality = WarpClientConfig.golemLinkQuality();
        // Below quality 4 no link is drawn; render applies the same threshold.
        if (quality < 4) return;
        // Uses quality segments per block of rounded distance, with at least quality segments:
        // quality 8 at distance 3.4 gives 24, and at 0.3 it gives 8.
        int length = Math.max(quality, (int) Math.round(dist) * quality);
        lastQuality = quality;
        lastSegments = length;
        for (int i = 0; i < length; i++) {
            Vec3 a = point(start, end, side, dist, i, length, time), b = point(start, end, side, dist, i + 1, length, time);
            // U is the remaining distance along the link, shifted by time so the texture scrolls
            // toward the marker.
            float ua = (float) ((1 - (double) i / length) * dist - time * 0.005), ub = (float) ((1 - (double) (i + 1) / length) * dist - time * 0.005);
            // Alpha rises from 0 to 0.75 at the midpoint (1.5*i/length) and fades to 0 over the
            // final quality/2 segments, so the link has no hard ends.
            int ca = color(time, side.ordinal() + i, dye, (float) (Math.min(0.75, 1.5 * i / length) * Math.min(1, (length - i) / (WarpClientConfig.golemLinkQuality() / 2D)))), cb = color(time, side.ordinal() + i + 1, dye, (float) (Math.min(0.75, 1.5 * (i + 1) / length) * Math.min(1, (length - i - 1) / (WarpClientConfig.golemLinkQuality() / 2D))));
            // Each segment is a vertical ribbon 0.1 blocks tall centred on the path.
            vertex(out, pose, a.add(0, -0.05, 0), ua, 1, ca);
            vertex(out, pose, a.add(0, 0.05, 0), ua, 0, ca);
            vertex(out, pose, b.add(0, 0.05, 0), ub, 0, cb);
            vertex(out, pose, b.add(0, -0.05, 0), ub, 1, cb);
            lastWave = a.y;
        }
        links++;
    }

    static void markerChanged(int color) {
        ClientKnowledge.notifications.add(Component.translatable("tc.markerchange").getString().replace("%n", GolemColors.NAMES[color]), System.nanoTime() / 1_000_000);
    }

    /**
     * Uses the bell's own lookup first. If that finds nothing, it uses the UUID stored on the
     * bell, but only when the stored dimension matches the current one, and it scans the rendered
     * entities. It returns null when neither finds a golem.
     */
    static StrawGolem selected(ItemStack stack, Minecraft mc) {
        StrawGolem g = Golemancy.Bell.selected(stack, mc.level);
        CompoundTag t = NoteData.tag(stack);
        if (g == null && t.hasUUID("GolemUUID") && t.getString("dimension").equals(mc.level.dimension().location().toString())) {
            UUID id = t.getUUID("GolemUUID");
            for (Entity e : mc.level.entitiesForRendering()) if (e instanceof StrawGolem golem && golem.getUUID().equals(id)) return golem;
            return null;
        }
        return g;
    }

    @SubscribeEvent
    static void render(RenderLevelStageEvent event) {
        // Draws once per frame, after the whole level has rendered.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ItemStack stack = mc.player.getMainHandItem();
        boolean bell = stack.is(Golemancy.BELL.get());
        // A placer shows markers only: its golem stays null, and the home face needs a bell.
        if (!bell && !(stack.getItem() instanceof Golemancy.Placer)) return;
        CompoundTag tag = NoteData.tag(stack);
        StrawGolem golem = bell ? selected(stack, mc) : null;
        // A bell without a resolvable golem draws nothing at all.
        if (bell && golem == null) return;
        PoseStack pose = new PoseStack();
        // Applies the model view matrix and then subtracts the camera position, so world
        // coordinates can be passed straight to vertex.
        pose.mulPose(event.getModelViewMatrix());
        Vec3 eye = event.getCamera().getPosition();
        pose.translate(-eye.x, -eye.y, -eye.z);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Time is counted in 30 ms units and wrapped at 32767, which keeps the sine inputs
        // bounded.
        double time = System.nanoTime() / 30_000_000D % 32767;
        if (bell && tag.contains("homePos")) {
            BlockPos home = BlockPos.of(tag.getLong("homePos"));
            Direction side = Direction.from3DDataValue(tag.getByte("homeFace"));
            // The stored home is the block in front of the chosen face, so the container sits one
            // step back against that face.
            BlockPos container = home.relative(side.getOpposite());
            if (mc.player.distanceToSqr(Vec3.atCenterOf(container)) < 64 * 64) {
                // The 0.51 offset sets the quad just outside the container's face.
                face(buffers.getBuffer(HOME), pose, Vec3.atCenterOf(container).add(Vec3.atLowerCornerOf(side.getNormal()).scale(0.51)), side, 0.65, color(time, side.ordinal(), -1, 1));
                homes++;
            }
        }
        // List type 10 selects compound tags, so each entry can be cast below.
        for (Tag value : tag.getList("markers", 10)) {
            CompoundTag marker = (CompoundTag) value;
            BlockPos pos = BlockPos.of(marker.getLong("pos"));
            if (mc.player.distanceToSqr(Vec3.atCenterOf(pos)) >= 64 * 64) continue;
            Direction side = Direction.from3DDataValue(marker.getByte("side"));
            // The dye is read as a signed byte; any value outside 0..15 falls back to the shimmer
            // colour.
            int dye = marker.getByte("color"), rgb = color(time, side.ordinal(), dye, 1);
            Vec3 center = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(side.getNormal()).scale(0.51));
            face(buffers.getBuffer(MARK), pose, center, side, 0.4, rgb);
            marks++;
            BlockPos adjacent = pos.relative(side);
            // When the block in front of the marker is air, a slightly inset box (offset 0.49,
            // size 0.98) is drawn on all six of its faces.
            if (mc.level.isEmptyBlock(adjacent)) for (Direction direction : Direction.values()) face(buffers.getBuffer(EMPTY), pose, Vec3.atCenterOf(adjacent).add(Vec3.atLowerCornerOf(direction.getNormal()).scale(0.49)), direction, 0.98, rgb);
            if (golem != null && WarpClientConfig.golemLinkQuality() >= 4) {
                float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
                // The link starts at the top of the golem's interpolated bounding box, so it
                // follows smoothly between ticks.
                Vec3 start = golem.getPosition(partial).add(0, golem.getBbHeight(), 0);
                line(buffers.getBuffer(SCRIPT), pose, start, center, side, time, dye);
            }
        }
        // Flushing each type ends its batch, so the queued quads are drawn this frame.
        buffers.endBatch(HOME);
        buffers.endBatch(MARK);
        buffers.endBatch(EMPTY);
        buffers.endBatch(SCRIPT);
    }
}
