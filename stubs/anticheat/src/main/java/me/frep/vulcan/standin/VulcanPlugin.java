// Stand-in for the Vulcan anticheat plugin: its "flag <player> <check> <vl>" command raises a
// VulcanFlagEvent for an online player, as a detection would.
package me.frep.vulcan.standin;

import me.frep.vulcan.api.check.Check;
import me.frep.vulcan.api.event.VulcanFlagEvent;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class VulcanPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        getServer().getCommandMap().register("vulcan", new Command("flag") {
            @Override
            public boolean execute(final CommandSender sender, final String label, final String[] args) {
                final Player player = args.length < 3 ? null : Bukkit.getPlayerExact(args[0]);
                if (player == null) {
                    sender.sendMessage("Usage: flag <online player> <check> <vl>");
                    return true;
                }
                final VulcanFlagEvent event = new VulcanFlagEvent(player,
                        new Check(args[1], "A", Integer.parseInt(args[2])), "flagged from the console");
                Bukkit.getPluginManager().callEvent(event);
                sender.sendMessage("Vulcan flagged " + player.getName() + " for " + args[1] + " (vl " + args[2] + ")"
                        + (event.isCancelled() ? ", cancelled" : ""));
                return true;
            }
        });
    }
}
