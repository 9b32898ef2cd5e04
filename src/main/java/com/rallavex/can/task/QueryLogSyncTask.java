/*
 * Copies query-log statistics returned by QueryLogService into local aggregate tables through the
 * sync mappers: nightly, once at startup, every minute for a sliding window, hourly as a repair,
 * and on manual request. Daily syncs rebuild six per-day tables for one dt. Minutely syncs rebuild
 * minute-keyed rows for a whole day, a recent window or one clock hour. Each rebuild deletes the
 * local slice first and then merges normalized rows in batches. All runs test and set two flags
 * under the syncLock monitor, so both flags are never set at once. Successful runs save their
 * finish time as configuration parameters, and a completed daily sync also prunes rows older than
 * the configured retention.
 */
package com.rallavex.can.task;

import com.rallavex.can.dto.DatabaseConfig;
import com.rallavex.can.dto.GlobalConfig;
import com.rallavex.can.dto.QueryLogDailyAccAgg;
import com.rallavex.can.dto.QueryLogDailyAgg;
import com.rallavex.can.dto.QueryLogDailyAnalysisViewAgg;
import com.rallavex.can.dto.QueryLogDailyDimensionAgg;
import com.rallavex.can.dto.QueryLogDailyMetricAgg;
import com.rallavex.can.dto.QueryLogDailyMetricDimCo;
import com.rallavex.can.dto.QueryLogMinutelyAgg;
import com.rallavex.can.mapper.QueryLogDailyAccSyncMapper;
import com.rallavex.can.mapper.QueryLogDailyAnalysisViewSyncMapper;
import com.rallavex.can.mapper.QueryLogDailyDimensionSyncMapper;
import com.rallavex.can.mapper.QueryLogDailyMetricSyncMapper;
import com.rallavex.can.mapper.QueryLogMetricDimCoSyncMapper;
import com.rallavex.can.mapper.QueryLogMinutelySyncMapper;
import com.rallavex.can.mapper.QueryLogSyncMapper;
import com.rallavex.can.service.AlertMetricSnapshotService;
import com.rallavex.can.service.ConfigService;
import com.rallavex.can.service.QueryLogService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@DependsOn("configFileImporter")
public class QueryLogSyncTask {

    private static final Logger logger = LoggerFactory.getLogger(QueryLogSyncTask.class);

    /**
     * Finish times are saved under these keys in DATETIME_FORMAT. init compares the full-sync
     * value's leading yyyyMMdd with today's dt.
     */
    public static final String PARAM_QUERY_LOG_LAST_FULL_SYNC_TIME = "queryLogLastFullSyncTime";
    public static final String PARAM_QUERY_LOG_LAST_INCREMENTAL_SYNC_TIME = "queryLogLastIncrementalSyncTime";

    /**
     * DATE_FORMAT yields the eight-digit dt used as the day key in every local table.
     * DATETIME_FORMAT starts with the same eight digits, which is what the prefix check in init
     * relies on.
     */
    private static final String DATE_FORMAT = "yyyyMMdd";
    private static final String DATETIME_FORMAT = "yyyyMMdd HH:mm:ss";
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern(DATE_FORMAT);
    private static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern(DATETIME_FORMAT);
    /**
     * SQL_DATETIME_FORMATTER builds the bounds passed to the QueryLogService select methods.
     * MINUTE_KEY_FORMATTER gives the zero-padded four-digit minute key, for example 09:05 becomes
     * "0905"; "2400" is written by hand elsewhere for the end of a day.
     */
    private static final DateTimeFormatter SQL_DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter MINUTE_KEY_FORMATTER = DateTimeFormatter.ofPattern("HHmm");

    /**
     * Each merge call receives at most this many rows. For example, 1234 rows become subLists
     * [0,500), [500,1000) and [1000,1234), so three mapper calls.
     */
    private static final int MERGE_BATCH_SIZE = 500;

    /**
     * Every check and update of the two running flags and the start time happens inside
     * synchronized(syncLock), so each test-and-set is atomic.
     */
    private final Object syncLock = new Object();
    private volatile boolean isFullSyncRunning = false;
    private volatile boolean isIncrementalSyncRunning = false;
    /**
     * incrementalSyncRunningSinceMs holds the start of the current incremental run and is 0 while
     * idle. lastIncrementalSkipWarnMs holds when the stuck warning was last logged. With the
     * constants below, a run older than five minutes produces at most one warning per 60 seconds
     * of skipped triggers.
     */
    private volatile long incrementalSyncRunningSinceMs = 0L;
    private volatile long lastIncrementalSkipWarnMs = 0L;
    private static final long INCREMENTAL_STUCK_WARN_MS = 5 * 60 * 1000L;
    private static final long SKIP_WARN_COOLDOWN_MS = 60 * 1000L;

    @Autowired
    private ConfigService configService;

    @Autowired
    private QueryLogService queryLogService;

    @Autowired
    private QueryLogSyncMapper queryLogSyncMapper;

    @Autowired
    private QueryLogMinutelySyncMapper queryLogMinutelySyncMapper;

    @Autowired
    private QueryLogDailyMetricSyncMapper queryLogDailyMetricSyncMapper;

    @Autowired
    private QueryLogDailyDimensionSyncMapper queryLogDailyDimensionSyncMapper;

    @Autowired
    private QueryLogDailyAnalysisViewSyncMapper queryLogDailyAnalysisViewSyncMapper;

    @Autowired
    private QueryLogDailyAccSyncMapper queryLogDailyAccSyncMapper;

    @Autowired
    private QueryLogMetricDimCoSyncMapper queryLogMetricDimCoSyncMapper;

    /**
     * The bean is optional: when it is absent this stays null and refreshQueryAlertMetricSnapshots
     * returns at once.
     */
    @Autowired(required = false)
    private AlertMetricSnapshotService alertMetricSnapshotService;

