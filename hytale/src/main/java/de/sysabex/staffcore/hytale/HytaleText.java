/*
 * Converts Adventure text components into Hytale messages and turns Hytale messages back into
 * plain strings. toMessage walks the component tree depth first and emits one styled raw message
 * per non-empty text segment. Each child inherits its parent's style only for properties it does
 * not set itself. A single segment is returned as is, and several are joined. plain renders the
 * message through MessageUtil's ANSI output and strips the escape codes; if that throws, it
 * concatenates the raw text or message ids instead.
 */
package de.sysabex.staffcore.hytale;

import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.util.MessageUtil;

import de.sysabex.staffcore.libs.kyori.adventure.text.Component;
import de.sysabex.staffcore.libs.kyori.adventure.text.TextComponent;
import de.sysabex.staffcore.libs.kyori.adventure.text.event.ClickEvent;
import de.sysabex.staffcore.libs.kyori.adventure.text.format.Style;
import de.sysabex.staffcore.libs.kyori.adventure.text.format.TextColor;
import de.sysabex.staffcore.libs.kyori.adventure.text.format.TextDecoration;
import de.sysabex.staffcore.libs.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

final class HytaleText {
    /**
     * Matches escape sequences of the form ESC, '[', any digits or semicolons, then one letter;
     * plain removes each match.
     */
    private static final Pattern ANSI =
            Pattern.compile("\\u001B\\[[;\\d]*[A-Za-z]");

    private HytaleText() {
    }

    static Message toMessage(Component component) {
        List<Message> parts = new ArrayList<>();
        append(component, Style.empty(), parts);
        // An empty text component with no children produces no parts, so it becomes an empty raw
        // message.
        if (parts.isEmpty()) {
            return Message.raw("");
        }
        return parts.size() == 1 ? parts.getFirst() : Message.join(parts.toArray(new Message[0]));
    }

    private static void append(Component component, Style inherited, List<Message> out) {
        // The component's own style wins, and the inherited one only fills unset properties, so a
        // red parent with a bold child gives red bold text.
        Style style = component.style().merge(inherited, Style.Merge.Strategy.IF_ABSENT_ON_TARGET);
        // Non-text components are rendered with their children removed, because the loop below
        // appends the children separately and they would otherwise appear twice.
        String text = component instanceof TextComponent textComponent ? textComponent.content() :
                PlainTextComponentSerializer.plainText().serialize(component.children(Collections.emptyList()));
        // Empty segments, such as bare container components, add no message but still pass their
        // style down to their children.
        if (!text.isEmpty()) {
            out.add(styled(text, style));
        }
        for (Component child : component.children()) {
            append(child, style, out);
        }
    }

    private static Message styled(String text, Style style) {
        Message message = Message.raw(text);
        TextColor color = style.color();
        if (color != null) message = message.color(color.asHexString());
        // Only the TRUE state sets a flag; FALSE and NOT_SET both leave the message default, and
        // decorations other than these three are not carried over.
        if (style.decoration(TextDecoration.BOLD) == TextDecoration.State.TRUE) message = message.bold(true);
        if (style.decoration(TextDecoration.ITALIC) == TextDecoration.State.TRUE) message = message.italic(true);
        if (style.decoration(TextDecoration.STRIKETHROUGH) == TextDecoration.State.TRUE)
            message = message.strikethrough(true);
        ClickEvent click = style.clickEvent();
        // Only OPEN_URL clicks with a text payload and an http or https URL become links; every
        // other click event is dropped.
        if (click != null && click.action() == ClickEvent.Action.OPEN_URL && click.payload() instanceof ClickEvent.Payload.Text payload) {
            String url = payload.value();
            if (url.startsWith("https://") || url.startsWith("http://")) message = message.link(url);
        }
        return message;
    }

    static String plain(Message message) {
        try {
            // LinkageError is caught as well as RuntimeException, so a MessageUtil that fails to
            // load also leads to the raw fallback.
            return ANSI.matcher(MessageUtil.toAnsiString(message).toString()).replaceAll("");
        } catch (RuntimeException | LinkageError ex) {
            // Fall back to collecting the raw text when ANSI rendering fails
            StringBuilder text = new StringBuilder();
            appendRaw(message.getFormattedMessage(), text);
            return text.toString();
        }
    }

    private static void appendRaw(FormattedMessage message, StringBuilder out) {
        if (message == null) return;
        // rawText takes precedence over messageId, then children are appended depth first in
        // order.
        if (message.rawText != null) out.append(message.rawText);
        else if (message.messageId != null) out.append(message.messageId);
        if (message.children != null) for (FormattedMessage child : message.children) appendRaw(child, out);
    }
}
