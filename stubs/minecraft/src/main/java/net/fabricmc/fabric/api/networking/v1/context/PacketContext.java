// Stand-in for Fabric API's PacketContext. It sits beside the Minecraft stand-in because Fabric API
// adds getPacketContext() to the game's login listener.
package net.fabricmc.fabric.api.networking.v1.context;

import net.minecraft.network.Connection;

public interface PacketContext {
    Key<Connection> CONNECTION = new Key<>("connection");

    /** Null when the context holds nothing under that key. */
    <T> T get(Key<T> key);

    /** Names one kind of value a context may hold. */
    final class Key<T> {
        private final String name;

        public Key(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
