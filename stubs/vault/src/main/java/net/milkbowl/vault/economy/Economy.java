// Stand-in for the Vault API (net.milkbowl.vault.economy.Economy), only the members StaffCore calls
// plus getBalance for the stand-in's balance command.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    double getBalance(OfflinePlayer player);

    String format(double amount);
}
