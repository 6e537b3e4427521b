/*
 * Opens chest-style menus for players and routes their clicks to the caller's code. There are two
 * kinds. A passive Menu is copied once into a SimpleContainer; its clicks never move items and
 * only run the item's onClick handler. A live ContainerView or ender chest uses ViewMenu, which
 * asks a ViewListener before letting vanilla move items, and hands the view a Binding for reading,
 * writing and closing afterwards. The shared inClick flag makes closeMenu defer any close
 * requested from inside a listener to a later server task.
 */
package de.sysabex.staffcore.modded;

import de.sysabex.staffcore.core.item.GameItem;
import de.sysabex.staffcore.core.menu.ContainerView;
import de.sysabex.staffcore.core.menu.Menu;
import de.sysabex.staffcore.core.menu.MenuItem;
import de.sysabex.staffcore.core.menu.ViewClick;
import de.sysabex.staffcore.core.menu.ViewListener;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Builds and opens custom menus for the modded platforms through a
 * {@link SimpleMenuProvider} whose menu is a {@link ChestMenu} over a
 * {@link SimpleContainer}, so both passive menus and live container-backed views reuse Mojang's
 * container plumbing.
 */
final class ModdedMenus {

    /**
     * Indexed by row count minus one, so a 3-row menu takes index 2 and gets GENERIC_9x3; a row
     * count outside 1 to 6 makes List.get throw.
     */
    private static final List<MenuType<ChestMenu>> TYPES = List.of(
            MenuType.GENERIC_9x1, MenuType.GENERIC_9x2, MenuType.GENERIC_9x3,
            MenuType.GENERIC_9x4, MenuType.GENERIC_9x5, MenuType.GENERIC_9x6);
    /**
     * Supplies the server executor, logger, text conversion and item factory used by every menu
     * built here.
     */
    private final ModdedPlatform platform;

    ModdedMenus(ModdedPlatform platform) {
        this.platform = platform;
    }

    /**
     * The container holds a copy of the menu's items taken at open time, but clicks look the item
     * up again in menu.items(), so a handler added or removed after opening still takes effect
     * even though the display does not change.
     */
    void open(ModdedPlayer player, Menu menu) {
        SimpleContainer container = new SimpleContainer(menu.size());
        for (Map.Entry<Integer, MenuItem> entry : menu.items().entrySet()) {
            container.setItem(entry.getKey(), stack(entry.getValue()));
        }
        MenuType<ChestMenu> type = TYPES.get(menu.rows() - 1);
        player.handle().openMenu(new SimpleMenuProvider(
                (id, inventory, p) -> new StaffCoreMenu(type, id, inventory, container, menu, player),
                platform.texts().toNative(menu.title())));
    }

    private ItemStack stack(MenuItem item) {
        return platform.itemFactory().stack(item.spec());
    }

    static Item item(List<String> candidates) {
        return ModdedItems.item(candidates);
    }

    private final class StaffCoreMenu extends ChestMenu {

        private final Menu menu;
        private final ModdedPlayer viewer;

        private StaffCoreMenu(MenuType<ChestMenu> type, int id, Inventory inventory,
                SimpleContainer container, Menu menu, ModdedPlayer viewer) {
            super(type, id, inventory, container, menu.rows());
            this.menu = menu;
            this.viewer = viewer;
        }

        /**
         * The click is never passed to ChestMenu.clicked, so no item moves on the server;
         * resending all data first puts the client back in step with that unchanged state.
         */
        @Override
        public void clicked(int slot, int button, ContainerInput input, Player player) {
            sendAllDataToRemote();
            // Clicks in the player inventory rows, at negative slots or on empty slots end here,
            // after the resync.
            if (slot < 0 || slot >= menu.size()) {
                return;
            }
            MenuItem item = menu.items().get(slot);
            if (item == null || item.onClick() == null) {
                return;
            }
            ServerPlayer serverPlayer = viewer.handle();
            // The handler runs as a later server task. The container is closed first, so the
            // handler starts with no menu open, and a throwing handler is logged rather than
            // propagated.
            platform.server().execute(() -> {
                serverPlayer.closeContainer();
                try {
                    item.onClick().accept(viewer);
                } catch (RuntimeException | LinkageError ex) {
                    platform.logger().error("Error in menu click handler", ex);
                }
            });
        }

        /**
         * Returning EMPTY makes shift-click a no-op, so no item can be pulled out of the display
         * container.
         */
        @Override
        public ItemStack quickMoveStack(Player player, int slot) {
            return ItemStack.EMPTY;
        }

