/*
 * onAccepted first filters out reports that must not be rewarded. It then refuses a second reward
 * for the same report and enforces a rolling daily limit per reporter. It stores a reward row
 * before any payout and, on the scheduler's sync task, deposits money, runs the configured console
 * commands and messages an online reporter. The notified column written at insert marks which rows
 * notifyOnJoin must still deliver when an offline reporter joins. The outbox event is enqueued on
 * the calling thread once the row is stored.
 */
package de.sysabex.staffcore.module.reports;

import de.sysabex.staffcore.core.module.LazyService;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.EconomyService;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.storage.Sql;
import de.sysabex.staffcore.core.storage.StorageException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/**
 * Pays out report rewards for accepted reports: configured money and commands, a notification
 * that is delivered on join if the reporter is offline, and a daily reward limit per reporter.
 */
final class ReportRewards {

    /**
     * Milliseconds in 24 hours. The limit window rolls back from the current time rather than
     * following calendar days.
     */
    private static final long DAY_MS = 86_400_000L;

    private final ModuleContext context;
    private final Sql sql;
    private final String rewards;
    private final String reports;
    private final LazyService<EconomyService> economy;
    /**
     * Makes the missing-economy warning log only once per instance, even across threads.
     */
    private final AtomicBoolean warnedNoEconomy = new AtomicBoolean();

    ReportRewards(ModuleContext context, Sql sql) {
        this.context = context;
        this.sql = sql;
        this.rewards = sql.table("report_rewards");
        this.reports = sql.table("reports");
        this.economy = context.lazyService(EconomyService.class);
    }

    /** Pays the reward for an accepted report if applicable. */
    void onAccepted(Report report, ReportsConfig.Reward config) {
        // No reward when rewards are disabled, the reporter is unknown or the system reporter, or
        // the reporter reported themselves.
        if (!config.enabled
                || report.reporterUuid() == null
                || report.reporterUuid().equals(report.targetUuid())
                || ReportService.SYSTEM_REPORTER.equals(report.reporterUuid())) {
            return;
        }
        UUID reporter = report.reporterUuid();

        // A report is rewarded at most once.
        if (sql.queryLong("SELECT COUNT(*) FROM " + rewards + " WHERE report_id = ?", report.id()) > 0) {
            return;
        }
        if (config.maxPerDay > 0) {
            // Counts rewards in the last 24 hours, e.g. with maxPerDay 3 and three rewards since
            // this time yesterday, recent is 3 and no reward is given. A maxPerDay of zero or less
            // means no limit.
            long recent = sql.queryLong("SELECT COUNT(*) FROM " + rewards + " WHERE reporter_uuid = ? "
                    + "AND created_at > ?", reporter, System.currentTimeMillis() - DAY_MS);
            if (recent >= config.maxPerDay) {
                context.logger().info("No reward for " + report.reporterName() + " (report #"
                        + report.publicId() + "): daily limit of " + config.maxPerDay + " reached");
                notifyStaffLimit(report, config.maxPerDay);
                return;
            }
        }

        EconomyService eco = null;
        if (config.money > 0) {
            // Money is only attempted when an economy service is present and reports itself
            // available. Otherwise payer stays null and only commands run.
            eco = economy.optional().filter(EconomyService::available).orElse(null);
            if (eco == null && warnedNoEconomy.compareAndSet(false, true)) {
                context.logger().warn("Report reward: money is set but no economy is available "
                        + "(needs Vault and an economy plugin on Spigot/Paper); only commands are run");
            }
        }
        final EconomyService payer = eco;
        // Without a payer the stored and announced amount is 0, so the reward row reflects a
        // commands-only reward.
        final double money = payer == null ? 0.0 : config.money;
        PlatformPlayer online = context.platform().player(reporter);
        // Whether the reporter is online is decided now, and the same snapshot sets the notified
        // column below.
        final boolean notifyNow = config.notify && online != null;

        // Record the reward before paying; if the insert fails, nothing is paid.
        try {
            // The notified value is true when notifications are off or the reporter is online now.
            // It is false only for an offline reporter with notifications on, which is exactly
            // what notifyOnJoin picks up.
            sql.update("INSERT INTO " + rewards + " (report_id, reporter_uuid, money, notified, "
                            + "created_at) VALUES (?, ?, ?, ?, ?)", report.id(), reporter, money,
                    !config.notify || online != null, System.currentTimeMillis());
        } catch (StorageException ex) {
            context.logger().warn("Report reward: could not store the reward for report #"
                    + report.publicId() + ": " + ex.getMessage());
            return;
        }

        // Deposit, commands and the message run later on the sync scheduler. This method continues
        // and enqueues the outbox event without waiting for them.
        context.scheduler().runSync(() -> {
            boolean paid = false;
            if (payer != null) {
                paid = payer.deposit(reporter, money);
                if (!paid) {
                    context.logger().warn("Report reward: could not pay " + money + " to "
                            + report.reporterName() + " (report #" + report.publicId() + ")");
                    // After a failed deposit the stored amount is reset to 0 asynchronously, so
                    // the row no longer claims money that was not paid.
                    context.scheduler().runAsync(() -> sql.update(
                            "UPDATE " + rewards + " SET money = ? WHERE report_id = ?", 0.0, report.id()));
                }
            }
            for (String command : config.commands) {
                // Placeholders are replaced literally, e.g. "/eco give <player> 10" for reporter
                // Alex becomes "eco give Alex 10" after the leading slash is stripped below.
                String line = command
                        .replace("<player>", report.reporterName())
                        .replace("<uuid>", reporter.toString())
                        .replace("<report_id>", report.publicId());
                if (line.startsWith("/")) {
                    line = line.substring(1);
                }
                // A failing command is logged and the remaining commands still run.
                try {
                    context.platform().executeConsoleCommand(line, output -> { });
                } catch (RuntimeException failure) {
                    context.logger().warn("Report reward command failed: " + line, failure);
                }
            }
            if (notifyNow) {
                // The message names an amount only when the deposit actually succeeded.
                send(online, report.publicId(), report.targetName(), paid ? money : 0.0);
            }
        });

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("report_id", report.id());
        payload.put("public_id", report.publicId());
        payload.put("reporter_uuid", reporter);
        // This is the planned amount. It is not lowered if the deposit later fails.
        payload.put("money", money);
        context.outbox().enqueue("report.rewarded", payload);
    }

