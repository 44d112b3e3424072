// Stand-in for net.minecraft.server.level.TicketType (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.server.level;

import java.util.Comparator;

/** A kind of chunk ticket: a name, how values are ordered, and how many ticks it lasts (0 = until removed). */
public class TicketType<T> {
    public String name;
    public Comparator<T> comparator;
    public long timeout;

    protected TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator, 0L);
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    public long timeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return name;
    }
}
