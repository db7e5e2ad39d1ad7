// Stand-in for the game's chunk ticket type: a name, how values order, and how long a ticket lasts (written from the mod's calls).
package net.minecraft.server.level;

import java.util.Comparator;

public final class TicketType<T> {
    /** Keeps the chunks around a teleport target loaded for a few ticks. */
    public static final TicketType<Integer> POST_TELEPORT = create("post_teleport", Integer::compareTo, 5);

    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    private TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    // A ticket of this type stays until it is removed.
    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator, 0L);
    }

    // A ticket of this type expires after the given number of ticks.
    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    public Comparator<T> getComparator() {
        return comparator;
    }

    // Ticks a ticket lasts; 0 means it never expires by itself.
    public long timeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return name;
    }
}
