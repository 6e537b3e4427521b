// Stand-in for the Vault plugin together with an economy plugin: registers an Economy service that
// keeps balances in memory and prints every deposit, and a "balance <player>" command.
package net.milkbowl.vault.standin;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultPlugin extends JavaPlugin implements Economy {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(Economy.class, this, this, ServicePriority.Normal);
        getServer().getCommandMap().register("vault", new Command("balance") {
            @Override
            public boolean execute(final CommandSender sender, final String label, final String[] args) {
                final Player player = args.length == 0 ? null : Bukkit.getPlayerExact(args[0]);
                sender.sendMessage(player == null ? "Usage: balance <online player>"
                        : player.getName() + " has " + format(getBalance(player)));
                return true;
            }
        });
    }

    @Override
    public EconomyResponse depositPlayer(final OfflinePlayer player, final double amount) {
        if (amount < 0) {
            return new EconomyResponse(amount, getBalance(player), "Cannot deposit negative amounts");
        }
        final double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
        getLogger().info("Deposited " + format(amount) + " to " + player.getName() + ", balance " + format(balance));
        return new EconomyResponse(amount, balance, null);
    }

    @Override
    public double getBalance(final OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public String format(final double amount) {
        // Every amount prints with a dollar sign and two decimals, for example 7.5 as "$7.50",
        // where a real economy plugin uses its own currency format.
        return String.format(Locale.ROOT, "$%.2f", amount);
    }
}
