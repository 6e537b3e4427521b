/*
 * Economy interface: availability, crediting an amount to a player, and formatting amounts.
 */
package de.sysabex.staffcore.core.platform;

import java.util.UUID;

/** Vault-ähnliche Wirtschaftsschnittstelle. */
public interface EconomyService {

    boolean available();

    boolean deposit(UUID player, double amount);

    String format(double amount);
}
