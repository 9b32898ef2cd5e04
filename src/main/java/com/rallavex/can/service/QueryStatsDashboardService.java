/*
 * Reads query-log statistics for a dashboard and converts them into response DTOs. Each query
 * method takes the tenant id from the user context, fetches aggregate rows through the mapper and
 * maps each row with a shared converter. The date helpers produce the yyyyMMdd strings those
 * queries take. Both converters turn the cumulative latency counts in a row into per-interval
 * counts. Query failures are logged and returned as an empty list, and sync-time lookups fall back
 * to fixed placeholder text, so callers never get an exception and cannot tell a failure from an
 * empty period.
 */
package com.rallavex.can.service;

import com.rallavex.can.context.UserContextHolder;
import com.rallavex.can.dto.QueryStatsDashboardDTO;
import com.rallavex.can.mapper.QueryStatsDashboardMapper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 仪表盘聚合查询服务
 * 执行聚合查询，返回 QueryStatsDashboardDTO 格式的统计数据。
 */
@Service
public class QueryStatsDashboardService {

    private static final Logger logger = LoggerFactory.getLogger(QueryStatsDashboardService.class);
    /**
     * Every date helper here uses this one pattern, so strings from getToday or getDaysAgo can go
     * straight into minusDays and the query methods.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    @Autowired
    private QueryStatsDashboardMapper queryStatsDashboardMapper;

    @Autowired
    private ConfigService configService;

    /** 获取今天日期字符串 yyyyMMdd */
    public String getToday() {
        return LocalDate.now().format(DATE_FORMATTER);
    }

    /** 获取 N 天前日期字符串 yyyyMMdd */
    public String getDaysAgo(int days) {
        // Counts back from the system-clock date; a negative argument moves forward instead, so
        // getDaysAgo(-1) gives tomorrow.
        return LocalDate.now().minusDays(days).format(DATE_FORMATTER);
    }

    /**
     * Shifts an existing yyyyMMdd string by whole days through LocalDate arithmetic, so month and
     * year boundaries are crossed correctly.
     */
    public String minusDays(String yyyyMMdd, int days) {
        // Null or blank input gives an empty string rather than an error; other text that does not
        // match yyyyMMdd makes LocalDate.parse throw DateTimeParseException to the caller.
        if (yyyyMMdd == null || yyyyMMdd.isBlank()) {
            return "";
        }
        LocalDate date = LocalDate.parse(yyyyMMdd, DATE_FORMATTER);
        return date.minusDays(days).format(DATE_FORMATTER);
    }

    /** 获取查询日志最后一次全量/增量同步时间 */
    public Map<String, String> getSyncTimes() {
        try {
            String lastFull = configService.getParameterValue("queryLogLastFullSyncTime");
            String lastInc = configService.getParameterValue("queryLogLastIncrementalSyncTime");
            // Map.of rejects null values, so each missing parameter is replaced by a placeholder
            // before the map is built; the returned map is immutable.
            return Map.of(
                    "lastFullSyncTime", lastFull != null ? lastFull : "未同步",
                    "lastIncrementalSyncTime", lastInc != null ? lastInc : "未同步"
            );
        } catch (Exception e) {
            logger.error("获取查询日志同步时间失败", e);
            // A failure reading either parameter replaces both values with a failure placeholder,
            // so a half-filled result is never returned.
            return Map.of("lastFullSyncTime", "获取失败", "lastIncrementalSyncTime", "获取失败");
        }
    }

    /** 获取 1 天内分钟级分桶统计 */
    public List<QueryStatsDashboardDTO.MinutelyBucketStats> getMinutelyBuckets(String dt) {
        try {
            String tenantId = UserContextHolder.optionalTenantId();
            List<QueryStatsDashboardDTO.MinutelyBucketAggRow> rows = queryStatsDashboardMapper.selectMinutelyBucketAgg(dt, tenantId);
            // A null or empty mapper result gives an immutable empty list; otherwise Stream.toList
            // also returns an unmodifiable list.
            if (rows == null || rows.isEmpty()) return Collections.emptyList();
            return rows.stream()
                    .map(this::toMinutelyBucketStats)
                    .toList();
        } catch (Exception e) {
            logger.error("获取分钟级统计失败 dt={}", dt, e);
            return Collections.emptyList();
        }
    }

