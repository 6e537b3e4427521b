package de.sysabex.staffcore.core.platform;

import de.sysabex.staffcore.api.PlatformType;
import de.sysabex.staffcore.core.item.Items;
import de.sysabex.staffcore.core.packet.FakePlayers;
import de.sysabex.staffcore.core.util.ServerVersion;

import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Einheitliche Plattform-Schnittstelle des Kerns. Alles plattformspezifische
 * (scheduler, command registration, player registry, classloader) verbirgt
 * sich hier, zusaetzliche faehigkeiten (economy, items, visibility) kommen
 * als optionale methoden dazu.
 */
public interface Platform {

    PlatformType type();

    String platformName();

    String platformVersion();

    ServerVersion minecraftVersion();

    Path dataDirectory();

    PluginLogger logger();

    PlatformScheduler scheduler();

    CommandRegistrar commands();

    Sender console();

    Collection<? extends PlatformPlayer> onlinePlayers();

    PlatformPlayer player(UUID uniqueId);

    PlatformPlayer player(String name);

    /**
     * The plugin's class loader.
     */
    ClassLoader pluginClassLoader();

    /**
     * Runs a console command; captured output lines are passed to {@code output}.
     * The default implementation completes with {@code false}.
     */
    default CompletableFuture<Boolean> executeConsoleCommand(String command, Consumer<String> output) {
        // Already completed with false when returned, so callbacks run at once on the calling
        // thread. The output consumer is never called.
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        result.complete(false);
        return result;
    }

    /**
     * Stays false while executeConsoleCommand keeps its default.
     */
    default boolean capturesConsoleOutput() {
        return false;
    }

    /**
     * Built-in offline permissions of this server; {@code null} if none.
     */
    default OfflinePermissions builtInPermissions() {
        // Callers must handle null; there is no fallback provider.
        return null;
    }

    /**
     * Optional Vault-like economy; {@code null} if not supported.
     */
    default EconomyService economy() {
        return null;
    }

    /**
     * The platform's native plugin object, {@code null} if not supported.
     */
    default Object handle() {
        return null;
    }

    /**
     * Whether this platform supports the given capability.
     */
    default boolean supports(Capability capability) {
        // Platforms opt in per capability; by default none is supported.
        return false;
    }

    /**
     * Item API; {@code null} if not available on this platform.
     */
    default Items items() {
        // Null unless overridden, so callers must check before use.
        return null;
    }

    /**
     * Service for client-side player figures; {@code null} if not supported.
     */
    default FakePlayers fakePlayers() {
        // Null unless overridden; check before creating figures.
        return null;
    }

    /**
     * Hides {@code target} from {@code viewer}.
     */
    default void hide(PlatformPlayer viewer, PlatformPlayer target) {
    }

    /**
     * Reverses {@link #hide}.
     */
    default void show(PlatformPlayer viewer, PlatformPlayer target) {
    }

    /**
     * {@code true} if {@code viewer} can see {@code target}.
     */
    default boolean canSee(PlatformPlayer viewer, PlatformPlayer target) {
        // Matches the no-op hide and show defaults, so by default nobody is ever hidden.
        return true;
    }
}
