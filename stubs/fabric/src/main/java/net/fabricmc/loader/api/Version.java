// Stand-in for Fabric loader's Version, only the members StaffCore calls.
package net.fabricmc.loader.api;

@FunctionalInterface
public interface Version {
    String getFriendlyString();
}
