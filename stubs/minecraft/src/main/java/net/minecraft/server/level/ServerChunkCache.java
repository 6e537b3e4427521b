// Stand-in for Minecraft's ServerChunkCache, only the chunk map StaffCore reaches through it.
package net.minecraft.server.level;

public final class ServerChunkCache {
    public final ChunkMap chunkMap = new ChunkMap();
}
