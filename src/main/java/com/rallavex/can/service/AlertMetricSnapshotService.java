/*
 * Computes alert metric snapshots over a minute-aligned window that ends offsetMinutes before now,
 * with one snapshot per tenant, and inserts each snapshot into alert_metric_snapshot.
 * computeSnapshot normalizes the config and then dispatches by domain to the query-log path or the
 * task path. Each path first measures data freshness, builds snapshots with baseSnapshot, grades
 * them with applyQuality, and persists them. Freshness-lag metrics yield a single "global"
 * snapshot, and an empty result set yields one NO_DATA snapshot for tenant "default". The
 * freshness lookups and persistence both swallow exceptions, so a database failure there does not
 * stop results from being returned.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.AlertMetricSnapshotDTO;
import com.rallavex.can.dto.BuiltinMetricConfig;
import com.rallavex.can.dto.BuiltinMetricDefinitionDTO;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class AlertMetricSnapshotService {

    /**
     * applyQuality may downgrade a snapshot that baseSnapshot marked OK to STALE, NO_DATA or
     * INSUFFICIENT_SAMPLE.
     */
    public static final String STATUS_OK = "OK";
    public static final String STATUS_NO_DATA = "NO_DATA";
    public static final String STATUS_STALE = "STALE";
    public static final String STATUS_INSUFFICIENT_SAMPLE = "INSUFFICIENT_SAMPLE";

    /**
     * These are compared against the config domain after normalizeConfig has upper-cased it.
     */
    private static final String DOMAIN_TASK = "TASK";
    private static final String DOMAIN_QUERY = "QUERY";

    private final JdbcTemplate jdbcTemplate;
    private final ObjectMapper objectMapper;
    /**
     * May be null, either from the two-argument constructor or when no bean exists;
     * delayThresholdSeconds then falls back to 600.
     */
    private final ConfigService configService;

    public AlertMetricSnapshotService(JdbcTemplate jdbcTemplate, ObjectMapper objectMapper) {
        this(jdbcTemplate, objectMapper, null);
    }

    /**
     * required = false lets the Spring context start without a ConfigService bean.
     */
    @Autowired
    public AlertMetricSnapshotService(JdbcTemplate jdbcTemplate,
                                      ObjectMapper objectMapper,
                                      @Autowired(required = false) ConfigService configService) {
        this.jdbcTemplate = jdbcTemplate;
        this.objectMapper = objectMapper;
        this.configService = configService;
    }

    /**
     * A non-null input is mutated in place by normalizeConfig, so "task_failed_count" becomes
     * TASK_FAILED_COUNT in domain TASK. An unknown domain throws here, while an unknown metric key
     * throws later inside the domain method.
     */
    public List<AlertMetricSnapshotDTO> computeSnapshot(BuiltinMetricConfig input) {
        BuiltinMetricConfig config = normalizeConfig(input);
        return switch (config.getDomain()) {
            case DOMAIN_QUERY -> computeQuerySnapshot(config);
            case DOMAIN_TASK -> computeTaskSnapshot(config);
            default -> throw new IllegalArgumentException("domain仅支持TASK/QUERY");
        };
    }

    /**
     * The returned snapshots are discarded, so the only effect is the persisted rows; the two
     * _RATE keys get a minimum sample count of 100 from defaultConfig.
     */
    public void refreshDefaultQueryMetrics() {
        for (String metricKey : List.of("QUERY_FAILED_RATE", "QUERY_SLOW_RATE",
                "QUERY_AVG_COST", "QUERY_TOTAL_COUNT")) {
            computeSnapshot(defaultConfig(metricKey, DOMAIN_QUERY));
        }
    }

    /**
     * None of these keys ends in _RATE, so all of them run with a minimum sample count of 0.
     */
    public void refreshDefaultTaskMetrics() {
        for (String metricKey : List.of("TASK_FAILED_COUNT", "TASK_DELAYED_COUNT", "TASK_BACKLOG_COUNT")) {
            computeSnapshot(defaultConfig(metricKey, DOMAIN_TASK));
        }
    }

    /**
     * Catalogue only; keys listed here but absent from the refresh loops are computed only when
     * passed to computeSnapshot.
     */
    public static List<BuiltinMetricDefinitionDTO> definitions() {
        return List.of(
                new BuiltinMetricDefinitionDTO("TASK_FAILED_COUNT", DOMAIN_TASK,
                        "任务失败数", "稳定窗口内失败/超时/半成功任务数"),
                new BuiltinMetricDefinitionDTO("TASK_DELAYED_COUNT", DOMAIN_TASK,
                        "任务延迟完成数", "稳定窗口内完成且耗时超过延迟阈值的任务数"),
                new BuiltinMetricDefinitionDTO("TASK_BACKLOG_COUNT", DOMAIN_TASK,
                        "当前任务积压数", "当前等待/未运行且已经等待超过5分钟的任务数"),
                new BuiltinMetricDefinitionDTO("TASK_DATA_FRESHNESS_LAG", DOMAIN_TASK,
                        "任务数据新鲜度", "H2中最新任务更新时间距当前分钟数"),
                new BuiltinMetricDefinitionDTO("QUERY_FAILED_COUNT", DOMAIN_QUERY,
                        "查询失败数", "稳定窗口内失败查询数"),
                new BuiltinMetricDefinitionDTO("QUERY_FAILED_RATE", DOMAIN_QUERY,
                        "查询失败率", "稳定窗口内失败查询占比百分比"),
                new BuiltinMetricDefinitionDTO("QUERY_SLOW_COUNT", DOMAIN_QUERY,
                        "慢查询数", "稳定窗口内超过10秒查询数"),
                new BuiltinMetricDefinitionDTO("QUERY_SLOW_RATE", DOMAIN_QUERY,
                        "慢查询率", "稳定窗口内超过10秒查询占比百分比"),
                new BuiltinMetricDefinitionDTO("QUERY_AVG_COST", DOMAIN_QUERY,
                        "查询平均耗时", "稳定窗口内加权平均查询耗时"),
                new BuiltinMetricDefinitionDTO("QUERY_TOTAL_COUNT", DOMAIN_QUERY,
                        "查询总量", "稳定窗口内查询总量"),
                new BuiltinMetricDefinitionDTO("QUERY_DATA_FRESHNESS_LAG", DOMAIN_QUERY,
                        "查询日志数据新鲜度", "H2中最新查询分钟桶距当前分钟数"));
    }

    private List<AlertMetricSnapshotDTO> computeQuerySnapshot(BuiltinMetricConfig config) {
        // Truncating to the minute aligns the window with minute buckets. For example, 10:37:42
        // becomes 10:37, and with offset 5 and window 15 the window is [10:17, 10:32).
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        LocalDateTime windowEnd = now.minusMinutes(config.getOffsetMinutes());
        LocalDateTime windowStart = windowEnd.minusMinutes(config.getWindowMinutes());
        // Freshness is read before branching, so every snapshot carries it, including the NO_DATA
        // ones.
        Integer freshnessLag = queryFreshnessLag(now);

        // The value is the lag in minutes, or 999999.0 when the lag is unknown (empty table or
        // failed lookup). Sample count is set to 1 and applyQuality is skipped, so this snapshot
        // is always OK and never STALE.
        if ("QUERY_DATA_FRESHNESS_LAG".equals(config.getMetricKey())) {
            AlertMetricSnapshotDTO snapshot = baseSnapshot(config, windowStart, windowEnd, "global",
                    freshnessLag == null ? 999999.0 : freshnessLag, 1L, freshnessLag);
            snapshot.setStatus(STATUS_OK);
            persist(snapshot);
            return List.of(snapshot);
        }

        // dt concatenated with minute_key must parse as yyyyMMddHHmm. The bounds are half-open, so
        // back-to-back windows never count the same minute twice. Null tenants are grouped as
        // "default", and any status other than SUCCESS counts as failed.
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(
                "SELECT COALESCE(tenant_id, 'default') AS tenant_id,\n"
                        + "       SUM(usage_count) AS total_count,\n"
                        + "       SUM(CASE WHEN status <> 'SUCCESS' THEN usage_count ELSE 0 END) AS failed_count,\n"
                        + "       SUM(over_10s) AS slow_count,\n"
                        + "       SUM(total_cost) AS total_cost\n"
                        + "FROM query_log_stats_minutely\n"
                        + "WHERE PARSEDATETIME(dt || minute_key, 'yyyyMMddHHmm') >= ?\n"
                        + "  AND PARSEDATETIME(dt || minute_key, 'yyyyMMddHHmm') < ?\n"
                        + "GROUP BY COALESCE(tenant_id, 'default')\n",
                Timestamp.valueOf(windowStart), Timestamp.valueOf(windowEnd));

        // When no bucket falls in the window, a single NO_DATA snapshot for tenant "default" is
        // written without going through applyQuality.
        if (rows.isEmpty()) {
            AlertMetricSnapshotDTO snapshot = baseSnapshot(config, windowStart, windowEnd,
                    "default", 0.0, 0L, freshnessLag);
            snapshot.setStatus(STATUS_NO_DATA);
            snapshot.setMessage("统计窗口内没有查询日志数据");
            persist(snapshot);
            return List.of(snapshot);
        }

        List<AlertMetricSnapshotDTO> snapshots = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            // The upper-case alias is tried first, then the lower-case alias, and finally
            // "default".
            String tenantId = stringValue(row.get("TENANT_ID"), stringValue(row.get("tenant_id"), "default"));
            long total = longValue(row.get("TOTAL_COUNT"));
            long failed = longValue(row.get("FAILED_COUNT"));
            long slow = longValue(row.get("SLOW_COUNT"));
            double totalCost = doubleValue(row.get("TOTAL_COST"));
            // Rates are percentages: 7 failed out of 200 gives 3.5. QUERY_AVG_COST divides summed
            // cost by summed usage, which weights the average by volume. A total of zero returns
            // 0.0 instead of dividing.
            double value = switch (config.getMetricKey()) {
                case "QUERY_FAILED_COUNT" -> failed;
                case "QUERY_FAILED_RATE" -> total <= 0 ? 0.0 : failed * 100.0 / total;
                case "QUERY_SLOW_COUNT" -> slow;
                case "QUERY_SLOW_RATE" -> total <= 0 ? 0.0 : slow * 100.0 / total;
                case "QUERY_AVG_COST" -> total <= 0 ? 0.0 : totalCost / total;
                case "QUERY_TOTAL_COUNT" -> total;
                default -> throw new IllegalArgumentException("不支持的查询指标: " + config.getMetricKey());
            };
            AlertMetricSnapshotDTO snapshot = baseSnapshot(config, windowStart, windowEnd,
                    tenantId, value, total, freshnessLag);
            // This may replace the status and, when samples are too few, zero the value before the
            // row is persisted.
            applyQuality(config, snapshot);
            persist(snapshot);
            snapshots.add(snapshot);
        }
        return snapshots;
    }

    private List<AlertMetricSnapshotDTO> computeTaskSnapshot(BuiltinMetricConfig config) {
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        LocalDateTime windowEnd = now.minusMinutes(config.getOffsetMinutes());
        LocalDateTime windowStart = windowEnd.minusMinutes(config.getWindowMinutes());
        Integer freshnessLag = taskFreshnessLag(now);

        if ("TASK_DATA_FRESHNESS_LAG".equals(config.getMetricKey())) {
            AlertMetricSnapshotDTO snapshot = baseSnapshot(config, windowStart, windowEnd,
                    "global", freshnessLag == null ? 999999.0 : freshnessLag, 1L, freshnessLag);
            snapshot.setStatus(STATUS_OK);
            persist(snapshot);
            return List.of(snapshot);
        }

        List<Map<String, Object>> rows;
        switch (config.getMetricKey()) {
            // A failure is attributed to the window that contains its gmt_update. metric_value and
            // sample_count are the same count, so minSampleCount is compared against the metric
            // itself.
            case "TASK_FAILED_COUNT" -> rows = jdbcTemplate.queryForList(
                    "SELECT COALESCE(tenant_id, 'default') AS tenant_id, COUNT(*) AS metric_value, COUNT(*) AS sample_count\n"
                            + "FROM task_instance\n"
                            + "WHERE status IN ('FAILED', 'TIMEOUT', 'HALF_SUCCESS')\n"
                            + "  AND gmt_update >= ? AND gmt_update < ?\n"
                            + "GROUP BY COALESCE(tenant_id, 'default')\n",
                    Timestamp.valueOf(windowStart), Timestamp.valueOf(windowEnd));
            // Counts rows whose delay exceeds the configured threshold, or 600 seconds when no
            // ConfigService is present.
            case "TASK_DELAYED_COUNT" -> rows = jdbcTemplate.queryForList(
                    "SELECT COALESCE(tenant_id, 'default') AS tenant_id, COUNT(*) AS metric_value, COUNT(*) AS sample_count\n"
                            + "FROM task_duration\n"
                            + "WHERE stat_time >= ? AND stat_time < ?\n"
                            + "  AND total_delay_sec > ?\n"
                            + "GROUP BY COALESCE(tenant_id, 'default')\n",
                    Timestamp.valueOf(windowStart), Timestamp.valueOf(windowEnd),
                    delayThresholdSeconds());
            // Backlog ignores the window. It counts waiting-state tasks whose first non-null of
            // gmt_ready, gmt_init and gmt_update is at least five minutes older than the database
            // clock; the window bounds are only recorded on the snapshot.
            case "TASK_BACKLOG_COUNT" -> rows = jdbcTemplate.queryForList(
                    "SELECT COALESCE(tenant_id, 'default') AS tenant_id, COUNT(*) AS metric_value, COUNT(*) AS sample_count\n"
                            + "FROM task_instance\n"
                            + "WHERE status IN ('INIT', 'WAITING', 'READY', 'RETRY', 'RERUN')\n"
                            + "  AND COALESCE(gmt_ready, gmt_init, gmt_update) <= DATEADD('MINUTE', -5, CURRENT_TIMESTAMP)\n"
                            + "GROUP BY COALESCE(tenant_id, 'default')\n");
            default -> throw new IllegalArgumentException("不支持的任务指标: " + config.getMetricKey());
        }

        if (rows.isEmpty()) {
            AlertMetricSnapshotDTO snapshot = baseSnapshot(config, windowStart, windowEnd,
                    "default", 0.0, 0L, freshnessLag);
            snapshot.setStatus(STATUS_NO_DATA);
            snapshot.setMessage("统计窗口内没有任务数据");
            persist(snapshot);
            return List.of(snapshot);
        }

        List<AlertMetricSnapshotDTO> snapshots = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            String tenantId = stringValue(row.get("TENANT_ID"), stringValue(row.get("tenant_id"), "default"));
            // Each value is parsed from its string form, so METRIC_VALUE becomes a double and
            // SAMPLE_COUNT a long.
            AlertMetricSnapshotDTO snapshot = baseSnapshot(config, windowStart, windowEnd, tenantId,
                    doubleValue(row.get("METRIC_VALUE")), longValue(row.get("SAMPLE_COUNT")), freshnessLag);
            applyQuality(config, snapshot);
            persist(snapshot);
            snapshots.add(snapshot);
        }
        return snapshots;
    }

    private BuiltinMetricConfig normalizeConfig(BuiltinMetricConfig input) {
        // A null input becomes an empty config, which then fails the metricKey check below.
        BuiltinMetricConfig config = input == null ? new BuiltinMetricConfig() : input;
        config.setMetricKey(upper(config.getMetricKey()));
        if (!StringUtils.hasText(config.getMetricKey())) {
            throw new IllegalArgumentException("metricKey不能为空");
        }
        // Any key not starting with TASK_ is treated as QUERY, so an unrecognized key reaches
        // computeQuerySnapshot and throws there.
        String inferredDomain = config.getMetricKey().startsWith("TASK_") ? DOMAIN_TASK : DOMAIN_QUERY;
        config.setDomain(StringUtils.hasText(config.getDomain()) ? upper(config.getDomain()) : inferredDomain);
        config.setWindowType(StringUtils.hasText(config.getWindowType()) ? upper(config.getWindowType()) : "STABLE");
        // A window below 1 becomes 15, a negative offset becomes 5, and a negative minimum sample
        // count becomes 0.
        config.setWindowMinutes(config.getWindowMinutes() == null || config.getWindowMinutes() < 1
                ? 15 : config.getWindowMinutes());
        config.setOffsetMinutes(config.getOffsetMinutes() == null || config.getOffsetMinutes() < 0
                ? 5 : config.getOffsetMinutes());
        config.setMinSampleCount(config.getMinSampleCount() == null || config.getMinSampleCount() < 0
                ? 0L : config.getMinSampleCount());
        // Offset must already be normalized because this default depends on it: offset 5 gives
        // max(10, 10) = 10, and offset 20 gives 25.
        config.setMaxFreshnessLagMinutes(config.getMaxFreshnessLagMinutes() == null
                || config.getMaxFreshnessLagMinutes() < 1
                ? Math.max(10, config.getOffsetMinutes() + 5)
                : config.getMaxFreshnessLagMinutes());
        return config;
    }

    /**
     * windowType and maxFreshnessLagMinutes are left unset, so normalizeConfig fills them with
     * STABLE and, for offset 5, 10.
     */
    private BuiltinMetricConfig defaultConfig(String metricKey, String domain) {
        BuiltinMetricConfig config = new BuiltinMetricConfig();
        config.setMetricKey(metricKey);
        config.setDomain(domain);
        config.setWindowMinutes(15);
        config.setOffsetMinutes(5);
        config.setMinSampleCount(metricKey.endsWith("_RATE") ? 100L : 0L);
        return config;
    }

    /**
     * Every snapshot starts as OK, and a null value or sample count is stored as 0. The label JSON
     * holds only the tenant, for example {"tenant_id":"t1"}.
     */
    private AlertMetricSnapshotDTO baseSnapshot(BuiltinMetricConfig config,
                                                LocalDateTime start,
                                                LocalDateTime end,
                                                String tenantId,
                                                Double value,
                                                Long sampleCount,
                                                Integer freshnessLag) {
        AlertMetricSnapshotDTO snapshot = new AlertMetricSnapshotDTO();
        snapshot.setMetricKey(config.getMetricKey());
        snapshot.setDomain(config.getDomain());
        snapshot.setWindowType(config.getWindowType());
        snapshot.setWindowMinutes(config.getWindowMinutes());
        snapshot.setOffsetMinutes(config.getOffsetMinutes());
        snapshot.setWindowStart(Timestamp.valueOf(start));
        snapshot.setWindowEnd(Timestamp.valueOf(end));
        snapshot.setTenantId(tenantId);
        snapshot.setLabelJson(writeJson(Map.of("tenant_id", tenantId)));
        snapshot.setValue(value == null ? 0.0 : value);
        snapshot.setSampleCount(sampleCount == null ? 0L : sampleCount);
        snapshot.setFreshnessLagMinutes(freshnessLag);
        snapshot.setStatus(STATUS_OK);
        return snapshot;
    }

    /**
     * The checks run in order and the first match wins: staleness, then zero samples, then the
     * minimum. Only the insufficient-sample case zeros the value, so 40 samples against a minimum
     * of 100 gives value 0.0 with the message "40 < 100". An unknown (null) lag is never treated
     * as stale.
     */
    private void applyQuality(BuiltinMetricConfig config, AlertMetricSnapshotDTO snapshot) {
        if (snapshot.getFreshnessLagMinutes() != null
                && snapshot.getFreshnessLagMinutes() > config.getMaxFreshnessLagMinutes()) {
            snapshot.setStatus(STATUS_STALE);
            snapshot.setMessage("数据新鲜度超过阈值: " + snapshot.getFreshnessLagMinutes() + "分钟");
            return;
        }
        if (snapshot.getSampleCount() == null || snapshot.getSampleCount() <= 0) {
            snapshot.setStatus(STATUS_NO_DATA);
            snapshot.setMessage("统计窗口内没有数据");
            return;
        }
        if (snapshot.getSampleCount() < config.getMinSampleCount()) {
            snapshot.setStatus(STATUS_INSUFFICIENT_SAMPLE);
            snapshot.setMessage("样本量不足: " + snapshot.getSampleCount() + " < " + config.getMinSampleCount());
            snapshot.setValue(0.0);
        }
    }

    private Integer queryFreshnessLag(LocalDateTime now) {
        return freshnessLag(now, "SELECT MAX(PARSEDATETIME(dt || minute_key, 'yyyyMMddHHmm')) FROM query_log_stats_minutely");
    }

    private Integer taskFreshnessLag(LocalDateTime now) {
        return freshnessLag(now, "SELECT MAX(gmt_update) FROM task_instance");
    }

    private int delayThresholdSeconds() {
        return configService == null ? 600 : configService.getDelayThresholdSeconds();
    }

    /**
     * Returns null when there is no template, when MAX returns null on an empty table, or on any
     * exception. Duration.toMinutes truncates, so 10:20:30 to 10:37 gives 16. A latest time after
     * the truncated now is clamped to 0.
     */
    private Integer freshnessLag(LocalDateTime now, String sql) {
        if (jdbcTemplate == null) {
            return null;
        }
        try {
            Timestamp max = jdbcTemplate.queryForObject(sql, Timestamp.class);
            if (max == null) {
                return null;
            }
            return (int) Math.max(0, Duration.between(max.toLocalDateTime(), now).toMinutes());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Does nothing without a template and writes one row per snapshot, taking gmt_create from the
     * database clock.
     */
    private void persist(AlertMetricSnapshotDTO snapshot) {
        if (jdbcTemplate == null) {
            return;
        }
        try {
            jdbcTemplate.update(
                    "INSERT INTO alert_metric_snapshot (\n"
                            + "    metric_key, domain, window_type, window_minutes, offset_minutes,\n"
                            + "    window_start, window_end, tenant_id, label_json, metric_value, sample_count,\n"
                            + "    freshness_lag_minutes, status, message, gmt_create\n"
                            + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)\n",
                    snapshot.getMetricKey(),
                    snapshot.getDomain(),
                    snapshot.getWindowType(),
                    snapshot.getWindowMinutes(),
                    snapshot.getOffsetMinutes(),
                    snapshot.getWindowStart(),
                    snapshot.getWindowEnd(),
                    snapshot.getTenantId(),
                    snapshot.getLabelJson(),
                    snapshot.getValue(),
                    snapshot.getSampleCount(),
                    snapshot.getFreshnessLagMinutes(),
                    snapshot.getStatus(),
                    snapshot.getMessage());
        } catch (Exception ignored) {
            // Persistence is best-effort and must not fail the computation.
        }
    }

    /**
     * Falls back to an empty JSON object if serialization fails.
     */
    private String writeJson(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            return "{}";
        }
    }

    /**
     * Mapping null to "" lets the hasText check in normalizeConfig reject a missing key; the value
     * is trimmed before upper-casing.
     */
    private String upper(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * The string form must be an integer literal, otherwise Long.parseLong throws
     * NumberFormatException.
     */
    private long longValue(Object value) {
        return value == null ? 0L : Long.parseLong(String.valueOf(value));
    }

    private double doubleValue(Object value) {
        return value == null ? 0.0 : Double.parseDouble(String.valueOf(value));
    }

    /**
     * Used with a nested fallback so that an alias in either letter case still resolves.
     */
    private String stringValue(Object value, String fallback) {
        return value == null ? fallback : String.valueOf(value);
    }
}
