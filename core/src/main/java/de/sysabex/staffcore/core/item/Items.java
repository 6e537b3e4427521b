package de.sysabex.staffcore.core.item;

import java.io.Closeable;
import java.io.IOException;

/**
 * Platform-bound item operations: creating items from {@link ItemSpec}s and serializing them into blobs. Blobs are
 * tagged with the {@link #format()} that wrote them.
 */
public interface Items {

    /** The identifier of this platform's item format. */
    String format();

    /** Builds an item from a spec. */
    GameItem create(ItemSpec spec);

    /** Serializes an item into a blob. */
    byte[] encode(GameItem item) throws IOException;

    /** Deserializes a blob that this platform wrote. */
    GameItem decode(byte[] data) throws IOException;

    /** Reader for blobs written with a legacy item serialization, or null when this platform has none. */
    default LegacyStream legacyStream(byte[] data) throws IOException {
        // The default null means no legacy reader exists; callers must check for null before
        // reading.
        return null;
    }

    /** Reads a legacy wire format as one sequential stream. */
    interface LegacyStream extends Closeable {

        /**
         * Values have no tags, so they must be read in the same order and types they were written.
         */
        int readInt() throws IOException;

        boolean readBoolean() throws IOException;

        double readDouble() throws IOException;

        float readFloat() throws IOException;

        String readUTF() throws IOException;

        /** Reads one item, or null. */
        GameItem readItem() throws IOException;

        /** Reads an array of items. */
        GameItem[] readItems() throws IOException;
    }
}
