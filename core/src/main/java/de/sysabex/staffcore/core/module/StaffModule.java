package de.sysabex.staffcore.core.module;

/**
 * Ein StaffCore-Modul mit Lebenszyklus und plattformagnostischem Kontext.
 * Reihenfolge: onLoad → onEnable → onReload → onDisable.
 */
public interface StaffModule {

    ModuleInfo info();

    default void onLoad(ModuleContext context) throws Exception {
    }

    /**
     * The only required hook; load, reload and disable default to doing nothing.
     */
    void onEnable(ModuleContext context) throws Exception;

    default void onReload(ModuleContext context) throws Exception {
    }

    default void onDisable(ModuleContext context) throws Exception {
    }
}
