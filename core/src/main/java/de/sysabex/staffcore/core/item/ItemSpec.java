package de.sysabex.staffcore.core.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

/** A fluent description of an item to build. */
public final class ItemSpec {

    private final List<String> materials;
    private final int amount;
    private final Component name;
    private final List<Component> lore;
    private final boolean glowing;

    private ItemSpec(Builder builder) {
        // The lists are copied, so calling the builder again after build does not change a spec
        // that was already built.
        this.materials = Collections.unmodifiableList(new ArrayList<>(builder.materials));
        this.amount = builder.amount;
        this.name = builder.name;
        this.lore = Collections.unmodifiableList(new ArrayList<>(builder.lore));
        this.glowing = builder.glowing;
    }

    public static Builder builder(String... materials) {
        return new Builder(Arrays.asList(materials));
    }

    public static Builder builder(List<String> materials) {
        return new Builder(materials);
    }

    /** The allowed materials, most preferred first. */
    public List<String> materials() {
        return materials;
    }

    public int amount() {
        return amount;
    }

    public Component name() {
        return name;
    }

    public List<Component> lore() {
        return lore;
    }

    public boolean glowing() {
        return glowing;
    }

    /**
     * A material candidate: a namespaced key or legacy name with an optional numeric data value of up to 5 digits
     * after the last colon (e.g. [stone:3]).
     */
    public static final class Candidate {

        private final String name;
        private final Short damage;

        Candidate(String name, Short damage) {
            this.name = name;
            this.damage = damage;
        }

        /** The material with any data value split off, e.g. [minecraft:stone] or [stone]. */
        public String name() {
            return name;
        }

        /** The data value, or null. */
        public Short damage() {
            return damage;
        }

        /** The lowercase material path without namespace, e.g. [stone]. */
        public String path() {
            String lower = name.toLowerCase(Locale.ROOT);
            int colon = lower.indexOf(':');
            return colon >= 0 ? lower.substring(colon + 1) : lower;
        }

        /** The lowercase material namespace, e.g. [minecraft]. */
        public String namespace() {
            int colon = name.indexOf(':');
            // The namespace is taken before the first colon. With no colon or a leading colon the
            // default "minecraft" applies, e.g. "Foo:bar" gives "foo" and ":bar" gives
            // "minecraft".
            return colon > 0 ? name.substring(0, colon).toLowerCase(Locale.ROOT) : "minecraft";
        }
    }

    /** Splits a material candidate into its name and optional data value. */
    public static Candidate parse(String candidate) {
        // The split is at the last colon, so "minecraft:stone:3" yields name "minecraft:stone"
        // with data value 3.
        int colon = candidate.lastIndexOf(':');
        // A leading or trailing colon is never a data value, so ":3" and "stone:" stay whole
        // names.
        if (colon > 0 && colon < candidate.length() - 1) {
            String tail = candidate.substring(colon + 1);
            boolean numeric = true;
            for (int i = 0; i < tail.length(); i++)
                numeric &= Character.isDigit(tail.charAt(i));
            // A tail above 32767, e.g. "stone:40000", or with six or more digits stays part of
            // the name.
            if (numeric && tail.length() <= 5 && Integer.parseInt(tail) <= Short.MAX_VALUE) {
                return new Candidate(candidate.substring(0, colon), Short.parseShort(tail));
            }
        }
        return new Candidate(candidate, null);
    }

    public static final class Builder {

        private final List<String> materials;
        private int amount = 1;
        private Component name;
        private final List<Component> lore = new ArrayList<>();
        private boolean glowing;

        private Builder(List<String> materials) {
            // The materials are copied, so a list passed in, or the varargs array behind
            // Arrays.asList, can change afterwards without affecting the builder.
            this.materials = new ArrayList<>(materials);
        }

        public Builder amount(int amount) {
            // The amount is clamped to 1-64, e.g. 0 becomes 1 and 100 becomes 64.
            this.amount = Math.max(1, Math.min(64, amount));
            return this;
        }

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder lore(List<Component> lore) {
            // Each call appends, so calling lore twice keeps both lists in order.
            this.lore.addAll(lore);
            return this;
        }

        public Builder glowing(boolean glowing) {
            this.glowing = glowing;
            return this;
        }

        public ItemSpec build() {
            return new ItemSpec(this);
        }
    }
}
