// Stand-in for Minecraft's chat Component, only the members StaffCore calls.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key);
    }

    /** The plain text, children included; a translatable shows its key. */
    String getString();
}
