/*
 * A TestSender that is also an online player. It keeps messages and permissions like any sender
 * and hands chat and commands to the platform's runtime and dispatcher. Kicks and opened menus are
 * recorded in public fields for tests to read.
 */
package de.sysabex.staffcore.testing;

import de.sysabex.staffcore.core.menu.Menu;
import de.sysabex.staffcore.core.platform.PlatformPlayer;

import java.util.UUID;

import net.kyori.adventure.text.Component;

/** An online player of {@link TestPlatform}; chat goes through the runtime's chat handlers. */
public final class TestPlayer extends TestSender implements PlatformPlayer {
    private final TestPlatform platform;
    private final String address;
    /**
     * Set by a refused login in TestPlatform.join or by kick, and null for a player never turned
     * away.
     */
    public String kickMessage;
    /** The last menu opened for this player; the host shows menus only when the platform has them. */
    public Menu menu;

    TestPlayer(final TestPlatform platform, final String name, final UUID uniqueId, final String address) {
        super(name, uniqueId);
        this.platform = platform;
        this.address = address;
    }

    /** Sends a chat line; false when a handler cancelled it. */
    public boolean chat(final String message) {
        return this.platform.runtime.playerEvents().fireChat(this, message);
    }

    /**
     * Returns dispatch's answer, which is false for an unknown command or a missing permission.
     */
    public boolean run(final String commandLine) {
        return this.platform.dispatch(this, commandLine);
    }

    @Override
    public String address() {
        return this.address;
    }

    @Override
    public boolean openMenu(final Menu menu) {
        // The menu is recorded even when the platform has menus turned off, and the return value
        // tells the caller whether the menu was shown.
        this.menu = menu;
        return this.platform.menus;
    }

    @Override
    public void kick(final Component reason) {
        this.kickMessage = plain(reason);
        // The player leaves online without a quit event, so quit handlers do not run for a kicked
        // player.
        this.platform.online.remove(uniqueId());
    }
}
