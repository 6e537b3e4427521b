// Stand-in for Minecraft's WorldVersion, only the members StaffCore calls.
package net.minecraft;

public interface WorldVersion {
    String name();

    DataVersion dataVersion();
}
