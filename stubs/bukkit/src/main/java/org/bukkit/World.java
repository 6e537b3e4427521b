// Stand-in for the Bukkit API (org.bukkit.World), only the members StaffCore calls.
package org.bukkit;

public interface World {

    String getName();

    Location getSpawnLocation();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    void strikeLightningEffect(Location location);

    void playEffect(Location location, Effect effect, int data);
}
