/*
 * Runs StaffCore on one FabricServer that every test shares: it is started in start() with the
 * dedicated flag true and stopped after the last test. Tests drive it mostly with text commands
 * through handle(), then search the shared ConsoleOutput from a mark taken just before the
 * command, so only lines printed afterwards count. Work that touches game objects directly is
 * wrapped in runAndWait. Packet checks read a player's sentPackets list from the size it had
 * before the action. Players, bans, permissions and the data fixer persist between tests, so each
 * test joins players under its own name and turns off any server-wide state it switched on.
 */
package de.sysabex.staffcore.modded;

import static de.sysabex.staffcore.libs.kyori.adventure.text.Component.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;

import de.sysabex.staffcore.api.StaffCoreProvider;
import de.sysabex.staffcore.core.StaffCoreRuntime;
import de.sysabex.staffcore.core.item.GameItem;
import de.sysabex.staffcore.core.item.ItemSpec;
import de.sysabex.staffcore.core.menu.ContainerView;
import de.sysabex.staffcore.core.menu.Menu;
import de.sysabex.staffcore.core.menu.MenuItem;
import de.sysabex.staffcore.core.menu.ViewClick;
import de.sysabex.staffcore.core.menu.ViewListener;
import de.sysabex.staffcore.core.packet.FakePlayer;
import de.sysabex.staffcore.core.world.Position;
import de.sysabex.staffcore.standin.ConsoleOutput;
import de.sysabex.staffcore.standin.fabric.FabricServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** StaffCore as a Fabric mod on the stand-in Fabric server, loaded from this part's classes. */
class StaffCoreFabricTest {

    /**
     * The timeout handed to every ConsoleOutput.await call made by await below.
     */
    private static final long WAIT = 15_000;
    /**
     * JUnit creates this static directory once for the whole class, and the server uses it as its
     * directory. startsOnTheDedicatedServer therefore finds the written config under it.
     */
    @TempDir
    static Path dir;
    /**
     * Shared output of the one server. Tests mark a position in it instead of clearing it, because
     * earlier lines stay.
     */
    static ConsoleOutput out;
    static FabricServer server;

    /**
     * Runs once before any test. The flag true is what lets the core start, unlike in
     * IntegratedServerTest.
     */
    @BeforeAll
    static void start() throws Exception {
        out = new ConsoleOutput(null);
        server = FabricServer.start(Path.of("target/classes"), dir, true, out);
    }

    /** Stopping the server stops the core: its commands leave the dispatcher. */
    @AfterAll
    static void stopsWithTheServer() {
        // Because this runs after every test, the two checks below see the core's state only once
        // all tests are done.
        server.stop();
        assertFalse(StaffCoreProvider.isAvailable());
        assertNull(server.getCommands().getDispatcher().getRoot().getChild("staffcore"));
    }

    /**
     * Reaches the platform through the running core, so it only works between start and stop. A
     * provider returning some other type fails here with a ClassCastException.
     */
    static ModdedPlatform platform() {
        return (ModdedPlatform) ((StaffCoreRuntime) StaffCoreProvider.get()).platformAdapter();
    }

    /**
     * Returns the first line from index from onward that contains text. If none arrives in time,
     * the failure message lists every line printed since from, so a broken test shows what the
     * server said instead.
     */
    static String await(int from, String text) {
        String line = out.await(from, l -> l.contains(text), WAIT);
        assertNotNull(line, "no output with \"" + text + "\" in " + out.lines().subList(from, out.lines().size()));
        return line;
    }

    /**
     * Checks only the lines captured so far and does not wait. Callers use it after an await, when
     * the line under test would already have been printed.
     */
    static void assertNoLine(int from, String text) {
        assertTrue(out.lines().subList(from, out.lines().size()).stream().noneMatch(l -> l.contains(text)), text);
    }

