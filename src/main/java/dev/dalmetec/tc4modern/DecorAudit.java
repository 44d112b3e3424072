/*
 * Builds and checks a scripted decor scene in a singleplayer world, then screenshots it, driven
 * entirely by a client tick counter. At tick 40 one task on the integrated server builds the
 * scene: floor, decorative blocks, wood stairs and slabs, and the totem, hilltop and mound scenes
 * from the helper audits. It also places slabs through the real item path and asserts they merge
 * and drop correctly. The client waits for that task to set ready or failure, then checks baked
 * block models at tick 100. From there it alternates server-side camera moves with screenshots and
 * stops the client at tick 270.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class DecorAudit {
    /**
     * Client ticks counted since both player and level exist; the count holds at 40 until the
     * server-side setup reports success or failure, and every later stage is keyed to one exact
     * value of it.
     */
    static int ticks;
    /**
     * Written on the server thread inside the setup task and read on the client thread, hence
     * volatile; it becomes true only when the whole setup ran without throwing.
     */
    static volatile boolean ready;
    /**
     * Text of whatever the setup threw, or null; a non-null value also releases the hold at tick
     * 40, so the run reaches the check at tick 100 and fails there.
     */
    static volatile String failure;
    /**
     * Anchor for every placement and camera position; the stone-brick floor spans x -7..7 and z
     * -4..7 around it, one block down.
     */
    static final BlockPos BASE = new BlockPos(1600, 250, 1600);

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean reads a JVM system property, so the handler does nothing unless the
        // client is launched with -Dtc4modern.decorAuditOnly=true.
        if (!Boolean.getBoolean("tc4modern.decorAuditOnly")) return;
        var mc = Minecraft.getInstance();
        // The counter reaches 40 and the setup is queued on that tick; on later ticks this returns
        // early until ready or failure is set, so the task is queued exactly once and every later
        // stage waits for it.
        if (mc.player == null || mc.level == null || ticks == 40 && !ready && failure == null) return;
        ticks++;
        // The stages hand world changes to the integrated server through execute, which runs each
        // lambda on the server thread rather than the client tick thread.
        var server = mc.getSingleplayerServer();
        if (ticks == 40) server.execute(() -> {
            try {
                var player = server.getPlayerList().getPlayer(mc.player.getUUID());
                var level = player.serverLevel();
                level.setDayTime(6000);
                // Floor of 15 by 12 stone bricks one level below BASE.
                for (int x = -7; x <= 7; x++) for (int z = -4; z <= 7; z++)
                    level.setBlock(BASE.offset(x, -1, z), Blocks.STONE_BRICKS.defaultBlockState(), 3);
                // Three 2x2 panels, two blocks high, at z+3; i selects both the block id and the x
                // start: amber_block at x -4..-3, amber_bricks at -1..0, obsidian_tile at 2..3.
                for (int i = 0; i < 3; i++) for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++)
                    level.setBlock(BASE.offset(-4 + i * 3 + x, y, 3), BuiltInRegistries.BLOCK
                        .get(AlchemyContent.id(new String[] {"amber_block", "amber_bricks", "obsidian_tile"}[i])).defaultBlockState(), 3);
                // Each helper builds its own scene relative to the same BASE on the server thread,
                // before the player's mode and inventory are changed.
                TotemAudit.setup(player, BASE);
                HilltopAudit.setup(player, BASE);
                MoundAudit.setup(player, BASE);
                // Creative flight keeps the player in place at the camera spots used later, which
                // are all in the air.
                player.setGameMode(GameType.CREATIVE);
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
                player.getInventory().clearContent();
                for (int i = 0; i < 4; i++) level.setBlock(BASE.offset(-4 + i * 3, 0, 0),
                    new Block[] {MagicalWoodShapes.GREAT_STAIRS.get(), MagicalWoodShapes.SILVER_STAIRS.get(), MagicalWoodShapes.GREAT_SLAB.get(), MagicalWoodShapes.SILVER_SLAB.get()}[i].defaultBlockState(), 3);
                for (var slab : List.of(MagicalWoodShapes.GREAT_SLAB.get(), MagicalWoodShapes.SILVER_SLAB.get())) {
                    // The great slab goes to x -3 and the silver slab to x 0, each as a fresh
                    // bottom slab, so the click on its top face has a slab to merge into.
                    var pos = BASE.offset(slab == MagicalWoodShapes.GREAT_SLAB.get() ? -3 : 0, 0, 0);
                    level.setBlock(pos, slab.defaultBlockState(), 3);
                    // Selecting and filling slot 0 makes getMainHandItem return the slab under
                    // test.
                    player.getInventory().selected = 0;
                    player.getInventory().setItem(0, new ItemStack(slab));
                    // Goes through the item's real use path instead of setting
                    // the double-slab state directly.
                    player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                        new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5),
                            Direction.UP, pos, false)));
                    // The click must leave the same slab block in its DOUBLE state; anything else
                    // means the item path did not merge.
                    var placed = level.getBlockState(pos);
                    if (!placed.is(slab) || placed.getValue(SlabBlock.TYPE) != SlabType.DOUBLE) {
                        throw new IllegalStateException("Actual wooden slabs do not merge");
                    }
                    // Drops are computed with no breaking entity or tool, and exactly one stack of
                    // two items of that slab is required.
                    var drops = Block.getDrops(placed, level, pos, null);
                    if (drops.size() != 1 || !drops.getFirst().is(slab.asItem()) || drops.getFirst().getCount() != 2) {
                        throw new IllegalStateException("Double wooden slab must drop two slabs");
                    }
                }
                System.out.println("TC4_WOOD_PLACEMENT ALL PASS actual slab item placement merges both woods and double slabs drop two");
                // Hotbar for the screenshots: slot 0 great stairs, 1 amber lamp, 2 obsidian tile;
                // the client selects slot 0 at tick 85.
                player.getInventory().setItem(0, new ItemStack(MagicalWoodShapes.GREAT_STAIRS.get()));
                player.getInventory().setItem(1, new ItemStack(ArcaneLamps.AMBER.get()));
                player.getInventory().setItem(2, new ItemStack(CrimsonContent.OBSIDIAN_TILE.get()));
                // Camera spot two blocks above and four and a half blocks north of BASE; yaw 0
                // faces south toward +z, and pitch 17 tilts it down onto the rows.
                player.teleportTo(level, 1600.5, 252, 1595.5, 0, 17);
                ready = true;
            } catch (Throwable ex) {
                failure = ex.toString();
                ex.printStackTrace();
            }
        });
        if (ticks == 85) mc.player.getInventory().selected = 0;
        if (ticks == 100) {
            if (!ready || failure != null) throw new IllegalStateException("Decor setup failed: " + failure);
            // Each decorative block's baked model is checked on all six faces: amber_block must
            // use amberblock_top on up and down and amberblock on the sides, while the other two
            // use one texture on every face.
            for (var name : new String[] {"amber_block", "amber_bricks", "obsidian_tile"}) {
                var state = BuiltInRegistries.BLOCK.get(AlchemyContent.id(name)).defaultBlockState();
                var model = mc.getBlockRenderer().getBlockModel(state);

                for (var face : Direction.values()) {
                    var quads = model.getQuads(state, face, RandomSource.create());
                    var wanted = name.equals("amber_block") ? face.getAxis() == Direction.Axis.Y ? "amberblock_top" : "amberblock"
                        : name.equals("amber_bricks") ? "amberbrick" : "obsidiantile";

                    // A face with no culled quads fails, as does any quad whose sprite name
                    // differs from the namespaced blocks/ texture id.
                    if (quads.isEmpty() || quads.stream().anyMatch(q -> !q.getSprite().contents().name().equals(AlchemyContent.id("blocks/" + wanted)))) {
                        throw new IllegalStateException("Wrong original face texture: " + name + " " + face + " expected " + wanted);
                    }
                }
            }
            // Every block state of the four wood shapes must bake to something other than the
            // missing model, and none of its face-culled quads may use the missingno sprite; quads
            // requested with a null side are not inspected.
            for (var block : List.of(MagicalWoodShapes.GREAT_STAIRS.get(), MagicalWoodShapes.SILVER_STAIRS.get(), MagicalWoodShapes.GREAT_SLAB.get(), MagicalWoodShapes.SILVER_SLAB.get())) {
                for (var state : block.getStateDefinition().getPossibleStates()) {
                    var model = mc.getBlockRenderer().getBlockModel(state);

                    for (var direction : Direction.values()) {
                        if (model.getQuads(state, direction, RandomSource.create()).stream().anyMatch(q -> q.getSprite().contents().name().getPath().equals("missingno"))) {
                            throw new IllegalStateException("Missing wooden shape model: " + state);
                        }
                    }
                    if (model == mc.getModelManager().getMissingModel()) {
                        throw new IllegalStateException("Missing wooden variant: " + state);
                    }
                }
            }
            // This first image is taken before the goggles are equipped at tick 110, so it shows
            // the totems without them.
            TotemAudit.render(mc, BASE);
            LiquidDeathAudit.shot(mc, "decorative-obsidian-totems.png");
            System.out.println("TC4_DECOR_RENDER ALL PASS original six faces of amber, amber bricks and obsidian tiles");
        }
        // Puts goggles in the server player's head slot; the screenshot 25 ticks later captures
        // the same view with them worn.
        if (ticks == 110) server.execute(() -> server.getPlayerList().getPlayer(mc.player.getUUID()).setItemSlot(EquipmentSlot.HEAD, new ItemStack(TC4Modern.GOGGLES.get())));
        if (ticks == 135) LiquidDeathAudit.shot(mc, "decorative-totem-revealed.png");
        // Camera six blocks up and ten north of the hilltop gallery origin, facing south with
        // pitch 25.
        if (ticks == 150) server.execute(() -> {
            var player = server.getPlayerList().getPlayer(mc.player.getUUID());
            var pos = HilltopAudit.gallery(BASE);
            player.teleportTo(player.serverLevel(), pos.getX() + 0.5, pos.getY() + 6, pos.getZ() - 10, 0, 25);
        });
        if (ticks == 180) LiquidDeathAudit.shot(mc, "hilltop-stones.png");
        // Mound exterior view from 9.5 east, 24 up and 12 north of its gallery origin, with pitch
        // 32.
        if (ticks == 190) server.execute(() -> {
            var player = server.getPlayerList().getPlayer(mc.player.getUUID());
            var pos = MoundAudit.gallery(BASE);
            player.teleportTo(player.serverLevel(), pos.getX() + 9.5, pos.getY() + 24, pos.getZ() - 12, 0, 32);
        });
        if (ticks == 220) LiquidDeathAudit.shot(mc, "mound-exterior.png");
        // Night vision for 400 ticks, with the ambient and visible flags off, lights the mound
        // interior; yaw -90 faces east.
        if (ticks == 230) server.execute(() -> {
            var player = server.getPlayerList().getPlayer(mc.player.getUUID());
            var pos = MoundAudit.gallery(BASE);
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0, false, false));
            player.teleportTo(player.serverLevel(), pos.getX() + 7.5, pos.getY() + 1, pos.getZ() + 9.5, -90, 12);
        });
        if (ticks == 260) LiquidDeathAudit.shot(mc, "mound-treasure-room.png");
        // Closes the client after the last screenshot, ending the run.
        if (ticks == 270) mc.stop();
    }
}
