-- Rows already taken from a StaffCore 3.x database, so a re-run skips them (LegacyImporter).
CREATE TABLE IF NOT EXISTS {prefix}legacy_import (
    source_table TEXT NOT NULL,
    source_id TEXT NOT NULL,
    target_id TEXT NULL,
    imported_at INTEGER NOT NULL,
    PRIMARY KEY (source_table, source_id)
);