    /**
     * The join is a console command, and the platform is then asked for the player by name. The
     * cast assumes the platform hands out ModdedPlayer objects.
     */
    static ModdedPlayer join(String name) {
        server.handle("join " + name);
        return (ModdedPlayer) platform().player(name);
    }

    /**
     * Copies the tail into a new list so that packets sent later do not change what the caller is
     * asserting on.
     */
    static List<Packet<?>> packetsAfter(ServerPlayer player, int from) {
        List<Packet<?>> sent = player.connection.sentPackets();
        return new ArrayList<>(sent.subList(from, sent.size()));
    }

    @Test
    void startsOnTheDedicatedServer() {
        assertEquals("Fabric", platform().platformName());
        // These strings pin the versions that the platform reports for this server.
        assertEquals("0.0.0+standin (Fabric API 0.0.0+standin)", platform().platformVersion());
        assertEquals("26.1", platform().minecraftVersion().toString());
        assertNotNull(server.getCommands().getDispatcher().getRoot().getChild("staffcore"));
        assertTrue(dir.resolve("config/staffcore/config.yml").toFile().isFile());
    }

    /**
     * One player goes through three states: no operator, operator, and operator with
     * staffcore.command denied. The same command is unknown, known, then unknown again.
     */
    @Test
    void commandsRunThroughBrigadierWithPermissionsAndCompletion() {
        ModdedPlayer user = join("cmduser");
        // Each await starts from a fresh mark, so a line from the previous step cannot satisfy the
        // next check.
        int mark = out.mark();
        server.handle("as cmduser staffcore");
        await(mark, "[cmduser] Unknown command: staffcore");
        // Everyone may report: the default shows the command to a player who is no operator.
        assertTrue(server.suggest(user.handle().createCommandSourceStack(), "rep").texts().contains("report"));

        server.handle("op cmduser");
        mark = out.mark();
        server.handle("as cmduser staffcore");
        await(mark, "[cmduser] StaffCore commands:");
        server.handle("as cmduser maintenance status");
        await(mark, "[cmduser] [StaffCore] Maintenance is off");
        // The completion replaces the last word, whatever its case.
        assertEquals(List.of("version"), server.suggest(user.handle().createCommandSourceStack(), "staffcore VE").texts());

        // Fabric's permission API outranks the operator level.
        server.handle("perm cmduser staffcore.command false");
        mark = out.mark();
        server.handle("as cmduser staffcore");
        await(mark, "[cmduser] Unknown command: staffcore");
    }

    /**
     * The player quits before the ban, so the refusal is tested at the next login and not as a
     * kick of someone online.
     */
    @Test
    void bansAndMaintenanceRefuseLogins() {
        join("banned");
        server.handle("quit banned");
        int mark = out.mark();
        server.handle("ban banned griefing");
        await(mark, "banned banned");
        mark = out.mark();
        server.handle("join banned");
        await(mark, "[kick] banned: You are banned from this server");
        // The kick line has already been awaited, so a join message would have shown up by now.
        assertNoLine(mark, "banned joined the game");

        server.handle("maintenance on testing");
        // The mark from before the banned join still applies, which is fine because the
        // maintenance line can only come later.
        await(mark, "switched maintenance on");
        // Without an offline permission store (LuckPerms) the bypass cannot be asked at login, so
        // the join check refuses the player.
        mark = out.mark();
        server.handle("join visitor");
        await(mark, "[kick] visitor: The server is under maintenance");
        // Maintenance is switched off again because later tests join players on this same server
        // and would otherwise be refused.
        server.handle("maintenance off");
        await(mark, "Maintenance is off");
    }

