package de.sysabex.staffcore.module.players;

import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.platform.Sender;

import java.util.Optional;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/**
 * Resolves command targets, preferring the online player and falling back to stored history.
 */
public final class PlayerLookup {

    private final ModuleContext context;
    private final PlayerService players;

    public PlayerLookup(ModuleContext context, PlayerService players) {
        this.context = context;
        this.players = players;
    }

    /** Resolve a player by name; reports "unknown player" to the sender when nothing matches. */
    public Optional<PlayerRecord> resolve(Sender sender, String name) {
        // The online player wins over stored history, so a name currently in use maps to that
        // player's uuid even if an older record carries the same name.
        PlatformPlayer online = context.platform().player(name);
        Optional<PlayerRecord> record = online != null
                ? players.find(online.uniqueId())
                : players.findByName(name);
        // An online player with no stored row gets a record with first and last seen set to now;
        // it is not persisted here.
        if (!record.isPresent() && online != null) {
            // Online but not stored yet.
            record = Optional.of(new PlayerRecord(
                    online.uniqueId(), online.name(), System.currentTimeMillis(), System.currentTimeMillis(), online.address()));
        }
        // A null sender suppresses the message, and the caller only sees the empty result.
        if (!record.isPresent() && sender != null) {
            context.coreMessages().send(sender, "general.player-unknown", Placeholder.unparsed("player", name));
        }
        return record;
    }
}
