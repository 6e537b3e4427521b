/*
 * A sender that turns each received message into plain text and keeps it in messages until take
 * drains the list. Permissions come from the op flag or the permissions set. TestPlayer builds on
 * it, and TestPlatform uses it as the console.
 */
package de.sysabex.staffcore.testing;

import de.sysabex.staffcore.core.platform.Sender;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** A command sender that keeps what it receives as plain text. */
public class TestSender implements Sender {
    public final List<String> messages = new CopyOnWriteArrayList<>();
    public final Set<String> permissions = ConcurrentHashMap.newKeySet();
    public boolean op;
    private final String name;
    private final UUID uniqueId;

    public TestSender(final String name, final UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public static String plain(final Component component) {
        // Formatting such as colour is dropped, so tests match on text alone, and a null component
        // stays null.
        return component == null ? null : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Everything received so far, one message a line; clears the list. */
    public String take() {
        // Messages are joined with newlines, so a contains check can match any single one of them.
        // An empty list gives "".
        final String all = String.join("\n", this.messages);
        this.messages.clear();
        return all;
    }

    @Override
    public String name() {
        return this.name;
    }

    @Override
    public UUID uniqueId() {
        return this.uniqueId;
    }

    @Override
    public boolean hasPermission(final String permission) {
        // Op passes every node. Otherwise the node must be in permissions exactly, with no
        // wildcard matching.
        return this.op || this.permissions.contains(permission);
    }

    @Override
    public boolean hasPermission(final String permission, final boolean defaultValue) {
        // A true default grants the permission whatever the set holds, so a test cannot deny a
        // command that defaults to allowed.
        return defaultValue || hasPermission(permission);
    }

    @Override
    public void sendMessage(final Component message) {
        this.messages.add(plain(message));
    }

    @Override
    public Locale locale() {
        // Always English, so rendered messages are taken from the English language file.
        return Locale.ENGLISH;
    }
}
