// Stand-in for NeoForge's IModInfo, only the version StaffCore reads (as text).
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getVersion();
}
