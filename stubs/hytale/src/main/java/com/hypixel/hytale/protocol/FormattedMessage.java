// Stand-in for the Hytale server API (com.hypixel.hytale.protocol.FormattedMessage), only the members StaffCore calls.
package com.hypixel.hytale.protocol;

/** The data of a message: its text (or a message id), its style and its child messages. */
public final class FormattedMessage {

    public String rawText;
    public String messageId;
    public FormattedMessage[] children;
    public String color;
    public boolean bold;
    public boolean italic;
    public boolean strikethrough;
    public String link;
}
