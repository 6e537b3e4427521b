/*
 * Archives anticheat violations, optionally alerts the team and optionally files automatic
 * reports. onEnable builds the store, registers it as the AnticheatLog service, registers the
 * command and subscribes to anticheat events. It also starts two repeating async tasks: one
 * flushes buffered flags, the other prunes expired rows. Each event goes through onFlag, which
 * stores it, then tries a team notice under a per-player-and-check cooldown, then counts it toward
 * an automatic report in a sliding time window. The cooldown and window maps live only in memory.
 * onDisable cancels the tasks and writes out everything still buffered.
 */
package de.sysabex.staffcore.module.anticheat;

import de.sysabex.staffcore.core.event.AnticheatFlag;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.module.ModuleInfo;
import de.sysabex.staffcore.core.module.StaffModule;
import de.sysabex.staffcore.core.platform.ScheduledTask;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.core.staff.AnticheatLog;
import de.sysabex.staffcore.module.players.PlayerLookup;
import de.sysabex.staffcore.module.reports.ReportService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/**
 * {@code anticheat} — Anticheat-Verstöße archivieren, melden und automatisch reporten.
 *
 * <p>Der Store fasst dichte Folgen derselben Prüfung pro Spieler, Plugin und Prüfung zu
 * gemeinsamen Zählern zusammen.
 *
 * <p>{@code notify} und {@code auto-report} arbeiten auf dem Event-Strom, nicht auf dem
 * Store.
 */
public final class AnticheatModule implements StaffModule {

    public static final String ID = "anticheat";

    /** Team-Empfänger der Flag-Meldungen. */
    static final String NOTIFY = "staffcore.notify.anticheat";

    /**
     * Assigned in onEnable; onFlag and onReload assume it is set, while onDisable tolerates null.
     */
    private AnticheatStore store;
    /**
     * Kept only so onDisable can cancel the task; null if onEnable never got as far as scheduling
     * it.
     */
    private ScheduledTask flushTask;
    private ScheduledTask pruneTask;

    // Cooldown notifications per player and check — a bursting anticheat does not flood chat.
    private final Map<String, Long> lastNotice = new ConcurrentHashMap<>();
    // Automatic reports: flag timestamps per player within the observation window.
    private final Map<UUID, Deque<Long>> recentFlags = new ConcurrentHashMap<>();
    /**
     * Check names seen in a player's current window, listed in the report reason; only touched
     * while holding that player's timestamp deque lock.
     */
    private final Map<UUID, Set<String>> recentChecks = new ConcurrentHashMap<>();
    /**
     * Time of the last automatic report per player, compared against the report cooldown.
     */
    private final Map<UUID, Long> lastAutoReport = new ConcurrentHashMap<>();

    @Override
    public ModuleInfo info() {
        return ModuleInfo.builder(ID)
                .name("Anticheat")
                .version("1.0.0")
                .description("Violations of anticheat plugins: log, reports, auto report")
                .depends("players")
                .softDepends("reports")
                .build();
    }

    @Override
    public void onEnable(ModuleContext context) {
        // Retention defaults to 30 days; the store raises values below 1 to 1.
        store = new AnticheatStore(context.sql(), context.config().node("retention-days").getInt(30));

        // Provided so other modules can query anticheat flags per player.
        context.registerService(AnticheatLog.class, store);

        // If the players module has not registered its lookup, enabling fails with an exception,
        // because the command needs it to resolve names.
        PlayerLookup lookup = context.staffCore().service(PlayerLookup.class).orElseThrow(
                () -> new IllegalStateException("players module not available"));
        context.registerCommand(new AnticheatCommand(context, store, lookup));

        context.events().onAnticheat(flag -> onFlag(context, flag));

        // Effectively final copy for the task lambdas, so both tasks keep the store created in
        // this call.
        AnticheatStore current = store;
        // Flushes after 2 seconds and then every 2 seconds; a RuntimeException is caught and
        // logged as a warning.
        flushTask = context.scheduler().runAsyncRepeating(() -> {
            try {
                current.flush();
            } catch (RuntimeException ex) {
                context.logger().warn("Could not write anticheat flags: " + ex.getMessage());
            }
        }, 2, 2, TimeUnit.SECONDS);
        // Prunes first after one minute, then every 60 minutes.
        pruneTask = context.scheduler().runAsyncRepeating(() -> {
            try {
                current.prune();
            } catch (RuntimeException ex) {
                context.logger().warn("Could not clean up anticheat flags: " + ex.getMessage());
            }
        }, 1, 60, TimeUnit.MINUTES);
    }