    @Test
    void chatIsMutedFilteredAndTakenByStaffChat() throws InterruptedException {
        join("talker");
        int mark = out.mark();
        server.handle("mute talker spamming");
        await(mark, "muted talker");
        // While muted, the message is answered with a notice to the player only.
        server.handle("chat talker hello");
        await(mark, "[talker] [StaffCore] You are muted");
        server.handle("unmute talker");
        await(mark, "You are no longer muted");
        Thread.sleep(1100); // past the chat module's minimum interval between messages

        mark = out.mark();
        server.handle("chat talker THIS IS A LOUD MESSAGE");
        await(mark, "Please do not use so many capital letters");
        Thread.sleep(1100);

        // Granting the permission makes the leading # route the message to staff chat.
        // assertNoLine then checks that no ordinary chat line with the name in angle brackets went
        // out.
        server.handle("perm talker staffcore.staffchat true");
        server.handle("chat talker # only for staff");
        await(mark, "[staff] server talker: only for staff");
        assertNoLine(mark, "<talker>");
    }

    /**
     * Each output line of a console command goes separately to the consumer. The future completes
     * with true for a command that ran; the unknown command's result is not checked, only its
     * single output line.
     */
    @Test
    void consoleCommandsRunWithCapturedOutput() throws Exception {
        List<String> lines = new ArrayList<>();
        assertTrue(platform().capturesConsoleOutput());
        assertTrue(platform().executeConsoleCommand("/staffcore", lines::add).get(10, TimeUnit.SECONDS));
        assertEquals("StaffCore commands:", lines.get(0));
        assertTrue(lines.size() > 1, "one line per output line");
        lines.clear();
        platform().executeConsoleCommand("nosuchcommand", lines::add).get(10, TimeUnit.SECONDS);
        assertEquals(List.of("Unknown command: nosuchcommand"), lines);
    }

    @Test
    void menusAndContainerViewsTakeClicks() throws Exception {
        ModdedPlayer viewer = join("viewer");
        ServerPlayer handle = viewer.handle();
        CompletableFuture<Object> clicked = new CompletableFuture<>();
        // A one-row menu with a diamond in slot 4. The click handler completes the future with
        // whatever it is given, and the assertion below expects the clicking player.
        viewer.openMenu(new Menu(text("Pick one"), 1).set(4, MenuItem.builder("DIAMOND").name(text("Gem"))
                .onClick(clicked::complete).build()));
        server.runAndWait(() -> {
            assertEquals("1 minecraft:diamond [Gem]", handle.containerMenu.getSlot(4).getItem().toString());
            handle.containerMenu.clicked(4, 0, ContainerInput.PICKUP, handle);
        });
        assertEquals(viewer, clicked.get(10, TimeUnit.SECONDS));
        // After the click the player is back on their own inventory menu, so the menu closed
        // itself.
        server.runAndWait(() -> assertEquals(handle.inventoryMenu, handle.containerMenu));

        List<ViewClick.Type> clicks = new ArrayList<>();
        CompletableFuture<Object> closed = new CompletableFuture<>();
        // A two-row view whose listener records every click type. It cancels clicks in the top
        // area and allows the others, closes the viewer's inventory after each handled click, and
        // reports the close through the future.
        ContainerView view = new ContainerView(text("Live"), 2, false, new ViewListener() {
            @Override
            public Result click(ViewClick click) {
                clicks.add(click.type());
                return click.top() ? Result.CANCEL : Result.ALLOW;
            }

            @Override
            public void clicked(ViewClick click) {
                click.viewer().closeInventory();
            }

            @Override
            public void closed(de.sysabex.staffcore.core.platform.PlatformPlayer who) {
                closed.complete(who);
            }
        });
        server.runAndWait(() -> {
            viewer.openView(view);
            view.setItem(3, platform().items().create(ItemSpec.builder("STONE").amount(5).build()));
            // Slot 3 lies in the 18 top slots. Button 1 with PICKUP is recorded as RIGHT, and
            // QUICK_MOVE with button 0 as SHIFT_LEFT; both are cancelled, so the stack of 5 stays.
            handle.containerMenu.clicked(3, 1, ContainerInput.PICKUP, handle);
            handle.containerMenu.clicked(3, 0, ContainerInput.QUICK_MOVE, handle);
        });
        assertEquals(List.of(ViewClick.Type.RIGHT, ViewClick.Type.SHIFT_LEFT), clicks);
        assertEquals(5, view.item(3).amount(), "cancelled clicks leave the item");
        // assertInstanceOf fails on null, so this checks that an open-screen packet titled "Live"
        // was sent.
        assertInstanceOf(ClientboundOpenScreenPacket.class, handle.connection.sentPackets().stream()
                .filter(p -> p instanceof ClientboundOpenScreenPacket o && o.title().getString().equals("Live")).findFirst().orElse(null));
        // Closing from the test side still reaches the listener's closed notice, with the viewer.
        view.close();
        assertEquals(viewer, closed.get(10, TimeUnit.SECONDS));
        // A close from the clicked notice waits until vanilla has applied the click.
        CompletableFuture<Object> afterClick = new CompletableFuture<>();
        server.runAndWait(() -> {
            viewer.openView(view);
            // Slot 30 is past the 18 top slots, so the click is allowed. The close requested in
            // clicked is deferred, so the view is still open when the future is completed inside
            // the same block, and the next block sees the inventory menu.
            handle.containerMenu.clicked(30, 0, ContainerInput.PICKUP, handle);
            afterClick.complete(handle.containerMenu);
        });
        assertNotEquals(handle.inventoryMenu, afterClick.get(10, TimeUnit.SECONDS));
        server.runAndWait(() -> assertEquals(handle.inventoryMenu, handle.containerMenu));
    }

