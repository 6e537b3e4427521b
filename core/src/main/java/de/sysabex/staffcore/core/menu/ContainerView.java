package de.sysabex.staffcore.core.menu;

import de.sysabex.staffcore.core.item.GameItem;

import net.kyori.adventure.text.Component;

/**
 * An editable container view, shaped like a chest. It may be edited also before it is bound; content set before
 * {@link #bind} is kept as its initial items.
 */
public final class ContainerView {

    /** The rendering side of an open view. */
    public interface Binding {

        GameItem item(int slot);

        void setItem(int slot, GameItem item);

        void close();

        boolean isOpen();
    }

    private final Component title;
    private final int rows;
    private final boolean readOnly;
    private final ViewListener listener;

    /**
     * Holds content set before bind. After bind, reads and writes go to the binding and this array
     * is no longer updated.
     */
    private final GameItem[] initial;

    /**
     * The field is volatile so a bind from another thread is seen. Each method reads it once into
     * a local, so a concurrent bind cannot swap it between the null check and the call.
     */
    private volatile Binding binding;

    public ContainerView(Component title, int rows, boolean readOnly, ViewListener listener) {
        if (rows < 1 || rows > 6)
            throw new IllegalArgumentException("rows must be 1-6");
        this.title = title;
        this.rows = rows;
        this.readOnly = readOnly;
        this.listener = listener;
        // Holds rows * 9 slots. While unbound, a slot outside 0 to size-1 throws
        // ArrayIndexOutOfBoundsException.
        this.initial = new GameItem[rows * 9];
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

    /** Whether inserting or removing items is blocked wholesale. */
    public boolean readOnly() {
        return readOnly;
    }

    /** The listener of this view. */
    public ViewListener listener() {
        return listener;
    }

    /** The displayed item of a slot, whether the view is bound or not (null slots hold nothing). */
    public GameItem item(int slot) {
        Binding current = binding;
        return current != null ? current.item(slot) : initial[slot];
    }

    /** Places an item in a slot, whether the view is bound or not. */
    public void setItem(int slot, GameItem item) {
        Binding current = binding;
        if (current != null)
            current.setItem(slot, item);
        else
            initial[slot] = item;
    }

    /** Whether the view is currently displayed to its viewer. */
    public boolean isOpen() {
        Binding current = binding;
        return current != null && current.isOpen();
    }

    /** Closes the view when it is bound. */
    public void close() {
        Binding current = binding;
        if (current != null)
            current.close();
    }

    public void bind(Binding binding) {
        this.binding = binding;
    }

    /**
     * Unlike item, this always reads the pre-bind array, even after bind.
     */
    public GameItem initialItem(int slot) {
        return initial[slot];
    }
}
