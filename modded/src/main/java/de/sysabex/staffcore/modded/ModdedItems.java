/*
 * Converts between the core item abstraction and Minecraft item stacks: it builds stacks from
 * specs, wraps them in handles, and serializes them as NBT. Encoding runs the stack through the
 * item codec with registry-aware ops and stores it in a compound next to the current data version.
 * Decoding reads that compound, runs the server's data fixer when the stored version is older,
 * then parses the result back. Both directions fetch registry access from the running server
 * through the platform on every call. Wrapped stacks only ever go in and out as copies, so callers
 * never share a stack with a wrapper.
 */
package de.sysabex.staffcore.modded;

import com.mojang.serialization.Dynamic;

import de.sysabex.staffcore.core.item.GameItem;
import de.sysabex.staffcore.core.item.ItemSpec;
import de.sysabex.staffcore.core.item.Items;
import de.sysabex.staffcore.libs.kyori.adventure.text.Component;
import de.sysabex.staffcore.libs.kyori.adventure.text.format.TextDecoration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

final class ModdedItems implements Items {
    /**
     * Returned by format() to name the payload layout that encode and decode use.
     */
    static final String FORMAT = "minecraft-nbt";

    private final ModdedPlatform platform;

    ModdedItems(ModdedPlatform platform) {
        this.platform = platform;
    }

    @Override
    public String format() {
        return FORMAT;
    }

    @Override
    public GameItem create(ItemSpec spec) {
        // A spec that yields an empty stack, for example amount 0, makes wrap return null instead
        // of an item.
        return wrap(stack(spec));
    }

