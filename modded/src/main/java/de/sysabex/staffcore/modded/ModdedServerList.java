/*
 * Hooks outgoing server-list status responses. activate stores one instance in a static field and
 * deactivate clears it. status fires a ping event and, if listeners changed anything, rebuilds the
 * response with a new description and/or version text while keeping players, favicon and the
 * secure-chat flag. The six-argument constructor is looked up reflectively once, at class load, to
 * keep NeoForge's modded flag; when it is absent, the vanilla constructor is used.
 */
package de.sysabex.staffcore.modded;

import de.sysabex.staffcore.core.event.PlayerEvents;
import de.sysabex.staffcore.core.event.ServerListPing;
import de.sysabex.staffcore.libs.kyori.adventure.text.format.NamedTextColor;
import de.sysabex.staffcore.libs.kyori.adventure.text.format.TextColor;

import java.lang.reflect.Constructor;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;

/**
 * Applies {@link ServerListPing} to outgoing status responses. The active
 * instance is held statically; while none is active, responses pass through
 * unchanged.
 */
public final class ModdedServerList {

    /**
     * Volatile so an activation on one thread is seen by the threads that call status.
     */
    private static volatile ModdedServerList current;

    private final ModdedPlatform platform;
    private final PlayerEvents events;

    private ModdedServerList(ModdedPlatform platform, PlayerEvents events) {
        this.platform = platform;
        this.events = events;
    }

    static void activate(ModdedPlatform platform, PlayerEvents events) {
        current = new ModdedServerList(platform, events);
    }

    static void deactivate() {
        current = null;
    }

    /**
     * Rewrites a status response with the values set by ping listeners, or
     * returns it unchanged when nothing was changed or the ping failed.
     */
    public static ServerStatus status(ServerStatus original) {
        // Read once into a local so a concurrent deactivate can't null it partway through.
        ModdedServerList list = current;
        if (list == null || original == null) {
            return original;
        }
        try {
            ServerListPing ping = list.events.firePing();
            // An unchanged ping returns the very same response object.
            if (!ping.changed()) {
                return original;
            }
            Component description = ping.motd() == null
                    ? original.description()
                    : list.platform.texts().toNative(ping.motd());
            Optional<ServerStatus.Version> version = ping.versionText() == null
                    ? original.version()
                    : Optional.of(new ServerStatus.Version(legacy(list, ping.versionText()), -1));
            return copy(original, description, version);
        } catch (RuntimeException | LinkageError e) {
            // Logged only at debug, and the original is returned so a failing listener never
            // breaks the ping.
            list.platform.logger().debug("Server list ping failed: " + e);
            return original;
        }
    }

    /** NeoForge's {@code isModded} flag preserved when the API is available. */
    private static final Constructor<ServerStatus> NEOFORGE_CONSTRUCTOR = neoForgeConstructor();

    private static Constructor<ServerStatus> neoForgeConstructor() {
        try {
            // Looks for the six-argument signature with a trailing boolean; if it is absent, the
            // field is null and copy uses the vanilla path.
            return ServerStatus.class.getConstructor(
                    Component.class, Optional.class, Optional.class, Optional.class,
                    boolean.class, boolean.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static ServerStatus copy(ServerStatus original, Component description,
                                     Optional<ServerStatus.Version> version) {
        if (NEOFORGE_CONSTRUCTOR != null) {
            try {
                // The flag is read reflectively from the original; any reflective failure falls
                // through to the vanilla constructor, which drops the flag.
                Object modded = ServerStatus.class.getMethod("isModded").invoke(original);
                return NEOFORGE_CONSTRUCTOR.newInstance(description, original.players(), version,
                        original.favicon(), original.enforcesSecureChat(), Boolean.TRUE.equals(modded));
            } catch (ReflectiveOperationException ignored) { // fall through
            }
        }
        return new ServerStatus(description, original.players(), version,
                original.favicon(), original.enforcesSecureChat());
    }

    /** Legacy section-formatted text with a leading color code for the first color. */
    private static String legacy(ModdedServerList list,
                                 de.sysabex.staffcore.libs.kyori.adventure.text.Component text) {
        // The plain string drops all styling; only a single leading color is reapplied.
        String plain = list.platform.texts().toNative(text).getString();
        TextColor color = firstColor(text);
        // With no color anywhere, red is used; otherwise the closest named color is chosen.
        NamedTextColor named = color == null ? NamedTextColor.RED : NamedTextColor.nearestTo(color);
        ChatFormatting formatting;
        try {
            // The named color's string form, uppercased, must match a ChatFormatting constant; if
            // it doesn't, red is used.
            formatting = ChatFormatting.valueOf(named.toString().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            formatting = ChatFormatting.RED;
        }
        // A ChatFormatting's string form is its section-sign code, so the result is that code
        // followed by the plain text.
        return formatting + plain;
    }

    private static TextColor firstColor(de.sysabex.staffcore.libs.kyori.adventure.text.Component component) {
        // Depth-first: a component's own color wins, then its children in order; the first color
        // found is returned.
        if (component.color() != null) {
            return component.color();
        }
        for (de.sysabex.staffcore.libs.kyori.adventure.text.Component child : component.children()) {
            TextColor nested = firstColor(child);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

}
