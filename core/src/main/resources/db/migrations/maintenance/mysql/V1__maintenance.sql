-- The maintenance state, a single row with id 1 (MaintenanceService).
CREATE TABLE IF NOT EXISTS {prefix}maintenance (
    id INT NOT NULL,
    enabled INT NOT NULL DEFAULT 0,
    reason VARCHAR(255) NULL,
    changed_by VARCHAR(64) NULL,
    changed_at BIGINT NOT NULL DEFAULT 0,
    ends_at BIGINT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Players that may join during maintenance.
CREATE TABLE IF NOT EXISTS {prefix}maintenance_whitelist (
    uuid CHAR(36) NOT NULL,
    name VARCHAR(64) NOT NULL,
    added_by VARCHAR(64) NOT NULL,
    added_at BIGINT NOT NULL,
    PRIMARY KEY (uuid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
