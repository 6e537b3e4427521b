// Stand-in for Minecraft's NbtAccounter: a limit on how many bytes one read may take.
package net.minecraft.nbt;

import java.io.IOException;

public final class NbtAccounter {
    private final long quota;
    private long used;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter defaultQuota() {
        return new NbtAccounter(2 * 1024 * 1024);
    }

    void account(long bytes) throws IOException {
        used += bytes;
        if (used > quota) throw new IOException("NBT data larger than " + quota + " bytes");
    }
}
