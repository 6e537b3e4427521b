// Stand-in for the Velocity API (com.velocitypowered.api.event.proxy.ProxyShutdownEvent), only what StaffCore uses.
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
