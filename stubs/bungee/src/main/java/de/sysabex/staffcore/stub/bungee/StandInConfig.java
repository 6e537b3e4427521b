// Stand-in for the BungeeCord proxy settings (net.md_5.bungee.api.ProxyConfig), only the members the plugin manager and the stand-in read.
package de.sysabex.staffcore.stub.bungee;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;

/** Fixed settings: commands are not logged, none are disabled, and 100 players may join. */
final class StandInConfig implements ProxyConfig {

    @Override
    public boolean isLogCommands() {
        return false;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return List.of();
    }

    @Override
    public int getPlayerLimit() {
        // The limit is fixed here, while BungeeCord reads player_limit from its config, where -1
        // means no limit.
        return 100;
    }

    @Override
    public boolean isOnlineMode() {
        // Fixed to false, while BungeeCord's generated config turns online mode on.
        return false;
    }

    // Not read by anything that runs on the stand-in.
    @Override public int getTimeout() { throw StandInProxy.unsupported(); }
    @Override public String getUuid() { throw StandInProxy.unsupported(); }
    @Override public Collection<ListenerInfo> getListeners() { throw StandInProxy.unsupported(); }
    @Override public Map<String, ServerInfo> getServers() { throw StandInProxy.unsupported(); }
    @Override public int getRemotePingCache() { throw StandInProxy.unsupported(); }
    @Override public int getServerConnectTimeout() { throw StandInProxy.unsupported(); }
    @Override public int getRemotePingTimeout() { throw StandInProxy.unsupported(); }
    @Override public int getThrottle() { throw StandInProxy.unsupported(); }
    @Override public boolean isIpForward() { throw StandInProxy.unsupported(); }
    @Override public String getFavicon() { throw StandInProxy.unsupported(); }
    @Override public Favicon getFaviconObject() { throw StandInProxy.unsupported(); }
}