    @Override
    public void onReload(ModuleContext context) {
        // Only retention is pushed into the store; notify and auto-report settings are read from
        // config on each flag.
        store.retentionDays(context.config().node("retention-days").getInt(30));
    }

    @Override
    public void onDisable(ModuleContext context) {
        // Either handle may be null if onEnable stopped before scheduling it.
        for (ScheduledTask task : new ScheduledTask[] {flushTask, pruneTask}) {
            if (task != null) {
                task.cancel();
            }
        }
        // Pending aggregations must not be lost; a failed write must not abort the shutdown.
        if (store != null) {
            try {
                store.flushAll();
            } catch (RuntimeException ex) {
                context.logger().warn("Could not write anticheat flags: " + ex.getMessage());
            }
        }
    }

    // --- Flag verarbeiten --------------------------------------------------

    void onFlag(ModuleContext context, AnticheatFlag flag) {
        // Storing comes first, so the archive receives every flag even when the notice or
        // auto-report steps return early.
        store.record(flag, context.coreConfig().serverName());
        notifyTeam(context, flag);
        autoReport(context, flag);
    }

    private void notifyTeam(ModuleContext context, AnticheatFlag flag) {
        if (!context.config().node("notify", "enabled").getBoolean(false)) {
            return;
        }
        // Levels below min-violations (default 5) send nothing; 4.5 is dropped and 5.0 passes.
        double minimum = context.config().node("notify", "min-violations").getDouble(5);
        if (flag.violations() < minimum) {
            return;
        }
        // The key omits the source plugin, so the same check name reported by two plugins shares
        // one cooldown.
        String key = flag.uniqueId() + "|" + flag.check();
        long now = flag.createdAt();
        // Negative settings become 0, which lets every qualifying flag through. The default gives
        // 60000 ms: a repeat at 59.9 s is suppressed and one at 60 s is sent. Times come from the
        // flags' own timestamps.
        long cooldownMillis = Math.max(0, context.config().node("notify", "cooldown-seconds").getLong(60)) * 1000L;
        Long last = lastNotice.get(key);
        if (last != null && now - last < cooldownMillis) {
            return;
        }
        lastNotice.put(key, now);

        context.notify(NOTIFY, "notify",
                Placeholder.unparsed("player", flag.name()),
                Placeholder.unparsed("check", flag.check()),
                Placeholder.unparsed("source", flag.source()),
                Placeholder.unparsed("vl", formatVl(flag.violations())));
    }

