// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.Message), only the members StaffCore calls.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.protocol.FormattedMessage;

/** A chat message; the style setters change this message and return it. */
public final class Message {

    private final FormattedMessage message = new FormattedMessage();

    public static Message raw(final String text) {
        final Message result = new Message();
        result.message.rawText = text;
        return result;
    }

    public static Message join(final Message... parts) {
        final Message result = new Message();
        result.message.children = new FormattedMessage[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result.message.children[i] = parts[i].message;
        }
        return result;
    }

    public Message color(final String hex) {
        this.message.color = hex;
        return this;
    }

    public Message bold(final boolean bold) {
        this.message.bold = bold;
        return this;
    }

    public Message italic(final boolean italic) {
        this.message.italic = italic;
        return this;
    }

    public Message strikethrough(final boolean strikethrough) {
        this.message.strikethrough = strikethrough;
        return this;
    }

    public Message link(final String url) {
        this.message.link = url;
        return this;
    }

    public FormattedMessage getFormattedMessage() {
        return this.message;
    }

    /** The plain text, which is what the stand-in server prints. */
    @Override
    public String toString() {
        final StringBuilder text = new StringBuilder();
        plain(this.message, text);
        return text.toString();
    }

    private static void plain(final FormattedMessage message, final StringBuilder out) {
        out.append(message.rawText != null ? message.rawText : message.messageId != null ? message.messageId : "");
        if (message.children != null) {
            for (final FormattedMessage child : message.children) {
                plain(child, out);
            }
        }
    }
}
