// Stand-in for FML's ModContainer, only the members StaffCore calls.
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Unlike FML's abstract ModContainer, this is concrete and has no getModId or event bus.
 */
public class ModContainer {
    private final IModInfo info;

    public ModContainer(IModInfo info) {
        this.info = info;
    }

    public IModInfo getModInfo() {
        return info;
    }
}
