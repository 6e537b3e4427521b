// Stand-in for the Bukkit API (org.bukkit.OfflinePlayer), only the members StaffCore and Vault's
// economy call.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();
}
