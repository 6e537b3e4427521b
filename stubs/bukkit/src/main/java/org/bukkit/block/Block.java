// Stand-in for the Bukkit API (org.bukkit.block.Block), only the members StaffCore calls.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public interface Block {

    Material getType();

    World getWorld();

    int getX();

    int getY();

    int getZ();
}
