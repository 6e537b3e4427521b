/*
 * Runs the core's login check at the start of verifyLoginAndFinishConnectionSetup. The first call
 * starts the check through LoginGate and keeps the future on this listener. While it is pending,
 * the method is cancelled, so the login only finishes once it is reached again. A completed check
 * with a denial message disconnects the player.
 */
package de.sysabex.staffcore.neoforge.mixin;

import com.mojang.authlib.GameProfile;

import de.sysabex.staffcore.neoforge.LoginGate;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Holds logins until the core's login check completes and disconnects denied players. */
@Mixin(ServerLoginPacketListenerImpl.class)
public abstract class ServerLoginPacketListenerImplMixin {
    @Shadow @Final private Connection connection;
    /**
     * Stays null until the first attempt. After that the same future is reused, so each login
     * listener runs the check only once.
     */
    @Unique private CompletableFuture<Component> staffcore$loginCheck;

    @Shadow
    public abstract void disconnect(Component reason);

    @Inject(method = "verifyLoginAndFinishConnectionSetup", at = @At("HEAD"), cancellable = true)
    private void staffcore$checkLogin(GameProfile gameProfile, CallbackInfo callbackInfo) {
        if (staffcore$loginCheck == null) {
            staffcore$loginCheck = LoginGate.check(gameProfile, this.connection.getRemoteAddress());
        }
        if (!staffcore$loginCheck.isDone()) {
            callbackInfo.cancel();
            return;
        }

        // Safe to read because the future is done; a null result, as LoginGate gives when
        // allowing, lets the vanilla method continue.
        Component denial = staffcore$loginCheck.getNow(null);
        if (denial != null) {
            this.disconnect(denial);
            callbackInfo.cancel();
        }
    }
}
