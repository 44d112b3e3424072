/*
 * Runs a scripted visual check of the portable-hole renderer inside a live singleplayer world,
 * driven by a client tick counter and active only when the system property
 * tc4modern.holeRenderAuditOnly is true. World edits and teleports are queued onto the integrated
 * server thread. The volatile prepared field hands each finished scene number back to the client
 * thread, so a later tick can confirm the scene was built. geometry and farGeometry run the
 * registered renderer into RecordingConsumer and derive the drawn faces from vertex positions,
 * while capture scores the framebuffer centre. Each check prints a PASS or FAIL line and adds to
 * the totals printed before the client stops.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Exercises the real integrated server and native hole renderer for audit-only visual review. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class PortableHoleRenderAudit {
    /**
     * Every scene is built around this block: the hole sits here and a gold shell fills its
     * neighbours.
     */
    private static final BlockPos BASE = new BlockPos(0, 180, 0);
    private static final Direction[] FACES = Direction.values();
    private static final Path OUT = Path.of("hole-render-audit");
    /**
     * Counts only ticks on which a player, a level and an integrated server all exist, so the
     * script's timeline starts once the world is loaded.
     */
    private static int ticks;
    private static int checks;
    private static int failures;
    /**
     * Stays -1 until the wide clear at tick 80 sets 0, then holds the number of the last scene the
     * server finished; the scene checks compare it with the scene they expect.
     */
    private static volatile int prepared = -1;

    /**
     * Counts every call and every failure, and prints PASS or FAIL.
     */
    private static void check(boolean good, String message) {
        checks++;
        if (!good) {
            failures++;
        }
        System.out.println("TC4_HOLE_RENDER " + (good ? "PASS " : "FAIL ") + message);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean reads a JVM system property and yields false when it is absent, so a
        // normal client does nothing here.
        if (!Boolean.getBoolean("tc4modern.holeRenderAuditOnly")) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.getSingleplayerServer() == null) {
            return;
        }
        ticks++;
        // Closes any screen on every tick so it never covers the screenshots.
        if (mc.screen != null) {
            mc.setScreen(null);
        }
        if (ticks == 1) {
            mc.options.renderDistance().set(3);
            mc.options.fov().set(60);
            mc.options.bobView().set(false);
            mc.options.hideGui = true;
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        if (ticks == 20) {
            mc.getSingleplayerServer().execute(() -> {
                // Runs on the server thread, so the client player's UUID is used to find the
                // matching server-side player.
                ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                if (player == null) {
                    return;
                }
                player.setGameMode(GameType.SPECTATOR);
                player.getInventory().clearContent();
                player.removeAllEffects();
                ServerLevel level = player.serverLevel();
                level.setDayTime(6000L);
                // Sets clear weather with no rain or thunder so weather does not change the
                // captured pixels.
                level.setWeatherParameters(60000, 0, false, false);
                // Places the player 2 blocks above and 4 blocks north of BASE; prepare later moves
                // the camera again.
                player.connection.teleport(BASE.getX() + 0.5, BASE.getY() + 2, BASE.getZ() - 4, 0.0F, 0.0F);
            });
        }
        if (ticks == 80) {
            mc.getSingleplayerServer().execute(() -> {
                ServerLevel level = mc.getSingleplayerServer().overworld();
                // Clears a 13-block cube around BASE once, wider than the 6x5x5 box that prepare
                // clears for each scene.
                for (BlockPos pos : BlockPos.betweenClosed(BASE.offset(-6, -6, -6), BASE.offset(6, 6, 6))) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                }
                prepared = 0;
            });
        }
        // Each face receives a fresh scene with that face left open as the entrance.
        for (int i = 0; i < FACES.length; i++) {
            final int index = i;
            // Each face gets a 70-tick slot: scene i+1 is built at 120 + 70i and checked 50 ticks
            // later, so the sixth face is checked at 520, before the inside scene at 560.
            final int start = 120 + i * 70;
            if (ticks == start) {
                prepare(mc, index + 1, FACES[i], false, false);
            }
            // The 50-tick wait lets the queued server task run and the block changes reach the
            // client level.
            if (ticks == start + 50) {
                Direction entrance = FACES[i];
                check(prepared == index + 1, entrance + " scene was created by the integrated server");
                check(mc.level.getBlockState(BASE.relative(entrance)).isAir(),
                        entrance + " entrance remains open air");
                // The gold shell fills all six neighbours except the opened entrance, so the
                // renderer should draw every face but that one.
                EnumSet<Direction> expected = EnumSet.allOf(Direction.class);
                expected.remove(entrance);
                geometry(mc, "outside-" + entrance.getName(), expected);
                capture(mc, "outside-" + entrance.getName(), true);
            }
        }
        if (ticks == 560) {
            prepare(mc, 7, Direction.NORTH, false, false);
            // Queued after prepare's own teleport on the same server queue, so this one runs later
            // and wins: the eye sits just inside the hole's north side, looking south.
            look(mc, Vec3.atCenterOf(BASE).add(0.0, 0.0, -0.2), Vec3.atCenterOf(BASE).add(0.0, 0.0, 2.0));
        }
        if (ticks == 610) {
            check(prepared == 7, "inside view scene loaded");
            capture(mc, "inside", true);
        }
        if (ticks == 640) {
            prepare(mc, 8, Direction.NORTH, true, false);
        }
        if (ticks == 690) {
            // Scene 8 checks that a second hole exists one block east, as prepare builds it when
            // connected is true.
            check(prepared == 8 && mc.level.getBlockState(BASE.east()).is(FociWorld.HOLE.get()),
                    "two adjacent actual holes loaded");
            // North is the open entrance and the neighbouring hole is not solid, so the left hole
            // should draw only down, up, south and west; the right hole has east instead of west.
            geometry(mc, "connected-left", EnumSet.of(Direction.DOWN, Direction.UP, Direction.SOUTH, Direction.WEST));
            geometryAt(mc, BASE.east(), "connected-right", EnumSet.of(Direction.DOWN, Direction.UP, Direction.SOUTH, Direction.EAST));
            capture(mc, "connected", true);
        }
        if (ticks == 700) {
            // Step the camera far back so the renderer takes its far path.
            Vec3 target = Vec3.atCenterOf(BASE).add(0.5, 0.0, 0.0);
            // The eye is 26 blocks north of the target; 26 squared is 676, above the 512 threshold
            // that farGeometry checks.
            look(mc, target.add(0.0, 0.0, -26.0), target);
        }
        if (ticks == 710) {
            // The connected scene is still standing, so farGeometry expects the same four faces as
            // the left hole.
            farGeometry(mc);
            shot(mc, "far");
        }
        if (ticks == 720) {
            // Scene 9 makes a single hole with a lifetime of 35 instead of 30000.
            prepare(mc, 9, Direction.NORTH, false, true);
        }
        if (ticks == 730) {
            // The short-lived hole runs the native FociWorld countdown and, on expiry,
            // restores its remembered gold block.
            check(prepared == 9 && mc.level.getBlockEntity(BASE) instanceof FociWorld.HoleEntity,
                    "short-lived hole exists before its native countdown expires");
        }
        if (ticks == 800) {
            // By tick 800 the hole must have turned back into a gold block and its block entity
            // must be gone.
            check(mc.level.getBlockState(BASE).is(Blocks.GOLD_BLOCK)
                            && mc.level.getBlockEntity(BASE) == null,
                    "native HoleEntity countdown restored its remembered gold block and removed the block entity");
            // With expectStarField false, capture instead requires most sampled pixels to be gold.
            capture(mc, "restored", false);
        }
        if (ticks == 830) {
            System.out.println("TC4_HOLE_RENDER DONE " + checks + " checks, " + failures + " failures; actual six-face, inside, connected and restoration screenshots in "
                    + OUT.toAbsolutePath());
        }
        if (ticks == 850) {
            // Shuts the client down 20 ticks after the summary line.
            mc.stop();
        }
    }

    /**
     * Queues the scene build on the server, then queues a teleport that faces the camera toward
     * the hole; both tasks go on the same queue, so the scene is built before the camera moves.
     */
    private static void prepare(Minecraft mc, int scene, Direction entrance, boolean connected, boolean shortLived) {
        mc.getSingleplayerServer().execute(() -> {
            ServerLevel level = mc.getSingleplayerServer().overworld();
            // Clears x from -2 to 3 so that the extra gold column from an earlier connected scene
            // is also removed.
            for (BlockPos pos : BlockPos.betweenClosed(BASE.offset(-2, -2, -2), BASE.offset(3, 2, 2))) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
            // Builds a 3x3x3 gold cube around BASE, or a 4x3x3 one reaching one block further east
            // when connected.
            for (BlockPos pos : BlockPos.betweenClosed(BASE.offset(-1, -1, -1),
                    BASE.offset(connected ? 2 : 1, 1, 1))) {
                level.setBlock(pos, Blocks.GOLD_BLOCK.defaultBlockState(), 3);
            }
            // Opens the entrance after the cube is built; otherwise the cube would fill it again.
            level.setBlock(BASE.relative(entrance), Blocks.AIR.defaultBlockState(), 3);
            if (connected) {
                // Open the entrance in front of the second hole as well.
                level.setBlock(BASE.east().relative(entrance), Blocks.AIR.defaultBlockState(), 3);
            }
            // Turns the centre gold block into a hole; the restoration check expects the gold it
            // replaced to come back when the short lifetime ends.
            FociWorld.createHole(level, BASE, -1, (byte) 1, (short) (shortLived ? 35 : 30000));
            if (connected) {
                FociWorld.createHole(level, BASE.east(), -1, (byte) 1, (short) 30000);
            }
            // Published only after every block change above, so a matching value means the whole
            // scene exists.
            prepared = scene;
        });
        Vec3 target = Vec3.atCenterOf(BASE).add(connected ? 0.5 : 0.0, 0.0, 0.0);
        // The eye sits 2.75 blocks out along the entrance's normal; for DOWN it is below the cube,
        // looking up at the hole.
        Vec3 eye = target.add(entrance.getStepX() * 2.75, entrance.getStepY() * 2.75, entrance.getStepZ() * 2.75);
        look(mc, eye, target);
    }

    private static void look(Minecraft mc, Vec3 eye, Vec3 target) {
        Vec3 direction = target.subtract(eye);
        // Yaw 0 faces +z, and atan2(-dx, dz) gives that convention: an eye north of the target has
        // direction (0, 0, 2.75), so yaw and pitch are both 0.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        // Pitch is negated because a negative pitch looks up; an eye straight below gives
        // direction (0, 2.75, 0) and a pitch of -90.
        float pitch = (float) -Math.toDegrees(Math.atan2(direction.y,
                Math.sqrt(direction.x * direction.x + direction.z * direction.z)));
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
            if (player != null) {
                // teleport sets the feet position, so the eye height is subtracted to put the eye
                // at the requested point.
                player.connection.teleport(eye.x, eye.y - player.getEyeHeight(), eye.z, yaw, pitch);
            }
        });
    }

    private static void geometry(Minecraft mc, String label, EnumSet<Direction> expected) {
        geometryAt(mc, BASE, label, expected);
    }

    /**
     * Fails the check without rendering if the client has no HoleEntity at pos, for example if the
     * scene has not reached the client.
     */
    private static void geometryAt(Minecraft mc, BlockPos pos, String label, EnumSet<Direction> expected) {
        if (!(mc.level.getBlockEntity(pos) instanceof FociWorld.HoleEntity hole)) {
            check(false, label + " actual HoleEntity is present");
            return;
        }
        BlockEntityRenderer<FociWorld.HoleEntity> renderer = mc.getBlockEntityRenderDispatcher().getRenderer(hole);
        check(renderer != null, label + " actual HoleEntity has a registered native renderer");
        if (renderer == null) {
            check(false, label + " actual rendered face set is " + expected + " (renderer absent)");
            return;
        }
        RecordingConsumer vertices = new RecordingConsumer();
        try {
            // A fresh PoseStack applies no transform, so vertices stay in block-local coordinates
            // from 0 to 1, which faces() relies on; every render type writes into the same
            // recorder.
            renderer.render(hole, 0.0f, new PoseStack(), type -> vertices, 15728880, 0);
            EnumSet<Direction> actual = vertices.faces();
            check(actual.equals(expected), label + " actual submitted faces " + actual + " match solid neighbours " + expected);
            // A positive vertex count that is a multiple of four means the renderer emitted whole
            // quads only.
            check(vertices.vertices.size() > 0 && vertices.vertices.size() % 4 == 0,
                    label + " native BER emitted complete quads (" + vertices.vertices.size() + " vertices)");
        } catch (RuntimeException ex) {
            check(false, label + " native renderer threw " + ex);
        }
    }

    private static void capture(Minecraft mc, String label, boolean expectStarField) {
        try {
            Files.createDirectories(OUT);
            try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                image.writeToFile(OUT.resolve(label + ".png"));
                // Samples a square at the image centre with half-width one eighteenth of the
                // shorter side, at least 12; for 854x480 that is 26, giving 52x52 = 2704 pixels.
                int radius = Math.max(12, Math.min(image.getWidth(), image.getHeight()) / 18);
                int dark = 0;
                int warm = 0;
                int total = 0;
                for (int x = image.getWidth() / 2 - radius; x < image.getWidth() / 2 + radius; ++x) {
                    for (int y = image.getHeight() / 2 - radius; y < image.getHeight() / 2 + radius; ++y) {
                        int pixel = image.getPixelRGBA(x, y); // NativeImage is ABGR.
                        int r = pixel & 255;
                        int g = pixel >>> 8 & 255;
                        int b = pixel >>> 16 & 255;
                        // A pixel counts as dark when its brightest channel is below 100.
                        if (Math.max(r, Math.max(g, b)) < 100) {
                            ++dark;
                        }
                        // A pixel counts as warm or gold when red and green are present and blue
                        // is well below red.
                        if (r > 25 && g > 15 && b < r * 0.5 && r > b + 15) {
                            ++warm;
                        }
                        ++total;
                    }
                }
                double darkRatio = dark / (double) total;
                double warmRatio = warm / (double) total;
                System.out.printf(Locale.ROOT, "TC4_HOLE_RENDER PIXELS %s dark=%.4f gold=%.4f sampled=%d%n",
                        label, darkRatio, warmRatio, total);
                // The star-field view must be mostly dark with little visible gold, while the
                // restored view must be mostly gold.
                check(expectStarField
                                ? darkRatio > 0.55 && warmRatio < 0.20
                                : warmRatio > 0.60,
                        label + (expectStarField
                                ? " actual framebuffer shows the dark star field over the gold backing"
                                : " actual framebuffer shows restored gold"));
            }
        } catch (IOException | RuntimeException ex) {
            check(false, label + " screenshot failed: " + ex);
        }
    }

    private static void farGeometry(Minecraft mc) {
        if (!(mc.level.getBlockEntity(BASE) instanceof FociWorld.HoleEntity hole)) {
            check(false, "far actual HoleEntity is present");
            return;
        }
        BlockEntityRenderer<FociWorld.HoleEntity> renderer = mc.getBlockEntityRenderDispatcher().getRenderer(hole);
        check(renderer != null, "far actual HoleEntity has a registered native renderer");
        if (renderer == null) {
            return;
        }
        LinkedHashMap<RenderType, RecordingConsumer> buffers = new LinkedHashMap<>();
        try {
            // Checked before rendering because the renderer's choice of path depends on the camera
            // distance.
            check(mc.getCameraEntity() != null
                            && mc.getCameraEntity().distanceToSqr(Vec3.atCenterOf(BASE)) >= 512.0,
                    "far native camera entity is beyond the original squared-distance threshold 512");
            renderer.render(hole, 0.0f, new PoseStack(),
                    type -> buffers.computeIfAbsent(type, key -> new RecordingConsumer()), 15728880, 0);
            // Requires exactly one render type, and its name must contain both tc4_hole_far and
            // particlefield32.
            check(buffers.size() == 1
                    && buffers.keySet().stream().allMatch(type -> type.toString().contains("tc4_hole_far")
                    && type.toString().contains("particlefield32")),
                    "far native BER uses only the particlefield32 far render type: " + buffers.keySet());
            EnumSet<Direction> expected = EnumSet.of(Direction.DOWN, Direction.UP, Direction.SOUTH, Direction.WEST);
            int vertices = buffers.values().stream().mapToInt(buffer -> buffer.vertices.size()).sum();
            EnumSet<Direction> faces = EnumSet.noneOf(Direction.class);
            buffers.values().forEach(buffer -> faces.addAll(buffer.faces()));
            // Four solid faces at one quad each means exactly 16 vertices, with no extra geometry
            // for the air or hole neighbours.
            check(vertices == expected.size() * 4 && faces.equals(expected),
                    "far native BER emits one quad per solid face, no AIR or HOLE partition ("
                            + vertices + " vertices, " + faces + ")");
            // Requires one colour per vertex, each exactly (127,127,127,255).
            check(buffers.values().stream().allMatch(buffer -> buffer.colors.size() == buffer.vertices.size()
                            && buffer.colors.stream().allMatch(color -> color[0] == 127
                            && color[1] == 127 && color[2] == 127 && color[3] == 255)),
                    "far native BER vertices use the original opaque half-gray colour (127,127,127,255)");
        } catch (RuntimeException ex) {
            check(false, "far native renderer threw " + ex);
        }
    }

    /**
     * Saves the frame like capture, but without any pixel checks.
     */
    private static void shot(Minecraft mc, String label) {
        try {
            Files.createDirectories(OUT);
            try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                image.writeToFile(OUT.resolve(label + ".png"));
            }
            System.out.println("TC4_HOLE_RENDER SHOT " + label + ".png");
        } catch (IOException | RuntimeException ex) {
            check(false, label + " screenshot failed: " + ex);
        }
    }

    /** Records the vertex positions and colours submitted by the renderer. */
    private static final class RecordingConsumer implements VertexConsumer {
        /**
         * Positions and colours are kept in separate lists, so they pair up only when the renderer
         * sets one colour for each vertex.
         */
        private final List<float[]> vertices = new ArrayList<>();
        private final List<int[]> colors = new ArrayList<>();

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices.add(new float[]{x, y, z});
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            colors.add(new int[]{r, g, b, a});
            return this;
        }

        /**
         * UV, overlay, light and normal data are accepted and ignored, since the checks use only
         * positions and colours.
         */
        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        /**
         * Reads the vertices as consecutive quads and ignores an incomplete group at the end. A
         * quad counts for a direction when all four vertices lie within 0.025 of that face's plane
         * on its axis: 0 for negative directions, 1 for positive. A quad whose z values all equal
         * 1.0, for example, marks SOUTH.
         */
        private EnumSet<Direction> faces() {
            EnumSet<Direction> result = EnumSet.noneOf(Direction.class);
            for (int i = 0; i + 3 < vertices.size(); i += 4) {
                for (Direction direction : Direction.values()) {
                    int axis = switch (direction.getAxis()) {
                        case X -> 0;
                        case Y -> 1;
                        case Z -> 2;
                    };
                    float plane = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0f : 0.0f;
                    boolean onFace = true;
                    for (int j = 0; j < 4; ++j) {
                        if (Math.abs(vertices.get(i + j)[axis] - plane) > 0.025F) {
                            onFace = false;
                        }
                    }
                    if (onFace) {
                        result.add(direction);
                    }
                }
            }
            return result;
        }
    }
}
