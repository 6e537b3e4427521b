// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.util.MessageUtil), only the members StaffCore calls.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.server.core.Message;

/** Renders messages for a terminal. */
public final class MessageUtil {

    private MessageUtil() {
    }

    /** The text with ANSI escapes for colour, bold, italic and strikethrough. */
    public static String toAnsiString(final Message message) {
        final StringBuilder out = new StringBuilder();
        ansi(message.getFormattedMessage(), out);
        return out.toString();
    }

    private static void ansi(final FormattedMessage message, final StringBuilder out) {
        final StringBuilder codes = new StringBuilder();
        if (message.color != null && message.color.matches("#[0-9a-fA-F]{6}")) {
            final int rgb = Integer.parseInt(message.color.substring(1), 16);
            codes.append(";38;2;").append(rgb >> 16).append(';').append(rgb >> 8 & 0xff).append(';').append(rgb & 0xff);
        }
        if (message.bold) codes.append(";1");
        if (message.italic) codes.append(";3");
        if (message.strikethrough) codes.append(";9");
        if (codes.length() > 0) out.append("\u001B[").append(codes.substring(1)).append('m');
        out.append(message.rawText != null ? message.rawText : message.messageId != null ? message.messageId : "");
        if (message.children != null) {
            for (final FormattedMessage child : message.children) {
                ansi(child, out);
            }
        }
        if (codes.length() > 0) out.append("\u001B[0m");
    }
}
