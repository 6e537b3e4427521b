-- Rows already taken from a StaffCore 3.x database, so a re-run skips them (LegacyImporter).
CREATE TABLE IF NOT EXISTS {prefix}legacy_import (
    source_table VARCHAR(32) NOT NULL,
    source_id VARCHAR(64) NOT NULL,
    target_id VARCHAR(36) NULL,
    imported_at BIGINT NOT NULL,
    PRIMARY KEY (source_table, source_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
