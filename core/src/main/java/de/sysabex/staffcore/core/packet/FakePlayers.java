package de.sysabex.staffcore.core.packet;

import de.sysabex.staffcore.core.platform.PlatformPlayer;

/** Erzeugt clientseitige Figuren. */
public interface FakePlayers {

    /** Erzeugt eine Figur mit dem angegebenen Namen. */
    FakePlayer create(PlatformPlayer owner, String name);
}
