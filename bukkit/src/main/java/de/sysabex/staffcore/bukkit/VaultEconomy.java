package de.sysabex.staffcore.bukkit;

import de.sysabex.staffcore.core.platform.EconomyService;
import de.sysabex.staffcore.core.platform.PluginLogger;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Vault-bridged economy: Vault's {@code Economy} is a {@code RegisteredServiceProvider}
 * service, so we resolve it on demand (never cached) and call it via reflection. This
 * keeps StaffCore's bytecode independent of the {@code net.milkbowl.vault} API: a service
 * registry hands us an object whose methods we invoke by name. {@link #detect} returns
 * {@code null} when Vault or its {@code Economy} class is absent.
 */
final class VaultEconomy implements EconomyService {

    private static final String ECONOMY_CLASS = "net.milkbowl.vault.economy.Economy";

    private final Class<?> economyClass;
    private final PluginLogger logger;

    private VaultEconomy(Class<?> economyClass, PluginLogger logger) {
        this.economyClass = economyClass;
        this.logger = logger;
    }

    /** Vault + the {@code Economy} class present → a bridge, otherwise {@code null}. */
    static VaultEconomy detect(PluginLogger logger) {
        try {
            Plugin vault = Bukkit.getPluginManager().getPlugin("Vault");
            if (vault == null) {
                return null;
            }
            // Loaded through Vault's class loader without initialising, so the class is only
            // checked for presence here.
            Class<?> economy = Class.forName(ECONOMY_CLASS, false, vault.getClass().getClassLoader());
            logger.info("Hooked into Vault " + vault.getDescription().getVersion());
            return new VaultEconomy(economy, logger);
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Looked up on every call, so a provider registered or replaced after detection is picked up;
     * null while none is registered.
     */
    private Object provider() {
        try {
            RegisteredServiceProvider<?> registration =
                    Bukkit.getServicesManager().getRegistration(economyClass);
            return registration == null ? null : registration.getProvider();
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    @Override
    public boolean available() {
        return provider() != null;
    }

    @Override
    public boolean deposit(UUID player, double amount) {
        Object economy = provider();
        if (economy == null) {
            return false;
        }
        try {
            // For an unseen UUID the offline player may have no name, which only matters for the
            // name-based fallback.
            OfflinePlayer target = Bukkit.getOfflinePlayer(player);
            Object response;
            try {
                // The OfflinePlayer overload is preferred; the String overload is tried only when
                // it does not exist.
                Method deposit = economyClass.getMethod("depositPlayer", OfflinePlayer.class, double.class);
                response = deposit.invoke(economy, target, amount);
            } catch (NoSuchMethodException ignored) {
                // Without the OfflinePlayer overload, only the name-based call is left.
                if (target.getName() == null) {
                    return false;
                }
                Method deposit = economyClass.getMethod("depositPlayer", String.class, double.class);
                response = deposit.invoke(economy, target.getName(), amount);
            }
            if (response == null) {
                return false;
            }
            Object success = response.getClass().getMethod("transactionSuccess").invoke(response);
            // Only an explicit true from transactionSuccess counts; a null or false result is a
            // failed deposit.
            return Boolean.TRUE.equals(success);
        } catch (Exception | LinkageError ex) {
            // Every failure, including one thrown by the provider itself, is logged and reported
            // as false rather than propagated.
            logger.warn("Vault deposit failed: " + ex);
            return false;
        }
    }

    @Override
    public String format(double amount) {
        Object economy = provider();
        if (economy != null) {
            try {
                Object formatted = economyClass.getMethod("format", double.class).invoke(economy, amount);
                if (formatted != null) {
                    return formatted.toString();
                }
            } catch (Exception | LinkageError ignored) {
                // fall through to the plain format
            }
        }
        // Fallback without grouping or currency symbol: 1234.5 → "1234.50", with a dot on any
        // locale.
        return String.format(Locale.ROOT, "%.2f", amount);
    }
}
