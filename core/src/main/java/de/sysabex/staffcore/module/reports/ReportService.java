/*
 * Runs the lifecycle of player reports on top of ReportRepository. create inserts a row, stamps
 * the reporter's cooldown, gathers optional replay, chat and anticheat evidence into an event
 * payload, enqueues it as report.created on the context outbox and messages staff. claim and close
 * move a report through ReportStatus with a guarded repository transition, re-read the stored row,
 * enqueue report.updated and notify staff; close also messages an online reporter and grants
 * rewards on acceptance. The config sits in a volatile field that ReportsModule swaps on reload,
 * and resolvers builds the placeholder set used by report messages here and in ReportsCommand.
 */
package de.sysabex.staffcore.module.reports;

import de.sysabex.staffcore.core.module.LazyService;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.core.staff.AnticheatLog;
import de.sysabex.staffcore.core.staff.ChatLog;
import de.sysabex.staffcore.core.staff.EvidenceRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Report business logic: creation, notification of online staff, status transitions and event
 * publication.
 */
public final class ReportService {

    public static final UUID SYSTEM_REPORTER = new UUID(0L, 0L);
    public static final String NOTIFY_PERMISSION = "staffcore.notify.reports";

    private final ModuleContext context;
    private final ReportRepository repository;
    /**
     * Per-reporter epoch milliseconds of the last created report, written by create and read by
     * cooldownRemaining; a concurrent map because both touch it without locking.
     */
    private final Map<UUID, Long> lastReport = new ConcurrentHashMap<>();
    /**
     * Each optional service is resolved through optional() at capture time, and an empty result
     * makes the matching capture step fall back or return nothing.
     */
    private final LazyService<EvidenceRecorder> evidence;
    private final LazyService<ChatLog> chatLog;
    private final LazyService<AnticheatLog> anticheat;
    private final ReportRewards rewards;

    /**
     * Volatile so a config swapped in by config(ReportsConfig) on reload is seen by later calls on
     * any thread; each access reads the field afresh.
     */
    private volatile ReportsConfig config;

    ReportService(ModuleContext context, ReportRepository repository, ReportsConfig config) {
        this.context = context;
        this.repository = repository;
        this.rewards = new ReportRewards(context, context.sql());
        this.config = config;
        this.evidence = context.lazyService(EvidenceRecorder.class);
        this.chatLog = context.lazyService(ChatLog.class);
        this.anticheat = context.lazyService(AnticheatLog.class);
    }

    void config(ReportsConfig config) {
        this.config = config;
    }

    ReportsConfig config() {
        return config;
    }

    ReportRepository repository() {
        return repository;
    }

    /** Seconds until the reporter may file another report (0 = may report now). */
    long cooldownRemaining(UUID reporter) {
        Long last = lastReport.get(reporter);
        if (last == null) {
            return 0;
        }
        // Uses the current cooldownSeconds, so a reload changes the wait for timestamps already
        // stored. Rounds up to whole seconds: with a 60 second cooldown and 59,500 ms elapsed,
        // remaining is 500 ms and (500 + 999) / 1000 gives 1, not 0; a zero or negative remainder
        // gives 0.
        long remaining = last + config.cooldownSeconds * 1000L - System.currentTimeMillis();
        return remaining <= 0 ? 0 : (remaining + 999) / 1000;
    }

    /** Creates a report, enqueues a sync event and notifies online staff. */
    public Report create(Sender reporter, UUID targetUuid, String targetName, String reason) {
        // Insert first so the report has the id and publicId that evidence capture, the payload
        // and the messages below all use.
        Report report = repository.insert(reporter.uniqueId(), reporter.name(),
                targetUuid, targetName, reason, context.coreConfig().serverName());
        // A sender with a null uniqueId gets no cooldown entry, since ConcurrentHashMap rejects
        // null keys.
        if (reporter.uniqueId() != null) {
            lastReport.put(reporter.uniqueId(), System.currentTimeMillis());
        }
        // Evidence is gathered before enqueueing so replay_id, chatlog and anticheat travel in the
        // same report.created event; each key is added only when it has content, so consumers must
        // treat them as optional.
        String replayId = captureEvidence(report);
        Map<String, Object> payload = payload(report);
        if (replayId != null) {
            payload.put("replay_id", replayId);
        }
        List<Map<String, Object>> chatlog = captureChatlog(report);
        if (!chatlog.isEmpty()) {
            payload.put("chatlog", chatlog);
        }
        List<Map<String, Object>> anticheat = captureAnticheat(report);
        if (!anticheat.isEmpty()) {
            payload.put("anticheat", anticheat);
        }
        // Staff are notified only after the report is stored and its event is queued.
        context.outbox().enqueue("report.created", payload);
        notifyStaff("notify.new", report);
        return report;
    }

