package de.sysabex.staffcore.core.platform;

/** Optionale Fähigkeiten, deren plattformspezifische Teile auf einer Plattform fehlen können. */
public enum Capability {

    /** Weltbezogene Effekte (Blitz, Sounds und Partikel). */
    WORLD,

    /** Paarweise Spielersichtbarkeit. */
    VISIBILITY,

    /** Spielereignisse. */
    GAME_EVENTS,

    /** Inventarzugriff (Spielerinventar, Ender-Truhe). */
    INVENTORY,

    /** Clientseitige Figuren. */
    FAKE_PLAYERS
}