    /**
     * Runs once the application is ready, with Order(10) placing it among other
     * ApplicationReadyEvent listeners. Nothing is started when the saved full-sync time already
     * belongs to today.
     */
    @EventListener(ApplicationReadyEvent.class)
    @Order(10)
    public void init() {
        logger.info("系统启动，检查是否需要执行查询日志全量同步...");

        try {
            String today = LocalDate.now().format(DATE_FORMATTER);
            String lastFull = configService.getParameterValue(PARAM_QUERY_LOG_LAST_FULL_SYNC_TIME);

            // A null or blank value counts as never synced. Otherwise the "yyyyMMdd HH:mm:ss"
            // value is matched by prefix against today's dt.
            if (lastFull == null || lastFull.trim().isEmpty() || !lastFull.startsWith(today)) {
                logger.info("今天未执行过查询日志全量同步，将在系统启动10秒后执行一次 dt={}", today);
                // The background thread keeps startup from blocking on the sync and rebuilds
                // today's partial day. doDailyFullSyncByDt takes and releases the full-sync flag
                // itself, then the minute rebuild acquires it again. If the daily step is skipped
                // because another run holds a flag, the minute step still makes its own attempt.
                new Thread(() -> {
                    try {
                        Thread.sleep(10000);
                        doDailyFullSyncByDt(today);
                        // The whole-day minute rebuild holds the full-sync flag, so the minutely
                        // incremental sync cannot interleave with it.
                        if (checkAndLockFullSync()) {
                            try {
                                doMinutelyFullSyncByDt(today);
                            } finally {
                                releaseFullSyncLock();
                            }
                        }
                    } catch (InterruptedException e) {
                        // Only the 10-second sleep throws this. An interrupt during it abandons
                        // both rebuilds, and the interrupt status is restored.
                        Thread.currentThread().interrupt();
                    } catch (Exception e) {
                        logger.error("启动时查询日志全量同步失败", e);
                    }
                }, "Startup-QueryLog-FullSync-Thread").start();
            }
        } catch (Exception e) {
            logger.warn("启动时检查查询日志同步状态失败", e);
        }
    }

    /**
     * Six-field Spring cron that fires daily at 00:30:00 for the previous day, daily tables first
     * and then minute rows. Unlike the startup thread, the minute rebuild here is not wrapped in
     * checkAndLockFullSync.
     */
    @Scheduled(cron = "0 30 0 * * ?")
    public void fullSyncTask() {
        String dt = LocalDate.now().minusDays(1).format(DATE_FORMATTER);
        doDailyFullSyncByDt(dt);
        doMinutelyFullSyncByDt(dt);
    }

    /**
     * Fires at second 5 of every minute. When the incremental switch is off, both this task and
     * the hourly repair return without touching the flags.
     */
    @Scheduled(cron = "5 * * * * ?")
    public void incrementalSyncTask() {
        if (!configService.isIncrementalSyncEnabled()) {
            return;
        }
        incrementalSyncMinutelyWindow();
    }

    /**
     * Fires at 10 seconds past minute 2 of every hour and rewrites the clock hour that began two
     * hours earlier. At 00:02 and 01:02 that hour lies in the previous day, so those two runs
     * skip.
     */
    @Scheduled(cron = "10 2 * * * ?")
    public void hourlyRepairTask() {
        if (!configService.isIncrementalSyncEnabled()) {
            return;
        }
        repairMinutelyForTwoHoursAgo();
    }

    /**
     * Rebuilds only the six daily tables for a yyyyMMdd dt and leaves minute rows alone. Despite
     * the throws clause, doDailyFullSyncByDt catches everything, so a skip or a failure shows only
     * in the log.
     */
    public void manualFullSync(String dt) throws Exception {
        doDailyFullSyncByDt(dt);
    }

    /**
     * Claims the incremental flag directly and throws when any sync is active, where the scheduled
     * paths would skip. No start time is recorded, so checkAndLockIncrementalSync cannot log the
     * stuck warning while this runs.
     */
    public void manualMinutelySyncRange(String startDt, String endDt) throws Exception {
        synchronized (syncLock) {
            if (isFullSyncRunning || isIncrementalSyncRunning) {
                throw new Exception("已有同步任务正在执行，请稍后再试");
            }
            isIncrementalSyncRunning = true;
        }
        long startMs = System.currentTimeMillis();
        try {
            // A malformed date throws DateTimeParseException here. The finally below still clears
            // the flag.
            LocalDate start = LocalDate.parse(startDt, DATE_FORMATTER);
            LocalDate end = LocalDate.parse(endDt, DATE_FORMATTER);
            if (end.isBefore(start)) {
                throw new IllegalArgumentException("结束日期不能早于开始日期");
            }

            DatabaseConfig cfg = configService.getQueryLogDatabaseConfig();
            if (!isConfigValid(cfg)) {
                throw new IllegalStateException("查询日志数据库配置不完整，请先配置查询日志数据库连接");
            }

            // The range includes both ends: 20 to 22 rebuilds three days. Each day's failure is
            // logged and swallowed inside doMinutelyFullSyncByDt, so the loop continues and the
            // sync time is saved even if some days failed.
            for (LocalDate current = start; !current.isAfter(end); current = current.plusDays(1)) {
                String dt = current.format(DATE_FORMATTER);
                doMinutelyFullSyncByDt(dt);
            }

            String syncTime = LocalDateTime.now().format(DATETIME_FORMATTER);
            configService.saveParameter(PARAM_QUERY_LOG_LAST_INCREMENTAL_SYNC_TIME, syncTime);
            logger.info("手动同步查询日志分钟级统计完成 range=[{},{}], time={}, cost={}s", startDt, endDt, syncTime,
                    (System.currentTimeMillis() - startMs) / 1000);
        } finally {
            releaseIncrementalSyncLock();
        }
    }

