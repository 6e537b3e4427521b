/*
 * An immutable snapshot of one player report as staff see it. The constructor stores every
 * argument unchecked, and the accessors return the fields unchanged, in record style. A report
 * with new data needs a new instance, and nothing here enforces that status, handler, note and
 * closedAt agree with each other.
 */
package de.sysabex.staffcore.module.reports;

import java.util.UUID;

/**
 * A player report.
 *
 * <p>{@code id} is the internal ULID/primary key; {@code publicId} is the short id shown to staff
 * and accepted by the commands. The handler and note stay null until staff act on the report.
 */
public final class Report {

    private final String id;
    private final String publicId;
    private final UUID reporterUuid;
    private final String reporterName;
    private final UUID targetUuid;
    private final String targetName;
    private final String reason;
    /**
     * The report's state. Nothing in this class ties it to closedAt or the handler fields, so
     * whoever builds the report must keep them consistent.
     */
    private final ReportStatus status;
    private final UUID handlerUuid;
    private final String handlerName;
    private final String note;
    /**
     * The name of the server the report was filed from, stored as given. It may be null where no
     * server was known.
     */
    private final String server;
    /**
     * Epoch milliseconds.
     */
    private final long createdAt;
    private final long updatedAt;
    /**
     * Boxed so it can be null while the report is still open.
     */
    private final Long closedAt;

    /**
     * Takes fifteen positional arguments, several with the same type, so two swapped UUIDs or
     * names compile without any error.
     */
    public Report(String id, String publicId, UUID reporterUuid, String reporterName, UUID targetUuid,
                  String targetName, String reason, ReportStatus status, UUID handlerUuid, String handlerName,
                  String note, String server, long createdAt, long updatedAt, Long closedAt) {
        this.id = id;
        this.publicId = publicId;
        this.reporterUuid = reporterUuid;
        this.reporterName = reporterName;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.reason = reason;
        this.status = status;
        this.handlerUuid = handlerUuid;
        this.handlerName = handlerName;
        this.note = note;
        this.server = server;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.closedAt = closedAt;
    }

    public String id() { return id; }
    public String publicId() { return publicId; }
    public UUID reporterUuid() { return reporterUuid; }
    public String reporterName() { return reporterName; }
    public UUID targetUuid() { return targetUuid; }
    public String targetName() { return targetName; }
    public String reason() { return reason; }
    public ReportStatus status() { return status; }
    public UUID handlerUuid() { return handlerUuid; }
    public String handlerName() { return handlerName; }
    public String note() { return note; }
    public String server() { return server; }
    public long createdAt() { return createdAt; }
    public long updatedAt() { return updatedAt; }
    public Long closedAt() { return closedAt; }
}
