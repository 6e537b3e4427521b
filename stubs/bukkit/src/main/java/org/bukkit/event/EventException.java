// Stand-in for the Bukkit API (org.bukkit.event.EventException): a listener failure.
package org.bukkit.event;

public class EventException extends Exception {

    public EventException(final Throwable cause) {
        super(cause);
    }
}