    /**
     * Holds the full-sync flag across the six-table rebuild. The sync time is saved and retention
     * cleanup runs only when doFullSyncByDt returns true, meaning the config was complete and all
     * six tables finished. A throw from any table stops the remaining ones and is logged here.
     */
    public void doDailyFullSyncByDt(String dt) {
        if (!checkAndLockFullSync()) {
            return;
        }
        try {
            long startMs = System.currentTimeMillis();
            boolean executed = doFullSyncByDt(dt);
            if (executed) {
                String syncTime = LocalDateTime.now().format(DATETIME_FORMATTER);
                configService.saveParameter(PARAM_QUERY_LOG_LAST_FULL_SYNC_TIME, syncTime);
                cleanupQueryLogDataByRetentionDays();
                logger.info("查询日志全量同步完成 dt={}, time={}, cost={}s", dt, syncTime,
                        (System.currentTimeMillis() - startMs) / 1000);
            } else {
                logger.warn("查询日志全量同步跳过 dt={}, cost={}s", dt, (System.currentTimeMillis() - startMs) / 1000);
            }
        } catch (Throwable e) {
            logger.error("查询日志全量同步失败 dt={}", dt, e);
        } finally {
            releaseFullSyncLock();
        }
    }

    /**
     * Incremental window sync under the incremental flag. A false result comes either from
     * incomplete config or from the empty-result guard. In both cases alert snapshots are not
     * refreshed and the sync time is not saved, though the skip log names only the config.
     */
    public void incrementalSyncMinutelyWindow() {
        if (!checkAndLockIncrementalSync()) {
            return;
        }
        try {
            long startMs = System.currentTimeMillis();
            boolean executed = doMinutelyIncrementalSync();
            if (executed) {
                refreshQueryAlertMetricSnapshots();
                String syncTime = LocalDateTime.now().format(DATETIME_FORMATTER);
                configService.saveParameter(PARAM_QUERY_LOG_LAST_INCREMENTAL_SYNC_TIME, syncTime);
                logger.info("查询日志增量同步完成(分钟级窗口) time={}, cost={}s", syncTime,
                        (System.currentTimeMillis() - startMs) / 1000);
            } else {
                logger.info("查询日志增量同步跳过(配置不完整) cost={}s", (System.currentTimeMillis() - startMs) / 1000);
            }
        } catch (Throwable e) {
            logger.error("查询日志增量同步失败(分钟级窗口)", e);
        } finally {
            releaseIncrementalSyncLock();
        }
    }

    private void repairMinutelyForTwoHoursAgo() {
        if (!checkAndLockIncrementalSync()) {
            return;
        }
        try {
            long startMs = System.currentTimeMillis();
            // False here covers incomplete config, an hour in the previous day, and an empty
            // source over existing local rows.
            boolean executed = doMinutelyRepairTwoHoursAgo();
            if (executed) {
                logger.info("查询日志修补同步完成(上上个小时) cost={}s", (System.currentTimeMillis() - startMs) / 1000);
            } else {
                logger.info("查询日志修补同步跳过(配置不完整/结果保护/跨天) cost={}s", (System.currentTimeMillis() - startMs) / 1000);
            }
        } catch (Throwable e) {
            logger.error("查询日志修补同步失败(上上个小时)", e);
        } finally {
            releaseIncrementalSyncLock();
        }
    }

    /**
     * Rebuilds exactly one clock hour. With now at 14:37, hourStart is 12:00 and the exclusive end
     * is 13:00. The source is read between those two instants and the local rows of that dt with
     * keys "1200" to "1300" are replaced.
     */
    private boolean doMinutelyRepairTwoHoursAgo() {
        DatabaseConfig cfg = configService.getQueryLogDatabaseConfig();
        if (!isConfigValid(cfg)) {
            logger.warn("查询日志数据库配置不完整，跳过分钟级修补同步(上上个小时)");
            return false;
        }

        LocalDateTime now = LocalDateTime.now();
        LocalDateTime hourStart = now.minusHours(2).truncatedTo(ChronoUnit.HOURS);
        // At 01:02, hourStart is 23:00 of the previous day and the end key would be "0000", below
        // the start key "2300", so the hour cannot be expressed as one dt range and is skipped
        // rather than split.
        if (!hourStart.toLocalDate().equals(now.toLocalDate())) {
            logger.info("分钟级修补同步跳过：上上个小时跨天 hourStart={}, now={}", hourStart, now);
            return false;
        }

        LocalDateTime hourEndExclusive = hourStart.plusHours(1);
        String startStr = hourStart.format(SQL_DATETIME_FORMATTER);
        String endStr = hourEndExclusive.format(SQL_DATETIME_FORMATTER);

        List<QueryLogMinutelyAgg> rows = queryLogService.selectMinutelyAgg(startStr, endStr);
        if (rows == null) rows = List.of();

        String dt = hourStart.format(DATE_FORMATTER);
        String startMinuteKey = hourStart.format(MINUTE_KEY_FORMATTER);
        String endMinuteKey = hourEndExclusive.format(MINUTE_KEY_FORMATTER);

        // Source rows without a dt are assigned the repaired hour's day.
        List<QueryLogMinutelyAgg> normalized = normalizeMinutelyRows(rows, dt);
        // An empty source result while local rows exist is treated as an unreliable read, and the
        // hour is left as it is. If local rows are also absent, there is nothing to replace and
        // the run counts as done.
        if (normalized.isEmpty()) {
            long existing = queryLogMinutelySyncMapper.countByDtAndMinuteKeyRange(dt, startMinuteKey, endMinuteKey);
            if (existing > 0) {
                logger.warn("分钟级修补同步返回空结果，且本地该小时已有数据，跳过覆盖写入以避免误删 hour=[{} {} , {} {}), existingRows={}",
                        dt, startMinuteKey, dt, endMinuteKey, existing);
                return false;
            }

            logger.debug("分钟级修补同步返回空结果，且本地该小时无数据，跳过写入 hour=[{} {} , {} {}), existingRows=0",
                    dt, startMinuteKey, dt, endMinuteKey);
            return true;
        }

        // Deleting the whole hour before merging ensures a minute the source no longer returns
        // does not survive from an earlier write.
        queryLogMinutelySyncMapper.deleteByDtAndMinuteKeyRange(dt, startMinuteKey, endMinuteKey);
        mergeMinutelyAggInBatches(normalized);

        logger.info("查询日志分钟级修补写入本地完成 hour=[{} {} , {} {}), rows={}",
                dt, startMinuteKey, dt, endMinuteKey, normalized.size());
        return true;
    }

