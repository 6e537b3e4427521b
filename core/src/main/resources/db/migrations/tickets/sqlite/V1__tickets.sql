-- Support tickets (TicketRepository).
CREATE TABLE IF NOT EXISTS {prefix}tickets (
    id TEXT NOT NULL,
    public_id TEXT NOT NULL,
    creator_uuid TEXT NOT NULL,
    creator_name TEXT NOT NULL,
    category TEXT NOT NULL,
    subject TEXT NOT NULL,
    status TEXT NOT NULL,
    assignee_uuid TEXT NULL,
    assignee_name TEXT NULL,
    server TEXT NULL,
    creator_unread INTEGER NOT NULL DEFAULT 0,
    created_at INTEGER NOT NULL,
    updated_at INTEGER NOT NULL,
    closed_at INTEGER NULL,
    PRIMARY KEY (id),
    UNIQUE (public_id)
);
CREATE INDEX IF NOT EXISTS {prefix}tickets_creator ON {prefix}tickets (creator_uuid, status);
CREATE INDEX IF NOT EXISTS {prefix}tickets_status ON {prefix}tickets (status, updated_at);

-- Messages of a ticket, the first one is the opening text.
CREATE TABLE IF NOT EXISTS {prefix}ticket_messages (
    id TEXT NOT NULL,
    ticket_id TEXT NOT NULL,
    author_uuid TEXT NULL,
    author_name TEXT NOT NULL,
    source TEXT NOT NULL,
    staff INTEGER NOT NULL DEFAULT 0,
    body TEXT NOT NULL,
    created_at INTEGER NOT NULL,
    PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS {prefix}ticket_messages_ticket ON {prefix}ticket_messages (ticket_id, created_at);
