/*
 * Drives the plugin's platform adapter against the running server. The tests cover the core event
 * bus cancelling a Bukkit command, container views and a read-only ender chest with their click
 * and close callbacks, and items built from an ItemSpec and their encoding. They also cover
 * inventory snapshots, visibility, fake players sent as PacketEvents packets, and Vault deposits.
 * Steve and Alex join once in startServer and are shared by every test.
 */
package de.sysabex.staffcore.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.PacketEvents;

import de.sysabex.staffcore.core.event.game.CommandEvent;
import de.sysabex.staffcore.core.event.game.EventPriority;
import de.sysabex.staffcore.core.item.GameItem;
import de.sysabex.staffcore.core.item.InventorySnapshot;
import de.sysabex.staffcore.core.item.ItemSpec;
import de.sysabex.staffcore.core.menu.ContainerView;
import de.sysabex.staffcore.core.menu.ViewClick;
import de.sysabex.staffcore.core.menu.ViewListener;
import de.sysabex.staffcore.core.packet.FakePlayer;
import de.sysabex.staffcore.core.platform.Capability;
import de.sysabex.staffcore.core.platform.EconomyService;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.libs.kyori.adventure.text.Component;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlatformServicesTest extends StandinTest {

    @BeforeAll
    static void startServer() throws Exception {
        start("services", "1.21.4", false);
        run("join Steve", "join Alex");
    }

    /**
     * Builds an item through the platform's item factory with the given material, a plain name,
     * one lore line and glow. The tests pass both bare names such as DIRT and namespaced ids such
     * as minecraft:diamond_sword.
     */
    private static GameItem item(String material, String name) {
        return platform().items().create(ItemSpec.builder(material).name(Component.text(name))
                .lore(List.of(Component.text("line"))).glowing(true).build());
    }

    @Test
    void gameEventsReachModulesAndTheirCancelReachesBukkit() {
        List<String> seen = new CopyOnWriteArrayList<>();
        // Records every command the core sees and cancels those that start with "secret".
        runtime().playerEvents().game().register("test", CommandEvent.class, EventPriority.NORMAL, event -> {
            seen.add(event.player().name() + " " + event.command());
            event.setCancelled(event.command().startsWith("secret"));
        });
        int mark = run("as Steve secret", "as Steve nothing");
        expect(mark, "[Steve] Unknown command");
        assertEquals(List.of("Steve secret", "Steve nothing"), seen);
        // The cancelled command never ran, so only the second one was unknown.
        assertEquals(1, server.lines().subList(mark, server.mark()).stream().filter(l -> l.contains("Unknown")).count());
    }

    @Test
    void liveContainerViewReportsClicksAndClose() {
        List<String> events = new CopyOnWriteArrayList<>();
        // The listener logs each callback it gets and cancels clicks on slot 0 only.
        ContainerView view = new ContainerView(Component.text("Evidence"), 1, false, new ViewListener() {
            @Override public Result click(ViewClick click) {
                events.add("click " + click.slot());
                return click.slot() == 0 ? Result.CANCEL : Result.ALLOW;
            }
            @Override public void clicked(ViewClick click) {
                events.add("clicked " + click.slot());
            }
            @Override public void closed(PlatformPlayer viewer) {
                events.add("closed " + viewer.name());
            }
        });
        // Slot 0 is filled before the view opens and slot 1 after it, so the next assertion shows
        // that an open window picks up later setItem calls.
        view.setItem(0, item("PAPER", "Note"));
        assertTrue(server.sync(() -> player("Steve").openView(view)));
        view.setItem(1, item("BOOK", "Log"));
        assertEquals("BOOK", server.player("Steve").openWindow().getTopInventory().getItem(1).getType().name());
        int mark = run("click Steve 0", "click Steve 1");
        // The click on slot 0 is cancelled, so only "click 0" is logged for it. The click on slot
        // 1 is allowed, which also fires clicked with "clicked 1".
        expect(mark, "[Steve] [click] slot 0 (cancelled)");
        // The accepted click took the book onto the cursor, which the view sees as a live change.
        assertNull(view.item(1));
        // Quitting closes the view, which fires closed, and Steve rejoins for the later steps and
        // tests.
        run("quit Steve", "join Steve");
        assertEquals(List.of("click 0", "click 1", "clicked 1", "closed Steve"), events);
        assertFalse(view.isOpen());
        // Another view opened over this one closes it.
        assertTrue(server.sync(() -> player("Steve").openView(view)));
        // The second view opens over the first one, whose listener then logs a second "closed
        // Steve".
        assertTrue(server.sync(() -> player("Steve").openView(new ContainerView(Component.text("Other"), 1, false,
                click -> ViewListener.Result.ALLOW))));
        assertEquals(List.of("click 0", "click 1", "clicked 1", "closed Steve", "closed Steve"), events);
    }

    @Test
    void anotherPlayersEnderChestOpensReadOnly() {
        List<String> closed = new CopyOnWriteArrayList<>();
        // Alex's chest holds 3 diamonds in slot 0, so a click that got through would change the
        // amount.
        server.player("Alex").getEnderChest().setItem(0, new ItemStack(Material.DIAMOND, 3));
        ViewListener listener = new ViewListener() {
            @Override public Result click(ViewClick click) {
                return Result.ALLOW;
            }
            @Override public void closed(PlatformPlayer viewer) {
                closed.add(viewer.name());
            }
        };
        // The true argument opens the chest read-only. The listener allows every click, so any
        // refusal must come from the platform.
        assertTrue(server.sync(() -> player("Steve").openEnderChest(player("Alex"), true, listener)));
        // Opened again, the chest stays read-only and each session is closed once.
        assertTrue(server.sync(() -> player("Steve").openEnderChest(player("Alex"), true, listener)));
        // The click on slot 0 is cancelled despite the listener's ALLOW, and Alex keeps all 3
        // diamonds.
        expect(run("click Steve 0"), "[Steve] [click] slot 0 (cancelled)");
        assertEquals(3, server.player("Alex").getEnderChest().getItem(0).getAmount());
        // server.sync takes a value-returning task, hence the null return.
        server.sync(() -> {
            player("Steve").closeInventory();
            return null;
        });
        // Two sessions give two closes: the first when the second opened over it, and the second
        // on closeInventory.
        assertEquals(List.of("Steve", "Steve"), closed);
    }

    @Test
    void itemsKeepNameLoreAndGlowThroughSerialisation() throws Exception {
        GameItem sword = item("minecraft:diamond_sword", "Blade");
        assertEquals("minecraft:diamond_sword", sword.type());
        ItemMeta meta = ((ItemStack) sword.handle()).getItemMeta();
        // Colour codes, each a § and one character, are stripped so only the text is compared.
        assertEquals("Blade", meta.getDisplayName().replaceAll("§.", ""));
        // Glow shows up as Unbreaking level 1, with enchantments hidden by HIDE_ENCHANTS.
        assertEquals(1, meta.getEnchants().get(Enchantment.UNBREAKING));
        assertTrue(meta.getItemFlags().contains(ItemFlag.HIDE_ENCHANTS));
        // Encoding and decoding must give back an equal item.
        assertEquals(sword, platform().items().decode(platform().items().encode(sword)));
        // An unknown material falls back to minecraft:paper instead of failing.
        assertEquals("minecraft:paper", platform().items().create(ItemSpec.builder("NO_SUCH_THING").build()).type());
    }

    @Test
    void inventorySnapshotRestoresArmourOffHandAndLevel() throws Exception {
        PlatformPlayer alex = player("Alex");
        GameItem helmet = item("DIAMOND_HELMET", "Hat");
        // Puts 12 dirt in slot 3, a helmet, a shield in the off hand and level 7, all on the
        // server through server.sync.
        server.sync(() -> {
            alex.setItem(3, item("DIRT", "Dirt").withAmount(12));
            alex.setItem(InventorySnapshot.HELMET, helmet);
            alex.setItem(InventorySnapshot.OFF_HAND, item("SHIELD", "Shield"));
            server.player("Alex").setLevel(7);
            return null;
        });
        // The snapshot is encoded to bytes and decoded again, so the round trip covers the stored
        // form and not only the snapshot object.
        byte[] stored = alex.captureInventory().encode(platform().items());
        alex.clearInventory();
        // Clearing really emptied the helmet slot before the restore.
        assertNull(alex.item(InventorySnapshot.HELMET));
        alex.restoreInventory(InventorySnapshot.decode(stored, platform().items()));
        assertEquals(12, alex.item(3).amount());
        assertEquals(helmet, alex.item(InventorySnapshot.HELMET));
        assertEquals("minecraft:shield", alex.item(InventorySnapshot.OFF_HAND).type());
        assertEquals(7, server.player("Alex").getLevel());
    }

    @Test
    void hideAndShowChangeVisibility() {
        server.sync(() -> {
            // hide(Steve, Alex) hides Alex from Steve only: Steve can no longer see Alex, but Alex
            // still sees Steve.
            platform().hide(player("Steve"), player("Alex"));
            return null;
        });
        assertFalse(platform().canSee(player("Steve"), player("Alex")));
        assertTrue(platform().canSee(player("Alex"), player("Steve")));
        server.sync(() -> {
            platform().show(player("Steve"), player("Alex"));
            return null;
        });
        assertTrue(platform().canSee(player("Steve"), player("Alex")));
    }

    @Test
    void fakePlayersAreSentThroughPacketEvents() {
        assertTrue(platform().supports(Capability.FAKE_PLAYERS));
        FakePlayer npc = platform().fakePlayers().create(player("Alex"), "Witness");
        npc.spawn(1, 64, 1, 90, 0);
        npc.swing();
        npc.remove();
        // sent() gives the recorded packets as lines of the form "viewer <- Packet[...]". They are
        // joined for substring checks and also serve as each failure message.
        String sent = String.join("\n", PacketEvents.getAPI().getPlayerManager().sent());
        assertTrue(sent.contains("Alex <- PlayerInfoUpdate[[ADD_PLAYER], [Witness/"), sent);
        assertTrue(sent.contains("Alex <- SpawnEntity[" + npc.entityId()), sent);
        assertTrue(sent.contains("Alex <- EntityAnimation[" + npc.entityId() + ", SWING_MAIN_ARM]"), sent);
        // Removal is the last packet, after the add, spawn and swing.
        assertTrue(sent.endsWith("Alex <- PlayerInfoRemove[[" + npc.uniqueId() + "]]"), sent);
        // Each fake player has an id of its own, so two shown to one viewer do not collide.
        FakePlayer other = platform().fakePlayers().create(player("Alex"), "Second");
        // Both ids are non-zero and differ from each other.
        assertTrue(npc.entityId() != 0 && other.entityId() != 0 && npc.entityId() != other.entityId());
    }

    @Test
    void economyDepositsThroughVault() {
        EconomyService economy = platform().economy();
        assertTrue(economy.available());
        // 1.5 is deposited to Alex and formatted as $1.50.
        assertTrue(economy.deposit(player("Alex").uniqueId(), 1.5));
        assertEquals("$1.50", economy.format(1.5));
        // Mark 0 searches from server start. A balance of $1.50 after a 1.5 deposit shows that
        // Alex started this server at zero.
        expect(0, "[Vault] Deposited $1.50 to Alex, balance $1.50");
    }
}
