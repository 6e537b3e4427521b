// Stand-in for the Bukkit API (org.bukkit.util.io.BukkitObjectInputStream), the reading side of
// BukkitObjectOutputStream.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class BukkitObjectInputStream extends ObjectInputStream {

    /**
     * Unlike Bukkit's stream, this one resolves no ConfigurationSerializable wrappers.
     */
    public BukkitObjectInputStream(final InputStream in) throws IOException {
        super(in);
    }
}
