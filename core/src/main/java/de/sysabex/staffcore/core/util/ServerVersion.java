package de.sysabex.staffcore.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Minecraft release number such as 1.20.4, compared part by part (so 1.9 is older than 1.10),
 * which a plain string comparison gets wrong.
 */
public final class ServerVersion implements Comparable<ServerVersion> {

    public static final ServerVersion V1_17 = of(1, 17, 0);

    /** Hex colours in legacy text exist since 1.16. */
    private static final ServerVersion V1_16 = of(1, 16, 0);

    // Only the leading numbers count: "1.20.4-R0.1-SNAPSHOT" is 1.20.4, "1.21" is 1.21.0.
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

    private final int major;
    private final int minor;
    private final int patch;

    private ServerVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public static ServerVersion of(int major, int minor, int patch) {
        return new ServerVersion(major, minor, patch);
    }

    /**
     * Reads a server's version text, e.g. Bukkit's {@code 1.20.4-R0.1-SNAPSHOT} or a vanilla name
     * like {@code 1.21.4}.
     *
     * @throws IllegalArgumentException when the text does not start with a release number (e.g.
     *                                  a snapshot name like {@code 24w14a})
     */
    public static ServerVersion parse(String text) {
        Matcher matcher = text == null ? null : VERSION.matcher(text.trim());
        if (matcher == null || !matcher.lookingAt()) {
            throw new IllegalArgumentException("Not a Minecraft version: " + text);
        }
        // Integer.parseInt throws NumberFormatException, an IllegalArgumentException, on overflow.
        return new ServerVersion(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3)));
    }

    public boolean isOlderThan(ServerVersion other) {
        return compareTo(other) < 0;
    }

    public boolean supportsHexColors() {
        return !isOlderThan(V1_16);
    }

    @Override
    public int compareTo(ServerVersion other) {
        if (major != other.major) {
            return Integer.compare(major, other.major);
        }
        if (minor != other.minor) {
            return Integer.compare(minor, other.minor);
        }
        return Integer.compare(patch, other.patch);
    }

    /** {@code 1.7.10}; a patch of 0 is left out as Minecraft does ({@code 1.17}). */
    @Override
    public String toString() {
        return major + "." + minor + (patch == 0 ? "" : "." + patch);
    }
}
