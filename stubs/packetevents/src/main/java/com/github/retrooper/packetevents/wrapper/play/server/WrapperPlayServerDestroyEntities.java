// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Keeps ids only to print; encodes nothing.
 */
public class WrapperPlayServerDestroyEntities extends PacketWrapper<WrapperPlayServerDestroyEntities> {

    public WrapperPlayServerDestroyEntities(final int... entityIds) {
        super((Object) entityIds);
    }
}
