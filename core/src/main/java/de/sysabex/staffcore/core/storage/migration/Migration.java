package de.sysabex.staffcore.core.storage.migration;

/** One migration script that a module provides as a classpath resource. */
public final class Migration {

    private final String module;
    private final int version;
    private final String description;
    private final String fileName;
    private final String script;
    private final long checksum;

    /**
     * Package-private: instances are built by MigrationRunner.load from index.txt entries.
     */
    Migration(String module, int version, String description, String fileName, String script, long checksum) {
        this.module = module;
        this.version = version;
        this.description = description;
        this.fileName = fileName;
        this.script = script;
        this.checksum = checksum;
    }

    public String module() {
        return module;
    }

    public int version() {
        return version;
    }

    public String description() {
        return description;
    }

    public String fileName() {
        return fileName;
    }

    public String script() {
        return script;
    }

    /** CRC32 of the script — a changed migration after it has been applied must be noticed. */
    public long checksum() {
        // Taken on the script before {prefix} substitution, so changing the table prefix does not
        // count as a change.
        return checksum;
    }
}
