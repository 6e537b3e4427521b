/*
 * Describes one immutable menu button: materials in preference order, display name, lore, stack
 * amount and an optional click action, all filled in through Builder. The visual fields become an
 * ItemSpec via spec() for the platform to turn into an item, while the click action stays separate
 * for whatever handles the menu to run.
 */
package de.sysabex.staffcore.core.menu;

import de.sysabex.staffcore.core.item.ItemSpec;
import de.sysabex.staffcore.core.platform.PlatformPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

/** One button of a declaratively described menu: an item with an optional click action. */
public final class MenuItem {

    private final List<String> materials;
    private final Component name;
    private final List<Component> lore;
    private final int amount;

    private final Consumer<PlatformPlayer> onClick;

    private MenuItem(Builder builder) {
        // Copying into unmodifiable lists keeps a built item unchanged when the builder is reused
        // and gets more lore, and detaches materials from the caller's varargs array.
        this.materials = Collections.unmodifiableList(new ArrayList<>(builder.materials));
        this.name = builder.name;
        this.lore = Collections.unmodifiableList(new ArrayList<>(builder.lore));
        this.amount = builder.amount;
        this.onClick = builder.onClick;
    }

    public static Builder builder(String... materials) {
        return new Builder(materials);
    }

    public List<String> materials() {
        return materials;
    }

    public Component name() {
        return name;
    }

    public List<Component> lore() {
        return lore;
    }

    public int amount() {
        return amount;
    }

    /** The visual part of this button as an item description for {@link de.sysabex.staffcore.core.item.Items}. */
    public ItemSpec spec() {
        // Amount is already clamped to 1-64, so ItemSpec's identical clamp keeps it; glowing stays
        // at its default false.
        return ItemSpec.builder(materials).amount(amount).name(name).lore(lore).build();
    }

    /** The click action, or null when none is set. */
    public Consumer<PlatformPlayer> onClick() {
        return onClick;
    }

    public static final class Builder {

        private final List<String> materials;
        /**
         * Defaults to an empty component so spec() passes a non-null name unless name(null) is
         * called.
         */
        private Component name = Component.empty();
        private final List<Component> lore = new ArrayList<>();
        private int amount = 1;
        private Consumer<PlatformPlayer> onClick;

        private Builder(String... materials) {
            this.materials = Arrays.asList(materials);
        }

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder lore(List<Component> lore) {
            // Appends rather than replaces, so repeated calls accumulate lines in order.
            this.lore.addAll(lore);
            return this;
        }

        public Builder amount(int amount) {
            // Values outside the stack range are pulled in, e.g. 0 becomes 1 and 100 becomes 64.
            this.amount = Math.max(1, Math.min(64, amount));
            return this;
        }

        public Builder onClick(Consumer<PlatformPlayer> onClick) {
            this.onClick = onClick;
            return this;
        }

        public MenuItem build() {
            return new MenuItem(this);
        }
    }
}
