package de.sysabex.staffcore.core.item;

import java.io.IOException;

/** A blob was written with another item format than the one this platform reads. */
public final class ItemFormatException extends IOException {

    private static final long serialVersionUID = 1L;

    private final String savedFormat;

    /**
     * Only the saved format is kept as a field; the platform format appears only in the message.
     */
    public ItemFormatException(String savedFormat, String platformFormat) {
        super("Items were saved in the format '" + savedFormat + "', this platform reads '" + platformFormat + "'");
        this.savedFormat = savedFormat;
    }

    /** The item format the blob was written with. */
    public String savedFormat() {
        return savedFormat;
    }
}
