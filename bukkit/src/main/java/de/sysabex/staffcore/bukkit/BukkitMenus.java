package de.sysabex.staffcore.bukkit;

import de.sysabex.staffcore.core.item.GameItem;
import de.sysabex.staffcore.core.menu.ContainerView;
import de.sysabex.staffcore.core.menu.Menu;
import de.sysabex.staffcore.core.menu.MenuItem;
import de.sysabex.staffcore.core.menu.ViewClick;
import de.sysabex.staffcore.core.menu.ViewListener;
import de.sysabex.staffcore.core.platform.PluginLogger;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Bukkit menu engine. A custom {@link InventoryHolder} marks plugin inventories so clicks can be
 *  cancelled early and routed only when the holder and slot still match. The {@code Player#closeInventory}
 *  call is deferred a tick because it is illegal from inside the click event. */
public final class BukkitMenus implements Listener {

    private final BukkitScheduler scheduler;
    private final PluginLogger logger;
    private final Function<Player, BukkitPlayer> players;
    /** Live view sessions keyed by viewer identity — at most one view per player. */
    private final Map<UUID, ViewEntry> views = new ConcurrentHashMap<UUID, ViewEntry>();
    /** Set while a click is dispatched so closes during it are deferred. */
    private final ThreadLocal<Boolean> inClick = new ThreadLocal<Boolean>();

    BukkitMenus(BukkitScheduler scheduler, PluginLogger logger, Function<Player, BukkitPlayer> players) {
        this.scheduler = scheduler;
        this.logger = logger;
        this.players = players;
    }

    /** Builds and opens the menu inventory on the player's scheduler. */
    void open(Player player, Menu menu) {
        // The inventory is built and opened on the scheduler that owns this player.
        scheduler.runFor(player, () -> {
            MenuHolder holder = new MenuHolder(menu);
            String title = BukkitPlayer.legacy(menu.title());
            if (title.length() > 32) title = title.substring(0, 32); // inventory title hard limit
            Inventory inventory = Bukkit.createInventory(holder, menu.size(), title);
            // Set after creation because createInventory needs the holder first; getInventory
            // returns null until this line.
            holder.inventory = inventory;
            for (Map.Entry<Integer, MenuItem> entry : menu.items().entrySet())
                inventory.setItem(entry.getKey(), stack(entry.getValue()));
            player.openInventory(inventory);
        });
    }

    /** Builds the stack from a materialized spec (through the shared boundary, so the material
     *  fallback behavior matches every other Bukkit item). */
    private static ItemStack stack(MenuItem item) {
        return BukkitItems.stack(item.spec());
    }

    /** First candidate that names a real material; {@code PAPER} as the last resort. */
    static Material material(List<String> candidates) {
        for (String name : candidates) {
            Material material = Material.matchMaterial(name);
            if (material != null) return material;
        }
        return Material.PAPER;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent event) {
        ViewEntry view = view(event.getWhoClicked(), event.getInventory());
        // A read-only session blocks every click while its inventory is on top, including clicks
        // in the player's own slots. No menu routing follows.
        if (view != null && view.readOnly) {
            event.setCancelled(true);
            return;
        }
        if (!(event.getInventory().getHolder() instanceof MenuHolder)) return;
        event.setCancelled(true); // plugin menus are never mutable
        MenuHolder holder = (MenuHolder) event.getInventory().getHolder();
        // Raw slots at or above the menu size are the player's own inventory, and negative ones
        // lie outside the window. Both stay cancelled but trigger no action.
        if (event.getRawSlot() < 0 || event.getRawSlot() >= holder.menu.size()
                || !(event.getWhoClicked() instanceof Player)) return;
        MenuItem item = holder.menu.items().get(event.getRawSlot());
        if (item == null || item.onClick() == null) return;
        Player player = (Player) event.getWhoClicked();
        // Closing inside the click event is illegal; close and run the action next tick.
        scheduler.runForNextTick(player, () -> {
            player.closeInventory();
            try {
                // A failing action is logged, so it never escapes into the scheduled task.
                item.onClick().accept(players.apply(player));
            } catch (RuntimeException | LinkageError e) {
                logger.error("Error in menu click handler", e);
            }
        });
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent event) {
        ViewEntry view = view(event.getWhoClicked(), event.getInventory());
        // Drags are only cancelled; a drag never triggers a menu action.
        if (event.getInventory().getHolder() instanceof MenuHolder || (view != null && view.readOnly)) {
            event.setCancelled(true);
        }
    }

    /** Opens a live session and keeps the listener bound to the exact opened inventory. */
    boolean openView(BukkitPlayer viewer, ContainerView view) {
        Player player = (Player) viewer.handle();
        ViewHolder holder = new ViewHolder();
        Inventory inventory = Bukkit.createInventory(holder, view.size(), title(BukkitPlayer.legacy(view.title())));
        holder.inventory = inventory;
        // Every slot is written, so a null initial item leaves that slot empty.
        for (int i = 0; i < view.size(); i++) inventory.setItem(i, BukkitItems.stack(view.initialItem(i)));
        ViewEntry entry = new ViewEntry(viewer, player, inventory, view, view.readOnly(), view.listener());
        holder.entry = entry;
        view.bind(new ContainerView.Binding() {
            @Override public GameItem item(int slot) { return BukkitItems.wrap(inventory.getItem(slot)); }
            @Override public void setItem(int slot, GameItem item) { inventory.setItem(slot, BukkitItems.stack(item)); }
            @Override public void close() { closeView(entry); }
            // True only while this entry is still registered. Opening another view for the player
            // turns old bindings to closed.
            @Override public boolean isOpen() { return views.get(player.getUniqueId()) == entry; }
        });
        // Registered after opening, so the close of the previously open inventory still resolves
        // to its own entry and that session is closed.
        player.openInventory(inventory);
        views.put(player.getUniqueId(), entry);
        return true;
    }

    /**
     * Opens the chosen {@code owner}'s real ender chest. Unlike {@link #openView},
     * this is not a clone: the viewer and the target player observe the same
     * inventory.
     */
    boolean openEnderChest(BukkitPlayer viewer, Player owner, boolean readOnly, ViewListener listener) {
        Player player = (Player) viewer.handle();
        // Not a copy: every change in this session lands directly in the owner's ender chest.
        Inventory inventory = owner.getEnderChest();
        // A null view marks an ender-chest session, which view() matches by inventory instead of
        // by holder.
        ViewEntry entry = new ViewEntry(viewer, player, inventory, null, readOnly, listener);
        // Registered after opening, as in openView, so reopening the same chest closes the old
        // session and not this one.
        player.openInventory(inventory);
        views.put(player.getUniqueId(), entry);
        return true;
    }

    void close(Player player) {
        // Closes at once only on the owning thread and outside a click dispatch; otherwise it runs
        // next tick.
        if (scheduler.owns(player) && inClick.get() == null) player.closeInventory();
        else scheduler.runForNextTick(player, player::closeInventory);
    }

    private void closeView(ViewEntry entry) {
        UUID id = entry.player.getUniqueId();
        if (views.get(id) != entry) return; // handle already stale: close actions are idempotent
        if (scheduler.owns(entry.player) && inClick.get() == null) entry.player.closeInventory();
        else scheduler.runForNextTick(entry.player, () -> {
            // Rechecked when it runs, so a deferred close never closes a view that replaced this
            // one.
            if (views.get(id) == entry) entry.player.closeInventory();
        });
    }

    // The listener may cancel a click before vanilla applies it; accepted clicks and drags are
    // reported afterwards at MONITOR.
    @EventHandler(priority = EventPriority.HIGH)
    public void onViewClick(InventoryClickEvent event) {
        ViewEntry entry = view(event.getWhoClicked(), event.getInventory());
        // Read-only sessions were already cancelled by onClick at LOWEST.
        if (entry == null || entry.readOnly) return;
        int raw = event.getRawSlot();
        ViewClick click = new ViewClick(entry.viewer,
                raw < 0 ? ViewClick.Type.OUTSIDE : type(event.getClick().name()), raw < 0 ? -1 : raw,
                entry.size, raw >= 0 && raw < entry.size, event.isCancelled(),
                BukkitItems.wrap(event.getCurrentItem()), BukkitItems.wrap(event.getCursor()));
        // This only ever cancels; a click cancelled earlier is never allowed again here.
        if (handle(entry, click)) event.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.MONITOR)
    public void onViewClicked(InventoryClickEvent event) {
        // Cancelled actions are not reported as accepted viewer activity.
        ViewEntry entry = event.isCancelled() ? null : view(event.getWhoClicked(), event.getInventory());
        if (entry == null || entry.readOnly) return;
        int raw = event.getRawSlot();
        clicked(entry, new ViewClick(entry.viewer, raw < 0 ? ViewClick.Type.OUTSIDE : type(event.getClick().name()),
                raw < 0 ? -1 : raw, entry.size, raw >= 0 && raw < entry.size, false,
                BukkitItems.wrap(event.getCurrentItem()), BukkitItems.wrap(event.getCursor())));
    }
    @EventHandler(priority = EventPriority.HIGH)
    public void onViewDrag(InventoryDragEvent event) {
        ViewEntry entry = view(event.getWhoClicked(), event.getInventory());
        if (entry != null && !entry.readOnly && handle(entry, drag(entry, event, event.isCancelled()))) event.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.MONITOR)
    public void onViewDragged(InventoryDragEvent event) {
        ViewEntry entry = event.isCancelled() ? null : view(event.getWhoClicked(), event.getInventory());
        if (entry != null && !entry.readOnly) clicked(entry, drag(entry, event, false));
    }
    @EventHandler(priority = EventPriority.MONITOR)
    public void onViewClose(InventoryCloseEvent event) {
        ViewEntry entry = view(event.getPlayer(), event.getInventory());
        // The two-argument remove succeeds only for this exact entry, so a stale close leaves a
        // newer session alone. It also means closed() runs once.
        if (entry != null && views.remove(entry.player.getUniqueId(), entry)) closed(entry);
    }
    @EventHandler(priority = EventPriority.MONITOR)
    public void onViewQuit(PlayerQuitEvent event) {
        // Inventory-close order varies around disconnect; the quit itself is terminal. Both paths
        // remove the entry first, so the close is delivered once.
        ViewEntry entry = views.remove(event.getPlayer().getUniqueId());
        if (entry != null) closed(entry);
    }

    private boolean handle(ViewEntry entry, ViewClick click) {
        // Handlers may close views; while the click is dispatched such closes are deferred.
        inClick.set(Boolean.TRUE);
        ViewListener.Result result;
        try {
            // inClick is per thread, so only closes requested from this dispatching thread are
            // deferred.
            result = entry.listener.click(click);
        } catch (RuntimeException | LinkageError e) {
            logger.error("Error in view click handler", e);
            result = ViewListener.Result.CANCEL; // a faulted tool must fail closed
        } finally { inClick.remove(); }
        // A click the core already marks blocked stays cancelled even if the listener allows it.
        // Any result other than ALLOW cancels.
        return click.blocked() || result != ViewListener.Result.ALLOW;
    }

    private void clicked(ViewEntry entry, ViewClick click) {
        // At MONITOR time the listener cannot cancel anything; a failure is only logged.
        try { entry.listener.clicked(click); } catch (RuntimeException | LinkageError e) { logger.error("Error in view click handler", e); }
    }

    private void closed(ViewEntry entry) {
        try { entry.listener.closed(entry.viewer); } catch (RuntimeException | LinkageError e) { logger.error("Error in view close handler", e); }
    }

    /** A drag is one outcome: report the lowest top-inventory raw slot (top slots are the raw
     *  slots below the view size), else the lowest raw slot overall. */
    private static ViewClick drag(ViewEntry entry, InventoryDragEvent event, boolean blocked) {
        // With size 27, raw slots {30, 5, 12} report slot 5 as a top slot; raw slots {40, 30}
        // report 30 as not in the top inventory.
        int first = -1, firstTop = -1;
        for (int raw : event.getRawSlots()) {
            if (first < 0 || raw < first) first = raw;
            if (raw < entry.size && (firstTop < 0 || raw < firstTop)) firstTop = raw;
        }
        return new ViewClick(entry.viewer, ViewClick.Type.DRAG, firstTop >= 0 ? firstTop : first,
                entry.size, firstTop >= 0, blocked, null, BukkitItems.wrap(event.getOldCursor()));
    }

    private static ViewClick.Type type(String click) {
        // Matched by name, so click kinds a given server lacks need no constant here; unknown
        // names map to OTHER. SWAP_OFFHAND counts as NUMBER_KEY, since both swap the slot with
        // another.
        switch (click) {
            case "LEFT": return ViewClick.Type.LEFT;
            case "RIGHT": return ViewClick.Type.RIGHT;
            case "SHIFT_LEFT": return ViewClick.Type.SHIFT_LEFT;
            case "SHIFT_RIGHT": return ViewClick.Type.SHIFT_RIGHT;
            case "NUMBER_KEY": case "SWAP_OFFHAND": return ViewClick.Type.NUMBER_KEY;
            case "DOUBLE_CLICK": return ViewClick.Type.DOUBLE_CLICK;
            case "DROP": return ViewClick.Type.DROP;
            case "CONTROL_DROP": return ViewClick.Type.CONTROL_DROP;
            case "MIDDLE": return ViewClick.Type.MIDDLE;
            case "WINDOW_BORDER_LEFT": case "WINDOW_BORDER_RIGHT": return ViewClick.Type.OUTSIDE;
            default: return ViewClick.Type.OTHER;
        }
    }

    /** The viewer's live entry if {@code top} is its inventory. Views are matched by their own
     *  holder; the ender chest has no such holder and is matched by the inventory itself. */
    private ViewEntry view(HumanEntity who, Inventory top) {
        // Fast path for the many clicks that happen while no session is open.
        if (who == null || top == null || views.isEmpty()) return null;
        ViewEntry entry = views.get(who.getUniqueId());
        if (entry == null) return null;
        if (entry.view != null) {
            // A view matches only its own holder, so any other inventory the player opens is
            // ignored while the entry stays registered.
            return top.getHolder() instanceof ViewHolder && ((ViewHolder) top.getHolder()).entry == entry ? entry : null;
        }
        // Identity is checked first, then equals.
        return top == entry.inventory || top.equals(entry.inventory) ? entry : null;
    }

    private static String title(String title) {
        if (title.length() <= 32) return title;
        title = title.substring(0, 32);
        // A trailing § would start a formatting code with no code character, so it is dropped and
        // the title becomes 31 characters.
        if (title.endsWith("§")) title = title.substring(0, 31);
        return title;
    }

    private static final class ViewEntry {
        final BukkitPlayer viewer; final Player player; final Inventory inventory;
        final ContainerView view; final boolean readOnly; final ViewListener listener; final int size;
        ViewEntry(BukkitPlayer viewer, Player player, Inventory inventory, ContainerView view, boolean readOnly, ViewListener listener) {
            this.viewer = viewer; this.player = player; this.inventory = inventory; this.view = view;
            // Size is taken from the real inventory, which for an ender chest is the chest's own
            // size.
            this.readOnly = readOnly; this.listener = listener; this.size = inventory.getSize();
        }
    }

    /** Marker holder so view inventories are identifiable by reference, not by title string. */
    static final class ViewHolder implements InventoryHolder {
        /**
         * Set after construction, before the inventory is shown.
         */
        ViewEntry entry;
        Inventory inventory;
        @Override public Inventory getInventory() { return inventory; }
    }

    /** Marker holder so our menu inventories are identifiable by reference, not by title string. */
    static final class MenuHolder implements InventoryHolder {

        final Menu menu;
        Inventory inventory;

        MenuHolder(Menu menu) { this.menu = menu; }

        @Override public Inventory getInventory() { return inventory; }
    }
}
