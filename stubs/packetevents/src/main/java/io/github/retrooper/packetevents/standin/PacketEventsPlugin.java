// Stand-in for the PacketEvents plugin ("packetevents"): when enabled it sets up the API, whose
// packets to players are printed by the plugin's logger and recorded.
package io.github.retrooper.packetevents.standin;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.manager.server.ServerManager;
import com.github.retrooper.packetevents.manager.server.ServerVersion;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class PacketEventsPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        PacketEvents.setAPI(new PacketEventsAPI<>(new PlayerManager(getLogger()::info),
                new ServerManager(ServerVersion.of(Bukkit.getBukkitVersion()))));
    }

    @Override
    public void onDisable() {
        PacketEvents.setAPI(null);
    }
}
