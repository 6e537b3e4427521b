/*
 * Binds a MessageService to a single module name, so callers pass only a key, and every method
 * delegates to the service with that module. Methods that take a sender resolve its locale through
 * the service's localeOf, so the client-locale setting and the configured default apply in the
 * same way as in MessageService.send.
 */
package de.sysabex.staffcore.core.i18n;

import de.sysabex.staffcore.core.platform.Sender;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * A view onto the message catalog bound to one module.
 */
public final class Messages {
    private final MessageService service;
    private final String module;

    /**
     * Package-private, so code outside this package gets instances through
     * MessageService.forModule.
     */
    Messages(MessageService service, String module) {
        this.service = service;
        this.module = module;
    }

    public void send(Sender sender, String key, TagResolver... resolvers) {
        this.service.send(sender, this.module, key, resolvers);
    }

    /**
     * Unlike send, this returns the component and leaves sending to the caller.
     */
    public Component render(Sender sender, String key, TagResolver... resolvers) {
        return this.service.render(this.service.localeOf(sender), this.module, key, resolvers);
    }

    /**
     * A null locale is allowed; lookupChain then begins at the configured default.
     */
    public Component render(Locale locale, String key, TagResolver... resolvers) {
        return this.service.render(locale, this.module, key, resolvers);
    }

    /** The message as individual lines; a newline inside the template starts a new line. */
    public List<Component> renderLines(Sender sender, String key, TagResolver... resolvers) {
        return this.service.renderLines(this.service.localeOf(sender), this.module, key, resolvers);
    }

    public Locale locale(Sender sender) {
        return this.service.localeOf(sender);
    }

    public MessageService service() {
        return this.service;
    }

    public String module() {
        return this.module;
    }
}
