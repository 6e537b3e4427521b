package de.sysabex.staffcore.core.menu;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.kyori.adventure.text.Component;

/** A declarative menu description. */
public final class Menu {

    private final Component title;
    private final int rows;
    /**
     * A TreeMap keeps items() in ascending slot order.
     */
    private final Map<Integer, MenuItem> items = new TreeMap<>();

    public Menu(Component title, int rows) {
        if (rows < 1 || rows > 6)
            throw new IllegalArgumentException("rows must be 1-6");
        this.title = title;
        this.rows = rows;
    }

    /** A menu sized so that {@code count} items fit into it in sequence, capped at six rows. */
    public static Menu forItems(Component title, int count) {
        // (count + 8) / 9 rounds up to whole rows, e.g. 10 items give 2 rows, 0 gives 1, and 60
        // gives 6, so items past slot 53 do not fit.
        return new Menu(title, Math.max(1, Math.min(6, (count + 8) / 9)));
    }

    /** Places an item on a slot, returning this menu for call chaining. */
    public Menu set(int slot, MenuItem item) {
        if (slot < 0 || slot >= size())
            throw new IllegalArgumentException("slot " + slot + " outside menu of size " + size());
        // Setting a slot again replaces its earlier item.
        items.put(slot, item);
        return this;
    }

    public Component title() {
        return title;
    }

    public int rows() {
        return rows;
    }

    public int size() {
        return rows * 9;
    }

    public Map<Integer, MenuItem> items() {
        return Collections.unmodifiableMap(items);
    }
}
