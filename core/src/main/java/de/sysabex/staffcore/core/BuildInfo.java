/*
 * Reads build metadata once, in the static initializer, from two properties resources on the
 * plugin class path. A missing resource or a read error leaves the defaults in place instead of
 * failing class loading.
 */
package de.sysabex.staffcore.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class BuildInfo {

    private static final String VERSION;
    private static final String DISTRIBUTION;

    static {
        final Properties properties = new Properties();

        try (final InputStream in = BuildInfo.class.getClassLoader()
                .getResourceAsStream("staffcore-build.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (final IOException ignored) {
        }

        // The version falls back to a fixed placeholder, so version() never returns null.
        VERSION = properties.getProperty("version", "unknown");

        final Properties distribution = new Properties();
        try (final InputStream in = BuildInfo.class.getClassLoader()
                .getResourceAsStream("staffcore-distribution.properties")) {
            if (in != null) {
                distribution.load(in);
            }
        } catch (final IOException ignored) {
        }

        // There is no default here, so distribution() returns null when the resource or its key is
        // absent.
        DISTRIBUTION = distribution.getProperty("distribution");
    }

    private BuildInfo() {
    }

    public static String version() {
        return VERSION;
    }

    /**
     * The distribution tag stamped into {@code staffcore-distribution.properties}
     */
    public static String distribution() {
        return DISTRIBUTION;
    }
}
