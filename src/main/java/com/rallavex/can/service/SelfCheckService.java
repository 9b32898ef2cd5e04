/*
 * Builds a health report for the running service. check runs four checks: a liveness entry, JVM
 * memory and thread figures, an H2 database probe and a config bundle build. It then derives one
 * overall status from their results. Each check returns a CheckResult with a status and a details
 * map, and the details flag adds costlier figures such as GC totals, per-table row counts and
 * whether any configuration exists. Database and bundle failures are caught inside their own
 * checks and reported as DOWN, so the report is still produced. The JMX beans and configuration
 * values are captured once at construction and reused on every call.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.DashboardConfigBundleDTO;
import com.rallavex.can.dto.SelfCheckDTO;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class SelfCheckService {

    /**
     * The H2 check verifies these tables exist; any absent one makes that check DOWN. The names
     * are also placed verbatim into the row-count queries.
     */
    private static final List<String> CORE_TABLES = List.of(
            "prometheus_datasource",
            "middleware_monitor_section",
            "middleware_monitor_chart",
            "alert_channel",
            "alert_rule"
    );

    /**
     * Heap use at or above this percentage of the maximum turns the JVM check into WARN.
     */
    private static final double JVM_HEAP_WARN_PERCENT = 85D;

    private final JdbcTemplate jdbcTemplate;
    private final DashboardConfigBundleService configBundleService;
    private final String serverPort;
    private final String datasourceUrl;
    private final RuntimeMXBean runtimeMXBean;
    private final MemoryMXBean memoryMXBean;
    private final ThreadMXBean threadMXBean;

    /**
     * The port and datasource URL come from configuration, defaulting to 8080 and an empty string;
     * an empty URL makes the database details fall back to the raw URL value.
     */
    public SelfCheckService(
            JdbcTemplate jdbcTemplate,
            DashboardConfigBundleService configBundleService,
            @Value("${server.port:8080}") String serverPort,
            @Value("${spring.datasource.url:}") String datasourceUrl
    ) {
        this.jdbcTemplate = jdbcTemplate;
        this.configBundleService = configBundleService;
        this.serverPort = serverPort;
        this.datasourceUrl = datasourceUrl;
        this.runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        this.memoryMXBean = ManagementFactory.getMemoryMXBean();
        this.threadMXBean = ManagementFactory.getThreadMXBean();
    }

    public SelfCheckDTO check(boolean details) {
        SelfCheckDTO dto = new SelfCheckDTO();
        dto.setTimestamp(Instant.now());
        // The runtime bean gives milliseconds, and dividing by 1000 truncates, so 1999 ms reports
        // 1 second.
        dto.setUptimeSeconds(runtimeMXBean.getUptime() / 1000);
        dto.getChecks().put("service", serviceCheck());
        dto.getChecks().put("jvm", jvmCheck(details));
        dto.getChecks().put("h2", h2Check(details));
        dto.getChecks().put("configBundle", configBundleCheck(details));
        // The overall status is computed last, once all four entries are in the checks map.
        dto.setStatus(overallStatus(dto.getChecks()));
        return dto;
    }

    private SelfCheckDTO.CheckResult serviceCheck() {
        SelfCheckDTO.CheckResult result = SelfCheckDTO.CheckResult.up("HTTP service is alive");
        result.getDetails().put("port", serverPort);
        result.getDetails().put("jvmName", runtimeMXBean.getVmName());
        result.getDetails().put("startTime", Instant.ofEpochMilli(runtimeMXBean.getStartTime()).toString());
        return result;
    }

    private SelfCheckDTO.CheckResult jvmCheck(boolean details) {
        MemoryUsage heap = memoryMXBean.getHeapMemoryUsage();
        MemoryUsage nonHeap = memoryMXBean.getNonHeapMemoryUsage();
        // Example: 900 MB used of a 1000 MB maximum is 90.0 percent, which reaches the 85
        // threshold and gives WARN. When the heap maximum is undefined (-1), percent returns 0, so
        // the check stays UP.
        double heapUsagePercent = percent(heap.getUsed(), heap.getMax());
        SelfCheckDTO.CheckResult result;
        if (heapUsagePercent >= JVM_HEAP_WARN_PERCENT) {
            result = SelfCheckDTO.CheckResult.warn("heap usage is high");
        } else {
            result = SelfCheckDTO.CheckResult.up("JVM metrics are normal");
        }
        result.getDetails().put("heapUsedMb", mb(heap.getUsed()));
        result.getDetails().put("heapMaxMb", mb(heap.getMax()));
        result.getDetails().put("heapUsagePercent", round(heapUsagePercent));
        result.getDetails().put("nonHeapUsedMb", mb(nonHeap.getUsed()));
        result.getDetails().put("threadCount", threadMXBean.getThreadCount());
        result.getDetails().put("daemonThreadCount", threadMXBean.getDaemonThreadCount());
        result.getDetails().put("peakThreadCount", threadMXBean.getPeakThreadCount());
        // GC totals and the processor count are collected only when details are requested.
        if (details) {
            result.getDetails().put("gcCount", gcCount());
            result.getDetails().put("gcTimeMs", gcTimeMs());
            result.getDetails().put("availableProcessors", Runtime.getRuntime().availableProcessors());
        }
        return result;
    }

    private SelfCheckDTO.CheckResult h2Check(boolean details) {
        // The map is declared outside the try, so anything gathered before a failure still appears
        // in the DOWN result.
        Map<String, Object> detailMap = new LinkedHashMap<>();
        try {
            Integer validation = jdbcTemplate.queryForObject("SELECT 1", Integer.class);
            // connected is true only when the query returns exactly 1; a thrown error jumps to the
            // catch instead.
            detailMap.put("connected", validation != null && validation == 1);
            detailMap.put("validationQuery", "SELECT 1");
            addDatabaseFileDetails(detailMap);

            Map<String, String> coreTables = coreTableStatuses();
            detailMap.put("coreTables", coreTables);
            if (details) {
                detailMap.put("coreTableRows", coreTableRows(coreTables));
            }

            // Counts tables marked DOWN; one or more makes the whole database check DOWN and puts
            // the count in the message.
            long missing = coreTables.values().stream().filter(status -> "DOWN".equals(status)).count();
            SelfCheckDTO.CheckResult result = missing > 0
                    ? SelfCheckDTO.CheckResult.down("core tables missing: " + missing)
                    : SelfCheckDTO.CheckResult.up("H2 database is ready");
            result.getDetails().putAll(detailMap);
            return result;
        } catch (Exception e) {
            SelfCheckDTO.CheckResult result = SelfCheckDTO.CheckResult.down("H2 validation query failed: " + e.getMessage());
            result.getDetails().putAll(detailMap);
            return result;
        }
    }

    private SelfCheckDTO.CheckResult configBundleCheck(boolean details) {
        try {
            // A null bundle is still reported UP, with a null version and zero counts; only a
            // thrown exception makes this check DOWN.
            DashboardConfigBundleDTO bundle = configBundleService.exportBundle();
            SelfCheckDTO.CheckResult result = SelfCheckDTO.CheckResult.up("config bundle can be built");
            result.getDetails().put("version", bundle == null ? null : bundle.getVersion());
            result.getDetails().put("middlewareSections", bundle == null ? 0 : bundle.getMiddlewareSections().size());
            result.getDetails().put("middlewareCharts", bundle == null ? 0 : bundle.getMiddlewareCharts().size());
            result.getDetails().put("alertRules", bundle == null ? 0 : bundle.getAlertRules().size());
            // hasConfig is true when any of the three collections is non-empty, and it is added
            // only with details and a non-null bundle.
            if (details && bundle != null) {
                result.getDetails().put("hasConfig", !bundle.getMiddlewareSections().isEmpty()
                        || !bundle.getMiddlewareCharts().isEmpty()
                        || !bundle.getAlertRules().isEmpty());
            }
            return result;
        } catch (Exception e) {
            return SelfCheckDTO.CheckResult.down("config bundle build failed: " + e.getMessage());
        }
    }

    /**
     * Runs one INFORMATION_SCHEMA lookup per core table, in list order. Both sides are
     * upper-cased, with Locale.ROOT, so the match does not depend on the default locale's case
     * rules.
     */
    private Map<String, String> coreTableStatuses() {
        Map<String, String> statuses = new LinkedHashMap<>();
        for (String table : CORE_TABLES) {
            Integer count = jdbcTemplate.queryForObject("""
                            SELECT COUNT(*)
                            FROM INFORMATION_SCHEMA.TABLES
                            WHERE UPPER(TABLE_NAME) = ?
                            """,
                    Integer.class,
                    table.toUpperCase(Locale.ROOT));
            statuses.put(table, count != null && count > 0 ? "UP" : "DOWN");
        }
        return statuses;
    }

    /**
     * Tables not marked UP get a null count and are not queried, so a missing table cannot throw
     * here; a null COUNT result is stored as 0.
     */
    private Map<String, Long> coreTableRows(Map<String, String> coreTables) {
        Map<String, Long> rows = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : coreTables.entrySet()) {
            if (!"UP".equals(entry.getValue())) {
                rows.put(entry.getKey(), null);
                continue;
            }
            Long count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + entry.getKey(), Long.class);
            rows.put(entry.getKey(), count == null ? 0L : count);
        }
        return rows;
    }

    /**
     * A URL that is not an H2 file URL is reported as-is under databasePath, with no file checks.
     * An error reading the file size is stored under dbFileSizeError instead of failing the check.
     */
    private void addDatabaseFileDetails(Map<String, Object> details) {
        Path dbFile = h2DatabaseFile();
        if (dbFile == null) {
            details.put("databasePath", datasourceUrl);
            return;
        }
        details.put("databasePath", dbFile.toString());
        details.put("dbFileExists", Files.isRegularFile(dbFile));
        if (Files.isRegularFile(dbFile)) {
            try {
                details.put("dbFileSizeMb", mb(Files.size(dbFile)));
            } catch (Exception e) {
                details.put("dbFileSizeError", e.getMessage());
            }
        }
    }

    /**
     * Strips the jdbc:h2:file: prefix and any ;options, then appends .mv.db. For example,
     * jdbc:h2:file:./data/app;MODE=MySQL becomes data/app.mv.db after normalization. Returns null
     * for other URLs or when the remaining path is empty.
     */
    private Path h2DatabaseFile() {
        if (!StringUtils.hasText(datasourceUrl) || !datasourceUrl.startsWith("jdbc:h2:file:")) {
            return null;
        }
        String path = datasourceUrl.substring("jdbc:h2:file:".length());
        int optionIndex = path.indexOf(';');
        if (optionIndex >= 0) {
            path = path.substring(0, optionIndex);
        }
        if (!StringUtils.hasText(path)) {
            return null;
        }
        return Path.of(path + ".mv.db").normalize();
    }

    /**
     * DOWN outranks WARN, which outranks UP, so a single DOWN entry makes the whole report DOWN
     * whatever the others say.
     */
    private String overallStatus(Map<String, SelfCheckDTO.CheckResult> checks) {
        if (checks.values().stream().anyMatch(item -> "DOWN".equals(item.getStatus()))) {
            return "DOWN";
        }
        if (checks.values().stream().anyMatch(item -> "WARN".equals(item.getStatus()))) {
            return "WARN";
        }
        return "UP";
    }

    /**
     * A collector reports -1 when its value is undefined, so only positive values are summed;
     * gcTimeMs below applies the same rule.
     */
    private long gcCount() {
        return ManagementFactory.getGarbageCollectorMXBeans().stream()
                .mapToLong(GarbageCollectorMXBean::getCollectionCount)
                .filter(value -> value > 0)
                .sum();
    }

    private long gcTimeMs() {
        return ManagementFactory.getGarbageCollectorMXBeans().stream()
                .mapToLong(GarbageCollectorMXBean::getCollectionTime)
                .filter(value -> value > 0)
                .sum();
    }

    /**
     * Gives whole megabytes by truncating division, so 1,572,864 bytes gives 1; negative input,
     * such as an undefined heap maximum, gives -1.
     */
    private long mb(long bytes) {
        return bytes < 0 ? -1 : bytes / 1024 / 1024;
    }

    private double percent(long used, long max) {
        // Returns 0 when used is negative or max is not positive, which avoids dividing by zero.
        return used >= 0 && max > 0 ? used * 100D / max : 0D;
    }

    /**
     * Rounds to one decimal place: 85.26 becomes 85.3.
     */
    private double round(double value) {
        return Math.round(value * 10D) / 10D;
    }
}
