// Stand-in for the Bukkit API (org.bukkit.util.io.BukkitObjectOutputStream): here item stacks are
// plain Java-serialisable objects, so the stream needs nothing beyond ObjectOutputStream.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class BukkitObjectOutputStream extends ObjectOutputStream {

    public BukkitObjectOutputStream(final OutputStream out) throws IOException {
        super(out);
    }
}
