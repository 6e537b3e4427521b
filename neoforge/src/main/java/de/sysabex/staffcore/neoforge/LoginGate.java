package de.sysabex.staffcore.neoforge;

import com.mojang.authlib.GameProfile;

import de.sysabex.staffcore.modded.ModdedStaffCore;

import java.net.SocketAddress;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;

/** Bridges the login mixin into the core's login check; allows everyone while the core is not running. */
public final class LoginGate {
    /**
     * A completed future holding null means "allowed"; the mixin only disconnects on a non-null
     * result.
     */
    private static final CompletableFuture<Component> ALLOW = CompletableFuture.completedFuture(null);
    static volatile ModdedStaffCore core;

    private LoginGate() {}

    public static CompletableFuture<Component> check(GameProfile profile, SocketAddress address) {
        // Read the volatile field once so the null check and the call use the same core.
        ModdedStaffCore current = core;
        return current == null || !current.running() ? ALLOW
                : current.checkLogin(profile.id(), profile.name(), ModdedStaffCore.hostAddress(address));
    }
}
