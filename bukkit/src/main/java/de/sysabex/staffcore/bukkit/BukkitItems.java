package de.sysabex.staffcore.bukkit;

import de.sysabex.staffcore.core.item.GameItem;
import de.sysabex.staffcore.core.item.ItemSpec;
import de.sysabex.staffcore.core.item.Items;
import de.sysabex.staffcore.libs.kyori.adventure.text.Component;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/** Item boundary for Bukkit. Stores and transports Bukkit {@link ItemStack}s intact; names and
 *  lore are translated to legacy strings for display. */
final class BukkitItems implements Items {

    /**
     * Returned by format(); names the encoding that encode and decode agree on.
     */
    static final String FORMAT = "bukkit";

    @Override public String format() { return FORMAT; }

    @Override public GameItem create(ItemSpec spec) { return wrap(stack(spec)); }

    @Override public byte[] encode(GameItem item) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stack is cloned by stack(item) before writing. Closing the object stream flushes its
        // buffered data into bytes, so toByteArray must come after the try block.
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) { out.writeObject(stack(item)); }
        return bytes.toByteArray();
    }

    @Override public GameItem decode(byte[] data) throws IOException {
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(data))) {
            // A stored air or zero-amount stack decodes to null, not to an item.
            return wrap((ItemStack) in.readObject());
        } catch (ClassNotFoundException | ClassCastException | IllegalArgumentException e) {
            // Missing classes, wrong types and bad arguments from malformed data all surface as
            // IOException, so callers handle one exception type.
            throw new IOException("Invalid item data", e);
        }
    }

    /** Legacy reader: primitive fields, plus items and item arrays framed by
     *  {@link BukkitObjectInputStream#readObject()}. */
    @Override public Items.LegacyStream legacyStream(byte[] data) throws IOException {
        // The stream stays open as long as the returned reader; the caller closes it through
        // close().
        BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(data));
        return new Items.LegacyStream() {
            @Override public int readInt() throws IOException { return in.readInt(); }
            @Override public boolean readBoolean() throws IOException { return in.readBoolean(); }
            @Override public double readDouble() throws IOException { return in.readDouble(); }
            @Override public float readFloat() throws IOException { return in.readFloat(); }
            @Override public String readUTF() throws IOException { return in.readUTF(); }
            // Values must be read back in the order they were written. A null, air or empty stack
            // reads as null.
            @Override public GameItem readItem() throws IOException { return wrap(object(ItemStack.class)); }
            @Override public GameItem[] readItems() throws IOException {
                ItemStack[] stacks = object(ItemStack[].class);
                // A null array yields an empty array, not null. Empty elements become null entries
                // at the same index.
                GameItem[] items = new GameItem[stacks == null ? 0 : stacks.length];
                for (int i = 0; i < items.length; i++) items[i] = wrap(stacks[i]);
                return items;
            }
            // The cast is inside the try, so data of another type also reads as invalid.
            private <T> T object(Class<T> type) throws IOException {
                try { return type.cast(in.readObject()); }
                catch (ClassNotFoundException | ClassCastException | IllegalArgumentException e) {
                    throw new IOException("Invalid item data", e);
                }
            }
            @Override public void close() throws IOException { in.close(); }
        };
    }

    /** Wraps a (cloned) stack; {@code null} for an absent or air stack. */
    static BukkitItem wrap(ItemStack stack) {
        // Air and non-positive amounts count as no item, so a wrapper always holds real content.
        // The clone detaches the wrapper from the caller's stack.
        return stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0 ? null : new BukkitItem(stack.clone());
    }

    /** The adapter stack behind {@code item}; a defensive copy, {@code null} for a null item
     *  and rejection for items that do not belong to this platform. */
    static ItemStack stack(GameItem item) {
        if (item == null) return null;
        // Items from another platform are rejected, not converted.
        if (!(item instanceof BukkitItem)) {
            throw new IllegalArgumentException("Not a Bukkit item: " + item.getClass().getName());
        }
        return ((BukkitItem) item).stack.clone();
    }

    /** Builds an item from its materialized portable spec, falling back to a paper stack. */
    static ItemStack stack(ItemSpec spec) {
        ItemStack stack = null;
        // Candidates are tried in order; the first that resolves to a non-air material wins and
        // the rest are ignored.
        for (String raw : spec.materials()) {
            ItemSpec.Candidate candidate = ItemSpec.parse(raw);
            Material material;
            try {
                material = Material.matchMaterial(candidate.name());
            } catch (RuntimeException ignored) {
                material = null;
            }
            if (material != null && material != Material.AIR) {
                Short damage = candidate.damage();
                // An absent or zero damage uses the two-argument constructor; only a nonzero value
                // goes through the damage constructor.
                stack = damage == null || damage == 0
                        ? new ItemStack(material, spec.amount())
                        : new ItemStack(material, spec.amount(), damage);
                break;
            }
        }

        if (stack == null) stack = new ItemStack(Material.PAPER, spec.amount());
        // With nothing to decorate, the stack is returned without touching its meta.
        if (spec.name() == null && spec.lore().isEmpty() && !spec.glowing()) return stack;

        ItemMeta meta = stack.getItemMeta();
        // getItemMeta can return null; the stack is then returned without name, lore or glow.
        if (meta == null) return stack;
        if (spec.name() != null) meta.setDisplayName(BukkitPlayer.legacy(Component.empty().append(spec.name())));
        if (!spec.lore().isEmpty()) {
            List<String> lore = new ArrayList<String>();
            for (Component line : spec.lore()) lore.add(BukkitPlayer.legacy(line));
            meta.setLore(lore);
        }
        if (spec.glowing()) glow(meta);
        stack.setItemMeta(meta);
        return stack;
    }

    private static void glow(ItemMeta meta) {
        try {
            // Looked up reflectively so this runs on server APIs that lack the glint override. Any
            // failure falls through to the enchantment path.
            Method override = meta.getClass().getMethod("setEnchantmentGlintOverride", Boolean.class);
            override.invoke(meta, Boolean.TRUE);
            return;
        } catch (ReflectiveOperationException ignored) {
            // Glint override unavailable; fall back to a hidden enchantment.
        } catch (RuntimeException | LinkageError ignored) {
        }

        try {
            // The older enchantment name is tried first, then the newer one. Level 1 ignores level
            // limits, and HIDE_ENCHANTS keeps the enchantment out of the tooltip.
            Enchantment enchantment = Enchantment.getByName("DURABILITY");
            if (enchantment == null) enchantment = Enchantment.getByName("UNBREAKING");
            if (enchantment != null) {
                meta.addEnchant(enchantment, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Cosmetic decoration failure must not hide an item that the server can hold.
        }
    }

    /** One Bukkit item, keeping its {@link ItemStack} intact; reads and copies hand out
     *  defensive clones so the held stack cannot be mutated from outside. */
    static final class BukkitItem implements GameItem {

        final ItemStack stack;

        BukkitItem(ItemStack stack) { this.stack = stack; }

        /**
         * For example, DIAMOND_SWORD becomes "minecraft:diamond_sword"; Locale.ROOT keeps the
         * lowercasing locale-independent.
         */
        @Override public String type() { return "minecraft:" + stack.getType().name().toLowerCase(Locale.ROOT); }
        @Override public int amount() { return stack.getAmount(); }
        @Override public int maxStackSize() { return stack.getMaxStackSize(); }
        @Override public boolean isSimilar(GameItem other) {
            // An item from another platform is never similar.
            return other instanceof BukkitItem && stack.isSimilar(((BukkitItem) other).stack);
        }

        @Override public GameItem withAmount(int amount) {
            ItemStack copy = stack.clone();
            copy.setAmount(amount);
            return new BukkitItem(copy);
        }

        /**
         * Callers get a copy, so changes to it never reach the held stack.
         */
        @Override public ItemStack handle() { return stack.clone(); }

        /** Bukkit's own structural equality of the held stacks. */
        @Override public boolean equals(Object other) {
            return other instanceof BukkitItem && stack.equals(((BukkitItem) other).stack);
        }
        @Override public int hashCode() { return stack.hashCode(); }
        @Override public String toString() { return stack.getType().name() + " x" + stack.getAmount(); }
    }
}
