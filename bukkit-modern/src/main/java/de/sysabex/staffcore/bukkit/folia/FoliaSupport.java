/*
 * Detects Folia by probing for a class that only Folia ships, and hands the bootstrap a
 * FoliaScheduler factory there or null elsewhere. The probe uses FoliaSupport's own class loader
 * and never initialises the class.
 */
package de.sysabex.staffcore.bukkit.folia;

import de.sysabex.staffcore.bukkit.BukkitScheduler;

import java.util.function.Function;

import org.bukkit.plugin.java.JavaPlugin;

/** Chooses the Folia scheduler where the server is Folia. */
public final class FoliaSupport {

  /** A class only Folia has; Paper's region scheduler API alone does not mean Folia. */
  private static final String FOLIA_CLASS = "io.papermc.paper.threadedregions.RegionizedServer";

  private FoliaSupport() {
  }

  /**
   * {@code FoliaScheduler::new} on Folia, {@code null} elsewhere so that the bootstrap keeps its
   * classic scheduler. FoliaScheduler and the Paper scheduler classes it uses are only loaded
   * on Folia.
   */
  public static Function<JavaPlugin, BukkitScheduler> schedulerFactory() {
    return isFolia() ? FoliaScheduler::new : null;
  }

  static boolean isFolia() {
    try {
      // Not initialised: only its presence matters.
      Class.forName(FOLIA_CLASS, false, FoliaSupport.class.getClassLoader());
      return true;
    } catch (ClassNotFoundException | LinkageError absent) {
      return false;
    }
  }
}