    /** Delivers pending reward notifications when the reporter joins. */
    void notifyOnJoin(PlatformPlayer player) {
        // Rows are read off the main thread, joined to the reports table for the public id and
        // target name, and delivered oldest first.
        context.scheduler().runAsync(() -> {
            List<Object[]> pending = sql.query("SELECT w.report_id, w.money, r.public_id, "
                            + "r.target_name FROM " + rewards + " w JOIN " + reports
                            + " r ON r.id = w.report_id WHERE w.reporter_uuid = ? AND w.notified = ? "
                            + "ORDER BY w.created_at",
                    rs -> new Object[]{rs.getString(1), rs.getDouble(2), rs.getString(3), rs.getString(4)},
                    player.uniqueId(), false);
            for (Object[] row : pending) {
                // Each row is marked notified before its message is sent, so a later join does not
                // deliver it again.
                sql.update("UPDATE " + rewards + " SET notified = ? WHERE report_id = ?", true, row[0]);
                send(player, (String) row[2], (String) row[3], (Double) row[1]);
            }
        });
    }

    private void send(PlatformPlayer player, String publicId, String target, double money) {
        // Money above zero selects the money message, formatted by the economy when present,
        // otherwise to two decimals with Locale.ROOT, e.g. 12.5 becomes "12.50".
        if (money > 0) {
            String formatted = economy.optional().map(e -> e.format(money))
                    .orElse(String.format(Locale.ROOT, "%.2f", money));
            context.messages().send(player, "reward.received-money",
                    Placeholder.unparsed("id", publicId),
                    Placeholder.unparsed("player", target),
                    Placeholder.unparsed("money", formatted));
        } else {
            context.messages().send(player, "reward.received",
                    Placeholder.unparsed("id", publicId),
                    Placeholder.unparsed("player", target));
        }
    }

    private void notifyStaffLimit(Report report, int limit) {
        // Only online players holding the staff notification permission are told that the daily
        // limit blocked a reward.
        for (PlatformPlayer player : context.platform().onlinePlayers()) {
            if (player.hasPermission("staffcore.notify.reports")) {
                context.messages().send(player, "reward.limit",
                        Placeholder.unparsed("id", report.publicId()),
                        Placeholder.unparsed("reporter", report.reporterName()),
                        Placeholder.unparsed("limit", String.valueOf(limit)));
            }
        }
    }
}
