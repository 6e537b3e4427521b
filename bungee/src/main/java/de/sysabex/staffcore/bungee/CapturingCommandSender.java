/*
 * A CommandSender that passes every message to a consumer as plain text, used when
 * executeConsoleCommand dispatches a command. It holds every permission and no groups. Changing
 * groups or permissions throws UnsupportedOperationException.
 */
package de.sysabex.staffcore.bungee;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Consumer;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

final class CapturingCommandSender implements CommandSender {

    private final Consumer<String> output;

    CapturingCommandSender(Consumer<String> output) {
        this.output = output;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
        // Legacy colour codes are parsed and dropped, so the consumer gets plain text.
        output.accept(TextComponent.fromLegacy(message).toPlainText());
    }

    @Override
    public void sendMessages(String... messages) {
        // Messages are forwarded one at a time, in order.
        for (var message : messages) sendMessage(message);
    }

    @Override
    public void sendMessage(BaseComponent... message) {
        // Several components passed together reach the consumer as one plain-text string.
        output.accept(TextComponent.toPlainText(message));
    }

    @Override
    public void sendMessage(BaseComponent message) {
        output.accept(message.toPlainText());
    }

    @Override
    public Collection<String> getGroups() {
        return Collections.emptySet();
    }

    @Override
    public void addGroups(String... groups) {
        throw new UnsupportedOperationException("Web console has no groups");
    }

    @Override
    public void removeGroups(String... groups) {
        throw new UnsupportedOperationException("Web console has no groups");
    }

    @Override
    public boolean hasPermission(String permission) {
        // Every permission check passes, so any command dispatched through this sender is allowed
        // to run.
        return true;
    }

    @Override
    public void setPermission(String permission, boolean value) {
        throw new UnsupportedOperationException("Web console has all permissions");
    }

    @Override
    public Collection<String> getPermissions() {
        // Empty even though every check passes, because no permission is actually stored.
        return Collections.emptySet();
    }
}
