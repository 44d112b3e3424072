/*
 * Keeps timed notifications in the caller's clock units: add schedules an entry, and update drops
 * expired ones while pushing every entry after the head out to a fresh full delay, so only the
 * head counts down. The duration supplier is read on each call and floored at 4.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import net.minecraft.resources.ResourceLocation;

/** Timing model for queued on-screen notifications. */
public final class NotificationQueue {
    public static final int DELAY = 5_000;

    public record Entry(String text, long expire, long created, ResourceLocation image, int color) {
        public Entry(String text, long expire, long created) {
            this(text, expire, created, null, 0x00FFFFFF);
        }
    }

    private List<Entry> entries = new ArrayList<>();
    private final IntSupplier duration;

    public NotificationQueue() {
        this(() -> DELAY);
    }

    public NotificationQueue(IntSupplier duration) {
        this.duration = duration;
    }

    public int delay() {
        return Math.max(4, duration.getAsInt());
    }

    public void add(String text, long time) {
        add(text, time, null, 0x00FFFFFF);
    }

    public void add(String text, long time, ResourceLocation image, int color) {
        int delay = delay();
        // Only an entry added to an empty queue gets half a delay extra; with the default 5000,
        // expire is time + 7500 and created is time + 1250.
        long bonus = entries.isEmpty() ? delay / 2 : 0;
        entries.add(new Entry(text, time + delay + bonus, time + delay / 4, image, color));
    }

    public List<Entry> update(long time) {
        int delay = delay();
        List<Entry> next = new ArrayList<>();
        boolean first = true;
        for (Entry entry : entries) {
            if (entry.expire() >= time) {
                next.add(first ? entry : new Entry(entry.text(), time + delay, entry.created(), entry.image(), entry.color()));
            }
            // First is cleared even when the head expired, so the next survivor is re-timed this
            // pass and only counts down from the following update.
            first = false;
        }
        entries = next;
        return List.copyOf(entries);
    }

    public void clear() {
        entries.clear();
    }
}