    /** 获取分钟级明细统计 */
    public List<QueryStatsDashboardDTO.MinutelyBucketStats> getMinutelyDetails(String dt) {
        try {
            String tenantId = UserContextHolder.optionalTenantId();
            // Converted exactly as in getMinutelyBuckets; only the mapper query differs, so both
            // return the same DTO type with the same latency semantics.
            List<QueryStatsDashboardDTO.MinutelyBucketAggRow> rows = queryStatsDashboardMapper.selectMinutelyAggByMinute(dt, tenantId);
            if (rows == null || rows.isEmpty()) return Collections.emptyList();
            return rows.stream()
                    .map(this::toMinutelyBucketStats)
                    .toList();
        } catch (Exception e) {
            logger.error("获取分钟级明细失败 dt={}", dt, e);
            return Collections.emptyList();
        }
    }

    /** 获取日级统计 */
    public List<QueryStatsDashboardDTO.DailyStats> getDailyStats(String startDt, String endDt) {
        try {
            String tenantId = UserContextHolder.optionalTenantId();
            // startDt and endDt reach the mapper unchanged; their order and format are not checked
            // here.
            List<QueryStatsDashboardDTO.DailyAggRow> rows = queryStatsDashboardMapper.selectDailyAgg(startDt, endDt, tenantId);
            if (rows == null || rows.isEmpty()) return Collections.emptyList();
            return rows.stream()
                    .map(this::toDailyStats)
                    .toList();
        } catch (Exception e) {
            logger.error("获取日级统计失败 startDt={}, endDt={}", startDt, endDt, e);
            return Collections.emptyList();
        }
    }

    // ========== 转换方法 ==========

    private QueryStatsDashboardDTO.MinutelyBucketStats toMinutelyBucketStats(QueryStatsDashboardDTO.MinutelyBucketAggRow row) {
        QueryStatsDashboardDTO.MinutelyBucketStats s = new QueryStatsDashboardDTO.MinutelyBucketStats();
        s.setDt(row.getDt());
        s.setBucketKey(row.getBucketKey());
        s.setSuccessCount(row.getSuccessCount());
        s.setFailedCount(row.getFailedCount());
        s.setCancelledCount(row.getCancelledCount());
        s.setHitCount(row.getHitCount());
        s.setMissCount(row.getMissCount());

        // latency histogram：查询结果是“累积计数”，这里转为区间计数
        long w1 = safe(row.getWithin1sCume());
        long w2 = safe(row.getWithin2sCume());
        long w3 = safe(row.getWithin3sCume());
        long w5 = safe(row.getWithin5sCume());
        long w10 = safe(row.getWithin10sCume());
        long over10 = safe(row.getOver10s());

        s.setWithin1s(w1);
        // Math.max clamps to 0, so a cumulative value below the previous bound yields 0 rather
        // than a negative count.
        s.setWithin2s(Math.max(w2 - w1, 0));
        s.setWithin3s(Math.max(w3 - w2, 0));
        s.setWithin5s(Math.max(w5 - w3, 0));
        s.setWithin10s(Math.max(w10 - w5, 0));
        // Copied without subtraction, unlike the bounded intervals above.
        s.setOver10s(over10);
        return s;
    }

    /**
     * Mirrors toMinutelyBucketStats for daily rows, without a bucket key, using the same
     * subtraction and clamping.
     */
    private QueryStatsDashboardDTO.DailyStats toDailyStats(QueryStatsDashboardDTO.DailyAggRow row) {
        QueryStatsDashboardDTO.DailyStats s = new QueryStatsDashboardDTO.DailyStats();
        s.setDt(row.getDt());
        s.setSuccessCount(row.getSuccessCount());
        s.setFailedCount(row.getFailedCount());
        s.setCancelledCount(row.getCancelledCount());
        s.setHitCount(row.getHitCount());
        s.setMissCount(row.getMissCount());

        long w1 = safe(row.getWithin1sCume());
        long w2 = safe(row.getWithin2sCume());
        long w3 = safe(row.getWithin3sCume());
        long w5 = safe(row.getWithin5sCume());
        long w10 = safe(row.getWithin10sCume());
        long over10 = safe(row.getOver10s());

        s.setWithin1s(w1);
        s.setWithin2s(Math.max(w2 - w1, 0));
        s.setWithin3s(Math.max(w3 - w2, 0));
        s.setWithin5s(Math.max(w5 - w3, 0));
        s.setWithin10s(Math.max(w10 - w5, 0));
        s.setOver10s(over10);
        return s;
    }

    private long safe(Long v) {
        return v == null ? 0L : v.longValue();
    }
}