    /**
     * Window example with 10 minutes at 12:34:47: the source is read from 12:24:00 to 12:34:47,
     * and local keys "1224" up to "1235" are replaced. The minute still in progress is rewritten
     * now and again by the next run.
     */
    private boolean doMinutelyIncrementalSync() {
        DatabaseConfig cfg = configService.getQueryLogDatabaseConfig();
        if (!isConfigValid(cfg)) {
            logger.warn("查询日志数据库配置不完整，跳过分钟级增量同步");
            return false;
        }

        LocalDateTime end = LocalDateTime.now();
        int windowMinutes = resolveQueryLogMinutelyWindowMinutes();
        // The source is read from the first second of the oldest minute, where the delete below starts.
        LocalDateTime start = end.minusMinutes(windowMinutes).truncatedTo(ChronoUnit.MINUTES);

        String startStr = start.format(SQL_DATETIME_FORMATTER);
        String endStr = end.format(SQL_DATETIME_FORMATTER);

        List<QueryLogMinutelyAgg> rows = queryLogService.selectMinutelyAgg(startStr, endStr);
        if (rows == null) rows = List.of();

        // This is the minute after the one containing now, so the unfinished current minute falls
        // inside the deleted key range.
        LocalDateTime endTruncExclusive = end.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);

        String startDt = start.format(DATE_FORMATTER);
        // endDt comes from the exclusive end, not from now. At 23:59:30 the exclusive end is the
        // next day's 00:00, so the dates differ. The split branch then clears [start,"2400") on
        // the old day and the empty ["0000","0000") on the new one.
        String endDt = endTruncExclusive.format(DATE_FORMATTER);
        String startMinuteKey = start.format(MINUTE_KEY_FORMATTER);
        String endMinuteKey = endTruncExclusive.format(MINUTE_KEY_FORMATTER);

        // No default dt is passed because a window may span two days. Rows arriving without a dt
        // keep it blank.
        List<QueryLogMinutelyAgg> normalized = normalizeMinutelyRows(rows, null);
        if (normalized.isEmpty()) {
            long existing = countExistingMinutelyWindowRows(startDt, endDt, startMinuteKey, endMinuteKey);
            if (existing > 0) {
                logger.warn("分钟级增量同步返回空结果，且本地窗口已有数据，跳过覆盖写入以避免误删 window=[{} {} , {} {}), existingRows={}",
                        startDt, startMinuteKey, endDt, endMinuteKey, existing);
                return false;
            }

            logger.debug("分钟级增量同步返回空结果，且本地窗口无数据，跳过写入 window=[{} {} , {} {}), existingRows=0",
                    startDt, startMinuteKey, endDt, endMinuteKey);
            return true;
        }

        // Cross-day example: at 00:03:20 with a 10-minute window, start is 23:53 of the previous
        // day. That day's keys "2353" to "2400" and today's keys "0000" to "0004" are cleared.
        if (startDt.equals(endDt)) {
            queryLogMinutelySyncMapper.deleteByDtAndMinuteKeyRange(startDt, startMinuteKey, endMinuteKey);
        } else {
            // 跨天窗口：拆成 [start..24:00) 和 [0:00..end)
            queryLogMinutelySyncMapper.deleteByDtAndMinuteKeyRange(startDt, startMinuteKey, "2400");
            queryLogMinutelySyncMapper.deleteByDtAndMinuteKeyRange(endDt, "0000", endMinuteKey);
        }
        mergeMinutelyAggInBatches(normalized);

