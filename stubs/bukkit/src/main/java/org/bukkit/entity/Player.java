// Stand-in for the Bukkit API (org.bukkit.entity.Player), only the members StaffCore and
// adventure-platform-bukkit call (Spigot's titles, locale and ping included).
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer, ProjectileSource {

    @Override
    String getName();

    String getDisplayName();

    InetSocketAddress getAddress();

    void kickPlayer(String message);

    boolean isOnline();

    void setVelocity(Vector velocity);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean flying);

    boolean isSneaking();

    boolean isSprinting();

    double getHealth();

    void setHealth(double health);

    double getMaxHealth();

    int getFoodLevel();

    void setFoodLevel(int food);

    float getSaturation();

    void setSaturation(float saturation);

    void setFallDistance(float distance);

    void setFireTicks(int ticks);

    int getLevel();

    void setLevel(int level);

    float getExp();

    void setExp(float exp);

    void playSound(Location location, String sound, float volume, float pitch);

    void updateInventory();

    boolean canSee(Player player);

    void hidePlayer(Player player);

    void showPlayer(Player player);

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    String getLocale();

    int getPing();

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void resetTitle();

    Spigot spigot();

    /** Spigot's extra player methods; the stand-in offers none beyond the type. */
    class Spigot {
    }
}
