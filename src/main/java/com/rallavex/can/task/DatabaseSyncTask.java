/*
 * Keeps local copies of task-instance rows and related semantic and CIP tables in step with
 * sources reached through SemanticService and CipService, then rebuilds duration, hourly and daily
 * statistics from them. A scheduled full sync runs daily, and also at startup when the stored
 * last-full-sync time is not from today. It archives the rows already in task_instance, merges
 * freshly fetched rows tagged with today's date, refreshes the semantic, CIP and owner tables, and
 * recomputes today's statistics. A per-minute incremental sync merges rows changed since its
 * watermark and recomputes only when rows arrived. Two running flags guarded by syncLock keep the
 * task-instance runs apart, and incremental runs are skipped until a full sync has stamped today's
 * date. Watermarks are "yyyyMMdd HH:mm:ss" parameters in ConfigService, read back with a safety
 * offset subtracted so consecutive windows overlap.
 */
package com.rallavex.can.task;

import com.rallavex.can.dto.TaskInstanceDTO;
import com.rallavex.can.dto.TaskInstanceParams;
import com.rallavex.can.mapper.DatabaseSyncMapper;
import com.rallavex.can.service.AlertMetricSnapshotService;
import com.rallavex.can.service.CipService;
import com.rallavex.can.service.ConfigService;
import com.rallavex.can.service.SemanticService;
import com.rallavex.can.util.CompressUtils;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 数据库同步任务
 * 定时从语义库同步数据到本地数据库
 */
