-- Support tickets (TicketRepository).
CREATE TABLE IF NOT EXISTS {prefix}tickets (
    id CHAR(26) NOT NULL,
    public_id VARCHAR(16) NOT NULL,
    creator_uuid CHAR(36) NOT NULL,
    creator_name VARCHAR(64) NOT NULL,
    category VARCHAR(64) NOT NULL,
    subject VARCHAR(100) NOT NULL,
    status VARCHAR(16) NOT NULL,
    assignee_uuid CHAR(36) NULL,
    assignee_name VARCHAR(64) NULL,
    server VARCHAR(64) NULL,
    creator_unread BOOLEAN NOT NULL DEFAULT 0,
    created_at BIGINT NOT NULL,
    updated_at BIGINT NOT NULL,
    closed_at BIGINT NULL,
    PRIMARY KEY (id),
    UNIQUE KEY {prefix}tickets_public_id (public_id),
    INDEX {prefix}tickets_creator (creator_uuid, status),
    INDEX {prefix}tickets_status (status, updated_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Messages of a ticket, the first one is the opening text.
CREATE TABLE IF NOT EXISTS {prefix}ticket_messages (
    id CHAR(26) NOT NULL,
    ticket_id CHAR(26) NOT NULL,
    author_uuid CHAR(36) NULL,
    author_name VARCHAR(64) NOT NULL,
    source VARCHAR(8) NOT NULL,
    staff BOOLEAN NOT NULL DEFAULT 0,
    body TEXT NOT NULL,
    created_at BIGINT NOT NULL,
    PRIMARY KEY (id),
    INDEX {prefix}ticket_messages_ticket (ticket_id, created_at)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
