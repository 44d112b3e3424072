/*
 * Runs a scripted client-side scenario with staged server steps, checking that the advanced
 * furnace's essentia moves into two reservoirs and that two golems then carry it into labelled
 * jars with nothing lost. The client tick handler counts ticks and queues each stage onto the
 * integrated server: setup at 60, an accumulation check at 400, a second coal batch at 700,
 * progress reports every 40 ticks and final verification at 1600. The stages share the static
 * golem, jar, label and expected-aspect state, so setup must run before any later stage. Results
 * go to standard output, chat messages and a screenshot.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.lwjgl.glfw.GLFW;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class GolemReservoirShow {
    /**
     * Counts client ticks only while a player and level exist, and every stage is keyed to exact
     * values of it.
     */
    static int ticks;
    /**
     * Holds the message of the latest failed check or setup exception; null at verification means
     * every check passed.
     */
    static volatile String failed;
    /**
     * Set by verify so that no further progress reports are queued.
     */
    static volatile boolean done;
    static final BlockPos CORE = AdvancedFurnaceAudit.CORE;
    /**
     * Index 0 is two blocks east of the furnace core and index 1 two blocks west; setup orients
     * each reservoir by this index.
     */
    static final BlockPos[] RES = {CORE.east(2), CORE.west(2)};
    static final List<StrawGolem> golems = new ArrayList<>();
    static final List<BlockPos> jars = new ArrayList<>();
    /**
     * Running total of the aspects the furnace should produce, which reservoir and jar contents
     * are compared against; the tick-700 stage grows it.
     */
    static AspectList expected;
    /**
     * Maps each jar position to the aspect it is labelled and filtered for; insertion order
     * matches jars.
     */
    static final Map<BlockPos, Aspect> labels = new LinkedHashMap<>();

    /**
     * Only logs and records the failure, so later checks still run and report.
     */
    static void check(boolean ok, String message) {
        System.out.println("TC4_RESERVOIR_SHOW " + (ok ? "PASS " : "FAIL ") + message);
        if (!ok) failed = message;
    }

    static void setup(ServerPlayer p) {
        AdvancedFurnaceAudit.setup(p);
        ServerLevel l = p.serverLevel();
        expected = AdvancedFurnaceAudit.core(l).tags(new ItemStack(Items.COAL)).copy();
        // Doubles every aspect of the one-coal tags, so an aspect at 3 becomes 6.
        for (Aspect a : expected.getAspects()) expected.add(a, expected.getAmount(a));
        for (int i = 0; i < 2; i++) {
            l.setBlock(RES[i], EssentiaReservoir.BLOCK.get().defaultBlockState(), 3);
            EssentiaReservoir.ReservoirEntity r = (EssentiaReservoir.ReservoirEntity) l.getBlockEntity(RES[i]);
            // Each reservoir faces the core: the east one faces west and the west one faces east.
            r.facing = i == 0 ? Direction.WEST : Direction.EAST;
            r.sync();
            StrawGolem g = GolemHarvestAudit.golem(p, GolemMaterial.THAUMIUM, RES[i].above(), 6);
            g.owner = p.getUUID();
            // Golems start paused so the reservoirs can fill first; the tick-400 stage unpauses
            // them.
            g.paused = true;
            golems.add(g);
        }
        int n = 0;
        for (Aspect a : expected.getAspects()) {
            // Jars sit in a row four blocks north of the core, two apart: the first aspect at x-2,
            // the second at x, the third at x+2.
            BlockPos at = CORE.offset(-2 + n * 2, 0, -4);
            jars.add(at);
            labels.put(at, a);
            GolemEssentiaAudit.jar(l, at, false, a, null, 0);
            // Every golem gets a top-face marker on every jar, so either golem can deliver any
            // aspect.
            for (StrawGolem g : golems) GolemEssentiaAudit.mark(g, at, Direction.UP);
            n++;
        }
        BlockPos at = CORE.south(4).above();
        l.setBlock(at, TC4Modern.ENERGIZED_NODE.get().defaultBlockState(), 3);
        EnergizedNodeEntity node = (EnergizedNodeEntity) l.getBlockEntity(at);
        // Gives the node fire, water and entropy aura and vis to power the furnace.
        for (Aspect a : new Aspect[]{Aspect.FIRE, Aspect.WATER, Aspect.ENTROPY}) {
            node.auraBase.add(a, 100); node.energy.visBase.add(a, 50); node.energy.vis.add(a, 50);
        }
        VisNetwork.register(l, node); VisNetwork.invalidate();
        AdvancedFurnace.CoreEntity furnace = AdvancedFurnaceAudit.core(l);
        // Starts the furnace cold, so the tick-700 heat and power check shows that the node heated
        // it.
        furnace.heat = 0; furnace.power1 = 0; furnace.power2 = 0; furnace.sync();
        HashMap<String, Integer> known = new HashMap<>();
        for (Aspect a : expected.getAspects()) known.put(a.getTag(), 1);
        // Registers each expected aspect as discovered, at value 1, under this scenario's key.
        ResearchKnowledge.discover(p.getPersistentData(), "reservoir_show", known);
        ThaumometerItem.sync(p, "");
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(TC4Modern.GOGGLES.get()));
        p.getInventory().setItem(0, new ItemStack(Golemancy.BELL.get()));
        p.inventoryMenu.broadcastChanges();
        p.connection.teleport(CORE.getX() + 0.5, CORE.getY() + 3.5, CORE.getZ() - 8.5, 0, 24);
        p.setGameMode(GameType.SPECTATOR);
        p.sendSystemMessage(Component.literal(
                "Проверка: печь → 2 резервуара → 2 голема → банки. Сначала накопление, затем перенос."));
    }

    /**
     * Builds a single action-bar line with furnace vis, each reservoir's essentia total and each
     * jar's amount by aspect name, and also logs it.
     */
    static void progress(ServerPlayer p) {
        ServerLevel l = p.serverLevel();
        AdvancedFurnace.CoreEntity f = AdvancedFurnaceAudit.core(l);
        StringBuilder msg = new StringBuilder("Печь: " + f.vis + " | Резервуары: ");
        for (BlockPos at : RES) {
            msg.append(((EssentiaReservoir.ReservoirEntity) l.getBlockEntity(at)).essentia.visSize()).append(' ');
        }
        msg.append("| Банки: ");
        for (BlockPos at : jars) {
            WardedJarEntity j = (WardedJarEntity) l.getBlockEntity(at);
            msg.append(labels.get(at).getName()).append('=').append(j.state.amount).append(' ');
        }
        p.displayClientMessage(Component.literal(msg.toString()), true);
        System.out.println("TC4_RESERVOIR_SHOW " + msg);
    }

    static void verify(ServerPlayer p) {
        ServerLevel l = p.serverLevel();
        AdvancedFurnace.CoreEntity f = AdvancedFurnaceAudit.core(l);
        check(f.vis == 0, "furnace completely drained by reservoirs");
        for (BlockPos at : RES) {
            check(((EssentiaReservoir.ReservoirEntity) l.getBlockEntity(at)).essentia.visSize() == 0,
                    "reservoir emptied by autonomous golem " + at);
        }
        for (BlockPos at : jars) {
            WardedJarEntity j = (WardedJarEntity) l.getBlockEntity(at);
            // A jar passes only if its amount equals the expected amount for its label and both
            // its aspect and its filter equal that label.
            check(j.state.amount == expected.getAmount(labels.get(at))
                            && j.state.aspect == labels.get(at) && j.state.aspectFilter == labels.get(at),
                    "sorted exact amount " + labels.get(at).getTag() + " expected="
                            + expected.getAmount(labels.get(at)) + " actual=" + j.state.amount);
        }
        for (StrawGolem g : golems) check(g.essentiaAmount == 0, "golem delivered carried essentia");
        done = true;
        // Switches back to creative from the spectator mode used during the run.
        p.setGameMode(GameType.CREATIVE);
        p.sendSystemMessage(Component.literal(failed == null
                ? "ПРОВЕРКА ПРОЙДЕНА: вся эссенция разложена по банкам без потерь."
                : "Проверка выявила ошибку: " + failed));
        System.out.println(failed == null ? "TC4_RESERVOIR_SHOW ALL PASS"
                : "TC4_RESERVOIR_SHOW FAILED " + failed);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // The handler does nothing unless this JVM system property is true.
        if (!Boolean.getBoolean("tc4modern.golemReservoirShowOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        if (ticks == 1) {
            // Keeps the game from pausing when the window loses focus, so ticks keep advancing
            // unattended.
            mc.options.pauseOnLostFocus = false;
            mc.options.renderDistance().set(3);
            mc.options.fov().set(65);
            if (GLFW.glfwGetPlatform() == GLFW.GLFW_PLATFORM_X11) {
                GLFW.glfwSetWindowPos(mc.getWindow().getWindow(), 540, 142);
            }
        }
        // Stages run on the server thread through execute; a setup exception is recorded as the
        // failure instead of stopping the tick loop.
        if (ticks == 60) server.execute(() -> {
            try { setup(server.getPlayerList().getPlayer(id)); }
            catch (Exception ex) { failed = ex.toString(); ex.printStackTrace(); }
        });
        if (ticks == 400) server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            check(AdvancedFurnaceAudit.core(p.serverLevel()).vis == 0,
                    "actual furnace outputs transferred to reservoirs");
            int total = 0;
            for (BlockPos at : RES) total += ((EssentiaReservoir.ReservoirEntity)
                    p.serverLevel().getBlockEntity(at)).essentia.visSize();
            // Reservoir totals must equal expected exactly, so any essentia lost or duplicated in
            // the transfer fails here.
            check(total == expected.visSize(),
                    "all dropped coal converted and conserved in reservoirs: " + total);
            // Golems begin moving essentia only after the accumulation has been checked.
            for (StrawGolem g : golems) g.paused = false;
            p.sendSystemMessage(Component.literal("Големы включены: наблюдай перенос в подписанные банки."));
        });
        if (ticks == 700) server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            ServerLevel l = p.serverLevel();
            AdvancedFurnace.CoreEntity f = AdvancedFurnaceAudit.core(l);
            // The furnace was zeroed in setup, so values above 400 can only come from heating
            // during the run.
            check(f.heat > 400 && f.power1 > 400 && f.power2 > 400,
                    "energized node powered the initially cold furnace");
            ItemStack coal = new ItemStack(Items.COAL, 6);
            AspectList tags = f.tags(coal);
            // Adds the tags returned for the six-coal stack to expected six times, and verify then
            // demands this larger total.
            for (int i = 0; i < 6; i++) expected.add(tags);
            ItemEntity item = new ItemEntity(l, CORE.getX() + 0.5, CORE.getY() + 1.2,
                    CORE.getZ() + 0.5, coal);
            // The dropped coal cannot be picked up, so it stays available to the furnace.
            item.setNeverPickUp();
            l.addFreshEntity(item);
            p.sendSystemMessage(Component.literal(
                    "Вторая партия: ещё 6 угля при работающих големах. Проверяем одновременную переработку и перенос."));
        });
        // Queues reports at 120, 160, 200 and so on, since 100 is not a multiple of 40; at 1600
        // the report is queued before verify and still runs.
        if (ticks >= 100 && ticks % 40 == 0 && !done) server.execute(() ->
                progress(server.getPlayerList().getPlayer(id)));
        if (ticks == 1600) server.execute(() -> verify(server.getPlayerList().getPlayer(id)));
        if (ticks == 1620) LiquidDeathAudit.shot(mc, "golem-reservoir-result.png");
        // Closes the game only when a second system property is also set.
        if (ticks == 1800 && Boolean.getBoolean("tc4modern.closeReservoirShow")) mc.stop();
    }

}
