// Stand-in for the Vulcan API (me.frep.vulcan.api.event.VulcanFlagEvent): the Bukkit event a flag
// raises, only the getters StaffCore reads.
package me.frep.vulcan.api.event;

import me.frep.vulcan.api.check.Check;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class VulcanFlagEvent extends Event implements Cancellable {

    private final Player player;
    private final Check check;
    private final String info;

    public VulcanFlagEvent(final Player player, final Check check, final String info) {
        this.player = player;
        this.check = check;
        this.info = info;
    }

    public Player getPlayer() {
        return player;
    }

    public Check getCheck() {
        return check;
    }

    public String getInfo() {
        return info;
    }
}
