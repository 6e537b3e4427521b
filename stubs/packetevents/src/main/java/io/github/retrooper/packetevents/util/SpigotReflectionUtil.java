// Stand-in for PacketEvents' Spigot module (io.github.retrooper.packetevents.util.SpigotReflectionUtil):
// entity ids for client-side entities, counting down from the top so they never meet the server's.
package io.github.retrooper.packetevents.util;

import java.util.concurrent.atomic.AtomicInteger;

public final class SpigotReflectionUtil {

    private static final AtomicInteger NEXT = new AtomicInteger(Integer.MAX_VALUE);

    private SpigotReflectionUtil() {
    }

    public static int generateEntityId() {
        // PacketEvents instead takes these ids from the server's own entity counter.
        return NEXT.getAndDecrement();
    }
}