    /**
     * Captures replay evidence of the target, or requests it when no recorder is available.
     * Returns the stored replay id, or null if none could be captured.
     */
    private String captureEvidence(Report report) {
        // Skipped when disabled in config or when the report has no target UUID.
        if (!config.replayOnReport || report.targetUuid() == null) {
            return null;
        }
        EvidenceRecorder recorder = evidence.optional().orElse(null);
        try {
            if (recorder != null) {
                return recorder.capture(report.targetUuid(), "report",
                        report.publicId(), report.reporterName());
            }
            // Without a local recorder the capture is handed to the context's evidence request
            // channel instead; no replay id exists yet, so the payload gets none.
            context.evidenceRequests().request(report.targetUuid(), "report",
                    report.publicId(), report.reporterName());
            return null;
        } catch (RuntimeException | LinkageError ex) {
            context.logger().warn("Replay recorder failed for report #" + report.publicId() + ": " + ex);
            return null;
        }
    }

    /** The target's recent chat, summarized into the event payload. */
    private List<Map<String, Object>> captureChatlog(Report report) {
        if (!config.chatlogOnReport || report.targetUuid() == null) {
            return Collections.emptyList();
        }
        ChatLog log = chatLog.optional().orElse(null);
        if (log == null) {
            return Collections.emptyList();
        }
        try {
            // Window start in epoch ms; with the default 15 minutes it is now minus 900,000 ms.
            long since = System.currentTimeMillis() - config.chatlogMinutes * 60_000L;
            List<Map<String, Object>> out = new ArrayList<>();
            // chatlogLimit, clamped to 1 through 100 by ReportsConfig, is passed through to the
            // log; each entry is flattened into an ordered map for the payload.
            for (ChatLog.Entry entry : log.recent(report.targetUuid(), since, config.chatlogLimit)) {
                Map<String, Object> line = new LinkedHashMap<>();
                line.put("id", entry.id());
                line.put("name", entry.name());
                line.put("server", entry.server());
                line.put("message", entry.message());
                line.put("blocked", entry.blocked());
                line.put("at", entry.createdAt());
                out.add(line);
            }
            return out;
        } catch (RuntimeException | LinkageError ex) {
            context.logger().warn("Chat log for report #" + report.publicId() + " failed: " + ex);
            return Collections.emptyList();
        }
    }

    /** The target's recent anticheat flags, summarized into the event payload. */
    private List<Map<String, Object>> captureAnticheat(Report report) {
        if (!config.anticheatOnReport || report.targetUuid() == null) {
            return Collections.emptyList();
        }
        AnticheatLog log = anticheat.optional().orElse(null);
        if (log == null) {
            return Collections.emptyList();
        }
        try {
            // With the default 60 minutes this looks back 3,600,000 ms; the config caps the window
            // at 10,080 minutes.
            long since = System.currentTimeMillis() - config.anticheatMinutes * 60_000L;
            List<Map<String, Object>> out = new ArrayList<>();
            for (AnticheatLog.Summary entry : log.summary(report.targetUuid(), since)) {
                Map<String, Object> line = new LinkedHashMap<>();
                line.put("source", entry.source());
                line.put("check", entry.check());
                line.put("flags", entry.flags());
                line.put("max_violations", entry.maxViolations());
                line.put("last_at", entry.lastAt());
                out.add(line);
                // The size check follows the add, so at most 50 summaries reach the payload
                // however many the log returns.
                if (out.size() >= 50) {
                    break;
                }
            }
            return out;
        } catch (RuntimeException | LinkageError ex) {
            context.logger().warn("Anticheat flags for report #" + report.publicId() + " failed: " + ex);
            return Collections.emptyList();
        }
    }

    public Optional<Report> find(String publicId) {
        return Optional.ofNullable(repository.findByPublicId(publicId));
    }

    /** Claims an open report for the handler. Returns null if it was not OPEN anymore. */
    public Report claim(Report report, Sender handler) {
        // OPEN is the sole prior state passed here; a false result from the repository is handed
        // to the caller as null, which ReportsCommand shows as not-open.
        if (!repository.transition(report.id(), ReportStatus.CLAIMED,
                handler.uniqueId(), handler.name(), null, ReportStatus.OPEN)) {
            return null;
        }
        // Re-read after the transition so the event payload and messages carry the stored status,
        // handler and timestamps instead of the stale argument.
        Report updated = repository.findByPublicId(report.publicId());
        context.outbox().enqueue("report.updated", payload(updated));
        notifyStaff("notify.claimed", updated);
        return updated;
    }

