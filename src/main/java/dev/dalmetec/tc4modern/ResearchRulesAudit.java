/*
 * Scripts a single-player session, driven by client ticks, that checks the research difficulty
 * rules from start to finish. At fixed tick counts it switches between client actions and
 * server-side work. The client actions send research request payloads, use items, move the cursor
 * and take screenshots. The server work runs on the integrated server through server.execute,
 * where it builds fixtures and asserts on the player's persistent data and inventory. Each server
 * task ends by writing a new value into the shared checkpoint, and the next client step checks
 * that value first, so an earlier server phase that threw or had not yet run stops the audit
 * there. The phases cover easy mode and the scanning soft cap, then hard-mode notes, normal-mode
 * purchases, sibling completion and completed-note use, and finally the client stops.
 */
package dev.dalmetec.tc4modern;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchCategoryList;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.common.config.ConfigResearchData;
import thaumcraft.common.lib.research.PlayerKnowledge;
import thaumcraft.common.lib.research.ResearchManager;
import thaumcraft.common.lib.research.ResearchNoteData;

/** Client/server orchestration for the research-difficulty audit. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class ResearchRulesAudit
{
    /**
     * Counts only ticks on which a player and level exist, and every phase keys off an exact
     * value, so it must advance exactly once per such tick.
     */
    static int ticks;
    /**
     * Written on the server thread inside server.execute tasks and read on the client thread,
     * hence volatile; values 1 to 11 mark which server phase last finished.
     */
    static volatile int checkpoint;

    /**
     * Throws on the first failed assertion, which ends the scripted run; note that the message
     * string is built by the caller even when the check passes, so costly messages are always
     * evaluated.
     */
    static void check(boolean ok, String message)
    {
        if (!ok)
            throw new IllegalStateException("TC4_RESEARCH_RULES FAIL " + message);
        System.out.println("TC4_RESEARCH_RULES PASS " + message);
    }

    /**
     * Sums stack sizes, not stacks: a single stack of two notes for the key counts as 2. Only the
     * main inventory list is scanned, and stacks that NoteData cannot decode are skipped.
     */
    static int notes(ServerPlayer player, String key)
    {
        // Stays 0 when no note for the key is found, which is what the refusal checks expect.
        int count = 0;
        for (ItemStack stack : player.getInventory().items)
        {
            ResearchNoteData note = NoteData.read(stack);
            if (note != null && note.key.equals(key))
                count += stack.getCount();
        }
        return count;
    }

    /**
     * Carries the id of whatever menu the client has open; during the request phases that is the
     * Thaumonomicon menu opened in the first server task. Requires mc.player to be non-null, which
     * tick guarantees before calling.
     */
    static void request(Minecraft mc, String key)
    {
        PacketDistributor.sendToServer(new ResearchRequestPayload(
                mc.player.containerMenu.containerId, key));
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event)
    {
        // Only runs when enabled with -Dtc4modern.researchRulesAuditOnly=true.
        if (!Boolean.getBoolean("tc4modern.researchRulesAuditOnly")) return;

        Minecraft mc = Minecraft.getInstance();
        // Returning here before incrementing ticks keeps the schedule from starting until the
        // world has loaded.
        if (mc.player == null || mc.level == null)
            return;

        ticks++;
        // A player that loaded in dead is respawned early so the later fixture has a live player.
        if (ticks == 10 && mc.player.isDeadOrDying())
            mc.player.respawn();
        // Assumes a single-player session; getSingleplayerServer returns null otherwise and the
        // first server.execute would fail.
        final IntegratedServer server = mc.getSingleplayerServer();
        final UUID uuid = mc.player.getUUID();

        if (ticks == 50)
        {
            server.execute(() ->
            {
                // The server-side player is looked up by UUID inside the task, because the client
                // player object cannot be used on the server thread.
                ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                ConfigResearchData.init();
                p.removeAllEffects();
                p.setHealth(p.getMaxHealth());
                // Kept invulnerable through the purchase phases and only made vulnerable again
                // before the item-use phase.
                p.setInvulnerable(true);
                p.getFoodData().setFoodLevel(20);

                // Builds a 9x9 pocket centred on (35, 180, 35): a stone floor at y 179 and air
                // from 180 to 184, so the teleport below lands on solid ground. Flag 3 updates
                // neighbours and sends the change to clients.
                BlockPos base = new BlockPos(35, 180, 35);
                for (int x = -4; x <= 4; x++)
                for (int z = -4; z <= 4; z++)
                for (int y = -1; y <= 4; y++)
                    p.serverLevel().setBlock(base.offset(x, y, z),
                            y == -1 ? Blocks.STONE.defaultBlockState()
                                    : Blocks.AIR.defaultBlockState(), 3);
                // Teleports to the block centre, matching the x/z centre of the platform.
                p.connection.teleport(35.5D, 180.0D, 35.5D, 0.0F, 0.0F);
                p.setGameMode(GameType.SURVIVAL);

                // After clearing, slot 0 holds only the book; later phases rely on fixed slots 1,
                // 2, 4 and 5 and leave slot 0 untouched.
                p.getInventory().clearContent();
                p.getInventory().setItem(0, new ItemStack(TC4Modern.THAUMONOMICON.get()));
                // Rebuilds the knowledge tag from scratch, so leftovers from a previous run cannot
                // pre-complete the seven entries tested later.
                p.getPersistentData().remove("tc4modern_knowledge");
                CompoundTag knowledge = new CompoundTag();
                ListTag entries = new ListTag();
                for (ResearchCategoryList category : ResearchCategories.researchCategories.values())
                for (ResearchItem item : category.research.values())
                {
                    // Leave the entries exercised below unlearned; learn
                    // everything else.
                    if (Set.of("GOGGLES", "BELLOWS", "GOLEMSTRAW", "COREGATHER",
                            "GOLEMBELL", "DISTILESSENTIA", "JARLABEL").contains(item.key))
                        continue;
                    // Every other research key across all categories is marked learned, so the
                    // exercised entries have their prerequisites available.
                    entries.add(StringTag.valueOf(item.key));
                }
                knowledge.put("Research", entries);
                p.getPersistentData().put("tc4modern_knowledge", knowledge);

                // Both settings are changed on the server and only reach the client through the
                // sync call below.
                ResearchConfig.DIFFICULTY.set(-1); // easy
                ResearchConfig.ASPECT_CAP.set(9);
                // Exercise actual scans below, exactly at, and above the cap.
                for (int initial : new int[]{8, 9, 12})
                {
                    // Each cap case uses a fresh standalone tag, not the player's data, so the
                    // three runs do not affect each other or the later phases.
                    CompoundTag scanData = new CompoundTag();
                    ResearchKnowledge.initialize(scanData);
                    PlayerKnowledge scanKnowledge = ResearchKnowledge.load(scanData);
                    scanKnowledge.getAspectsDiscovered("current").aspects.put(Aspect.AIR, initial);
                    ResearchKnowledge.save(scanData, scanKnowledge);
                    check(ResearchKnowledge.scan(scanData, "cap:" + initial,
                                    Map.of("aer", 25)).equals("scanned"),
                            "actual scan accepted at pool " + initial);
                    // With the cap at 9 and a 25-point scan of aer: a pool of 8 receives the full
                    // 25 (8 to 33), a pool of exactly 9 receives 5 (9 to 14), and a pool of 12
                    // receives 1 (12 to 13).
                    int expected = initial == 8 ? 25 : initial == 9 ? 5 : 1;
                    check(ResearchKnowledge.points(scanData, "aer") == initial + expected,
                            "original soft-cap award " + expected + " at pool " + initial);
                }
                // Pushes the current rules to the client; the check right after asserts that these
                // rules are not written into the persistent knowledge tag.
                ThaumometerItem.sync(p, "");
                check(!p.getPersistentData().getCompound("tc4modern_knowledge").contains("Rules"),
                        "server rules are transient snapshot metadata");
                // Opens the book menu so request has a container id to send.
                p.openMenu(new SimpleMenuProvider(ThaumonomiconMenu::new,
                        Component.literal("Research rules audit")));
                // Set last, so it only becomes 1 if every check in this task passed.
                checkpoint = 1;
            });
        }
        if (ticks == 90)
        {
            check(checkpoint == 1, "server fixture ready");
            // Confirms the client learned both the difficulty and the cap from the server sync
            // rather than from its own config.
            check(ClientKnowledge.researchDifficulty() == -1
                            && ClientKnowledge.knowledge.getCompound("Rules")
                                    .getInt("aspectTotalCap") == 9,
                    "client received authoritative easy mode and soft cap");
            check(ResearchConfig.purchaseMode(ResearchCategories.getResearch("GOGGLES"),
                    ClientKnowledge.researchDifficulty()),
                    "primary research becomes purchasable in easy mode");
            // Insufficient aspects must be rejected by the server and must not
            // fabricate a completion or a note.
            request(mc, "GOGGLES");
        }
        if (ticks == 120)
        {
            server.execute(() ->
            {
                ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                // At this point no aspect points have been granted, so the easy-mode request at
                // tick 90 had nothing to pay with.
                check(!ResearchProgress.completed(p.getPersistentData()).contains("GOGGLES"),
                        "insufficient easy purchase refuses completion");
                check(notes(p, "GOGGLES") == 0,
                        "failed purchase does not issue a note");
                // Grants points and resyncs before the next client phase, which checks the tooltip
                // against the client copy.
                ResearchKnowledge.grantAll(p.getPersistentData());
                ThaumometerItem.sync(p, "");
                checkpoint = 2;
            });
        }
        if (ticks == 150)
        {
            check(checkpoint == 2, "aspect funding ready");
            check(ResearchBrowserTooltip.enough(ResearchCategories.getResearch("GOGGLES")),
                    "cost tooltip reports sufficient discovered aspects");
            // The cast assumes the menu opened in the first server task is still showing; any
            // other screen throws ClassCastException.
            ThaumonomiconScreen screen = (ThaumonomiconScreen) mc.screen;
            screen.auditBrowser("ARTIFICE", 4, 1);
            // Moves the cursor so a tooltip is rendered in time for the screenshot ten ticks
            // later.
            hoverCenter(mc);
        }
        if (ticks == 160)
        {
            LiquidDeathAudit.shot(mc, "research-easy-cost.png");
            request(mc, "GOGGLES");
        }
        if (ticks == 190)
        {
            server.execute(() ->
            {
                ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                check(ResearchProgress.completed(p.getPersistentData()).contains("GOGGLES"),
                        "actual easy request completes primary research without paper or ink");
                // After the paid purchase, every aspect of the entry is expected to sit at 6
                // points.
                for (Aspect aspect : ResearchCategories.getResearch("GOGGLES").tags.getAspects())
                    check(ResearchKnowledge.points(p.getPersistentData(),
                            aspect.getTag()) == 6, "easy purchase exact cost " + aspect.getTag());
                check(notes(p, "GOGGLES") == 0,
                        "easy purchase never issues research notes");

                // Hard mode means purchases need notes. The fixture gives two sheets of paper in
                // slot 1 and scribing tools in slot 2, and the checks after the note request read
                // those exact slots.
                ResearchConfig.DIFFICULTY.set(1); // hard: purchases need notes
                p.getInventory().setItem(1, new ItemStack(Items.PAPER, 2));
                p.getInventory().setItem(2, new ItemStack(TC4Modern.SCRIBING_TOOLS.get()));
                ThaumometerItem.sync(p, "");
                // Sends the inventory to the client so the client-side tooltip check can see the
                // paper and ink.
                p.inventoryMenu.broadcastChanges();
                checkpoint = 3;
            });
        }
        if (ticks == 220)
        {
            // The popup set is filled by the completion sent for the easy-mode purchase and stays
            // filled until it is cleared after the normal-mode check.
            check(ResearchPopup.highlighted.contains("GOGGLES")
                            && ResearchPopup.highlighted.contains("ARTIFICE"),
                    "actual easy purchase sends completion popup and category highlight");
            check(checkpoint == 3 && ClientKnowledge.researchDifficulty() == 1,
                    "client receives hard mode update");
            check(!ResearchConfig.purchaseMode(ResearchCategories.getResearch("BELLOWS"),
                    ClientKnowledge.researchDifficulty()),
                    "secondary research needs a note in hard mode");
            check(ResearchBrowserTooltip.noteHint(ResearchCategories.getResearch("BELLOWS"),
                            mc.player.getInventory()).equals("tc.research.getprim"),
                    "primary tooltip detects paper and usable ink");
            // First actual client request: consume writing tools, issue note.
            request(mc, "BELLOWS");
        }
        if (ticks == 250)
        {
            server.execute(() ->
            {
                ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                // The failure message carries the note count, completion state, client status,
                // open menu and inventory to help diagnose a failed hard request.
                check(!ResearchProgress.completed(p.getPersistentData()).contains("BELLOWS")
                                && notes(p, "BELLOWS") == 1,
                        "actual hard request creates secondary note without completion"
                                + "; notes=" + notes(p, "BELLOWS")
                                + " completed="
                                + ResearchProgress.completed(p.getPersistentData()).contains("BELLOWS")
                                + " clientStatus=" + ClientKnowledge.status
                                + " menu=" + p.containerMenu
                                + " inventory=" + p.getInventory().items);
                // One note should move paper from 2 to 1 and ink damage from 0 to 1; the duplicate
                // request check reuses these same numbers.
                check(p.getInventory().getItem(1).getCount() == 1
                                && p.getInventory().getItem(2).getDamageValue() == 1,
                        "note spends exactly one paper and one ink durability");
                // Issuing a note must leave points untouched at 9, the baseline from which the
                // normal-mode cost is later subtracted.
                for (Aspect aspect : ResearchCategories.getResearch("BELLOWS").tags.getAspects())
                    check(ResearchKnowledge.points(p.getPersistentData(),
                            aspect.getTag()) == 9, "hard note preserves research points " + aspect.getTag());
                checkpoint = 4;
            });
        }
        if (ticks == 280)
        {
            check(checkpoint == 4, "hard request server checked");
            check(ResearchBrowserTooltip.noteHint(ResearchCategories.getResearch("BELLOWS"),
                            mc.player.getInventory()).equals("tc.research.hasnote"),
                    "tooltip recognizes an existing note");
            // Pressing the entry again must not charge another paper or ink.
            request(mc, "BELLOWS");
        }
        if (ticks == 310)
        {
            server.execute(() ->
            {
                ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                check(notes(p, "BELLOWS") == 1
                                && p.getInventory().getItem(1).getCount() == 1
                                && p.getInventory().getItem(2).getDamageValue() == 1,
                        "duplicate note request spends no materials");
                // Clear everything but the book before the normal-mode phase.
                for (int slot = 1; slot < p.getInventory().getContainerSize(); slot++)
                    p.getInventory().setItem(slot, ItemStack.EMPTY);
                ResearchConfig.DIFFICULTY.set(0);
                ThaumometerItem.sync(p, "");
                p.inventoryMenu.broadcastChanges();
                checkpoint = 5;
            });
        }
        if (ticks == 340)
        {
            check(checkpoint == 5 && ClientKnowledge.researchDifficulty() == 0,
                    "normal rules synchronized");
            // At difficulty 0 the two entries split: BELLOWS is bought with points and GOGGLES is
            // not.
            check(ResearchConfig.purchaseMode(ResearchCategories.getResearch("BELLOWS"), 0)
                            && !ResearchConfig.purchaseMode(
                            ResearchCategories.getResearch("GOGGLES"), 0),
                    "normal mode retains original secondary/primary distinction");
            // Without components/a used scribing tool this is a pure point
            // purchase of the secondary research.
            request(mc, "BELLOWS");
        }
        if (ticks == 370)
        {
            server.execute(() ->
            {
                ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                check(ResearchProgress.completed(p.getPersistentData()).contains("BELLOWS"),
                        "actual normal request purchases secondary research");
                // Expects each aspect to equal the baseline of 9 minus that aspect's amount in the
                // entry's cost, e.g. a cost of 3 leaves 6.
                for (Aspect aspect : ResearchCategories.getResearch("BELLOWS").tags.getAspects())
                    check(ResearchKnowledge.points(p.getPersistentData(), aspect.getTag())
                            == 9 - ResearchCategories.getResearch("BELLOWS").tags.getAmount(aspect),
                            "normal purchase exact cost " + aspect.getTag());
                checkpoint = 6;
            });
        }
        if (ticks == 400)
        {
            check(ResearchPopup.highlighted.contains("BELLOWS"),
                    "actual normal purchase sends completion popup");
            // Cleared so that a popup seen at tick 460 can only come from the replayed request.
            ResearchPopup.highlighted.clear();
            check(checkpoint == 6, "normal request checked");
            // Completed research remains safely idempotent: replaying it must
            // spend no further points.
            request(mc, "BELLOWS");
        }
        if (ticks == 430)
        {
            server.execute(() ->
            {
                ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                // Same expected values as after the first normal purchase; any further charge
                // would lower them.
                for (Aspect aspect : ResearchCategories.getResearch("BELLOWS").tags.getAspects())
                    check(ResearchKnowledge.points(p.getPersistentData(), aspect.getTag())
                            == 9 - ResearchCategories.getResearch("BELLOWS").tags.getAmount(aspect),
                            "replayed completed request cannot charge twice " + aspect.getTag());
                // Resets to easy with a high cap and refills points so the sibling purchase is not
                // limited by funds.
                ResearchConfig.DIFFICULTY.set(-1);
                ResearchConfig.ASPECT_CAP.set(100);
                ResearchKnowledge.grantAll(p.getPersistentData());
                ThaumometerItem.sync(p, "");
                checkpoint = 7;
            });
        }
        if (ticks == 460)
        {
            check(checkpoint == 7, "all initial server phases finished");
            check(!ResearchPopup.highlighted.contains("BELLOWS"),
                    "replayed purchase does not issue duplicate completion popup");
            request(mc, "GOLEMSTRAW");
        }
        if (ticks == 490)
        {
            server.execute(() ->
            {
                ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                // One request for GOLEMSTRAW is expected to also complete COREGATHER and
                // GOLEMBELL.
                check(ResearchProgress.completed(p.getPersistentData())
                                .containsAll(Set.of("GOLEMSTRAW", "COREGATHER", "GOLEMBELL")),
                        "actual purchase completes both original sibling entries");
                checkpoint = 8;
            });
        }
        if (ticks == 520)
        {
            // The popup set must also name the GOLEMANCY category alongside the three entries.
            check(checkpoint == 8
                            && ResearchPopup.highlighted.containsAll(Set.of(
                            "GOLEMSTRAW", "COREGATHER", "GOLEMBELL", "GOLEMANCY")),
                    "server sends original completion notifications for main research and both siblings");
            ThaumonomiconScreen screen = (ThaumonomiconScreen) mc.screen;
            // Moves the browser in the opposite direction from the earlier cost screenshot before
            // capturing the warning screenshot at tick 530.
            screen.auditBrowser("ARTIFICE", -4, -1);
            hoverCenter(mc);
        }
        if (ticks == 530)
            LiquidDeathAudit.shot(mc, "research-forbidden-warning.png");

        if (ticks == 550)
        {
            server.execute(() ->
            {
                ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                ResearchConfig.DIFFICULTY.set(0);
                ResearchConfig.ASPECT_CAP.set(100);
                p.setInvulnerable(false);
                // Closing the book before the item phase leaves no open menu, so the hotbar use
                // below acts on the held note.
                p.closeContainer();
                // The fixed seed makes the note contents the same on every run; the note is then
                // forced to complete.
                CompoundTag note = ResearchManager.createNote(new CompoundTag(),
                        "DISTILESSENTIA", new Random(426351L));
                note.putBoolean("complete", true);
                ItemStack learned = new ItemStack(TC4Modern.RESEARCH_NOTES.get());
                learned.set(DataComponents.CUSTOM_DATA, CustomData.of(note));
                p.getInventory().setItem(4, learned);
                // A copy is placed in slot 5 so the two slots hold separate stacks and using one
                // cannot change the other.
                p.getInventory().setItem(5, learned.copy());
                p.inventoryMenu.broadcastChanges();
                checkpoint = 9;
            });
        }
        if (ticks == 580)
        {
            check(checkpoint == 9 && mc.player.getInventory().getItem(4)
                            .is(TC4Modern.RESEARCH_NOTES.get()),
                    "completed-note fixture synchronized");
            // Selecting the hotbar slot on the client chooses which note the main-hand use acts
            // on.
            mc.player.getInventory().selected = 4;
            mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        }
        if (ticks == 610)
        {
            server.execute(() ->
            {
                ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                check(ResearchProgress.completed(p.getPersistentData())
                                .containsAll(Set.of("DISTILESSENTIA", "JARLABEL")),
                        "actual completed-note item use learns main entry and original stub sibling");
                // The first use must empty slot 4 while slot 5 keeps its single note.
                check(p.getInventory().getItem(4).isEmpty()
                                && p.getInventory().getItem(5).getCount() == 1,
                        "actual completed-note use consumes exactly one item");
                checkpoint = 10;
            });
        }
        if (ticks == 640)
        {
            check(checkpoint == 10 && ResearchPopup.highlighted.containsAll(Set.of(
                            "DISTILESSENTIA", "JARLABEL", "ALCHEMY")),
                    "actual completed-note use notifies main entry and stub sibling");
            // Cleared so the final check can prove that the second use adds no notification.
            ResearchPopup.highlighted.clear();
            mc.player.getInventory().selected = 5;
            mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        }
        if (ticks == 670)
        {
            server.execute(() ->
            {
                ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                // The second note targets research that is already learned, so the item should
                // stay.
                check(p.getInventory().getItem(5).getCount() == 1,
                        "reusing an already learned completed note preserves the item");
                checkpoint = 11;
            });
        }
        if (ticks == 700)
        {
            check(checkpoint == 11 && ResearchPopup.highlighted.isEmpty(),
                    "duplicate completed-note use cannot notify twice");
            System.out.println("TC4_RESEARCH_RULES ALL PASS server-authoritative difficulty, actual book/note requests, exact costs, duplicate refusal, sibling notifications and scanning soft cap");
            // Ends the session once every phase has passed; any failure earlier throws before
            // reaching this point.
            mc.stop();
        }
    }

    /**
     * Sends a synthetic cursor move through MouseHandler's private onMove, found by that name at
     * runtime. The position is in window pixels: the centre plus 5 GUI units scaled by the GUI
     * scale. For example, a 1920-wide window at scale 2 gives x = 960 + 10 = 970.
     */
    static void hoverCenter(Minecraft mc)
    {
        try
        {
            Method cursor = MouseHandler.class.getDeclaredMethod(
                    "onMove", long.class, double.class, double.class);
            cursor.setAccessible(true);
            cursor.invoke(mc.mouseHandler, mc.getWindow().getWindow(),
                    mc.getWindow().getScreenWidth() / 2.0D + 5.0D * mc.getWindow().getGuiScale(),
                    mc.getWindow().getScreenHeight() / 2.0D + 5.0D * mc.getWindow().getGuiScale());
        }
        catch (ReflectiveOperationException ex)
        {
            // Reflection failures are rethrown unchecked so the audit stops instead of taking a
            // screenshot with no tooltip.
            throw new RuntimeException(ex);
        }
    }
}
