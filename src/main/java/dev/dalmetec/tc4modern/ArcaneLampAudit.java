/*
 * Runs a scripted in-game check of the three lamp blocks, only when the system property
 * tc4modern.lampsAuditOnly is true. A client tick counter drives a fixed schedule. At tick 80,
 * prepare runs on the integrated server thread: it builds a sealed stone room, places the lamps,
 * and calls their charge, save, plant and animal methods directly. At ticks 125 and 450, server
 * tasks check the world after normal ticking. Client ticks 130 to 500 check textures, take
 * screenshots, open research pages and stop the game. The volatile flags carry each server task's
 * success to the later client checks.
 */
package dev.dalmetec.tc4modern;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;

/** Exercises the native lamp mechanics through the shipped server systems and UI. */
@EventBusSubscriber(value = Dist.CLIENT, modid = "tc4modern")
final class ArcaneLampAudit {
    /**
     * The room built by prepare spans x -17..20 and z -17..17 around POS, so GROW (6 east), FERT
     * (14 east) and CROP (2 south of GROW) all sit inside its walls.
     */
    static final BlockPos POS = FocalAudit.BASE.offset(0, 1, 88);
    static final BlockPos GROW = POS.east(6);
    static final BlockPos FERT = POS.east(14);
    static final BlockPos CROP = GROW.south(2);
    /**
     * Counts only client ticks in which both player and level exist; every schedule point in tick
     * compares against this value.
     */
    static int ticks;
    /**
     * These are written inside server-thread tasks and read on the client thread, which is why
     * they are volatile.
     */
    static volatile boolean prepared, finished, lighting;
    static ArcaneLamps.LampEntity growth, fertility;
    /**
     * Accumulates the light-cell count taken at tick 125; only its being above zero is checked.
     */
    static int lights;

    /**
     * Every assertion either prints a PASS line or throws, so the first failure stops the rest of
     * the calling method and leaves its completion flag false.
     */
    static void check(boolean ok, String text) {
        if (!ok) throw new IllegalStateException("TC4_LAMPS FAIL " + text);
        System.out.println("TC4_LAMPS PASS " + text);
    }

    /**
     * The block must be set first, because the cast needs the jar entity that placement creates;
     * the aspect and amount are then written straight into its state before changed() is called.
     */
    static void jar(ServerLevel level, BlockPos pos, Aspect aspect, int amount) {
        level.setBlock(pos, EssentiaDevices.JAR.get().defaultBlockState(), 3);
        WardedJarEntity jar = (WardedJarEntity) level.getBlockEntity(pos);
        jar.state.aspect = aspect;
        jar.state.amount = amount;
        jar.changed();
    }

