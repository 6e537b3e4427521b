// Stand-in for the Hytale server API (ManifestUtil), only the members StaffCore calls.
package com.hypixel.hytale.common.util.java;

/** The server's own version. */
public final class ManifestUtil {

    private ManifestUtil() {
    }

    /** The Implementation-Version of the server jar, or null when run from classes. */
    public static String getImplementationVersion() {
        return ManifestUtil.class.getPackage().getImplementationVersion();
    }
}
