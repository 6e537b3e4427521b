// Stand-in for Minecraft's data version: the number stored with saved data to tell its format.
package net.minecraft;

public record DataVersion(int version) {
}
