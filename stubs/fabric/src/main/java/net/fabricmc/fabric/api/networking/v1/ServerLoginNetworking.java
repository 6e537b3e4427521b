// Stand-in for Fabric API's ServerLoginNetworking, only the LoginSynchronizer StaffCore uses.
package net.fabricmc.fabric.api.networking.v1;

import java.util.concurrent.Future;

public final class ServerLoginNetworking {
    private ServerLoginNetworking() {
    }

    /** Holds the login until every future handed to it is done. */
    @FunctionalInterface
    public interface LoginSynchronizer {
        void waitFor(Future<?> future);
    }
}