    @Test
    void itemsSurviveTheirNbtForm() throws Exception {
        var items = platform().items();
        // The builder takes a fallback name: the unknown first name gives way to DIAMOND_SWORD.
        // With no fallback, the test expects paper below.
        GameItem sword = items.create(ItemSpec.builder("no_such_item", "DIAMOND_SWORD")
                .name(text("Blade")).lore(List.of(text("sharp"))).glowing(true).build());
        assertEquals("minecraft:diamond_sword", sword.type());
        assertEquals("minecraft-nbt", items.format());
        GameItem decoded = items.decode(items.encode(sword));
        assertEquals(sword, decoded);
        assertTrue(decoded.isSimilar(sword.withAmount(1)));
        assertEquals("minecraft:paper", items.create(ItemSpec.builder("no_such_item").build()).type());

        // Data saved by an older game goes through the server's data fixer first.
        CompoundTag root = NbtIo.read(new DataInputStream(new ByteArrayInputStream(items.encode(sword))),
                NbtAccounter.defaultQuota());
        // A low DataVersion makes decode pass the data through the server's fixer. The fixer set
        // below only records the two version numbers and returns the input, so the decoded item
        // must still equal the sword.
        root.putInt("DataVersion", 100);
        ByteArrayOutputStream old = new ByteArrayOutputStream();
        NbtIo.write(root, new DataOutputStream(old));
        List<Integer> versions = new ArrayList<>();
        // This fixer stays installed on the shared server for any test that runs afterwards.
        server.setFixerUpper(new DataFixer() {
            @Override
            public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
                versions.addAll(List.of(version, newVersion));
                return input;
            }
        });
        assertEquals(sword, items.decode(old.toByteArray()));
        // The pair the fixer received: the version written into the tag and the target version the
        // decoder asked for.
        assertEquals(List.of(100, 4700), versions);
        // Two bytes that do not form a readable item make decode throw an IOException.
        assertThrows(java.io.IOException.class, () -> items.decode(new byte[]{5, 0}));
    }

    @Test
    void inventorySnapshotsRestoreItemsAndExperience() {
        ModdedPlayer owner = join("hoarder");
        GameItem stone = platform().items().create(ItemSpec.builder("STONE").amount(12).build());
        // Capture, clear and restore all run in one block, and the assertions read the result
        // after it has finished. Slot 41 was never filled and is expected to come back empty.
        server.runAndWait(() -> {
            owner.setItem(0, stone);
            owner.setItem(40, stone.withAmount(1));
            owner.handle().experienceLevel = 7;
            var snapshot = owner.captureInventory();
            owner.clearInventory();
            assertNull(owner.item(0));
            owner.restoreInventory(snapshot);
        });
        assertEquals(stone, owner.item(0));
        assertEquals(1, owner.item(40).amount());
        assertEquals(7, owner.handle().experienceLevel);
        assertNull(owner.item(41));
    }

    /**
     * Showing a title sends the timings, then the subtitle, then the title; clearing sends a clear
     * packet with true. The empty runAndWait block runs before the packets are read.
     */
    @Test
    void titlesGoOutAsTimingsSubtitleThenTitle() {
        ModdedPlayer player = join("reader");
        int from = player.handle().connection.sentPackets().size();
        player.showTitle(text("Welcome"), text("to the test"), 10, 40, 20);
        player.clearTitle();
        server.runAndWait(() -> { });
        List<Packet<?>> sent = packetsAfter(player.handle(), from);
        assertEquals(new ClientboundSetTitlesAnimationPacket(10, 40, 20), sent.get(0));
        assertEquals("to the test", ((ClientboundSetSubtitleTextPacket) sent.get(1)).text().getString());
        assertEquals("Welcome", ((ClientboundSetTitleTextPacket) sent.get(2)).text().getString());
        assertEquals(new ClientboundClearTitlesPacket(true), sent.get(3));
    }

    @Test
    void teleportsAcrossLevels() throws Exception {
        ModdedPlayer traveller = join("traveller");
        // The teleport future completes with true and the position matches exactly, including yaw
        // and pitch. A level that does not exist yields false.
        assertTrue(traveller.teleport(new Position("minecraft:the_nether", 8.5, 70, -3.5, 90f, 10f)).get(10, TimeUnit.SECONDS));
        assertEquals(new Position("minecraft:the_nether", 8.5, 70, -3.5, 90f, 10f), traveller.position());
        assertFalse(traveller.teleport(new Position("minecraft:nowhere", 0, 0, 0)).get(10, TimeUnit.SECONDS));
        // A null level keeps the player in the current one, which is still the nether from the
        // first teleport.
        assertTrue(traveller.teleport(new Position(null, 1, 2, 3)).get(10, TimeUnit.SECONDS), "null stays in the level");
        assertEquals("minecraft:the_nether", traveller.position().world());
    }

    @Test
    void fakePlayersAreMadeForOneViewer() {
        ModdedPlayer owner = join("watcher");
        int from = owner.handle().connection.sentPackets().size();
        // The fake is built for one viewer only, and its id is expected to be a version 2 UUID.
        FakePlayer fake = platform().fakePlayers().create(owner, "AFakePlayerWithALongName");
        assertEquals(2, fake.uniqueId().version());
        // Before spawn every change is dropped; spawning needs the mixin accessors, which only a
        // loader applies.
        fake.move(1, 2, 3, 0, 0);
        fake.swing();
        fake.remove();
        assertFalse(fake.spawned());
        // Move, swing and remove before spawning send nothing, so the owner's packet count is
        // unchanged.
        assertEquals(from, owner.handle().connection.sentPackets().size());
    }

    @Test
    void hiddenPlayersStayHiddenUntilShownOrGone() {
        ModdedPlayer viewer = join("seer");
        ModdedPlayer target = join("ghost");
        // The tab-list and tracker updates that follow need the mixin accessors, which only a
        // loader applies; the hide state itself is the platform's.
        platform().hide(viewer, target);
        // Hiding is one-way: the viewer no longer sees the target, but the target still sees the
        // viewer.
        assertFalse(platform().canSee(viewer, target));
        assertTrue(platform().canSee(target, viewer));
        platform().show(viewer, target);
        assertTrue(platform().canSee(viewer, target));
        platform().hide(viewer, target);
        // After the target quits, the hide entry is dropped, so canSee reports true even though
        // the player was hidden last.
        server.handle("quit ghost");
        assertTrue(platform().canSee(viewer, target), "a player who left is forgotten");
    }
}
