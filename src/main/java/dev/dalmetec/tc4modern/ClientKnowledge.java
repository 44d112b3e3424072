/*
 * Keeps the client's copy of the player's knowledge tag and the current scan status, both updated
 * from network payloads. receive replaces the tag with a copy and turns status codes into queued
 * notifications. Only results that are not handled as codes stay in status, shown until
 * messageUntil. The notification queue takes millisecond timestamps, while messageUntil is on the
 * System.nanoTime clock.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class ClientKnowledge {
    public static CompoundTag knowledge = new CompoundTag();
    public static String status = "";
    public static long messageUntil;
    public static final NotificationQueue notifications = new NotificationQueue(WarpClientConfig::notificationDelay);

    private ClientKnowledge() {}

    public static int researchDifficulty() {
        // Returns 0 while no Rules compound or value has been received, because missing
        // CompoundTag entries read as empty or 0.
        return knowledge.getCompound("Rules").getInt("researchDifficulty");
    }

    public static void receiveClue(ResearchCluePayload payload) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        // The payload's contents are unused; each clue queues the same green message and plays the
        // learn sound at a pitch between 1.0 and 1.1.
        notifications.add("§a" + Component.translatable("tc.addclue").getString(),
                System.nanoTime() / 1_000_000L);
        player.playSound(TC4Modern.LEARN.get(), 0.2F,
                1.0F + player.level().random.nextFloat() * 0.1F);
    }

    public static void receive(ScanPayload payload) {
        knowledge = payload.knowledge().copy();
        String result = payload.status();
        long now = System.nanoTime() / 1_000_000L;
        // "missing:" is 8 characters, so substring(8) is the rest; for example, "missing:aer"
        // looks up tc.aspect.help.aer.
        if (result.startsWith("missing:")) {
            String help = Component.translatable("tc.aspect.help."
                    + result.substring(8)).getString();
            notifications.add(Component.translatable("tc.discoveryerror", help).getString(), now);
            result = "";
        } else if (result.equals("unknown")) {
            notifications.add(Component.translatable("tc.unknownobject").getString(), now);
            result = "";
        } else if (result.equals("scanned") || result.equals("already")) {
            result = "";
        }
        // Codes handled above leave status empty, and any other string is kept as the message to
        // show.
        status = result;
        messageUntil = System.nanoTime() + 2_500_000_000L;
    }
}
