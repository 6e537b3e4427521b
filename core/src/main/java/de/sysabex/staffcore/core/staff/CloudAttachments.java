package de.sysabex.staffcore.core.staff;

/** Optional upload capability of the cloud connector. */
public interface CloudAttachments {
    /** Whether the cloud connection is linked. */
    boolean linked();

    /**
     * Returns nothing, so callers get no upload result; linked() can be checked first.
     */
    void uploadReplay(String id, byte[] content);
}