@Component
@DependsOn("configFileImporter")
public class DatabaseSyncTask {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseSyncTask.class);

    /**
     * Passed to performFullSync and written into log messages; no shown code picks a table by this
     * value.
     */
    private static final String TASK_INSTANCE_TABLE = "task_instance";
    /**
     * Batch size for task_instance merges: 2500 rows become three mapper calls of 1000, 1000 and
     * 500.
     */
    private static final int TASK_INSTANCE_MERGE_BATCH_SIZE = 1000;
    /**
     * Keys under which ConfigService stores timestamps in DATETIME_FORMAT. The date prefix of
     * lastFullSyncTime also decides whether init starts a full sync and whether incremental runs
     * are allowed.
     */
    public static final String PARAM_LAST_FULL_SYNC_TIME = "lastFullSyncTime";
    public static final String PARAM_LAST_INCREMENTAL_SYNC_TIME = "lastIncrementalSyncTime";
    /**
     * Stamped after each full fetch of semantic_accelerate_mt, but that fetch passes a null start
     * time rather than reading this value.
     */
    public static final String PARAM_LAST_SEMANTIC_ACCELERATE_MT_SYNC_TIME = "lastSemanticAccelerateMtSyncTime";
    public static final String PARAM_LAST_SEMANTIC_METRIC_SYNC_TIME = "lastSemanticMetricSyncTime";
    public static final String PARAM_LAST_SEMANTIC_DIMENSION_SYNC_TIME = "lastSemanticDimensionSyncTime";
    public static final String PARAM_LAST_CIP_USER_SYNC_TIME = "lastCipUserSyncTime";
    /** 任务负责人映射最后同步时间（每日 10:00、22:00 定时） */
    public static final String PARAM_LAST_TASK_OWNER_SYNC_TIME = "lastTaskOwnerSyncTime";

    /**
     * Batch size for the semantic, CIP user, cloud account and task owner merges: 1200 rows go out
     * as slices of 500, 500 and 200.
     */
    private static final int MERGE_BATCH_SIZE = 500;

    /**
     * Both patterns begin with the same eight-digit date, so a stored datetime starts with the
     * DATE_FORMAT text of its own day; the startsWith(today) checks rely on this.
     */
    private static final String DATE_FORMAT = "yyyyMMdd";
    private static final String DATETIME_FORMAT = "yyyyMMdd HH:mm:ss";
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern(DATE_FORMAT);
    private static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern(DATETIME_FORMAT);

    /**
     * Monitor guarding both running flags; threads waiting in checkAndLockFullSync are woken by
     * the notifyAll calls in the release methods.
     */
    private final Object syncLock = new Object();
    /**
     * Set for scheduled, startup and manual full syncs; manualStatsSync takes the incremental flag
     * instead.
     */
    private volatile boolean isFullSyncRunning = false;
    private volatile boolean isIncrementalSyncRunning = false;

    @Autowired
    private ConfigService configService;

    @Autowired
    private DatabaseSyncMapper databaseSyncMapper;

    @Autowired
    private SemanticService semanticService;

    @Autowired
    private CipService cipService;

    /**
     * Optional bean; when absent, refreshTaskAlertMetricSnapshots returns without doing anything.
     */
    @Autowired(required = false)
    private AlertMetricSnapshotService alertMetricSnapshotService;

    /**
     * 应用就绪事件触发（当天未同步则触发全量同步）
     * 如果今天已经同步过，则只执行 cip_user 与任务负责人同步
     */
    @EventListener(ApplicationReadyEvent.class)
    @Order(20)
    public void init() {
        logger.info("系统启动，检查是否需要执行全量同步...");
        try {
            // Today's date as yyyyMMdd, compared as a prefix of the stored "yyyyMMdd HH:mm:ss"
            // value to tell whether today's full sync already finished.
            String today = LocalDate.now().format(DATE_FORMATTER);
            String lastFullSyncTime = configService.getParameterValue(PARAM_LAST_FULL_SYNC_TIME);
            
            if (lastFullSyncTime != null && !lastFullSyncTime.trim().isEmpty()) {
                // A value stored on an earlier day fails this prefix test and falls through to the
                // full-sync thread below, as a blank or missing value does.
                if (lastFullSyncTime.startsWith(today)) {
                    // 今天已经同步过，只执行 cip_user 与任务负责人映射同步
                    logger.info("今天已执行过全量同步，跳过启动时的全量同步。上次全量同步时间: {}", lastFullSyncTime);
                    
                    // 异步执行任务负责人同步
                    new Thread(() -> {
                        try {
                            // The five-second pause runs on the new thread, so the
                            // ApplicationReady listener returns at once; an interrupt restores the
                            // thread's interrupt flag and skips both syncs.
                            Thread.sleep(5000); // 等待5秒
                            logger.info("补充执行 cip_user 与任务负责人映射同步...");
                            // cip_user is refreshed before the owner mapping, the same order
                            // executeFullSync uses.
                            syncCipUserTable();
                            syncTaskOwnerMapping();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            logger.error("启动时任务负责人映射同步被中断", e);
                        } catch (Exception e) {
                            logger.error("启动时任务负责人映射同步失败", e);
                        }
                    }, "Startup-TaskOwner-Sync-Thread").start();
                    // Returning here means no full-sync thread is started for this boot.
                    return;
                }
            }
            
            // 今天还没同步过，执行全量同步
            // 使用独立线程异步执行，延迟5秒执行
            logger.info("今天尚未执行过全量同步，将在系统启动5秒后自动执行全量同步...");
            // Goes through fullSyncTask, so a scheduled full sync already holding the flag makes
            // this run return without syncing.
            new Thread(() -> {
                try {
                    Thread.sleep(5000); // 等待5秒
                    logger.info("开始执行启动时的全量同步...");
                    fullSyncTask();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.error("启动时全量同步被中断", e);
                } catch (Exception e) {
                    logger.error("启动时全量同步执行失败", e);
                }
            }, "Startup-FullSync-Thread").start();
        } catch (Exception e) {
            // Reached when reading the parameter or starting a thread fails; in that case no sync
            // runs at startup.
            logger.error("启动时检查全量同步状态失败", e);
        }
    }

    /**
     * 定时任务 - 每天 00:15 全量同步
     */
    @Scheduled(cron = "0 15 0 * * ?")
    public void fullSyncTask() {
        // False when another full sync holds the flag or the wait for an incremental run was
        // interrupted; nothing is then held, so there is nothing to release.
        if (!checkAndLockFullSync()) {
            return;
        }
        
        try {
            executeFullSync();
        } finally {
            // The finally clears the flag and wakes any waiting thread even if executeFullSync
            // throws past its own catch.
            releaseFullSyncLock();
        }
    }

    /**
     * 定时任务 - 每分钟第 2 秒增量同步
     */
    @Scheduled(cron = "2 * * * * ?")
    public void incrementalSyncTask() {
        // 检查增量同步是否被禁用
        if (!configService.isIncrementalSyncEnabled()) {
            // Checked before taking the lock, so a disabled sync never touches the running flags.
            logger.debug("增量同步已在配置中禁用，跳过本次任务");
            return;
        }
        
        // False when a full sync is running, today's full sync has not finished, or another
        // incremental run holds the flag.
        if (!checkAndLockIncrementalSync()) {
            return;
        }
        
        try {
            executeIncrementalSync();
        } finally {
            releaseIncrementalSyncLock();
        }
    }

    /**
     * 检查并锁定全量同步（与增量同步互斥）
     */
    private boolean checkAndLockFullSync() {
        // A full sync waits for a running incremental sync instead of skipping. wait(1000)
        // releases syncLock so releaseIncrementalSyncLock can get in, and the loop re-checks the
        // flag at least once a second.
        synchronized (syncLock) {
            // 等待增量同步完成
            if (isIncrementalSyncRunning) {
                logger.warn("增量同步正在运行，等待完成后执行全量同步...");
                while (isIncrementalSyncRunning) {
                    try {
                        syncLock.wait(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        logger.error("等待增量同步完成时被中断", e);
                        // The interrupt flag is restored and the full-sync flag was never set, so
                        // the caller skips without releasing anything.
                        return false;
                    }
                }
            }
            
            // Checked after the wait, because another full sync may have taken the flag while this
            // thread waited.
            if (isFullSyncRunning) {
                logger.warn("全量同步已在运行，跳过本次任务");
                return false;
            }
            
            isFullSyncRunning = true;
            return true;
        }
    }

    /**
     * 执行全量同步
     */
    private void executeFullSync() {
        logger.info("开始执行全量同步任务...");
        String syncTime = null;
        long startTime = System.currentTimeMillis();
        
        try {
            // Without a valid semantic configuration, lastFullSyncTime keeps its old value, so
            // incremental runs keep skipping for the rest of the day.
            if (!semanticService.hasValidConfig()) {
                logger.warn("数据库配置不完整，跳过本次全量同步任务");
                return;
            }
            
            // Computed once so that archiving, the merge and every statistic in this run use the
            // same dt.
            String today = LocalDate.now().format(DATE_FORMATTER);
            
            // 1. 先转存前一天的数据（在覆盖 task_instance 之前）
            archivePreviousDayData(today);
            
            // 2. 执行 task_instance、semantic 各表、CIP、任务负责人同步，再计算当天统计
            performFullSync(TASK_INSTANCE_TABLE, today);
            // Each of these steps catches and logs its own failures, so one failing table does not
            // stop the steps after it.
            syncSemanticMetaTables();
            syncCipUserTable();
            syncTaskOwnerMapping();

            // Statistics are rebuilt only after today's rows are merged; each calculation logs and
            // swallows its own failure.
            calculateTaskDuration(today);
            calculateHourlyStats(today);
            calculateDailyStats(today);
            refreshTaskAlertMetricSnapshots();
            
            // 3. 更新最后同步时间
            syncTime = LocalDateTime.now().format(DATETIME_FORMATTER);
            // Saved only if every step above returned normally. performFullSync has no catch of
            // its own, so an exception there skips this line and leaves incremental sync blocked
            // until a later full sync succeeds.
            configService.saveParameter(PARAM_LAST_FULL_SYNC_TIME, syncTime);
            
            logger.info("全量同步任务执行完成，同步时间: {}, 耗时: {}s", syncTime, (System.currentTimeMillis() - startTime) / 1000);
        } catch (Throwable e) {
            logger.error("全量同步任务执行失败", e);
        }
    }

    /**
     * 全量同步后同步语义库四张表（semantic_accelerate_mt / accelerate_result_plan / metric / dimension）。
     * accelerate_mt 与 accelerate_result_plan 均为全表迁移。
     * 单表失败打 log 不中断，下次全量再重试。
     */
    private void syncSemanticMetaTables() {
        // Two minutes are subtracted from the stored watermark so consecutive metric and dimension
        // windows overlap.
        int safetyOffsetMinutes = 2;
        // Captured before any fetch. The next window therefore starts two minutes before this run
        // began, rather than at the moment it ended.
        String nowStr = LocalDateTime.now().format(DATETIME_FORMATTER);

        // Fetched with a null start time each time; semantic_accelerate_mt does not use its
        // watermark as a start time.
        syncSemanticAccelerateMtFull(nowStr);

        syncSemanticAccelerateResultPlanFull(nowStr);

        // Metric and dimension tables are fetched from their own watermarks, so each can advance
        // independently.
        syncOneSemanticMetaTable("semantic_metric", PARAM_LAST_SEMANTIC_METRIC_SYNC_TIME, safetyOffsetMinutes, nowStr);
        syncOneSemanticMetaTable("semantic_dimension", PARAM_LAST_SEMANTIC_DIMENSION_SYNC_TIME, safetyOffsetMinutes, nowStr);
    }

    /**
     * accelerate_mt 全表迁移：全表拉取并合并到本地表。
     */
    private void syncSemanticAccelerateMtFull(String nowStr) {
        // The watermark is saved only after all batches merge; an exception leaves it unchanged
        // and is logged as a warning.
        try {
            List<SemanticService.SourceSemanticAccelerateMtRow> rows =
                    semanticService.fetchSemanticAccelerateMtRows(null);
            int totalSynced = mergeSemanticAccelerateMtInBatches(rows);
            configService.saveParameter(PARAM_LAST_SEMANTIC_ACCELERATE_MT_SYNC_TIME, nowStr);
            logger.info("语义表全量同步完成 table=semantic_accelerate_mt, synced={}", totalSynced);
        } catch (Exception e) {
            logger.warn("语义表全量同步失败 table=semantic_accelerate_mt", e);
        }
    }

    /**
     * accelerate_result_plan 全表迁移：全表拉取并合并到本地表。
     */
    private void syncSemanticAccelerateResultPlanFull(String nowStr) {
        // No watermark is read or written for this table.
        try {
            List<SemanticService.SourceSemanticAccelerateResultPlanRow> rows =
                    semanticService.fetchSemanticAccelerateResultPlanRows(null);
            int totalSynced = mergeSemanticAccelerateResultPlanInBatches(rows);
            logger.info("语义表全量同步完成 table=semantic_accelerate_result_plan, synced={}", totalSynced);
        } catch (Exception e) {
            logger.warn("语义表全量同步失败 table=semantic_accelerate_result_plan", e);
        }
    }

    /**
     * Dispatches on the table name. Without a stored watermark, startTime stays null; otherwise it
     * is the watermark minus the offset, so a stored 12:00:00 gives 11:58:00 with a two-minute
     * offset.
     */
    private void syncOneSemanticMetaTable(String tableName, String watermarkParamName, int safetyOffsetMinutes, String nowStr) {
        try {
            String last = configService.getParameterValue(watermarkParamName);
            String startTime = null;
            if (last != null && !last.trim().isEmpty()) {
                startTime = calculateStartTime(last, safetyOffsetMinutes, "19801203 00:00:00");
            }
            int totalSynced = 0;
            if ("semantic_accelerate_mt".equals(tableName)) {
                List<SemanticService.SourceSemanticAccelerateMtRow> rows = semanticService.fetchSemanticAccelerateMtRows(startTime);
                totalSynced = mergeSemanticAccelerateMtInBatches(rows);
            } else if ("semantic_metric".equals(tableName)) {
                List<SemanticService.SourceSemanticMetricRow> rows = semanticService.fetchSemanticMetricRows(startTime);
                totalSynced = mergeSemanticMetricInBatches(rows);
            } else if ("semantic_dimension".equals(tableName)) {
                List<SemanticService.SourceSemanticDimensionRow> rows = semanticService.fetchSemanticDimensionRows(startTime);
                totalSynced = mergeSemanticDimensionInBatches(rows);
            } else {
                // An unrecognised table name returns without fetching and without touching its
                // watermark.
                return;
            }
            // Saved only after every batch merged, so a failed fetch or merge leaves the old
            // watermark and the same window is fetched again next time.
            configService.saveParameter(watermarkParamName, nowStr);
            logger.info("语义表同步完成 table={}, startTime={}, synced={}", tableName, startTime, totalSynced);
        } catch (Exception e) {
            logger.warn("语义表同步失败 table={}, watermarkParam={}", tableName, watermarkParamName, e);
        }
    }

    /**
     * Sends subList views of up to 500 rows; 1200 rows go as [0,500), [500,1000) and [1000,1200).
     * Null or empty input makes no mapper call and returns 0. The return value is the input size,
     * not a count reported by the mapper. A failing batch throws after earlier batches have
     * already merged.
     */
    private int mergeSemanticAccelerateMtInBatches(List<SemanticService.SourceSemanticAccelerateMtRow> rows) {
        if (rows == null || rows.isEmpty()) {
            return 0;
        }
        int total = rows.size();
        for (int from = 0; from < total; from += MERGE_BATCH_SIZE) {
            int to = Math.min(from + MERGE_BATCH_SIZE, total);
            databaseSyncMapper.mergeSemanticAccelerateMts(rows.subList(from, to));
        }
        return total;
    }

    /**
     * Same slicing and return rules as the accelerate_mt merge, applied to result-plan rows.
     */
    private int mergeSemanticAccelerateResultPlanInBatches(List<SemanticService.SourceSemanticAccelerateResultPlanRow> rows) {
        if (rows == null || rows.isEmpty()) {
            return 0;
        }
        int total = rows.size();
        for (int from = 0; from < total; from += MERGE_BATCH_SIZE) {
            int to = Math.min(from + MERGE_BATCH_SIZE, total);
            databaseSyncMapper.mergeSemanticAccelerateResultPlans(rows.subList(from, to));
        }
        return total;
    }

    /**
     * Same slicing and return rules, applied to metric rows.
     */
    private int mergeSemanticMetricInBatches(List<SemanticService.SourceSemanticMetricRow> rows) {
        if (rows == null || rows.isEmpty()) {
            return 0;
        }
        int total = rows.size();
        for (int from = 0; from < total; from += MERGE_BATCH_SIZE) {
            int to = Math.min(from + MERGE_BATCH_SIZE, total);
            databaseSyncMapper.mergeSemanticMetrics(rows.subList(from, to));
        }
        return total;
    }

    /**
     * Same slicing and return rules, applied to dimension rows.
     */
    private int mergeSemanticDimensionInBatches(List<SemanticService.SourceSemanticDimensionRow> rows) {
        if (rows == null || rows.isEmpty()) {
            return 0;
        }
        int total = rows.size();
        for (int from = 0; from < total; from += MERGE_BATCH_SIZE) {
            int to = Math.min(from + MERGE_BATCH_SIZE, total);
            databaseSyncMapper.mergeSemanticDimensions(rows.subList(from, to));
        }
        return total;
    }

    /**
     * 同步 CIP 用户表到本地 cip_user，供任务负责人姓名解析使用。
     */
    private void syncCipUserTable() {
        // Returns quietly when CIP is not configured, leaving the user watermark untouched.
        if (!cipService.hasValidConfig()) {
            logger.debug("CIP 数据库配置不可用，跳过 cip_user 同步");
            return;
        }
        int safetyOffsetMinutes = 2;
        // Taken before the fetch and saved as the new watermark once the merge succeeds.
        String nowStr = LocalDateTime.now().format(DATETIME_FORMATTER);
        try {
            String last = configService.getParameterValue(PARAM_LAST_CIP_USER_SYNC_TIME);
            String startTime = null;
            if (last != null && !last.trim().isEmpty()) {
                // With a stored 12:00:00, the fetch starts at 11:58:00; without a stored value,
                // startTime stays null.
                startTime = calculateStartTime(last, safetyOffsetMinutes, "19801203 00:00:00");
            }
            List<CipService.SourceCipUserRow> rows = cipService.fetchCipUsers(startTime);
            int totalSynced = mergeCipUsersInBatches(rows);
            configService.saveParameter(PARAM_LAST_CIP_USER_SYNC_TIME, nowStr);
            logger.info("CIP 用户表同步完成, startTime={}, synced={}", startTime, totalSynced);
        } catch (Exception e) {
            logger.warn("CIP 用户表同步失败", e);
        }
    }

    /**
     * Merges CIP users in slices of MERGE_BATCH_SIZE and returns the input size; null or empty
     * input returns 0.
     */
    private int mergeCipUsersInBatches(List<CipService.SourceCipUserRow> rows) {
        if (rows == null || rows.isEmpty()) {
            return 0;
        }
        int total = rows.size();
        for (int from = 0; from < total; from += MERGE_BATCH_SIZE) {
            int to = Math.min(from + MERGE_BATCH_SIZE, total);
            databaseSyncMapper.mergeCipUsers(rows.subList(from, to));
        }
        return total;
    }

    /**
     * 组装任务负责人映射（定时任务）
     * 1. 从 CIP 拉 cip_cloud_account 表，全量替换到本地表
     * 2. 从语义库查询任务负责人和任务对应关系，全量替换到任务负责人表
     * 3. 解析任务负责人姓名
     */
    @Scheduled(cron = "0 0 10,22 * * ?")
    public void syncTaskOwnerMapping() {
        // Both sources are needed, because the cloud accounts come from CIP and the owner rows
        // from the semantic source. This method is also called from full syncs and the startup
        // thread, and it does not take the syncLock flags.
        if (!semanticService.hasValidConfig() || !cipService.hasValidConfig()) {
            logger.debug("语义库或 CIP 库配置不可用，跳过任务负责人映射同步");
            return;
        }
        long startTime = System.currentTimeMillis();
        try {
            // 步骤1：从 CIP 拉 cip_cloud_account 表，全量替换到本地表
            List<CipService.SourceCipCloudAccountRow> cloudAccounts = cipService.fetchCipCloudAccounts();
            // The local cloud account table is truncated only after the fetch returned, so a
            // failed fetch leaves the previous rows in place. A merge that fails after the
            // truncate leaves only the batches written before it.
            databaseSyncMapper.truncateCipCloudAccount();
            int cloudSynced = mergeCipCloudAccountsInBatches(cloudAccounts);

            // 步骤2：从语义库查询任务负责人和任务对应关系
            List<SemanticService.SourceTaskOwnerAccountRow> owners = semanticService.fetchTaskOwnerAccounts();
            // By this point the cloud accounts are already replaced, even if the owner fetch just
            // before this line threw.
            databaseSyncMapper.truncateTaskOwner();
            int ownerSynced = insertTaskOwnerAccountsInBatches(owners);
            // 解析负责人姓名
            databaseSyncMapper.resolveTaskOwnerNames();

            // Saved only when both replacements and the name resolution completed without an
            // exception.
            configService.saveParameter(PARAM_LAST_TASK_OWNER_SYNC_TIME, LocalDateTime.now().format(DATETIME_FORMATTER));
            logger.info("任务负责人映射同步完成 cloudAccounts={}, tasks={}, 耗时: {}ms",
                    cloudSynced, ownerSynced, System.currentTimeMillis() - startTime);
        } catch (Exception e) {
            logger.warn("任务负责人映射同步失败", e);
        }
    }

    /**
     * Merges cloud accounts in slices of MERGE_BATCH_SIZE and returns the input size; null or
     * empty input returns 0.
     */
    private int mergeCipCloudAccountsInBatches(List<CipService.SourceCipCloudAccountRow> rows) {
        if (rows == null || rows.isEmpty()) {
            return 0;
        }
        int total = rows.size();
        for (int from = 0; from < total; from += MERGE_BATCH_SIZE) {
            int to = Math.min(from + MERGE_BATCH_SIZE, total);
            databaseSyncMapper.mergeCipCloudAccounts(rows.subList(from, to));
        }
        return total;
    }

    /**
     * Uses insert rather than merge, and relies on the truncate just before it; returns the input
     * size, or 0 for null or empty input.
     */
    private int insertTaskOwnerAccountsInBatches(List<SemanticService.SourceTaskOwnerAccountRow> rows) {
        if (rows == null || rows.isEmpty()) {
            return 0;
        }
        int total = rows.size();
        for (int from = 0; from < total; from += MERGE_BATCH_SIZE) {
            int to = Math.min(from + MERGE_BATCH_SIZE, total);
            databaseSyncMapper.insertTaskOwnerAccounts(rows.subList(from, to));
        }
        return total;
    }

    /**
     * 释放全量同步锁
     */
    private void releaseFullSyncLock() {
        // notifyAll wakes any thread waiting on syncLock.
        synchronized (syncLock) {
            isFullSyncRunning = false;
            syncLock.notifyAll();
        }
    }

    /**
     * 检查并锁定增量同步
     */
    private boolean checkAndLockIncrementalSync() {
        // Order of checks: a running full sync first, then today's full-sync stamp, then another
        // incremental run. The config read happens while the lock is held.
        synchronized (syncLock) {
            if (isFullSyncRunning) {
                logger.debug("全量同步正在运行，跳过本次增量同步");
                return false;
            }
            
            // 检查当天是否已执行过全量同步
            String today = LocalDate.now().format(DATE_FORMATTER);
            String lastFullSyncTime = configService.getParameterValue(PARAM_LAST_FULL_SYNC_TIME);
            
            // A stamp from any earlier day fails the prefix test, so after midnight every
            // incremental run skips until the day's full sync saves a new stamp.
            if (lastFullSyncTime == null || lastFullSyncTime.trim().isEmpty() 
                    || !lastFullSyncTime.startsWith(today)) {
                logger.debug("今天尚未完成全量同步，跳过本次增量同步");
                return false;
            }
            
            if (isIncrementalSyncRunning) {
                logger.debug("增量同步已在运行，跳过本次任务");
                return false;
            }
            
            isIncrementalSyncRunning = true;
            return true;
        }
    }

    /**
     * 执行增量同步
     */
    private void executeIncrementalSync() {
        logger.info("--------------------开始执行增量同步任务...---------------------");
        String syncTime = null;
        long startTime = System.currentTimeMillis();
        
        try {
            if (!semanticService.hasValidConfig()) {
                logger.warn("数据库配置不完整，跳过本次增量同步任务");
                return;
            }
            
            String today = LocalDate.now().format(DATE_FORMATTER);
            // Statistics and snapshots are recomputed only when at least one row was merged.
            if (performIncrementalSync(today)) {
                calculateTaskDuration(today);
                calculateHourlyStatsIncremental(today);
                calculateDailyStats(today);
                refreshTaskAlertMetricSnapshots();
            }
            
            // Saved even when no rows came back, so the window moves forward. If
            // performIncrementalSync throws, this line is skipped and the next run reuses the
            // older watermark.
            syncTime = LocalDateTime.now().format(DATETIME_FORMATTER);
            configService.saveParameter(PARAM_LAST_INCREMENTAL_SYNC_TIME, syncTime);
            logger.info("增量同步任务执行完成，同步时间: {}  耗时: {}s", syncTime, (System.currentTimeMillis() - startTime) / 1000);
        } catch (Throwable e) {
            logger.error("增量同步任务执行失败", e);
        }
    }

    /**
     * 释放增量同步锁
     */
    private void releaseIncrementalSyncLock() {
        // Besides clearing the flag, notifyAll wakes a full sync that may be waiting for this run
        // to finish.
        synchronized (syncLock) {
            isIncrementalSyncRunning = false;
            syncLock.notifyAll();
        }
    }

    /**
     * 转存前一天的数据到历史表
     * @param today 当前日期（yyyyMMdd格式）
     */
    private void archivePreviousDayData(String today) {
        try {
            // The rows still in task_instance are copied under the day before the given date.
            LocalDate yesterday = LocalDate.parse(today, DATE_FORMATTER).minusDays(1);
            String yesterdayStr = yesterday.format(DATE_FORMATTER);
            
            // 检查task_instance表是否有数据
            Integer count = databaseSyncMapper.countTaskInstance();
            // A null or zero count skips the copy and yesterday's statistics, but the full sync
            // continues afterwards.
            if (count != null && count > 0) {
                // 如果历史表中已有前一天的数据，先删除再重新添加
                databaseSyncMapper.deleteHistoryByDt(yesterdayStr);
                // Retention cleanup runs before the copy; an exception in it skips the copy and
                // lands in the catch below.
                cleanupByHistoryRetentionDays(today);
                // 转存到历史表
                int archived = databaseSyncMapper.copyTaskInstanceToHistory(yesterdayStr);
                // Yesterday's statistics are rebuilt after the copy, before performFullSync merges
                // today's rows.
                calculateTaskDuration(yesterdayStr);
                calculateHourlyStats(yesterdayStr);
                calculateDailyStats(yesterdayStr);
                
                logger.info("前一天数据转存完成，共转存 {} 条记录", archived);
            } else {
                logger.debug("前一天无数据需要转存");
            }
        } catch (Exception e) {
            // Failures are only logged, so executeFullSync goes on to merge today's rows even when
            // the copy did not happen.
            logger.warn("转存前一天数据失败", e);
        }
    }

    private void cleanupByHistoryRetentionDays(String today) {
        Integer retentionDays = configService.getGlobalConfig().getHistoryRetentionDays();
        // A null, zero or negative retention disables cleanup.
        if (retentionDays == null || retentionDays <= 0) {
            return;
        }

        LocalDate todayDate = LocalDate.parse(today, DATE_FORMATTER);
        // The cutoff is retentionDays minus one days before today. With 7 days, the cutoff is six
        // days back, and removing dates before it (the log reports dt<cutoff) leaves seven dates
        // including today.
        LocalDate cutoffDate = todayDate.minusDays(retentionDays - 1L);
        String cutoffDt = cutoffDate.format(DATE_FORMATTER);

        // Four separate deletions; one that throws stops the rest and propagates to
        // archivePreviousDayData.
        int deletedHistory = databaseSyncMapper.deleteHistoryBeforeDt(cutoffDt);
        int deletedHourly = databaseSyncMapper.deleteHourlyStatsBeforeDt(cutoffDt);
        int deletedDaily = databaseSyncMapper.deleteDailyStatsBeforeDt(cutoffDt);
        int deletedDuration = databaseSyncMapper.deleteTaskDurationBeforeDt(cutoffDt);

        logger.info("历史保留天数={}，清理截止 dt<{}: history={}, hourly={}, daily={}, duration={}",
                retentionDays, cutoffDt, deletedHistory, deletedHourly, deletedDaily, deletedDuration);
    }

    /**
     * 清空当天数据（task_instance表）
     */
    private void clearTodayData() {
        try {
            // Failures are only logged, so manualFullSync goes on with the fetch.
            int deleted = databaseSyncMapper.clearTaskInstance();
            if (deleted > 0) {
                logger.info("清空当天数据完成，共删除 {} 条记录", deleted);
            }
        } catch (Exception e) {
            logger.warn("清空当天数据失败", e);
        }
    }

    /**
     * 执行全量同步
     * @param targetTableName  目标表名（task_instance）
     * @param dt  数据日期（yyyyMMdd）
     */
    private void performFullSync(String targetTableName, String dt) {
        // The fetch starts 10080 minutes (seven days) before the previous full sync. With no
        // stored value it passes null, which manualFullSync arranges by clearing the parameter
        // first.
        String lastFullSyncTime = configService.getParameterValue(PARAM_LAST_FULL_SYNC_TIME);
        String startTime = null;
        if (lastFullSyncTime != null && !lastFullSyncTime.trim().isEmpty()) {
            startTime = calculateStartTime(lastFullSyncTime, 10080, "19801203 00:00:00");
        }

        logger.info("开始执行全量同步，目标表: {}, 日期: {}", targetTableName, dt);

        // No catch here: a failing fetch or merge propagates to executeFullSync or manualFullSync.
        List<SemanticService.SourceTaskInstanceRow> sourceRows = semanticService.fetchFullSyncRows(startTime);

        // Every row gets the caller's dt, whatever time recorded in the row itself.
        List<TaskInstanceDTO.TaskInstanceInfo> batchRows = new ArrayList<>(sourceRows.size());
        for (SemanticService.SourceTaskInstanceRow row : sourceRows) {
            batchRows.add(extractTaskInstanceData(row, dt));
        }
        if (!batchRows.isEmpty()) {
            mergeTaskInstancesInBatches(batchRows);
            logger.info("全量同步完成，共同步 {} 条记录", batchRows.size());
        } else {
            logger.info("全量同步完成，无数据需要同步");
        }
    }

    /**
     * 执行增量同步
     * @param dt 数据日期（yyyyMMdd）
     * @return 是否有同步到的记录
     */
    private boolean performIncrementalSync(String dt) {
        // The window in minutes comes from global config; calculateStartTime replaces null or
        // negative values with 2.
        Integer incrementalSyncWindowMinutes = configService.getGlobalConfig().getIncrementalSyncWindow();
        // Unlike performFullSync, a missing watermark falls back to midnight of dt. With a
        // 5-minute window, a stored 10:30:00 gives 10:25:00, and no stored value gives 23:55:00 on
        // the previous day.
        String startTime = calculateStartTime(configService.getParameterValue(PARAM_LAST_INCREMENTAL_SYNC_TIME), incrementalSyncWindowMinutes, dt);

        logger.debug("开始执行增量同步，目标表: {}, 起始时间: {}", TASK_INSTANCE_TABLE, startTime);
        List<SemanticService.SourceTaskInstanceRow> sourceRows = semanticService.fetchIncrementalRows(startTime);
        List<TaskInstanceDTO.TaskInstanceInfo> batchRows = new ArrayList<>();
        for (SemanticService.SourceTaskInstanceRow row : sourceRows) {
            batchRows.add(extractTaskInstanceData(row, dt));
        }
        if (!batchRows.isEmpty()) {
            mergeTaskInstancesInBatches(batchRows);
            logger.info("增量同步完成，共同步 {} 条记录", batchRows.size());
            return true;
        }
        return false;
    }

    /**
     * Slices of 1000 rows; as with the other merges, a failing batch throws after earlier batches
     * are already written.
     */
    private void mergeTaskInstancesInBatches(List<TaskInstanceDTO.TaskInstanceInfo> rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        final int batchSize = TASK_INSTANCE_MERGE_BATCH_SIZE;
        int total = rows.size();
        for (int from = 0; from < total; from += batchSize) {
            int to = Math.min(from + batchSize, total);
            databaseSyncMapper.mergeTaskInstances(rows.subList(from, to));
        }
    }

    /**
     * 计算起始时间（增量/全量同步通用）
     */
    public static String calculateStartTime(String startTime, Integer offsetMinutes, String defaultStartTime) {
        // A blank start is replaced by midnight of defaultStartTime, parsed with DATE_FORMATTER
        // outside the try, so a malformed default throws DateTimeParseException unwrapped.
        if (startTime == null || startTime.trim().isEmpty()) {
            LocalDate defaultDate = LocalDate.parse(defaultStartTime, DATE_FORMATTER);
            startTime = defaultDate.atStartOfDay().format(DATETIME_FORMATTER);
        }
        // Null or negative offsets become 2 minutes; zero is kept and returns the start unchanged.
        if (offsetMinutes == null || offsetMinutes < 0) {
            offsetMinutes = 2;
        }
        try {
            LocalDateTime dateTime = LocalDateTime.parse(startTime.trim(), DATETIME_FORMATTER);
            // For example, "… 00:01:00" minus 2 minutes gives "… 23:59:00" on the previous day.
            return dateTime.minusMinutes(offsetMinutes).format(DATETIME_FORMATTER);
        } catch (Exception e) {
            // Parse failures of the start time surface as IllegalArgumentException. The semantic
            // and CIP syncs catch it, while the task_instance paths let it reach their outer
            // catch.
            throw new IllegalArgumentException("时间格式错误，应为: " + DATETIME_FORMAT, e);
        }
    }

    /**
     * 从源行数据中提取任务实例数据
     * @param row 源任务实例行
     * @param dt  数据日期（yyyyMMdd）
     * @return 任务实例数据 DTO
     */
    private TaskInstanceDTO.TaskInstanceInfo extractTaskInstanceData(SemanticService.SourceTaskInstanceRow row, String dt) {
        // Params are parsed for both platform types, because engineType and priority come from
        // params either way.
        TaskInstanceParams params = parseTaskInstanceParams(row.getParams());
        Timestamp gmtInit;
        Timestamp gmtReady;
        Timestamp gmtRunning;
        Timestamp gmtSuccess;
        Timestamp gmtFinish;
        // TSE 类型直接使用源行中的时间字段，不从 params 解析
        if ("TSE".equals(row.getPlatformType())) {
            gmtInit = row.getScheduleTime();
            gmtReady = row.getReadyTime();
            gmtRunning = row.getStartTime();
            gmtSuccess = row.getEndTime();
            // For TSE rows, success and finish both take endTime whatever the status is.
            gmtFinish = row.getEndTime();
        } else {
            // 非 TSE 类型：从 params 中解析
            gmtInit = parseTimestampFromStatus(params, "INIT");
            gmtReady = parseTimestampFromStatus(params, "READY");
            gmtRunning = parseTimestampFromStatus(params, "RUNNING");
            gmtSuccess = parseTimestampFromStatus(params, "SUCCESS");
            // Non-TSE rows get a finish time only in terminal statuses; see calculateGmtFinish.
            gmtFinish = calculateGmtFinish(row.getStatus(), gmtSuccess, row.getGmtUpdate());
        }
        // Null when params could not be parsed or held no engineType.
        String engineType = (params != null && params.getConcurrencyConfig() != null) ? params.getConcurrencyConfig().getEngineType() : null;
        String priority = (params != null && params.getPriority() != null) ? String.valueOf(params.getPriority()) : null;

        TaskInstanceDTO.TaskInstanceInfo info = new TaskInstanceDTO.TaskInstanceInfo();
        info.setId(row.getId());
        info.setName(row.getMtName());
        info.setTaskId(String.valueOf(row.getTaskId()));
        info.setTaskType(row.getTaskType());
        info.setPlatformType(row.getPlatformType());
        info.setTseTaskInstanceId(row.getTseTaskInstanceId());
        info.setStatus(row.getStatus());
        info.setEngineType(engineType);
        info.setPriority(priority);
        info.setGmtInit(gmtInit);
        info.setGmtReady(gmtReady);
        info.setGmtRunning(gmtRunning);
        info.setGmtFinish(gmtFinish);
        info.setGmtSuccess(gmtSuccess);
        info.setTenantId(row.getTenantId());
        info.setIsDeleted(row.getIsDeleted());
        info.setGmtCreate(row.getGmtCreate());
        info.setGmtUpdate(row.getGmtUpdate());
        info.setGmtDelete(row.getGmtDelete());
        info.setCreateOperator(row.getCreateOperator());
        info.setUpdateOperator(row.getUpdateOperator());
        info.setVersion(row.getVersion());
        info.setServerInfo(row.getServerInfo());
        info.setRunType(row.getRunType());
        info.setTriggerKey(row.getTriggerKey());
        info.setRetryCnt(row.getRetryCnt());
        info.setReachedMaxTryTimes(row.getReachedMaxTryTimes());
        info.setTempMtName(row.getTempMtName());
        // dt is the sync date supplied by the caller, not derived from the row's own times.
        info.setDt(dt);
        return info;
    }

    /**
     * 解压并解析 params 字符串
     */
    private TaskInstanceParams parseTaskInstanceParams(String compressedParams) {
        // Blank input returns null without calling the decompressor.
        try {
            if (compressedParams == null || compressedParams.trim().isEmpty()) {
                return null;
            }

            String jsonStr = CompressUtils.zstdBase64Decompress(compressedParams);
            if (jsonStr == null || jsonStr.trim().isEmpty()) {
                logger.warn("解压缩后的params为空");
                return null;
            }

            // Not a full JSON parse: the regex helpers take the first match anywhere in the text,
            // including inside nested objects.
            TaskInstanceParams params = new TaskInstanceParams();
            String engineType = extractStringValue(jsonStr, "engineType");
            if (engineType != null) {
                TaskInstanceParams.ConcurrencyConfig config = new TaskInstanceParams.ConcurrencyConfig();
                config.setEngineType(engineType);
                params.setConcurrencyConfig(config);
            }

            // The number pattern allows dots, so a value like 3.5 fails parseInt and priority
            // stays unset.
            String priorityStr = extractNumberValue(jsonStr, "priority");
            if (priorityStr != null) {
                try {
                    params.setPriority(Integer.parseInt(priorityStr));
                } catch (NumberFormatException e) {
                    // ignore
                }
            }

            String statusJson = extractStatusObject(jsonStr);
            if (statusJson != null) {
                params.setStatus(parseStatusMap(statusJson));
            }
            return params;
        } catch (Exception e) {
            logger.warn("解析params失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Returns the first quoted value after the field name; for "engineType": "X" it returns X. A
     * value containing a quote, or an empty string, does not match and gives null. The pattern is
     * compiled on every call.
     */
    private String extractStringValue(String json, String fieldName) {
        String pattern = "\"" + fieldName + "\"\\s*:\\s*\"([^\"]+)\"";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(json);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    private String extractNumberValue(String json, String fieldName) {
        // Matches only digits and dots, so a negative value such as -1 gives null.
        String pattern = "\"" + fieldName + "\"\\s*:\\s*([0-9.]+)";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(json);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    private String extractStatusObject(String json) {
        // Takes the first '{' after the first "status" key and counts braces to find its match,
        // without regard for braces inside strings. If the braces never balance, braceEnd stays at
        // braceStart and only "{" is returned, which parseStatusMap turns into an empty map.
        int startIdx = json.indexOf("\"status\"");
        if (startIdx == -1) {
            return null;
        }
        int braceStart = json.indexOf('{', startIdx);
        if (braceStart == -1) {
            return null;
        }
        int braceCount = 0;
        int braceEnd = braceStart;
        for (int i = braceStart; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{') {
                braceCount++;
            } else if (c == '}') {
                braceCount--;
                if (braceCount == 0) {
                    braceEnd = i;
                    break;
                }
            }
        }
        return json.substring(braceStart, braceEnd + 1);
    }

    private Map<String, String> parseStatusMap(String statusJson) {
        Map<String, String> map = new HashMap<>();
        // Keys must be uppercase letters or underscores with string values, so INIT or SUCCESS
        // match and numeric values are skipped; a later duplicate key overwrites an earlier one.
        String pattern = "\"([A-Z_]+)\"\\s*:\\s*\"([^\"]+)\"";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(statusJson);
        while (m.find()) {
            map.put(m.group(1), m.group(2));
        }
        return map;
    }

    /** 从 status Map 中解析某状态的时间戳 */
    private Timestamp parseTimestampFromStatus(TaskInstanceParams params, String statusKey) {
        if (params == null || params.getStatus() == null) {
            return null;
        }
        String timeStr = params.getStatus().get(statusKey);
        if (timeStr == null || timeStr.trim().isEmpty()) {
            return null;
        }
        try {
            // Three shapes are accepted. "yyyy-MM-ddTHH:mm:ss.fff" has the T replaced and
            // everything from the dot removed, "yyyy-MM-ddTHH:mm:ss" has the T replaced, and a
            // plain "yyyy-MM-dd HH:mm:ss" is parsed directly. Anything else, such as a zone suffix
            // without a dot, fails and returns null.
            if (timeStr.contains(".")) {
                String dateTimeStr = timeStr.replace("T", " ");
                int dotIndex = dateTimeStr.indexOf('.');
                if (dotIndex > 0) {
                    dateTimeStr = dateTimeStr.substring(0, dotIndex);
                }
                LocalDateTime dateTime = LocalDateTime.parse(dateTimeStr, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                // Timestamp.valueOf reads the LocalDateTime in the JVM's default time zone.
                return Timestamp.valueOf(dateTime);
            }
            if (timeStr.contains("T")) {
                String dateTimeStr = timeStr.replace("T", " ");
                LocalDateTime dateTime = LocalDateTime.parse(dateTimeStr, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                return Timestamp.valueOf(dateTime);
            }
            LocalDateTime dateTime = LocalDateTime.parse(timeStr, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            return Timestamp.valueOf(dateTime);
        } catch (Exception e) {
            logger.debug("解析时间戳失败: {} = {}", statusKey, timeStr, e);
            return null;
        }
    }

    private Timestamp calculateGmtFinish(String status, Timestamp gmtSuccess, Timestamp gmtUpdate) {
        // Only SUCCESS, FAILED and CANCELLED count as finished. The SUCCESS timestamp is
        // preferred, so a FAILED row with no SUCCESS entry takes gmtUpdate; every other status
        // gives null.
        if (status != null && (status.equals("SUCCESS") || status.equals("FAILED") || status.equals("CANCELLED"))) {
            if (gmtSuccess != null) {
                return gmtSuccess;
            }
            return gmtUpdate;
        }
        return null;
    }

    /**
     * 计算任务运行耗时统计
     * @param dt 数据日期（yyyyMMdd格式）
     */
    private void calculateTaskDuration(String dt) {
        logger.info("开始计算任务运行耗时统计，日期: {}", dt);
        try {
            // Failures are logged and swallowed, so the hourly and daily steps still run.
            databaseSyncMapper.mergeTaskDuration(dt);
        } catch (Exception e) {
            logger.error("计算任务运行耗时统计失败", e);
        }
    }

    /**
     * 计算按小时统计（全量，保持每日24小时）
     */
    private void calculateHourlyStats(String dt) {
        logger.info("开始计算按小时统计（全量），日期: {}", dt);
        
        try {
            // 1. 先删除该日期的所有记录
            databaseSyncMapper.deleteHourlyStats(dt);
            
            // 2. 插入0-23小时的空记录（用于填充没有数据的小时）
            List<Integer> hours = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23);
            // All 24 hours are seeded after the delete, so hours without instances still have a
            // row; without the delete the seed would duplicate existing hours.
            databaseSyncMapper.initHourlyStats(dt, hours);
            logger.info("初始化当天24小时空记录完成，日期: {}", dt);
            
            // 3. 更新统计数据
            int updatedRows = updateHourlyStats(dt);
            
            // The count is whatever mergeHourlyStats reports.
            logger.info("按小时统计（全量）完成，共更新 {} 条记录", updatedRows);
        } catch (Exception e) {
            // A failure after the delete can leave the day with only empty rows, or with no rows
            // at all, until the next run.
            logger.error("计算按小时统计失败", e);
        }
    }

    private void calculateHourlyStatsIncremental(String dt) {
        try {
            // The day is rebuilt as in the full path: a merge alone would leave an instance that
            // moved to a later hour still counted in the hour it left.
            calculateHourlyStats(dt);
        } catch (Exception e) {
            logger.error("计算按小时统计（增量）失败", e);
        }
    }

    private int updateHourlyStats(String dt) {
        // Read on every call, so a changed threshold applies from the next recomputation.
        int delayThresholdSec = configService.getDelayThresholdSeconds();
        return databaseSyncMapper.mergeHourlyStats(dt, delayThresholdSec);
    }

    /**
     * 计算按天统计
     */
    private void calculateDailyStats(String dt) {
        try {
            // Failures are logged only, so callers go on to the snapshot refresh.
            databaseSyncMapper.mergeDailyStats(dt);
        } catch (Exception e) {
            logger.error("计算按天统计失败", e);
        }
    }

    private void refreshTaskAlertMetricSnapshots() {
        if (alertMetricSnapshotService == null) {
            return;
        }
        try {
            // Exceptions from the snapshot service are logged as warnings and do not fail the
            // sync.
            alertMetricSnapshotService.refreshDefaultTaskMetrics();
        } catch (Exception e) {
            logger.warn("刷新任务告警指标快照失败", e);
        }
    }

    /**
     * 手动触发全量同步
     */
    public void manualFullSync() throws Exception {
        // Unlike the scheduled path, this refuses at once when either flag is set instead of
        // waiting.
        synchronized (syncLock) {
            if (isFullSyncRunning || isIncrementalSyncRunning) {
                throw new Exception("已有同步任务正在执行，请稍后再试");
            }
            isFullSyncRunning = true;
        }

        try {
            logger.info("开始执行手动全量同步...");
            String today = LocalDate.now().format(DATE_FORMATTER);
            
            // This throw and any later exception pass through the finally, which clears the flag.
            if (!semanticService.hasValidConfig()) {
                throw new Exception("数据库配置无效，请先配置数据库连接");
            }
            
            // 1. 清空当天数据
            clearTodayData();
            
            // 2. 重置全量同步时间（确保从头开始同步）
            configService.saveParameter(PARAM_LAST_FULL_SYNC_TIME, null);
            
            // 3. 执行 task_instance 全量同步
            performFullSync(TASK_INSTANCE_TABLE, today);
            
            // 4. 重置语义表与 CIP 用户同步时间后，执行 semantic 各表、CIP、任务负责人同步，再计算当天统计
            configService.saveParameter(PARAM_LAST_SEMANTIC_ACCELERATE_MT_SYNC_TIME, null);
            // With these watermarks cleared, the metric, dimension and cip_user fetches below run
            // with a null start time.
            configService.saveParameter(PARAM_LAST_SEMANTIC_METRIC_SYNC_TIME, null);
            configService.saveParameter(PARAM_LAST_SEMANTIC_DIMENSION_SYNC_TIME, null);
            configService.saveParameter(PARAM_LAST_CIP_USER_SYNC_TIME, null);
            syncSemanticMetaTables();
            syncCipUserTable();
            // Recomputes today's statistics only after all tables are refreshed, as the scheduled
            // full sync does.
            syncTaskOwnerMapping();
            calculateTaskDuration(today);
            calculateHourlyStats(today);
            calculateDailyStats(today);
            refreshTaskAlertMetricSnapshots();

            // 5. 更新最后同步时间
            String currentTime = LocalDateTime.now().format(DATETIME_FORMATTER);
            // Restores today's stamp, so incremental sync can run again once the flag is cleared.
            configService.saveParameter(PARAM_LAST_FULL_SYNC_TIME, currentTime);
            
            logger.info("手动全量同步完成");
        } finally {
            // Cleared in finally so that a failed manual run does not block later scheduled syncs.
            isFullSyncRunning = false;
        }
    }

    /**
     * 手动触发统计同步（不重新同步任务实例数据）
     * @param startDt 起始日期（yyyyMMdd格式）
     * @param endDt 结束日期（yyyyMMdd格式）
     */
    public void manualStatsSync(String startDt, String endDt) throws Exception {
        // Takes the incremental flag, so a scheduled full sync waits and scheduled incremental
        // runs skip while statistics are rebuilt.
        synchronized (syncLock) {
            if (isFullSyncRunning || isIncrementalSyncRunning) {
                throw new Exception("已有同步任务正在执行，请稍后再试");
            }
            // 使用增量同步锁，避免与全量同步和定时增量同步冲突
            isIncrementalSyncRunning = true;
        }

        try {
            // 解析日期范围
            LocalDate startDate = LocalDate.parse(startDt, DATE_FORMATTER);
            // A bad date string throws DateTimeParseException before any work; the finally still
            // clears the flag.
            LocalDate endDate = LocalDate.parse(endDt, DATE_FORMATTER);
            
            if (endDate.isBefore(startDate)) {
                throw new IllegalArgumentException("结束日期不能早于开始日期");
            }

            logger.info("开始手动同步统计数据，日期范围: {} - {}", startDt, endDt);

            // 遍历日期范围内的每一天，重新触发统计
            LocalDate current = startDate;
            // Both ends are inclusive: equal dates process one day, and a three-day span runs
            // three iterations.
            while (!current.isAfter(endDate)) {
                String dt = current.format(DATE_FORMATTER);
                logger.info("同步 {} 的统计数据", dt);
                
                // 重新计算统计（不重新同步任务实例数据）
                calculateTaskDuration(dt);
                calculateHourlyStats(dt);
                calculateDailyStats(dt);
                
                current = current.plusDays(1);
            }

            logger.info("手动统计同步完成，日期范围: {} - {}", startDt, endDt);
        } finally {
            isIncrementalSyncRunning = false;
        }
    }
}
