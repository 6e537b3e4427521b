// Stand-in for Minecraft's MutableComponent: a text or translation key, an optional colour and
// children. Other styling is not kept.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class MutableComponent implements Component {
    final String text;
    final String translate;
    String color;
    final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String translate) {
        this.text = text;
        this.translate = translate;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withColor(String color) {
        this.color = color;
        return this;
    }

    @Override
    public String getString() {
        // A translation key is returned as it stands here, while Minecraft's getString looks the
        // key up in its language table and shows the key only when it is unknown.
        StringBuilder out = new StringBuilder(text != null ? text : translate);
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent c && Objects.equals(c.text, text)
                && Objects.equals(c.translate, translate) && Objects.equals(c.color, color)
                && c.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, translate, color, siblings);
    }

    @Override
    public String toString() {
        return getString();
    }
}
