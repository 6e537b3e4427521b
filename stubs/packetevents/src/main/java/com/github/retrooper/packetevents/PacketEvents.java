// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.PacketEvents): the entry
// point; the stand-in plugin sets the API when it is enabled.
package com.github.retrooper.packetevents;

public final class PacketEvents {

    private static volatile PacketEventsAPI<?> api;

    private PacketEvents() {
    }

    public static PacketEventsAPI<?> getAPI() {
        return api;
    }

    public static void setAPI(final PacketEventsAPI<?> value) {
        api = value;
    }
}
