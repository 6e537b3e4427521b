package de.sysabex.staffcore.core.item;

/**
 * A handle to one stack of an item. The platform item behind it is reachable through {@link #handle()}; the
 * platform's {@link Items} implementation creates and serializes these.
 */
public interface GameItem {

    /** The material key of this item. */
    String type();

    /** The number of items in this stack. */
    int amount();

    /** The largest stack size of this item. */
    int maxStackSize();

    /** Whether this item describes the same thing as {@code other}. */
    boolean isSimilar(GameItem other);

    /** This item with another amount. */
    GameItem withAmount(int amount);

    /** The platform item behind this handle. */
    Object handle();
}