    /**
     * Closes a report as ACCEPTED/DENIED, notifies the reporter when online.
     *
     * @return the updated report, or null if it was already closed (double-handle).
     */
    public Report close(Report report, Sender handler, ReportStatus result, String note) {
        // Only ACCEPTED and DENIED pass; OPEN or CLAIMED as a result is a programming error, not a
        // user-facing case.
        if (!result.isClosed()) {
            throw new IllegalArgumentException("result must be ACCEPTED or DENIED");
        }
        // Both OPEN and CLAIMED are accepted prior states, so an unclaimed report can be closed
        // directly; a false result yields null.
        if (!repository.transition(report.id(), result, handler.uniqueId(), handler.name(),
                note, ReportStatus.OPEN, ReportStatus.CLAIMED)) {
            return null;
        }
        Report updated = repository.findByPublicId(report.publicId());
        context.outbox().enqueue("report.updated", payload(updated));
        // The key follows the result: notify.accepted or notify.denied here, and reporter.accepted
        // or reporter.denied below.
        notifyStaff("notify." + result.key(), updated);

        // A null reporter UUID skips the lookup; the reporter is messaged only when the platform
        // returns a player for that UUID.
        PlatformPlayer reporter = updated.reporterUuid() == null
                ? null : context.platform().player(updated.reporterUuid());
        if (reporter != null) {
            context.messages().send(reporter, "reporter." + result.key(), resolvers(updated, reporter));
        }
        if (result == ReportStatus.ACCEPTED) {
            // Reward failures are logged and swallowed because the closure, event and
            // notifications have already happened; the current config.reward is passed on each
            // call, so a reload takes effect at once.
            try {
                rewards.onAccepted(updated, config.reward);
            } catch (RuntimeException ex) {
                context.logger().warn("Report reward failed for #" + updated.publicId(), ex);
            }
        }
        return updated;
    }

    ReportRewards rewards() {
        return rewards;
    }

    /** Sends the open-report count to a staff member on join. */
    void notifyOnJoin(PlatformPlayer player) {
        if (!config.notifyOnJoin || !player.hasPermission(NOTIFY_PERMISSION)) {
            return;
        }
        // The open-report count is queried through runAsync, and nothing is sent when it is zero.
        context.scheduler().runAsync(() -> {
            long open = repository.countOpen();
            if (open > 0) {
                context.messages().send(player, "join-summary",
                        Placeholder.unparsed("count", String.valueOf(open)));
            }
        });
    }

    /**
     * LinkedHashMap keeps keys in this insertion order and accepts null values such as a missing
     * handler or note; create adds its evidence keys to this mutable map afterward.
     */
    static Map<String, Object> payload(Report r) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", r.id());
        map.put("public_id", r.publicId());
        map.put("status", r.status().name());
        map.put("reporter_uuid", r.reporterUuid());
        map.put("reporter_name", r.reporterName());
        map.put("target_uuid", r.targetUuid());
        map.put("target_name", r.targetName());
        map.put("reason", r.reason());
        map.put("handler_uuid", r.handlerUuid());
        map.put("handler_name", r.handlerName());
        map.put("note", r.note());
        map.put("server", r.server());
        map.put("created_at", r.createdAt());
        map.put("updated_at", r.updatedAt());
        map.put("closed_at", r.closedAt());
        return map;
    }

    /** Notifies console and every online staff member with the notify permission. */
    private void notifyStaff(String key, Report report) {
        // Console always gets the message; each receiver gets its own resolvers because the status
        // placeholder is rendered for that receiver.
        Sender console = context.platform().console();
        context.messages().send(console, key, resolvers(report, console));
        for (PlatformPlayer player : context.platform().onlinePlayers()) {
            if (player.hasPermission(NOTIFY_PERMISSION)) {
                context.messages().send(player, key, resolvers(report, player));
            }
        }
    }

    TagResolver[] resolvers(Report report, Sender receiver, TagResolver... extra) {
        List<TagResolver> resolvers = new ArrayList<>();
        // Placeholder.unparsed inserts the text literally, so MiniMessage tags inside names,
        // reasons or notes are shown rather than interpreted.
        resolvers.add(Placeholder.unparsed("id", report.publicId()));
        resolvers.add(Placeholder.unparsed("reporter", report.reporterName()));
        resolvers.add(Placeholder.unparsed("player", report.targetName()));
        resolvers.add(Placeholder.unparsed("reason", report.reason()));
        // status is a pre-rendered component from the status.<key> message, such as
        // status.claimed.
        resolvers.add(Placeholder.component("status",
                context.messages().render(receiver, "status." + report.status().key())));
        // A missing handler or note renders as a dash.
        resolvers.add(Placeholder.unparsed("handler", report.handlerName() == null ? "-" : report.handlerName()));
        resolvers.add(Placeholder.unparsed("note", report.note() == null ? "-" : report.note()));
        resolvers.add(Placeholder.unparsed("date", context.timeFormat().format(report.createdAt())));
        resolvers.add(Placeholder.unparsed("server", report.server()));
        // Caller-supplied resolvers go last, after the standard ones.
        resolvers.addAll(Arrays.asList(extra));
        return resolvers.toArray(new TagResolver[0]);
    }
}