        /**
         * Always true, so the server never closes this menu on its own validity check.
         */
        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }

    private static final class AbstractContainerMenuSlots {
        /**
         * Compared against the clicked slot in type(); only a PICKUP at this slot becomes an
         * OUTSIDE click.
         */
        static final int OUTSIDE = -999;
    }

    /**
     * Unlike open, the binding reads and writes the same SimpleContainer the menu shows, so
     * setItem changes are visible to the viewer straight away.
     */
    void openView(ModdedPlayer viewer, ContainerView view) {
        SimpleContainer container = new SimpleContainer(view.size());
        for (int slot = 0; slot < view.size(); slot++) {
            container.setItem(slot, ModdedItems.stackOrEmpty(view.initialItem(slot)));
        }
        ServerPlayer player = viewer.handle();
        MenuType<ChestMenu> type = TYPES.get(view.rows() - 1);
        // Holder so the provider can hand back the same instance we keep, for close detection.
        ViewMenu[] opened = new ViewMenu[1];
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, p) -> opened[0] = new ViewMenu(type, id, inventory, container,
                        view.rows(), viewer, view.readOnly(), view.listener()),
                platform.texts().toNative(view.title())));
        // If openMenu built no menu, this stays null: isOpen then reports false, and close passes
        // null, which closes any non-inventory container the player has open.
        ViewMenu menu = opened[0];
        view.bind(new ContainerView.Binding() {
            @Override
            public GameItem item(int slot) {
                return ModdedItems.wrap(container.getItem(slot));
            }

            @Override
            public void setItem(int slot, GameItem item) {
                container.setItem(slot, ModdedItems.stackOrEmpty(item));
            }

            @Override
            public void close() {
                closeMenu(player, menu);
            }

            @Override
            public boolean isOpen() {
                // Identity check, so opening another menu makes this false even before the
                // ViewMenu's removed callback runs.
                return menu != null && player.containerMenu == menu;
            }
        });
    }

    /**
     * Items moved here go straight into the owner's live ender chest, because EnderChestAccess
     * forwards every change to it; the layout is fixed at 3 rows.
     */
    void openEnderChest(ModdedPlayer viewer, ServerPlayer owner, boolean readOnly, ViewListener listener) {
        Container ender = new EnderChestAccess(owner.getEnderChestInventory());
        viewer.handle().openMenu(new SimpleMenuProvider(
                (id, inventory, player) -> new ViewMenu(MenuType.GENERIC_9x3, id, inventory,
                        ender, 3, viewer, readOnly, listener),
                Component.translatable("container.enderchest")));
    }

    /**
     * Closes the player's open container. When {@code menu} is non-null the close only happens if that
     * exact menu is still open; otherwise any open container other than the player's own inventory is
     * closed.
     */
    void closeMenu(ServerPlayer player, AbstractContainerMenu menu) {
        // The check is made when the runnable runs, not when closeMenu is called, so a deferred
        // close does nothing if the player has switched menus in the meantime.
        Runnable close = () -> {
            boolean stillOpen = menu == null
                    ? player.containerMenu != player.inventoryMenu
                    : player.containerMenu == menu;
            if (stillOpen) {
                player.closeContainer();
            }
        };
        // inClick is true only while a listener call is running, so a close requested from a
        // listener is queued and runs after vanilla has finished the current click.
        if (platform.server().isSameThread() && !inClick) {
            // Already on the server thread and not inside a view click callback: close directly.
            close.run();
        } else {
            // Otherwise hand the close to the server executor.
            platform.server().execute(close);
        }
    }

    /** True while a view listener is running, i.e. from the {@code clicked} override below. */
    private boolean inClick;

    /** Maps a vanilla container click to the matching view click type. */
    private static ViewClick.Type type(ContainerInput input, int button, int slot) {
        // Any other input at the outside slot falls through to the switch below, for example a
        // THROW there maps to DROP or CONTROL_DROP.
        if (slot == AbstractContainerMenuSlots.OUTSIDE && input == ContainerInput.PICKUP) {
            return ViewClick.Type.OUTSIDE;
        }
        // Button 1 picks the variant: PICKUP with button 0 is LEFT, with button 1 RIGHT;
        // QUICK_MOVE gives SHIFT_LEFT or SHIFT_RIGHT the same way.
        return switch (input) {
            case PICKUP -> button == 1 ? ViewClick.Type.RIGHT : ViewClick.Type.LEFT;
            case QUICK_MOVE -> button == 1 ? ViewClick.Type.SHIFT_RIGHT : ViewClick.Type.SHIFT_LEFT;
            case SWAP -> ViewClick.Type.NUMBER_KEY;
            case CLONE -> ViewClick.Type.MIDDLE;
            case THROW -> button == 1 ? ViewClick.Type.CONTROL_DROP : ViewClick.Type.DROP;
            case QUICK_CRAFT -> ViewClick.Type.DRAG;
            case PICKUP_ALL -> ViewClick.Type.DOUBLE_CLICK;
            default -> ViewClick.Type.OTHER;
        };
    }

    /** A {@link ChestMenu} that passes its clicks through a {@link ViewListener}. */
    private final class ViewMenu extends ChestMenu {

        /**
         * Slot count of the top container only; 3 rows gives 27, while slots also holds the player
         * inventory slots that ChestMenu adds below it.
         */
        private final int size;
        private final ModdedPlayer viewer;
        private final boolean readOnly;
        private final ViewListener listener;
        private boolean closed;

        private ViewMenu(MenuType<ChestMenu> type, int id, Inventory inventory, Container container,
                int rows, ModdedPlayer viewer, boolean readOnly, ViewListener listener) {
            super(type, id, inventory, container, rows);
            this.size = rows * 9;
            this.viewer = viewer;
            this.readOnly = readOnly;
            this.listener = listener;
        }

        @Override
        public void clicked(int slot, int button, ContainerInput input, Player player) {
            // A read-only view drops every click after a resync, and the listener is never
            // consulted.
            if (readOnly) {
                sendAllDataToRemote();
                return;
            }
            ViewClick.Type type = ModdedMenus.type(input, button, slot);
            // With 3 rows, slot 10 is valid and in the top area, slot 40 is valid but in the
            // player inventory, and a negative slot is sent as -1 with a null item.
            boolean valid = slot >= 0 && slot < slots.size();
            ViewClick click = new ViewClick(
                    viewer, type, valid ? slot : -1, size,
                    valid && slot < size, false,
                    valid ? ModdedItems.wrap(getSlot(slot).getItem()) : null,
                    ModdedItems.wrap(getCarried()));
            // The flag covers the listener's calls, so a close from either waits for vanilla.
            inClick = true;
            ViewListener.Result result;
            try {
                // A throwing listener counts as CANCEL, so a broken handler cannot let a move
                // through.
                result = listener.click(click);
            } catch (RuntimeException | LinkageError ex) {
                platform.logger().error("Error in view click handler", ex);
                result = ViewListener.Result.CANCEL;
            } finally {
                inClick = false;
            }
            // Any result other than ALLOW cancels the click and resyncs the client, so its
            // predicted move is undone.
            if (result != ViewListener.Result.ALLOW) {
                sendAllDataToRemote();
                return;
            }
            inClick = true;
            try {
                listener.clicked(click);
            } catch (RuntimeException | LinkageError ex) {
                platform.logger().error("Error in view click handler", ex);
            } finally {
                inClick = false;
            }
            // Vanilla applies the move only after both listener calls, so listener.clicked still
            // sees the slot and carried items from before the click.
            super.clicked(slot, button, input, player);
        }

        @Override
        public ItemStack quickMoveStack(Player player, int slot) {
            return readOnly ? ItemStack.EMPTY : super.quickMoveStack(player, slot);
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }

        /**
         * removed can run more than once for the same menu; the closed flag limits listener.closed
         * to a single call.
         */
        @Override
        public void removed(Player player) {
            super.removed(player);
            if (!closed) {
                closed = true;
                try {
                    listener.closed(viewer);
                } catch (RuntimeException | LinkageError ex) {
                    platform.logger().error("Error in view close handler", ex);
                }
            }
        }
    }

    /** A view of the owner's ender chest that stays valid for any viewer. */
    private static final class EnderChestAccess implements Container {

        private final Container ender;

        private EnderChestAccess(Container ender) {
            this.ender = ender;
        }

        @Override
        public int getContainerSize() {
            return ender.getContainerSize();
        }

        @Override
        public boolean isEmpty() {
            return ender.isEmpty();
        }

        @Override
        public ItemStack getItem(int slot) {
            return ender.getItem(slot);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            return ender.removeItem(slot, amount);
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            return ender.removeItemNoUpdate(slot);
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            ender.setItem(slot, stack);
        }

        @Override
        public void setChanged() {
            ender.setChanged();
        }

        /**
         * Answers true for any player instead of forwarding, so the owner's chest stays open to a
         * viewer who is not the owner; every other method forwards unchanged.
         */
        @Override
        public boolean stillValid(Player player) {
            return true;
        }

        @Override
        public void clearContent() {
            ender.clearContent();
        }
    }
}
