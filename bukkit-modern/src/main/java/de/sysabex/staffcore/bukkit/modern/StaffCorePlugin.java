/*
 * Builds a bootstrap on enable with the 1.17 version floor and a Folia-aware scheduler factory,
 * then hands enable and disable to it.
 */
package de.sysabex.staffcore.bukkit.modern;

import de.sysabex.staffcore.bukkit.StaffCoreBukkitBootstrap;
import de.sysabex.staffcore.bukkit.folia.FoliaSupport;
import de.sysabex.staffcore.core.util.ServerVersion;

import org.bukkit.plugin.java.JavaPlugin;

/** Launcher for servers from 1.17 on, with Folia scheduler support. */
public class StaffCorePlugin extends JavaPlugin {

  private StaffCoreBukkitBootstrap bootstrap;

  @Override
  public void onEnable() {
    this.bootstrap = new StaffCoreBukkitBootstrap(
        this,
        ServerVersion.V1_17,
        null,
        "StaffCore-bukkit-legacy.jar (1.7.10 - 1.16.5)",
        FoliaSupport.schedulerFactory());
    this.bootstrap.enable();
  }

  @Override
  public void onDisable() {
    // The bootstrap stays null if its constructor threw in onEnable, and clearing it makes a
    // second disable do nothing.
    if (this.bootstrap != null) {
      this.bootstrap.disable();
      this.bootstrap = null;
    }
  }
}