        logger.info("查询日志分钟级同步写入本地完成 window=[{},{}), rows={}", startMinuteKey, endMinuteKey, normalized.size());
        return true;
    }

    /**
     * Window length from global config. Null gives 10, zero or a negative value is raised to 1,
     * and any exception while reading, including a null GlobalConfig, gives 10.
     */
    private int resolveQueryLogMinutelyWindowMinutes() {
        try {
            Integer v = configService.getGlobalConfig().getQueryLogIncrementalSyncWindowMinutes();
            if (v == null) return 10;
            return Math.max(1, v);
        } catch (Exception ignored) {
            return 10;
        }
    }

    /**
     * Counts local rows in the same shape the deletes use, adding both days' parts when the window
     * crosses midnight, so the empty-result guard sees exactly what would be deleted.
     */
    private long countExistingMinutelyWindowRows(String startDt, String endDt, String startMinuteKey, String endMinuteKey) {
        if (startDt == null || endDt == null) return 0L;
        if (startDt.equals(endDt)) {
            return queryLogMinutelySyncMapper.countByDtAndMinuteKeyRange(startDt, startMinuteKey, endMinuteKey);
        }
        long startDtCount = queryLogMinutelySyncMapper.countByDtAndMinuteKeyRange(startDt, startMinuteKey, "2400");
        long endDtCount = queryLogMinutelySyncMapper.countByDtAndMinuteKeyRange(endDt, "0000", endMinuteKey);
        return startDtCount + endDtCount;
    }

    /**
     * subList returns views of the caller's list, so the list must not change while the batches
     * are merged.
     */
    private void mergeMinutelyAggInBatches(List<QueryLogMinutelyAgg> rows) {
        if (rows == null || rows.isEmpty()) return;
        int total = rows.size();
        for (int from = 0; from < total; from += MERGE_BATCH_SIZE) {
            int to = Math.min(from + MERGE_BATCH_SIZE, total);
            queryLogMinutelySyncMapper.mergeMinutelyAggFull(rows.subList(from, to));
        }
    }

    /**
     * Mutates and returns the same row objects: null elements are dropped, a blank dt is filled
     * only when defaultDt is given, and null counters become 0. Null or empty input returns the
     * immutable List.of(), which callers only read.
     */
    private List<QueryLogMinutelyAgg> normalizeMinutelyRows(List<QueryLogMinutelyAgg> rows, String defaultDt) {
        if (rows == null || rows.isEmpty()) return List.of();
        List<QueryLogMinutelyAgg> normalized = new ArrayList<>(rows.size());
        for (QueryLogMinutelyAgg r : rows) {
            if (r == null) continue;
            if ((r.getDt() == null || r.getDt().trim().isEmpty()) && defaultDt != null) {
                r.setDt(defaultDt);
            }
            r.setUsageCount(zeroIfNull(r.getUsageCount()));
            r.setWithin1s(zeroIfNull(r.getWithin1s()));
            r.setWithin2s(zeroIfNull(r.getWithin2s()));
            r.setWithin3s(zeroIfNull(r.getWithin3s()));
            r.setWithin5s(zeroIfNull(r.getWithin5s()));
            r.setWithin10s(zeroIfNull(r.getWithin10s()));
            r.setOver10s(zeroIfNull(r.getOver10s()));
            normalized.add(r);
        }
        return normalized;
    }

    /**
     * Rebuilds one day of minute rows: source from midnight to the next midnight, local keys
     * "0000" to "2400". Unlike the window and repair paths there is no empty-result guard, so an
     * empty source still clears the day. Every failure, including an unparseable dt, is logged and
     * swallowed, and alert snapshots are refreshed after each successful day.
     */
    private void doMinutelyFullSyncByDt(String dt) {
        try {
            LocalDate date = LocalDate.parse(dt, DATE_FORMATTER);
            String start = date.atStartOfDay().format(SQL_DATETIME_FORMATTER);
            String endExclusive = date.plusDays(1).atStartOfDay().format(SQL_DATETIME_FORMATTER);

            List<QueryLogMinutelyAgg> rows = queryLogService.selectMinutelyAgg(start, endExclusive);
            if (rows == null) rows = List.of();

            List<QueryLogMinutelyAgg> normalized = normalizeMinutelyRows(rows, dt);

            queryLogMinutelySyncMapper.deleteByDtAndMinuteKeyRange(dt, "0000", "2400");
            mergeMinutelyAggInBatches(normalized);

            refreshQueryAlertMetricSnapshots();
            logger.info("查询日志分钟级全量同步写入本地完成 dt={}, rows={}", dt, normalized.size());
        } catch (Throwable e) {
            logger.error("查询日志分钟级全量同步失败", e);
        }
    }

    /**
     * A refresh failure only logs a warning, so it never fails the sync that called it.
     */
    private void refreshQueryAlertMetricSnapshots() {
        if (alertMetricSnapshotService == null) {
            return;
        }
        try {
            alertMetricSnapshotService.refreshDefaultQueryMetrics();
        } catch (Exception e) {
            logger.warn("刷新查询告警指标快照失败", e);
        }
    }

    /**
     * Returns false only for incomplete config. Otherwise it runs the six table syncs in this
     * fixed order and returns true. For a dt, start is 00:00:00 and endExclusive is the next day's
     * 00:00:00. Only the first table receives the inclusive end at 23:59:59.
     */
    private boolean doFullSyncByDt(String dt) throws Exception {
        DatabaseConfig cfg = configService.getQueryLogDatabaseConfig();
        if (!isConfigValid(cfg)) {
            logger.warn("查询日志数据库配置不完整，跳过同步 dt={}", dt);
            return false;
        }

        LocalDate date = LocalDate.parse(dt, DATE_FORMATTER);
        String start = date.atStartOfDay().format(SQL_DATETIME_FORMATTER);
        String end = date.atTime(23, 59, 59).format(SQL_DATETIME_FORMATTER);
        String endExclusive = date.plusDays(1).atStartOfDay().format(SQL_DATETIME_FORMATTER);

        syncQueryLogDailyAggs(dt, start, end);
        syncDailyMetricAgg(dt, start, endExclusive);
        syncDailyDimensionAgg(dt, start, endExclusive);
        syncDailyAnalysisViewAgg(dt, start, endExclusive);
        syncDailyAccAgg(dt, start, endExclusive);
        syncDailyMetricDimCo(dt, start, endExclusive);
        return true;
    }

    private void syncQueryLogDailyAggs(String dt, String start, String end) {
        List<QueryLogDailyAgg> rows = queryLogService.selectDailyAgg(start, end);
        if (rows == null) rows = List.of();

        List<QueryLogDailyAgg> normalized = normalizeAggRows(rows, dt);

        // Each daily table follows this delete-then-merge order. With an empty source the day is
        // simply left empty.
        queryLogSyncMapper.deleteDailyByDt(dt);
        mergeDailyAggInBatches(normalized);

        logger.info("查询日志同步写入本地完成 dt={}, rows={}", dt, normalized.size());
    }

    private void mergeDailyAggInBatches(List<QueryLogDailyAgg> rows) {
        if (rows == null || rows.isEmpty()) return;
        int total = rows.size();
        for (int from = 0; from < total; from += MERGE_BATCH_SIZE) {
            int to = Math.min(from + MERGE_BATCH_SIZE, total);
            queryLogSyncMapper.mergeDailyAggFull(rows.subList(from, to));
        }
    }

    private List<QueryLogDailyAgg> normalizeAggRows(List<QueryLogDailyAgg> rows, String dt) {
        if (rows == null || rows.isEmpty()) return List.of();
        List<QueryLogDailyAgg> normalized = new ArrayList<>(rows.size());
        for (QueryLogDailyAgg r : rows) {
            if (r == null) continue;
            normalized.add(normalizeAggRow(r, dt));
        }
        return normalized;
    }

    /**
     * This always overwrites dt with the requested day. The other daily normalizers fill dt only
     * when it is blank.
     */
    private QueryLogDailyAgg normalizeAggRow(QueryLogDailyAgg r, String dt) {
        r.setDt(dt);
        r.setUsageCount(zeroIfNull(r.getUsageCount()));
        r.setWithin1s(zeroIfNull(r.getWithin1s()));
        r.setWithin2s(zeroIfNull(r.getWithin2s()));
        r.setWithin3s(zeroIfNull(r.getWithin3s()));
        r.setWithin5s(zeroIfNull(r.getWithin5s()));
        r.setWithin10s(zeroIfNull(r.getWithin10s()));
        r.setOver10s(zeroIfNull(r.getOver10s()));
        return r;
    }

    /**
     * Per-metric rows: source read over [start, endExclusive), blank dt filled, null counters
     * zeroed, then the day's local rows are replaced.
     */
    private void syncDailyMetricAgg(String dt, String start, String endExclusive) {
        List<QueryLogDailyMetricAgg> rows = queryLogService.selectDailyMetricAgg(start, endExclusive);
        if (rows == null) rows = List.of();

        List<QueryLogDailyMetricAgg> normalized = normalizeDailyMetricAggRows(rows, dt);
        queryLogDailyMetricSyncMapper.deleteByDt(dt);
        mergeDailyMetricAggInBatches(normalized);

        logger.info("查询日志按指标粒度同步写入本地完成 dt={}, rows={}", dt, normalized.size());
    }

    private void mergeDailyMetricAggInBatches(List<QueryLogDailyMetricAgg> rows) {
        if (rows == null || rows.isEmpty()) return;
        int total = rows.size();
        for (int from = 0; from < total; from += MERGE_BATCH_SIZE) {
            int to = Math.min(from + MERGE_BATCH_SIZE, total);
            queryLogDailyMetricSyncMapper.mergeFull(rows.subList(from, to));
        }
    }

    private List<QueryLogDailyMetricAgg> normalizeDailyMetricAggRows(List<QueryLogDailyMetricAgg> rows, String dt) {
        if (rows == null || rows.isEmpty()) return List.of();
        List<QueryLogDailyMetricAgg> normalized = new ArrayList<>(rows.size());
        for (QueryLogDailyMetricAgg r : rows) {
            if (r == null) continue;
            if (r.getDt() == null || r.getDt().trim().isEmpty()) r.setDt(dt);
            r.setUsageCount(zeroIfNull(r.getUsageCount()));
            r.setWithin1s(zeroIfNull(r.getWithin1s()));
            r.setWithin2s(zeroIfNull(r.getWithin2s()));
            r.setWithin3s(zeroIfNull(r.getWithin3s()));
            r.setWithin5s(zeroIfNull(r.getWithin5s()));
            r.setWithin10s(zeroIfNull(r.getWithin10s()));
            r.setOver10s(zeroIfNull(r.getOver10s()));
            normalized.add(r);
        }
        return normalized;
    }

    /**
     * Per-dimension rows use the same read, normalize, delete and merge sequence as the metric
     * table.
     */
    private void syncDailyDimensionAgg(String dt, String start, String endExclusive) {
        List<QueryLogDailyDimensionAgg> rows = queryLogService.selectDailyDimensionAgg(start, endExclusive);
        if (rows == null) rows = List.of();

        List<QueryLogDailyDimensionAgg> normalized = normalizeDailyDimensionAggRows(rows, dt);
        queryLogDailyDimensionSyncMapper.deleteByDt(dt);
        mergeDailyDimensionAggInBatches(normalized);

        logger.info("查询日志按维度粒度同步写入本地完成 dt={}, rows={}", dt, normalized.size());
    }

    private void mergeDailyDimensionAggInBatches(List<QueryLogDailyDimensionAgg> rows) {
        if (rows == null || rows.isEmpty()) return;
        int total = rows.size();
        for (int from = 0; from < total; from += MERGE_BATCH_SIZE) {
            int to = Math.min(from + MERGE_BATCH_SIZE, total);
            queryLogDailyDimensionSyncMapper.mergeFull(rows.subList(from, to));
        }
    }

    private List<QueryLogDailyDimensionAgg> normalizeDailyDimensionAggRows(List<QueryLogDailyDimensionAgg> rows, String dt) {
        if (rows == null || rows.isEmpty()) return List.of();
        List<QueryLogDailyDimensionAgg> normalized = new ArrayList<>(rows.size());
        for (QueryLogDailyDimensionAgg r : rows) {
            if (r == null) continue;
            if (r.getDt() == null || r.getDt().trim().isEmpty()) r.setDt(dt);
            r.setUsageCount(zeroIfNull(r.getUsageCount()));
            r.setWithin1s(zeroIfNull(r.getWithin1s()));
            r.setWithin2s(zeroIfNull(r.getWithin2s()));
            r.setWithin3s(zeroIfNull(r.getWithin3s()));
            r.setWithin5s(zeroIfNull(r.getWithin5s()));
            r.setWithin10s(zeroIfNull(r.getWithin10s()));
            r.setOver10s(zeroIfNull(r.getOver10s()));
            normalized.add(r);
        }
        return normalized;
    }

    /**
     * Per-analysis-view rows use the same sequence.
     */
    private void syncDailyAnalysisViewAgg(String dt, String start, String endExclusive) {
        List<QueryLogDailyAnalysisViewAgg> rows = queryLogService.selectDailyAnalysisViewAgg(start, endExclusive);
        if (rows == null) rows = List.of();

        List<QueryLogDailyAnalysisViewAgg> normalized = normalizeDailyAnalysisViewAggRows(rows, dt);
        queryLogDailyAnalysisViewSyncMapper.deleteByDt(dt);
        mergeDailyAnalysisViewAggInBatches(normalized);

        logger.info("查询日志按视图粒度同步写入本地完成 dt={}, rows={}", dt, normalized.size());
    }

    private void mergeDailyAnalysisViewAggInBatches(List<QueryLogDailyAnalysisViewAgg> rows) {
        if (rows == null || rows.isEmpty()) return;
        int total = rows.size();
        for (int from = 0; from < total; from += MERGE_BATCH_SIZE) {
            int to = Math.min(from + MERGE_BATCH_SIZE, total);
            queryLogDailyAnalysisViewSyncMapper.mergeFull(rows.subList(from, to));
        }
    }

    private List<QueryLogDailyAnalysisViewAgg> normalizeDailyAnalysisViewAggRows(List<QueryLogDailyAnalysisViewAgg> rows, String dt) {
        if (rows == null || rows.isEmpty()) return List.of();
        List<QueryLogDailyAnalysisViewAgg> normalized = new ArrayList<>(rows.size());
        for (QueryLogDailyAnalysisViewAgg r : rows) {
            if (r == null) continue;
            if (r.getDt() == null || r.getDt().trim().isEmpty()) r.setDt(dt);
            r.setUsageCount(zeroIfNull(r.getUsageCount()));
            r.setWithin1s(zeroIfNull(r.getWithin1s()));
            r.setWithin2s(zeroIfNull(r.getWithin2s()));
            r.setWithin3s(zeroIfNull(r.getWithin3s()));
            r.setWithin5s(zeroIfNull(r.getWithin5s()));
            r.setWithin10s(zeroIfNull(r.getWithin10s()));
            r.setOver10s(zeroIfNull(r.getOver10s()));
            normalized.add(r);
        }
        return normalized;
    }

    /**
     * Per-Acc rows use the same sequence.
     */
    private void syncDailyAccAgg(String dt, String start, String endExclusive) {
        List<QueryLogDailyAccAgg> rows = queryLogService.selectDailyAccAgg(start, endExclusive);
        if (rows == null) rows = List.of();

        List<QueryLogDailyAccAgg> normalized = normalizeDailyAccAggRows(rows, dt);
        queryLogDailyAccSyncMapper.deleteByDt(dt);
        mergeDailyAccAggInBatches(normalized);

        logger.info("查询日志按加速表粒度同步写入本地完成 dt={}, rows={}", dt, normalized.size());
    }

    private void mergeDailyAccAggInBatches(List<QueryLogDailyAccAgg> rows) {
        if (rows == null || rows.isEmpty()) return;
        int total = rows.size();
        for (int from = 0; from < total; from += MERGE_BATCH_SIZE) {
            int to = Math.min(from + MERGE_BATCH_SIZE, total);
            queryLogDailyAccSyncMapper.mergeFull(rows.subList(from, to));
        }
    }

    private List<QueryLogDailyAccAgg> normalizeDailyAccAggRows(List<QueryLogDailyAccAgg> rows, String dt) {
        if (rows == null || rows.isEmpty()) return List.of();
        List<QueryLogDailyAccAgg> normalized = new ArrayList<>(rows.size());
        for (QueryLogDailyAccAgg r : rows) {
            if (r == null) continue;
            if (r.getDt() == null || r.getDt().trim().isEmpty()) r.setDt(dt);
            r.setUsageCount(zeroIfNull(r.getUsageCount()));
            r.setWithin1s(zeroIfNull(r.getWithin1s()));
            r.setWithin2s(zeroIfNull(r.getWithin2s()));
            r.setWithin3s(zeroIfNull(r.getWithin3s()));
            r.setWithin5s(zeroIfNull(r.getWithin5s()));
            r.setWithin10s(zeroIfNull(r.getWithin10s()));
            r.setOver10s(zeroIfNull(r.getOver10s()));
            normalized.add(r);
        }
        return normalized;
    }

    /**
     * Unlike the other five tables, a null or empty source returns before the delete, so
     * co-occurrence rows already stored for dt are kept.
     */
    private void syncDailyMetricDimCo(String dt, String start, String endExclusive) {
        List<QueryLogDailyMetricDimCo> rows = queryLogService.selectDailyMetricDimCo(start, endExclusive);
        if (rows == null || rows.isEmpty()) {
            logger.info("指标-维度共现数据为空 dt={}", dt);
            return;
        }

        List<QueryLogDailyMetricDimCo> normalized = normalizeMetricDimCoRows(rows, dt);
        queryLogMetricDimCoSyncMapper.deleteByDt(dt);
        mergeMetricDimCoInBatches(normalized);

        logger.info("指标-维度共现同步写入本地完成 dt={}, rows={}", dt, normalized.size());
    }

    private void mergeMetricDimCoInBatches(List<QueryLogDailyMetricDimCo> rows) {
        if (rows == null || rows.isEmpty()) return;
        int total = rows.size();
        for (int from = 0; from < total; from += MERGE_BATCH_SIZE) {
            int to = Math.min(from + MERGE_BATCH_SIZE, total);
            queryLogMetricDimCoSyncMapper.mergeFull(rows.subList(from, to));
        }
    }

    /**
     * coQueryCount is the only counter these rows carry, so it is the only one set to 0 when null.
     */
    private List<QueryLogDailyMetricDimCo> normalizeMetricDimCoRows(List<QueryLogDailyMetricDimCo> rows, String dt) {
        if (rows == null || rows.isEmpty()) return List.of();
        List<QueryLogDailyMetricDimCo> normalized = new ArrayList<>(rows.size());
        for (QueryLogDailyMetricDimCo r : rows) {
            if (r == null) continue;
            if (r.getDt() == null || r.getDt().trim().isEmpty()) r.setDt(dt);
            r.setCoQueryCount(zeroIfNull(r.getCoQueryCount()));
            normalized.add(r);
        }
        return normalized;
    }

    /**
     * Ensures every merged row carries numeric counters instead of null.
     */
    private Long zeroIfNull(Long v) {
        return v == null ? 0L : v;
    }

    /**
     * Host, database, username and password must be non-blank after trimming, and port must be
     * positive. Only these fields are checked; no connection is attempted.
     */
    private boolean isConfigValid(DatabaseConfig cfg) {
        return cfg != null
                && cfg.getHost() != null && !cfg.getHost().trim().isEmpty()
                && cfg.getPort() != null && cfg.getPort() > 0
                && cfg.getDatabase() != null && !cfg.getDatabase().trim().isEmpty()
                && cfg.getUsername() != null && !cfg.getUsername().trim().isEmpty()
                && cfg.getPassword() != null && !cfg.getPassword().trim().isEmpty();
    }

    /**
     * Refuses while either flag is set and logs a warning on each refusal. On success it sets the
     * full-sync flag, which callers must clear through releaseFullSyncLock in a finally.
     */
    private boolean checkAndLockFullSync() {
        synchronized (syncLock) {
            if (isIncrementalSyncRunning) {
                logger.warn("查询日志增量同步正在运行，跳过本次全量同步");
                return false;
            }
            if (isFullSyncRunning) {
                logger.warn("查询日志全量同步已在运行，跳过本次任务");
                return false;
            }
            isFullSyncRunning = true;
            return true;
        }
    }

    /**
     * Called from finally blocks, so the flag is cleared even when the sync throws.
     */
    private void releaseFullSyncLock() {
        synchronized (syncLock) {
            isFullSyncRunning = false;
            syncLock.notifyAll();
        }
    }

    /**
     * A full sync blocks this silently, since it is tried every minute. Example: a run started at
     * T and a trigger at T+6min gives an age of 6 minutes, at least 5, so a warning is logged if
     * the last one was 60 seconds or more ago. The run is skipped either way until the flag is
     * released.
     */
    private boolean checkAndLockIncrementalSync() {
        synchronized (syncLock) {
            if (isFullSyncRunning) return false;
            if (isIncrementalSyncRunning) {
                long now = System.currentTimeMillis();
                long since = incrementalSyncRunningSinceMs;
                if (since > 0 && (now - since) >= INCREMENTAL_STUCK_WARN_MS) {
                    if ((now - lastIncrementalSkipWarnMs) >= SKIP_WARN_COOLDOWN_MS) {
                        lastIncrementalSkipWarnMs = now;
                        logger.warn("查询日志分钟级增量同步疑似卡住：已运行 {}s（sinceMs={}）。后续调度将持续跳过；通常原因是外部查询日志库连接/查询无超时导致阻塞。",
                                (now - since) / 1000, since);
                    }
                }
                return false;
            }
            isIncrementalSyncRunning = true;
            incrementalSyncRunningSinceMs = System.currentTimeMillis();
            return true;
        }
    }

    /**
     * Resetting the start time to 0 returns the stuck check to its idle state.
     */
    private void releaseIncrementalSyncLock() {
        synchronized (syncLock) {
            isIncrementalSyncRunning = false;
            incrementalSyncRunningSinceMs = 0L;
            syncLock.notifyAll();
        }
    }

    /**
     * Runs only after a successful daily sync. Each retention setting that is null or not positive
     * disables its part. With 7, the cutoff is six days before today, and the log reports rows
     * with dt below it as removed. The cast to long happens before subtracting 1, and a value of 1
     * puts the cutoff at today. The six daily tables share one cutoff, the minutely table has its
     * own, and any exception, including a null GlobalConfig, only logs a warning.
     */
    private void cleanupQueryLogDataByRetentionDays() {
        try {
            LocalDate today = LocalDate.now();
            GlobalConfig global = configService.getGlobalConfig();

            Integer dailyRetentionDays = global.getQueryLogDailyRetentionDays();
            if (dailyRetentionDays != null && dailyRetentionDays > 0) {
                LocalDate cutoffDate = today.minusDays((long) dailyRetentionDays - 1);
                String cutoffDt = cutoffDate.format(DATE_FORMATTER);
                int deletedDaily = queryLogSyncMapper.deleteDailyBeforeDt(cutoffDt);
                int deletedMetric = queryLogDailyMetricSyncMapper.deleteBeforeDt(cutoffDt);
                int deletedDim = queryLogDailyDimensionSyncMapper.deleteBeforeDt(cutoffDt);
                int deletedView = queryLogDailyAnalysisViewSyncMapper.deleteBeforeDt(cutoffDt);
                int deletedAcc = queryLogDailyAccSyncMapper.deleteBeforeDt(cutoffDt);
                int deletedMetricDimCo = queryLogMetricDimCoSyncMapper.deleteBeforeDt(cutoffDt);
                logger.info("查询日志(日级)保留天数={}，清理截止 dt<{}: daily={}, metric={}, dimension={}, view={}, acc={}, metricDimCo={}",
                        dailyRetentionDays, cutoffDt, deletedDaily, deletedMetric, deletedDim, deletedView, deletedAcc, deletedMetricDimCo);
            }

            Integer minutelyRetentionDays = global.getQueryLogMinutelyRetentionDays();
            if (minutelyRetentionDays != null && minutelyRetentionDays > 0) {
                LocalDate cutoffDate = today.minusDays((long) minutelyRetentionDays - 1);
                String cutoffDt = cutoffDate.format(DATE_FORMATTER);
                int deletedMinutely = queryLogMinutelySyncMapper.deleteMinutelyBeforeDt(cutoffDt);
                logger.info("查询日志(分钟级)保留天数={}，清理截止 dt<{}: minutely={}", minutelyRetentionDays, cutoffDt, deletedMinutely);
            }
        } catch (Exception e) {
            logger.warn("查询日志历史数据清理失败", e);
        }
    }
}
