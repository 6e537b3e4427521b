// Stand-in for the PacketEvents API (com.github.retrooper.packetevents.manager.player.PlayerManager):
// packets are not encoded; each one sent is recorded and printed with its receiver.
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

public class PlayerManager {

    private final List<String> sent = new CopyOnWriteArrayList<>();
    private final Consumer<String> printer;

    public PlayerManager(final Consumer<String> printer) {
        this.printer = printer;
    }

    public void sendPacket(final Object user, final PacketWrapper<?> packet) {
        // The receiver must be a Bukkit Player here. Any other object throws ClassCastException.
        final String line = ((Player) user).getName() + " <- " + packet;
        sent.add(line);
        printer.accept(line);
    }

    /** Every packet sent so far as "receiver <- packet". */
    public List<String> sent() {
        return new ArrayList<>(sent);
    }
}
