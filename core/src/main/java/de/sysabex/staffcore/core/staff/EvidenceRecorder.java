package de.sysabex.staffcore.core.staff;

import java.util.UUID;

/** Captures replays of players on the backend where they are connected. */
public interface EvidenceRecorder {
    /**
     * Starts a capture for the player.
     *
     * @return the recording id
     */
    String capture(UUID player, String triggerType, String reference, String actor);
}
