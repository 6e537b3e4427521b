// Stand-in for the Bukkit API (org.bukkit.event.Cancellable): an event a listener may cancel.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
