/*
 * Serves dashboard statistics by reading the current tenant from UserContextHolder and passing it,
 * with the caller's date bounds, to DashboardMapper queries. Every mapper-backed method catches
 * any exception, logs it and returns a fallback, such as an empty list, a default stats object or
 * placeholder strings, so failures never reach the caller. Several methods turn plain dates into
 * whole-day timestamp bounds before querying. ConfigService supplies the delay threshold and the
 * stored sync times, and the date helpers format the local current date.
 */
package com.rallavex.can.service;

import com.rallavex.can.context.UserContextHolder;
import com.rallavex.can.dto.DashboardDTO;
import com.rallavex.can.mapper.DashboardMapper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DashboardService {

    private static final Logger logger = LoggerFactory.getLogger(DashboardService.class);

    /**
     * Produces eight digits, year then month then day, with no separators; getToday, getYesterday
     * and getDaysAgo use this format.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    @Autowired
    private ConfigService configService;

    @Autowired
    private DashboardMapper dashboardMapper;

    /**
     * The object created first is the fallback, so a null mapper result or an exception still
     * yields a non-null stats object. If the second query throws after the first succeeded, the
     * queried stats are returned without their total count being overwritten.
     */
    public DashboardDTO.OverviewStats getOverviewStats(String startDate, String endDate) {
        DashboardDTO.OverviewStats stats = new DashboardDTO.OverviewStats();
        try {
            String tenantId = UserContextHolder.optionalTenantId();
            DashboardDTO.OverviewStats queried = dashboardMapper.selectOverviewStats(startDate, endDate, tenantId);
            if (queried != null) {
                stats = queried;
            }
            Integer totalTaskCount = dashboardMapper.countActiveTasksFromSemanticAccelerateResultPlan(tenantId);
            // The total comes from a separate active-task query and replaces any total the
            // overview query filled in; a null count becomes 0.
            stats.setTotalCount(totalTaskCount != null ? totalTaskCount : 0);
        } catch (Exception e) {
            logger.error("获取概览统计失败", e);
        }
        return stats;
    }

    /**
     * Dates go to the mapper unchanged, without the time-of-day suffixes used by the ranking
     * methods. The failure fallback is an immutable empty list, so callers must not add to it.
     */
    public List<DashboardDTO.DailyStats> getDailyStats(String startDate, String endDate, String engineType, String status) {
        List<DashboardDTO.DailyStats> result = Collections.emptyList();
        try {
            String tenantId = UserContextHolder.optionalTenantId();
            result = dashboardMapper.selectDailyStats(startDate, endDate, tenantId);
        } catch (Exception e) {
            logger.error("获取每日统计失败", e);
        }
        return result;
    }

    /**
     * Queries a single date for the current tenant and returns an immutable empty list on failure.
     */
    public List<DashboardDTO.HourlyStats> getHourlyStats(String date) {
        List<DashboardDTO.HourlyStats> result = Collections.emptyList();
        try {
            String tenantId = UserContextHolder.optionalTenantId();
            result = dashboardMapper.selectHourlyStats(date, tenantId);
        } catch (Exception e) {
            logger.error("获取小时统计失败", e);
        }
        return result;
    }

    public List<DashboardDTO.DelayedInstance> getDelayedInstances(String startDate, String endDate, int minDelayMinutes, String sortBy, int limit) {
        List<DashboardDTO.DelayedInstance> result = Collections.emptyList();
        try {
            String tenantId = UserContextHolder.optionalTenantId();
            // Null dates become "", so the bounds below read " 00:00:00" instead of "null
            // 00:00:00".
            String safeStartDate = Objects.requireNonNullElse(startDate, "");
            String safeEndDate = Objects.requireNonNullElse(endDate, "");
            // Converts the caller's minutes to the seconds the query expects, so 5 becomes 300.
            // Inputs above Integer.MAX_VALUE / 60 wrap around in int arithmetic.
            int minDelaySec = minDelayMinutes * 60;
            // Appending the first and last second of the day makes both dates inclusive whole
            // days.
            String startParam = safeStartDate + " 00:00:00";
            String endParam = safeEndDate + " 23:59:59";
            result = dashboardMapper.selectDelayedInstances(
                    startParam,
                    endParam,
                    minDelaySec,
                    tenantId,
                    sortBy,
                    limit
            );
        } catch (Exception e) {
            logger.error("获取延迟实例列表失败", e);
        }
        return result;
    }

    public List<DashboardDTO.DelayedInstance> getWaitTimeRanking(String startDate, String endDate, int limit) {
        List<DashboardDTO.DelayedInstance> result = Collections.emptyList();
        try {
            String tenantId = UserContextHolder.optionalTenantId();
            // Null dates are not replaced here, so a null start produces "null 00:00:00".
            String startParam = startDate + " 00:00:00";
            String endParam = endDate + " 23:59:59";
            result = dashboardMapper.selectWaitTimeRanking(startParam, endParam, tenantId, limit);
        } catch (Exception e) {
            logger.error("获取等待耗时排行失败", e);
        }
        return result;
    }

    public List<DashboardDTO.ErrorTaskStats> getErrorTaskStats(String startDate, String endDate, int limit) {
        List<DashboardDTO.ErrorTaskStats> result = Collections.emptyList();
        try {
            String tenantId = UserContextHolder.optionalTenantId();
            String startParam = startDate + " 00:00:00";
            String endParam = endDate + " 23:59:59";
            result = dashboardMapper.selectErrorTaskStats(startParam, endParam, tenantId, limit);
        } catch (Exception e) {
            logger.error("获取出错任务统计失败", e);
        }
        return result;
    }

    public List<DashboardDTO.DelayedTaskStats> getDelayedTaskStats(String startDate, String endDate, String delayType, int limit) {
        List<DashboardDTO.DelayedTaskStats> result = Collections.emptyList();
        try {
            String tenantId = UserContextHolder.optionalTenantId();
            String startParam = startDate + " 00:00:00";
            String endParam = endDate + " 23:59:59";
            // The delay threshold comes from configuration rather than from the caller.
            int thresholdSec = configService.getDelayThresholdSeconds();
            // Null or blank input falls back to "total"; other input is trimmed, so " wait "
            // becomes "wait".
            String safeType = (delayType == null || delayType.isBlank()) ? "total" : delayType.trim();
            result = dashboardMapper.selectDelayedTaskStats(startParam, endParam, thresholdSec, tenantId, safeType, limit);
        } catch (Exception e) {
            logger.error("获取延迟任务统计失败", e);
        }
        return result;
    }

    public List<DashboardDTO.InstanceCountStats> getInstanceCountStats(String startDate, String endDate) {
        // Unlike the other query methods, the failure fallback is a mutable ArrayList.
        List<DashboardDTO.InstanceCountStats> result = new ArrayList<>();
        try {
            String tenantId = UserContextHolder.optionalTenantId();
            result = dashboardMapper.selectInstanceCountStats(startDate, endDate, tenantId);
        } catch (Exception e) {
            logger.error("获取实例数量统计失败", e);
        }
        return result;
    }

    public String getToday() {
        // LocalDate.now() uses the JVM default time zone, so "today" follows the server's clock
        // and zone.
        return LocalDate.now().format(DATE_FORMATTER);
    }

    public String getYesterday() {
        return LocalDate.now().minusDays(1).format(DATE_FORMATTER);
    }

    public String getDaysAgo(int days) {
        // A negative value moves forward, so -1 gives tomorrow.
        return LocalDate.now().minusDays(days).format(DATE_FORMATTER);
    }

    /**
     * Both keys are always present. A missing parameter maps to the "未同步" placeholder, and a
     * lookup that throws sets both keys to "获取失败".
     */
    public Map<String, String> getSyncTimes() {
        Map<String, String> syncTimes = new HashMap<>();
        try {
            String lastFullSyncTime = configService.getParameterValue("lastFullSyncTime");
            String lastIncrementalSyncTime = configService.getParameterValue("lastIncrementalSyncTime");
            syncTimes.put("lastFullSyncTime", lastFullSyncTime != null ? lastFullSyncTime : "未同步");
            syncTimes.put("lastIncrementalSyncTime", lastIncrementalSyncTime != null ? lastIncrementalSyncTime : "未同步");
        } catch (Exception e) {
            logger.error("获取同步时间失败", e);
            syncTimes.put("lastFullSyncTime", "获取失败");
            syncTimes.put("lastIncrementalSyncTime", "获取失败");
        }
        return syncTimes;
    }
}