    private void autoReport(ModuleContext context, AnticheatFlag flag) {
        if (!context.config().node("auto-report", "enabled").getBoolean(false)) {
            return;
        }
        // The threshold is at least 1 flag and the window at least one minute; the defaults are 30
        // flags in 5 minutes.
        int threshold = Math.max(1, context.config().node("auto-report", "flags").getInt(30));
        long windowMillis = Math.max(1, context.config().node("auto-report", "minutes").getLong(5)) * 60_000L;
        long now = flag.createdAt();

        // The per-player deque also serves as the lock for that player's timestamps, check names
        // and cooldown check.
        Deque<Long> times = recentFlags.computeIfAbsent(flag.uniqueId(), id -> new ArrayDeque<>());
        Set<String> checks = recentChecks.computeIfAbsent(flag.uniqueId(), id -> new LinkedHashSet<>());
        int count;
        String checkList;
        synchronized (times) {
            times.addLast(now);
            // Sliding window measured from this flag: with a 300000 ms window and now = 400000, a
            // timestamp of 99999 is dropped but 100000 stays, since a gap of exactly the window is
            // not greater than it.
            while (!times.isEmpty() && now - times.peekFirst() > windowMillis) {
                times.pollFirst();
            }
            // A size of 1 means only the current flag remains, so every earlier flag has expired.
            if (times.size() == 1) {
                // Start of a new observation window — forget old check names.
                checks.clear();
            }
            checks.add(flag.check());
            count = times.size();
            // The check list is built inside the lock, so the async task gets a fixed string
            // rather than the live set.
            checkList = String.join(", ", checks);
            if (count < threshold) {
                return;
            }
            // The cooldown defaults to 30 minutes; negative values become 0.
            long cooldown = Math.max(0,
                    context.config().node("auto-report", "cooldown-minutes").getLong(30)) * 60_000L;
            Long last = lastAutoReport.get(flag.uniqueId());
            if (last != null && now - last < cooldown) {
                return;
            }
            lastAutoReport.put(flag.uniqueId(), now);
            // Clearing restarts counting from zero, so the next report needs threshold new flags
            // and an expired cooldown.
            times.clear();
            checks.clear();
        }

        // Reports is only a soft dependency; without its service the window has already been
        // reset, but no report is created.
        ReportService reports = context.staffCore().service(ReportService.class).orElse(null);
        if (reports == null) {
            return;
        }
        // Rendering and creating the report run asynchronously. The reason is rendered to
        // plain text here, since the report stores text.
        long minutes = windowMillis / 60_000L;
        context.scheduler().runAsync(() -> {
            // The cast fixes the static type of the null argument to Locale.
            Component reason = context.messages().render((Locale) null, "auto-report-reason",
                    Placeholder.unparsed("flags", String.valueOf(count)),
                    Placeholder.unparsed("minutes", String.valueOf(minutes)),
                    Placeholder.unparsed("checks", checkList));
            String text = plain(reason);
            try {
                // The reason is truncated to 255 characters, and the module's system sender files
                // the report.
                reports.create(ANTICHEAT, flag.uniqueId(), flag.name(),
                        text.length() > 255 ? text.substring(0, 255) : text);
            } catch (RuntimeException ex) {
                context.logger().warn("Automatic report for " + flag.name() + " failed: " + ex.getMessage());
            }
        });
    }

    /**
     * Collects the plain text of a component tree — enough for the automatic report reason,
     * which carries no formatting worth inventing markup for.
     */
    static String plain(Component component) {
        StringBuilder out = new StringBuilder();
        append(component, out);
        return out.toString();
    }

    private static void append(Component component, StringBuilder out) {
        // Walks depth-first, appending parent text before its children's; non-text components
        // contribute only their children's text.
        if (component instanceof TextComponent text) {
            out.append(text.content());
        }
        for (Component child : component.children()) {
            append(child, out);
        }
    }

    /** VL prints integers without a decimal point (5 rather than 5.0); other values keep one decimal. */
    static String formatVl(double vl) {
        // Examples: 7.0 gives "7" and 7.26 gives "7.3". Locale.ROOT keeps a dot as the decimal
        // separator whatever the default locale.
        return vl == Math.rint(vl) ? String.valueOf((long) vl) : String.format(Locale.ROOT, "%.1f", vl);
    }

    /** The system sender for reports created by the module itself — no interactive recipient. */
    private static final Sender ANTICHEAT = new Sender() {
        @Override
        public String name() {
            return "Anticheat";
        }

        @Override
        public UUID uniqueId() {
            // Reports created by this sender carry ReportService.SYSTEM_REPORTER as the reporter
            // id.
            return ReportService.SYSTEM_REPORTER;
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            // System sender — no recipient.
        }

        @Override
        public Locale locale() {
            return null;
        }
    };
}