    /**
     * Runs on the server thread. The order matters: the player is reset, research is granted and
     * the room is rebuilt before any lamp is placed, so light and crop results start from a known
     * empty state.
     */
    static void prepare(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        player.setGameMode(GameType.CREATIVE);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        player.removeAllEffects();
        player.getInventory().clearContent();
        // Grants every research key in every category, so the recipe gate and the book pages
        // opened later are all unlocked.
        for (var category : ResearchCategories.researchCategories.values())
            for (var research : category.research.values())
                DevCommands.grant(player.getPersistentData(), research.key, new HashSet<>());
        ThaumometerItem.sync(player, "");
        // Removes cows left within 30 blocks, so they cannot distort the love and crowding counts
        // below.
        for (Cow cow : level.getEntitiesOfClass(Cow.class, new AABB(POS).inflate(30)))
            cow.discard();
        // Fills a 38×11×35 box, with y from -2 to 8. Its outer faces become stone and the inside
        // becomes air, giving a dark sealed room. Flag 2 sends the change to clients without
        // neighbour block updates.
        for (int x = -17; x <= 20; x++)
            for (int z = -17; z <= 17; z++)
                for (int y = -2; y <= 8; y++)
                    level.setBlock(POS.offset(x, y, z), y == -2 || y == 8 || x == -17 || x == 20 || z == -17 || z == 17 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
        // The normal lamp goes in lit at the room centre; the light cells it spreads are counted
        // at tick 125.
        level.setBlock(POS, ArcaneLamps.LAMP.get().defaultBlockState().setValue(ArcaneLamps.LampBlock.LIT, true), 3);
        ArcaneLamps.LampEntity lamp = (ArcaneLamps.LampEntity) level.getBlockEntity(POS);
        BlockState source = ArcaneLamps.LIGHT.get().defaultBlockState();
        // The invisible light block must have empty outline and collision shapes and emit level
        // 15.
        check(source.getShape(level, POS).isEmpty() && source.getCollisionShape(level, POS).isEmpty() && source.getLightEmission(level, POS) == 15,
                "light cells emit15 without selection or collision");
        level.setBlock(GROW, ArcaneLamps.GROWTH.get().defaultBlockState(), 3);
        growth = (ArcaneLamps.LampEntity) level.getBlockEntity(GROW);
        jar(level, GROW.below(), Aspect.PLANT, 4);
        level.setBlock(CROP.below(), Blocks.FARMLAND.defaultBlockState().setValue(FarmBlock.MOISTURE, 7), 3);
        level.setBlock(CROP, Blocks.WHEAT.defaultBlockState(), 3);
        // The scan list is narrowed to the single position six above the crop, so the eight manual
        // ticks scan only the crop's column. During those ticks the lamp draws from the jar
        // holding 4 plant essentia below it.
        growth.checklist.clear();
        growth.checklist.add(CROP.above(6));
        growth.cursor = 0;
        for (int i = 0; i < 8; i++) ArcaneLamps.LampEntity.tick(level, GROW, level.getBlockState(GROW), growth);
        check(growth.charges > 0 && growth.reserve, "growth draws one100charge unit plus one reserve unit");
        // Round-trips the tag through a freshly built entity to prove that charges and reserve
        // survive saving.
        CompoundTag saved = growth.saveWithFullMetadata(level.registryAccess());
        ArcaneLamps.LampEntity copy = new ArcaneLamps.LampEntity(GROW, level.getBlockState(GROW));
        copy.loadWithComponents(saved, level.registryAccess());
        check(copy.charges == growth.charges && copy.reserve, "growth charges and reserve persist");
        check(!growth.isPlant(GROW.west()), "air is not a plant");
        level.setBlock(GROW.west(), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        // Grass counts as excluded even though it would accept bonemeal.
        check(!growth.isPlant(GROW.west()), "original grass material excluded even if bonemealable");
        level.removeBlock(GROW.west(), false);
        // Age 7 is wheat's final stage, so grown must report true; the next line resets the crop
        // to age 0.
        level.setBlock(CROP, Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, 7), 3);
        check(growth.grown(CROP), "fully grown wheat skipped");
        level.setBlock(CROP, Blocks.WHEAT.defaultBlockState(), 3);
        // With exactly one charge and no reserve, one updatePlant call must spend the charge (1 →
        // 0) and record the crop block itself as pending, found from the column entry six above
        // it.
        growth.charges = 1; growth.reserve = false; growth.checklist.clear(); growth.checklist.add(CROP.above(6)); growth.cursor = 0; growth.updatePlant();
        check(growth.charges == 0 && growth.pending.equals(CROP), "growth spends one charge scheduling next-tick crop update, safe last scan column");
        growth.checklist.clear();
        // Fills the list with 100 copies of the same column, so the natural ticking until tick 450
        // keeps revisiting the crop.
        for (int i = 0; i < 100; i++) growth.checklist.add(CROP.above(6));
        growth.cursor = 0;

        level.setBlock(FERT, ArcaneLamps.FERTILITY.get().defaultBlockState(), 3);
        fertility = (ArcaneLamps.LampEntity) level.getBlockEntity(FERT);
        // Two charges against two adult cows: both must fall in love and charges must reach 0, one
        // per animal.
        fertility.charges = 2;
        for (int i = 0; i < 2; i++) {
            Cow cow = new Cow(EntityType.COW, level);
            cow.moveTo(FERT.getX() + i * 0.8, FERT.getY() - 1, FERT.getZ() + 2);
            level.addFreshEntity(cow);
        }
        fertility.updateAnimals();
        check(fertility.charges == 0 && level.getEntitiesOfClass(Cow.class, new AABB(FERT).inflate(7)).stream().allMatch(Animal::isInLove),
                "two adult cows enter love for exactly2Victus");
        // Adding six cows makes eight within range. With 4 charges, none may be spent.
        for (Cow cow : level.getEntitiesOfClass(Cow.class, new AABB(FERT).inflate(7))) cow.resetLove();
        for (int i = 0; i < 6; i++) {
            Cow cow = new Cow(EntityType.COW, level);
            cow.moveTo(FERT.getX() + i * 0.3, FERT.getY() - 1, FERT.getZ() + 3);
            level.addFreshEntity(cow);
        }
        fertility.charges = 4;
        fertility.updateAnimals();
        check(fertility.charges == 4, "eight same-class animals block fertility");
        // Resets to two fresh cows with zero charges and a jar of 4 life essentia, so any breeding
        // by tick 450 must come from the lamp pulling the jar down to 0 by itself.
        for (Cow cow : level.getEntitiesOfClass(Cow.class, new AABB(FERT).inflate(7))) cow.discard();
        for (int i = 0; i < 2; i++) {
            Cow cow = new Cow(EntityType.COW, level);
            cow.moveTo(FERT.getX() + i * 0.8, FERT.getY() - 1, FERT.getZ() + 2);
            level.addFreshEntity(cow);
        }
        fertility.charges = 0;
        jar(level, FERT.below(), Aspect.LIFE, 4);

        var r = ArcaneRecipes.entries().stream().filter(v -> v.key().equals("ArcaneLamp")).findFirst().orElseThrow();
        // Builds a crafting grid from the first listed item of each ingredient, keeping empty
        // slots empty. It must match with ARCANELAMP research and fail with none.
        List<ItemStack> grid = r.ingredients().stream().map(ingredient -> ingredient.isEmpty() ? ItemStack.EMPTY : ingredient.getItems()[0].copy()).toList();
        check(r.matches(grid, Set.of("ARCANELAMP")) && !r.matches(grid, Set.of()), "actual original arcane lamp recipe research gate");
        for (String key : List.of("LampGrowth", "LampFertility")) {
            var recipe = InfusionItemRecipes.all().stream().filter(v -> v.key().equals(key)).findFirst().orElseThrow();
            check(recipe.components().size() == 6 && recipe.aspects().visSize() == 40 && recipe.instability() == 4, "original six-component40essentia infusion " + key);
        }
        // Positions the player for the screenshots and puts the three lamp items in hotbar slots
        // 0–2. The selected slot 8 is empty after clearContent.
        player.connection.teleport(GROW.getX() + 5.0, GROW.getY() + 3.0, GROW.getZ() - 7.0, 35f, 20f);
        player.getInventory().setItem(0, new ItemStack(ArcaneLamps.LAMP.get()));
        player.getInventory().setItem(1, new ItemStack(ArcaneLamps.GROWTH.get()));
        player.getInventory().setItem(2, new ItemStack(ArcaneLamps.FERTILITY.get()));
        player.getInventory().selected = 8;
        // Set last, so it is true only if every check above passed.
        prepared = true;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.lampsAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        // Work that touches the world is handed to the server thread; the server player is found
        // by the client player's UUID.
        if (ticks == 80) server.execute(() -> prepare(server.getPlayerList().getPlayer(id)));
        if (ticks == 125) server.execute(() -> {
            ServerLevel level = server.overworld();
            // Counts light cells in a 31×10×31 box, 45 ticks after setup, giving the lighting
            // engine time to settle.
            for (int x = -15; x <= 15; x++) for (int y = -2; y <= 7; y++) for (int z = -15; z <= 15; z++)
                if (level.getBlockState(POS.offset(x, y, z)).is(ArcaneLamps.LIGHT.get())) lights++;
            check(lights > 0, "natural dark room receives invisible area lights after lighting engine settles");
            lighting = true;
        });
        if (ticks == 130) {
            // These fail if a server task threw or has not run, since its flag is then still
            // false.
            check(lighting, "natural area lighting complete");
            check(prepared, "server setup complete");
            check(mc.getResourceManager().getResource(AlchemyContent.id("textures/models/bore.png")).isPresent(),
                    "original nozzle texture imported with legal lowercase resource path");
            for (BlockPos pos : List.of(POS, GROW, FERT)) {
                BlockState state = mc.level.getBlockState(pos);
                // Any quad using the missingno sprite means a texture did not resolve.
                check(mc.getBlockRenderer().getBlockModel(state).getQuads(state, null, RandomSource.create()).stream().noneMatch(quad -> quad.getSprite().contents().name().getPath().equals("missingno")),
                        "lamp model textures present " + pos);
            }
            LiquidDeathAudit.shot(mc, "arcane-lamps.png");
        }
        if (ticks == 450) server.execute(() -> {
            ServerLevel level = server.overworld();
            check(level.getEntitiesOfClass(Cow.class, new AABB(FERT).inflate(7)).stream().anyMatch(AgeableMob::isBaby), "actual natural animal AI produces calf under fertility lamp");
            check(((WardedJarEntity) level.getBlockEntity(FERT.below())).state.amount == 0, "fertility naturally draws exactly4Victus from jar");
            check(level.getBlockState(CROP).getValue(CropBlock.AGE) > 0, "actual scheduled random growth advances wheat");
            // After removing the normal lamp, the whole 31×31×31 cube around it must contain no
            // light cells.
            level.removeBlock(POS, false);
            int remaining = 0;
            for (int x = -15; x <= 15; x++) for (int y = -15; y <= 15; y++) for (int z = -15; z <= 15; z++)
                if (level.getBlockState(POS.offset(x, y, z)).is(ArcaneLamps.LIGHT.get())) remaining++;
            check(remaining == 0, "breaking normal lamp clears all nearby invisible lights");
            finished = true;
        });
        if (ticks == 460) {
            check(finished, "native lamps complete");
            LiquidDeathAudit.shot(mc, "arcane-lamps-grown.png");
            Inventory inv = mc.player.getInventory();
            mc.setScreen(new ThaumonomiconScreen(new ThaumonomiconMenu(0, inv), inv, Component.empty()));
        }
        // At ticks 470, 480 and 490, the index (ticks-470)/10 gives 0, 1 and 2, opening
        // ARCANELAMP, LAMPGROWTH and LAMPFERTILITY in turn. Each page is captured five ticks later
        // as image 0, 1 or 2.
        if (ticks >= 470 && ticks <= 490 && ticks % 10 == 0)
            ((ThaumonomiconScreen) mc.screen).auditOpen(ResearchCategories.getResearch(List.of("ARCANELAMP", "LAMPGROWTH", "LAMPFERTILITY").get((ticks - 470) / 10)), 0);
        if (ticks >= 475 && ticks <= 495 && ticks % 10 == 5) LiquidDeathAudit.shot(mc, "arcane-lamp-book-" + ((ticks - 475) / 10) + ".png");
        if (ticks == 500) mc.stop();
    }
}
