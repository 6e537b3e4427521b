package de.sysabex.staffcore.core.module;

/** Lebenszyklus eines Moduls. */
public enum ModuleState {
    /** Entdeckt, noch nicht geladen. */
    DISCOVERED,
    /** In der Moduldatei deaktiviert. */
    DISABLED,
    /** Auf dieser Plattform nicht unterstützt. */
    UNSUPPORTED_PLATFORM,
    /** Muss-Abhängigkeit fehlt (direkt oder transitiv). */
    MISSING_DEPENDENCY,
    /** Teil eines Abhängigkeitszyklus. */
    DEPENDENCY_CYCLE,
    /** Laden oder Aktivieren ist fehlgeschlagen. */
    FAILED,
    /** Geladen, noch nicht aktiviert. */
    LOADED,
    /** Voll aktiv. */
    ENABLED;

    /**
     * True only for LOADED and ENABLED. DISCOVERED, DISABLED and every rejection or failure state
     * count as inactive.
     */
    public boolean isActive() {
        return this == LOADED || this == ENABLED;
    }
}
