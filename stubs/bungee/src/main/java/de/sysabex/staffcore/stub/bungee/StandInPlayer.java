// Stand-in for a BungeeCord player (net.md_5.bungee.api.connection.ProxiedPlayer), only the members StaffCore and adventure-platform-bungeecord call.
package de.sysabex.staffcore.stub.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ServerConnectRequest;
import net.md_5.bungee.api.ServerLink;
import net.md_5.bungee.api.SkinConfiguration;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.dialog.Dialog;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.score.Scoreboard;

/**
 * An online player without a client: what it receives is printed as "[name] text", a kick as
 * "name was disconnected: reason". Its permissions are set with the console's perm line.
 */
final class StandInPlayer implements ProxiedPlayer {

    private final StandInProxy proxy;
    private final StandInConnection connection;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();

    StandInPlayer(final StandInProxy proxy, final StandInConnection connection) {
        this.proxy = proxy;
        this.connection = connection;
    }

    private void receive(final String prefix, final String text) {
        StandInProxy.print(getName(), prefix + text);
    }

    @Override
    public String getName() {
        return connection.getName();
    }

    @Override
    public String getDisplayName() {
        // Always the plain name here, since setDisplayName throws, while BungeeCord keeps a
        // separate display name that can be changed.
        return getName();
    }

    @Override
    public UUID getUniqueId() {
        return connection.getUniqueId();
    }

    @Override
    public String getUUID() {
        return connection.getUUID();
    }

    @Override
    public PendingConnection getPendingConnection() {
        return connection;
    }

    @Override
    public InetSocketAddress getAddress() {
        return connection.getAddress();
    }

    @Override
    public SocketAddress getSocketAddress() {
        return connection.getSocketAddress();
    }

    @Override
    public Locale getLocale() {
        // What a client typically reports in its settings.
        return Locale.US;
    }

    @Override
    public Server getServer() {
        // The stand-in has no backend servers.
        return null;
    }

    @Override
    public boolean isConnected() {
        // True only while the proxy's map holds this very object under the UUID, which includes
        // the PostLoginEvent handlers, and false once the player is disconnected, while BungeeCord
        // asks its network connection instead.
        return proxy.getPlayer(getUniqueId()) == this;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(final String message) {
        receive("", StandInProxy.plain(message));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessages(final String... messages) {
        for (final String message : messages) sendMessage(message);
    }

    @Override
    public void sendMessage(final BaseComponent... message) {
        receive("", StandInProxy.plain(message));
    }

    @Override
    public void sendMessage(final BaseComponent message) {
        receive("", StandInProxy.plain(message));
    }

    @Override
    public void sendMessage(final ChatMessageType position, final BaseComponent... message) {
        // Only the action bar is marked, so chat and system messages print alike.
        receive(position == ChatMessageType.ACTION_BAR ? "(action bar) " : "", StandInProxy.plain(message));
    }

    @Override
    public void sendMessage(final ChatMessageType position, final BaseComponent message) {
        sendMessage(position, new BaseComponent[]{message});
    }

    @Override
    public void sendMessage(final UUID sender, final BaseComponent... message) {
        // The sender UUID is dropped here.
        sendMessage(message);
    }

    @Override
    public void sendMessage(final UUID sender, final BaseComponent message) {
        sendMessage(message);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void disconnect(final String reason) {
        proxy.disconnect(this, getName() + " was disconnected: " + StandInProxy.plain(reason));
    }

    @Override
    public void disconnect(final BaseComponent... reason) {
        proxy.disconnect(this, getName() + " was disconnected: " + StandInProxy.plain(reason));
    }

    @Override
    public void disconnect(final BaseComponent reason) {
        disconnect(new BaseComponent[]{reason});
    }

    @Override
    public boolean hasPermission(final String permission) {
        // Decided from this map alone, with false for a node never set, while BungeeCord also
        // fires PermissionCheckEvent so that plugins can change the answer.
        return permissions.getOrDefault(permission, false);
    }

    @Override
    public void setPermission(final String permission, final boolean value) {
        permissions.put(permission, value);
    }

    @Override
    public Collection<String> getPermissions() {
        return permissions.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).toList();
    }

    @Override
    public Collection<String> getGroups() {
        return Set.of();
    }

    // Not called by StaffCore: no backend servers, client settings, tab list, titles, cookies or dialogs here.
    @Override public void setDisplayName(final String name) { throw StandInProxy.unsupported(); }
    @Override public void connect(final ServerInfo target) { throw StandInProxy.unsupported(); }
    @Override public void connect(final ServerInfo target, final ServerConnectEvent.Reason reason) { throw StandInProxy.unsupported(); }
    @Override public void connect(final ServerInfo target, final Callback<Boolean> callback) { throw StandInProxy.unsupported(); }
    @Override public void connect(final ServerInfo target, final Callback<Boolean> callback, final ServerConnectEvent.Reason reason) { throw StandInProxy.unsupported(); }
    @Override public void connect(final ServerConnectRequest request) { throw StandInProxy.unsupported(); }
    @Override public void sendData(final String channel, final byte[] data) { throw StandInProxy.unsupported(); }
    @Override public void chat(final String message) { throw StandInProxy.unsupported(); }
    @Override public ServerInfo getReconnectServer() { throw StandInProxy.unsupported(); }
    @Override public void setReconnectServer(final ServerInfo server) { throw StandInProxy.unsupported(); }
    @Override public byte getViewDistance() { throw StandInProxy.unsupported(); }
    @Override public ChatMode getChatMode() { throw StandInProxy.unsupported(); }
    @Override public boolean hasChatColors() { throw StandInProxy.unsupported(); }
    @Override public SkinConfiguration getSkinParts() { throw StandInProxy.unsupported(); }
    @Override public MainHand getMainHand() { throw StandInProxy.unsupported(); }
    @Override public int getPing() { throw StandInProxy.unsupported(); }
    @Override public void setTabHeader(final BaseComponent header, final BaseComponent footer) { throw StandInProxy.unsupported(); }
    @Override public void setTabHeader(final BaseComponent[] header, final BaseComponent[] footer) { throw StandInProxy.unsupported(); }
    @Override public void resetTabHeader() { throw StandInProxy.unsupported(); }
    @Override public void sendTitle(final Title title) { throw StandInProxy.unsupported(); }
    @Override public boolean isForgeUser() { return false; }
    @Override public Map<String, String> getModList() { throw StandInProxy.unsupported(); }
    @Override public Scoreboard getScoreboard() { throw StandInProxy.unsupported(); }
    @Override public CompletableFuture<byte[]> retrieveCookie(final String cookie) { throw StandInProxy.unsupported(); }
    @Override public void storeCookie(final String cookie, final byte[] data) { throw StandInProxy.unsupported(); }
    @Override public void transfer(final String host, final int port) { throw StandInProxy.unsupported(); }
    @Override public String getClientBrand() { throw StandInProxy.unsupported(); }
    @Override public void clearDialog() { throw StandInProxy.unsupported(); }
    @Override public void showDialog(final Dialog dialog) { throw StandInProxy.unsupported(); }
    @Override public void sendServerLinks(final List<ServerLink> links) { throw StandInProxy.unsupported(); }
    @Override public void addGroups(final String... groups) { throw StandInProxy.unsupported(); }
    @Override public void removeGroups(final String... groups) { throw StandInProxy.unsupported(); }
    @Override public Unsafe unsafe() { throw StandInProxy.unsupported(); }
}