    @Override
    public byte[] encode(GameItem item) throws IOException {
        ItemStack stack = stack(item);
        // stack(GameItem) returns null only for a null item; a foreign GameItem implementation
        // throws IllegalArgumentException before reaching here.
        if (stack == null) {
            throw new IOException("Nothing to encode");
        }

        // Registry-aware ops are needed because item components can refer to registry entries; a
        // codec failure becomes an IOException.
        Tag tag = ItemStack.CODEC.encodeStart(ops(), stack).getOrThrow(IOException::new);

        CompoundTag root = new CompoundTag();
        // Stamping the data version is what lets decode tell whether the data fixer has to upgrade
        // the payload.
        root.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        root.put("item", tag);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            NbtIo.write(root, out);
        }
        return bytes.toByteArray();
    }

    @Override
    public GameItem decode(byte[] data) throws IOException {
        CompoundTag root;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            // The default quota bounds the size of the tag tree read; input beyond it throws
            // instead of being fully loaded.
            root = NbtIo.read(in, NbtAccounter.defaultQuota());
        }

        Tag tag = root.get("item");
        if (tag == null) {
            throw new IOException("Invalid item data");
        }

        // the payload may be older than the current world format
        int current = SharedConstants.getCurrentVersion().dataVersion().version();
        // A missing DataVersion counts as current, so no upgrade runs; a version newer than the
        // server's is parsed as-is, with no downgrade.
        int version = root.getIntOr("DataVersion", current);
        if (version < current) {
            var upgraded = platform.server().getFixerUpper()
                    .update(References.ITEM_STACK, new Dynamic<>(NbtOps.INSTANCE, tag), version, current);
            tag = upgraded.getValue();
        }

        // Parse failures, such as an unknown item id, surface as IOException.
        ItemStack stack = ItemStack.CODEC.parse(ops(), tag).getOrThrow(IOException::new);
        return wrap(stack);
    }

    private RegistryOps<Tag> ops() {
        return platform.server().registryAccess().createSerializationContext(NbtOps.INSTANCE);
    }

    static ModdedItem wrap(ItemStack stack) {
        // Copying detaches the wrapper from the caller's stack, so later changes on either side do
        // not leak across; null and empty stacks both map to null.
        return stack == null || stack.isEmpty() ? null : new ModdedItem(stack.copy());
    }

    static ItemStack stackOrEmpty(GameItem item) {
        ItemStack stack = stack(item);
        // For callers that need a non-null stack, such as inventory setters, a null item becomes
        // ItemStack.EMPTY.
        return stack == null ? ItemStack.EMPTY : stack;
    }

    // returns null for a null GameItem
    static ItemStack stack(GameItem item) {
        if (item == null) {
            return null;
        }
        if (item instanceof ModdedItem modded) {
            return modded.stack.copy();
        }
        throw new IllegalArgumentException("Not a Minecraft item: " + item.getClass().getName());
    }

    ItemStack stack(ItemSpec spec) {
        ItemStack stack = new ItemStack(item(spec.materials()), spec.amount());

        if (spec.name() != null) {
            // Name and lore lines are nested under a parent with italic explicitly off, because
            // the client renders custom names and lore in italics by default.
            stack.set(
                    DataComponents.CUSTOM_NAME,
                    platform.texts().toNative(Component.empty().decoration(TextDecoration.ITALIC, false).append(spec.name())));
        }

        List<net.minecraft.network.chat.Component> lore = new ArrayList<>();
        for (Component line : spec.lore()) {
            lore.add(platform.texts().toNative(Component.empty().decoration(TextDecoration.ITALIC, false).append(line)));
        }
        if (!lore.isEmpty()) {
            stack.set(DataComponents.LORE, new ItemLore(lore));
        }

        // The glint override shows the enchantment shimmer without adding any enchantment.
        if (spec.glowing()) {
            stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        }

        return stack;
    }

    // the first candidate that resolves to a registered, non-air item wins; paper otherwise
    static Item item(List<String> candidates) {
        for (String raw : candidates) {
            ItemSpec.Candidate candidate = ItemSpec.parse(raw);
            if (candidate.damage() != null) {
                // candidates with a damage value are skipped
                continue;
            }

            // Both itemPath and tryBuild return null to reject a candidate, the latter for invalid
            // identifier characters, so a bad entry just falls through to the next one.
            String path = CommandArguments.itemPath(candidate.path());
            Identifier id = path == null ? null : Identifier.tryBuild(candidate.namespace(), path);
            if (id == null) {
                continue;
            }

            Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
            // Air is skipped because an air stack is always empty and would wrap to null.
            if (item.isPresent() && item.get() != net.minecraft.world.item.Items.AIR) {
                return item.get();
            }
        }
        // Reached for an empty candidate list or when every candidate was rejected.
        return net.minecraft.world.item.Items.PAPER;
    }

    static final class ModdedItem implements GameItem {
        // never handed out; every getter returns a copy or an immutable value
        final ItemStack stack;

        ModdedItem(ItemStack stack) {
            this.stack = stack;
        }

        @Override
        public String type() {
            return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        }

        @Override
        public int amount() {
            return stack.getCount();
        }

        @Override
        public int maxStackSize() {
            return stack.getMaxStackSize();
        }

        @Override
        public boolean isSimilar(GameItem other) {
            // Ignores count: one diamond is similar to 64 diamonds with the same components, but
            // not equal to them.
            return other instanceof ModdedItem modded && ItemStack.isSameItemSameComponents(stack, modded.stack);
        }

        @Override
        public GameItem withAmount(int amount) {
            // The original stack stays untouched; withAmount(0) wraps an empty stack rather than
            // returning null as wrap does.
            return new ModdedItem(stack.copyWithCount(amount));
        }

        @Override
        public ItemStack handle() {
            return stack.copy();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ModdedItem modded && ItemStack.matches(stack, modded.stack);
        }

        // consistent with equals(): item, components and count
        @Override
        public int hashCode() {
            return ItemStack.hashItemAndComponents(stack) * 31 + stack.getCount();
        }

        @Override
        public String toString() {
            return type() + " x" + amount();
        }
    }
}
