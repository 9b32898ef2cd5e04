/*
 * Serves JSON endpoints under /api/v1/monitor for a dashboard, drawing task statistics from
 * DashboardService, query statistics from QueryStatsDashboardService and a delay threshold from
 * ConfigService. Each endpoint first resolves a date window, either from explicit startDate and
 * endDate or from a named range, then calls one service method and wraps the result in a map with
 * success, data and the resolved dates. Task endpoints resolve windows through calculateDateRange,
 * while query endpoints normalize input with normalizeDt and use calculateQueryDateRange. The
 * overview endpoint also derives a comparison window of the same shape and a label for it. Every
 * handler catches any exception and returns success false with its message instead of propagating
 * it.
 */
package com.rallavex.can.controller;

import com.rallavex.can.dto.DashboardDTO;
import com.rallavex.can.service.ConfigService;
import com.rallavex.can.service.DashboardService;
import com.rallavex.can.service.QueryStatsDashboardService;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 监控API控制器
 */
@RestController
@RequestMapping("/api/v1/monitor")
public class MonitorApiController {

    /**
     * One compact year-month-day format serves both to format computed range bounds and to parse
     * them back in calculateCompareDateRange, so the two sides always agree on the text shape.
     */
    private static final DateTimeFormatter YYYYMMDD = DateTimeFormatter.ofPattern("yyyyMMdd");

    @Autowired
    private DashboardService dashboardService;

    @Autowired
    private ConfigService configService;

    @Autowired
    private QueryStatsDashboardService queryStatsDashboardService;

    /**
     * 获取任务总览 - 按日期范围筛选
     * @param startDate 开始日期 (可选)
     * @param endDate 结束日期 (可选)
     * @param range 时间范围 (today/yesterday/thisWeek/thisMonth/thisYear/7days/30days/180days/365days)
     */
    @GetMapping("/tasks/overview")
    public Map<String, Object> getTasksOverview(@RequestParam(defaultValue = "") String startDate,
                                               @RequestParam(defaultValue = "") String endDate,
                                               @RequestParam(defaultValue = "today") String range) {
        Map<String, Object> result = new HashMap<>();
        try {
            // 如果前端传了 startDate 和 endDate，则视为自定义时间范围
            boolean isCustomRange = (startDate != null && !startDate.isEmpty() && 
                                    endDate != null && !endDate.isEmpty());
            
            // Range resolution has to come after isCustomRange is captured. calculateDateRange
            // always returns non-empty bounds, so testing startDate afterwards would treat every
            // request as custom.
            String[] dates = calculateDateRange(range, startDate, endDate);
            startDate = dates[0];
            endDate = dates[1];
            
            // 获取当前期数据
            DashboardDTO.OverviewStats stats = dashboardService.getOverviewStats(startDate, endDate);
            
            // 计算对比期日期范围
            // 如果是前端传的自定义时间范围，使用 "custom" 作为 range 来计算对比期
            String effectiveRange = isCustomRange ? "custom" : range;
            // The comparison parses both bounds as yyyyMMdd. Explicit dates in another format make
            // LocalDate.parse throw, and the catch below turns that into success false. For custom
            // windows, the default branch shifts the window back by its own length.
            String[] compareDates = calculateCompareDateRange(startDate, endDate, effectiveRange);
            // Both periods use the same service call, so the current and comparison objects share
            // one shape and can be compared field by field.
            DashboardDTO.OverviewStats compareStats = dashboardService.getOverviewStats(compareDates[0], compareDates[1]);
            
            result.put("success", true);
            result.put("data", stats);
            result.put("compareData", compareStats);  // 对比数据
            result.put("startDate", startDate);
            result.put("endDate", endDate);
            result.put("compareStartDate", compareDates[0]);
            result.put("compareEndDate", compareDates[1]);
            // The label uses the same effectiveRange as the comparison, so a custom window gets
            // the generic previous-period text.
            result.put("compareLabel", getCompareLabel(effectiveRange));
        } catch (Exception e) {
            // All data keys are put only after every service call has succeeded, so on failure the
            // map holds just success and message.
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * 获取任务每日统计数据 - 按日期范围查询
     * @param startDate 开始日期 (可选)
     * @param endDate 结束日期 (可选)
     * @param range 时间范围 (today/yesterday/thisWeek/thisMonth/thisYear/7days/30days/180days/365days)
     * @param engineType 引擎类型
     * @param status 状态
     */
    @GetMapping("/tasks/daily-stats")
    public Map<String, Object> getTasksDailyStats(@RequestParam(defaultValue = "") String startDate,
                                                  @RequestParam(defaultValue = "") String endDate,
                                                  @RequestParam(defaultValue = "7days") String range,
                                                  @RequestParam(defaultValue = "ALL") String engineType,
                                                  @RequestParam(defaultValue = "success") String status) {
        Map<String, Object> result = new HashMap<>();
        try {
            // 计算日期范围
            String[] dates = calculateDateRange(range, startDate, endDate);
            startDate = dates[0];
            endDate = dates[1];
            
            // engineType and status are forwarded unchanged; their defaults ALL and success come
            // from the request parameter annotations.
            List<DashboardDTO.DailyStats> stats = dashboardService.getDailyStats(startDate, endDate, engineType, status);
            
            result.put("success", true);
            result.put("data", stats);
            result.put("startDate", startDate);
            result.put("endDate", endDate);
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * 获取任务小时统计数据 - 按天按小时查询
     * @param date 指定日期 (可选,默认今天)
     * @param status 状态
     */
    @GetMapping("/tasks/hourly-stats")
    public Map<String, Object> getTasksHourlyStats(@RequestParam(defaultValue = "") String date,
                                                    @RequestParam(defaultValue = "success") String status) {
        Map<String, Object> result = new HashMap<>();
        try {
            // 如果date非空，去除日期格式中的连字符 (2025-12-21 -> 20251221)
            // 如果date为空，使用今天作为默认日期
            if (date != null && !date.isBlank()) {
                date = date.replaceAll("-", "");
            } else {
                date = dashboardService.getToday();
            }
            
            List<DashboardDTO.HourlyStats> stats = dashboardService.getHourlyStats(date);
            result.put("success", true);
            result.put("data", stats);
            // The resolved date is echoed so the client knows which day a request without a date
            // used.
            result.put("date", date);
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * 获取延迟实例详情 - 按时间范围查询
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param range 时间范围 (today/thisWeek/thisMonth/7days/30days等)
     * @param minDelayMinutes 延迟阈值(分钟)
     * @param sortBy 排序方式
     * @param limit 返回记录数量
     */
    @GetMapping("/tasks/delayed-instances")
    public Map<String, Object> getDelayedInstances(@RequestParam(defaultValue = "") String startDate,
                                                    @RequestParam(defaultValue = "") String endDate,
                                                    @RequestParam(defaultValue = "today") String range,
                                                    @RequestParam(defaultValue = "0") int minDelayMinutes,
                                                    @RequestParam(defaultValue = "total") String sortBy,
                                                    @RequestParam(defaultValue = "50") int limit) {
        Map<String, Object> result = new HashMap<>();
        try {
            // 计算日期范围
            String[] dates = calculateDateRange(range, startDate, endDate);
            startDate = dates[0];
            endDate = dates[1];
            
            // 从配置中获取阈值(秒),转换为分钟
            if (minDelayMinutes <= 0) {
                // This runs when the request gives zero or a negative value. The configured
                // threshold in seconds is converted with integer division, so 90 seconds becomes 1
                // minute and 59 seconds becomes 0.
                minDelayMinutes = configService.getDelayThresholdSeconds() / 60;
            }
            
            List<DashboardDTO.DelayedInstance> instances = dashboardService.getDelayedInstances(
                startDate, endDate, minDelayMinutes, sortBy, limit);
            result.put("success", true);
            result.put("data", instances);
            result.put("startDate", startDate);
            result.put("endDate", endDate);
            // Echoes the threshold actually used, which after the fallback above can differ from
            // what the request sent.
            result.put("minDelayMinutes", minDelayMinutes);
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * 获取等待耗时排行 - 按时间范围查询（等待超过 60 秒的实例，按等待时长降序）
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param range 时间范围 (today/thisWeek/thisMonth/7days/30days等)
     * @param limit 返回记录数量
     */
    @GetMapping("/tasks/wait-time-ranking")
    public Map<String, Object> getWaitTimeRanking(@RequestParam(defaultValue = "") String startDate,
                                                  @RequestParam(defaultValue = "") String endDate,
                                                  @RequestParam(defaultValue = "today") String range,
                                                  @RequestParam(defaultValue = "50") int limit) {
        Map<String, Object> result = new HashMap<>();
        try {
            String[] dates = calculateDateRange(range, startDate, endDate);
            startDate = dates[0];
            endDate = dates[1];

            // Unlike delayed-instances, no threshold is passed from here; only the window and the
            // limit reach the service.
            List<DashboardDTO.DelayedInstance> instances = dashboardService.getWaitTimeRanking(startDate, endDate, limit);
            result.put("success", true);
            result.put("data", instances);
            result.put("startDate", startDate);
            result.put("endDate", endDate);
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * 获取Error任务统计 - 按时间范围查询
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param range 时间范围 (today/thisWeek/thisMonth/7days/30days/180days/365days)
     * @param limit 返回记录数量
     */
    @GetMapping("/tasks/error-tasks")
    public Map<String, Object> getErrorTasks(@RequestParam(defaultValue = "") String startDate,
                                              @RequestParam(defaultValue = "") String endDate,
                                              @RequestParam(defaultValue = "30days") String range,
                                              @RequestParam(defaultValue = "50") int limit) {
        Map<String, Object> result = new HashMap<>();
        try {
            // 计算日期范围
            String[] dates = calculateDateRange(range, startDate, endDate);
            startDate = dates[0];
            endDate = dates[1];
            
            List<DashboardDTO.ErrorTaskStats> stats = dashboardService.getErrorTaskStats(startDate, endDate, limit);
            result.put("success", true);
            result.put("data", stats);
            result.put("startDate", startDate);
            result.put("endDate", endDate);
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * 获取延迟任务统计 - 按时间范围和延迟类型查询
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param range 时间范围 (today/thisWeek/thisMonth/7days/30days/180days/365days)
     * @param delayType 延迟类型
     * @param limit 返回记录数量
     */
    @GetMapping("/tasks/delayed-tasks")
    public Map<String, Object> getDelayedTasks(@RequestParam(defaultValue = "") String startDate,
                                                @RequestParam(defaultValue = "") String endDate,
                                                @RequestParam(defaultValue = "30days") String range,
                                                @RequestParam(defaultValue = "total") String delayType,
                                                @RequestParam(defaultValue = "50") int limit) {
        Map<String, Object> result = new HashMap<>();
        try {
            // 计算日期范围
            String[] dates = calculateDateRange(range, startDate, endDate);
            startDate = dates[0];
            endDate = dates[1];
            
            List<DashboardDTO.DelayedTaskStats> stats = dashboardService.getDelayedTaskStats(startDate, endDate, delayType, limit);
            result.put("success", true);
            result.put("data", stats);
            result.put("startDate", startDate);
            result.put("endDate", endDate);
            result.put("delayType", delayType);
            // The threshold is reported in seconds straight from config, whereas delayed-instances
            // reports minutes.
            result.put("thresholdSeconds", configService.getDelayThresholdSeconds());
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * 获取任务实例数统计
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param range 时间范围 (today/thisWeek/thisMonth/7days/30days等)
     */
    @GetMapping("/tasks/instance-count")
    public Map<String, Object> getInstanceCount(@RequestParam(defaultValue = "") String startDate,
                                                 @RequestParam(defaultValue = "") String endDate,
                                                 @RequestParam(defaultValue = "30days") String range) {
        Map<String, Object> result = new HashMap<>();
        try {
            // 计算日期范围
            String[] dates = calculateDateRange(range, startDate, endDate);
            startDate = dates[0];
            endDate = dates[1];
            
            List<DashboardDTO.InstanceCountStats> stats = dashboardService.getInstanceCountStats(startDate, endDate);
            result.put("success", true);
            result.put("data", stats);
            result.put("startDate", startDate);
            result.put("endDate", endDate);
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * 获取任务数据同步时间信息
     */
    @GetMapping("/tasks/sync-status")
    public Map<String, Object> getTasksSyncStatus() {
        Map<String, Object> result = new HashMap<>();
        try {
            // The sync time map is returned unchanged under data.
            Map<String, String> syncTimes = dashboardService.getSyncTimes();
            result.put("success", true);
            result.put("data", syncTimes);
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    // ==================== 查询性能接口 ====================

    /**
     * 查询某天按分钟分桶的查询统计，并对比上周同一天。
     *
     * @param date yyyyMMdd 或 yyyy-MM-dd；为空时默认今天
     * @param compareLastWeek 是否同时返回上周同一天的数据
     */
    @GetMapping("/query/minutely")
    public Map<String, Object> getQueryMinutely(@RequestParam(defaultValue = "") String date,
                                                @RequestParam(defaultValue = "true") boolean compareLastWeek) {
        Map<String, Object> result = new HashMap<>();
        try {
            // normalizeDt maps null to empty and trims, so the blank check below covers missing,
            // empty and whitespace-only input alike.
            String dt = normalizeDt(date);
            if (dt.isBlank()) {
                dt = queryStatsDashboardService.getToday();
            }
            // The last-week date is computed and reported even when compareLastWeek is false; in
            // that case lastWeek is an empty immutable list.
            String lastWeekDt = queryStatsDashboardService.minusDays(dt, 7);
            List<?> current = queryStatsDashboardService.getMinutelyBuckets(dt);
            List<?> lastWeek = compareLastWeek ? queryStatsDashboardService.getMinutelyBuckets(lastWeekDt) : List.of();
            Map<String, Object> data = new HashMap<>();
            data.put("date", dt);
            data.put("current", current);
            data.put("compareLastWeek", compareLastWeek);
            data.put("lastWeekDate", lastWeekDt);
            data.put("lastWeek", lastWeek);
            result.put("success", true);
            result.put("data", data);
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * 获取区间内每天的查询统计。
     */
    @GetMapping("/query/daily")
    public Map<String, Object> getQueryDaily(@RequestParam(defaultValue = "") String startDate,
                                             @RequestParam(defaultValue = "") String endDate,
                                             @RequestParam(defaultValue = "30days") String range) {
        Map<String, Object> result = new HashMap<>();
        try {
            // Both bounds are normalized before resolution, which lets calculateQueryDateRange
            // call isBlank without a null check.
            String[] dates = calculateQueryDateRange(range, normalizeDt(startDate), normalizeDt(endDate));
            String startDt = dates[0];
            String endDt = dates[1];
            result.put("success", true);
            // The resolved compact bounds go to the service and are also echoed back, so the
            // client sees any defaults that were applied.
            result.put("data", queryStatsDashboardService.getDailyStats(startDt, endDt));
            result.put("startDate", startDt);
            result.put("endDate", endDt);
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * 获取查询性能同步状态。
     */
    @GetMapping("/query/sync-status")
    public Map<String, Object> getQuerySyncStatus() {
        Map<String, Object> result = new HashMap<>();
        try {
            result.put("success", true);
            result.put("data", queryStatsDashboardService.getSyncTimes());
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    // ==================== 工具方法 ====================
    
    /**
     * 计算日期范围
     */
    private String[] calculateDateRange(String range, String startDate, String endDate) {
        // Explicit bounds win only when both are non-empty; a single bound is ignored and the
        // named range applies. Explicit values come back as given, with no reformatting or
        // reordering.
        if (startDate != null && !startDate.isEmpty() && endDate != null && !endDate.isEmpty()) {
            return new String[]{startDate, endDate};
        }
        
        // today comes from the service, while the week, month and year starts below are computed
        // from LocalDate.now() and formatted with YYYYMMDD.
        String today = dashboardService.getToday();
        switch (range) {
            case "today":
                return new String[]{today, today};
            case "yesterday":
                String yesterday = dashboardService.getYesterday();
                return new String[]{yesterday, yesterday};
            case "thisWeek":
                // 获取本周一到今天
                LocalDate now = LocalDate.now();
                // previousOrSame keeps the current day when it is already Monday, so on a Monday
                // the week window is that single day.
                LocalDate monday = now.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                return new String[]{monday.format(YYYYMMDD), today};
            case "thisMonth":
                // 获取本月1号到今天
                now = LocalDate.now();
                LocalDate firstDay = now.withDayOfMonth(1);
                return new String[]{firstDay.format(YYYYMMDD), today};
            case "thisYear":
                // 获取本年1月1日到今天
                now = LocalDate.now();
                firstDay = now.withDayOfYear(1);
                return new String[]{firstDay.format(YYYYMMDD), today};
            case "7days":
                // Each offset is one less than the day count because the window ends on and
                // includes today: 6 days back plus today spans 7 days, and 29 back spans 30.
                return new String[]{dashboardService.getDaysAgo(6), today};
            case "30days":
                return new String[]{dashboardService.getDaysAgo(29), today};
            case "180days":
                return new String[]{dashboardService.getDaysAgo(179), today};
            case "365days":
                return new String[]{dashboardService.getDaysAgo(364), today};
            default:
                // Any unrecognized range name falls back to a single-day window of today.
                return new String[]{today, today};
        }
    }

    /**
     * 计算对比期日期范围
     * 本期和对比期必须是完全相同的时间范围，只是朝历史时间移动
     * 
     * 例如：
     * - 今天 (12-30) → 对比昨日 (12-29)
     * - 昨天 (12-29) → 对比前日 (12-28)
     * - 本周 (12-29 - 12-30, 周一~周二) → 对比上周 (12-22 - 12-23, 上周一~周二)
     * - 本月 (12-01 - 12-30, 30天) → 对比上月 (11-01 - 11-30, 30天)
     * - 本年 (01-01 - 01-20, 20天) → 对比去年 (01-01 - 01-20, 20天)
     * - 7天 (12-24 - 12-30) → 对比前7天 (12-17 - 12-23)
     */
    private String[] calculateCompareDateRange(String startDate, String endDate, String range) {
        // 如果没有传入日期范围，使用默认的昨天对比
        if (startDate == null || endDate == null || startDate.isBlank() || endDate.isBlank()) {
            // Null or blank bounds fall back to yesterday as a single-day comparison, without
            // parsing anything.
            String yesterday = dashboardService.getYesterday();
            return new String[]{yesterday, yesterday};
        }
        
        LocalDate start = LocalDate.parse(startDate, YYYYMMDD);
        LocalDate end = LocalDate.parse(endDate, YYYYMMDD);
        
        // 确保 start 在 end 之前
        if (end.isBefore(start)) {
            // Reversed explicit bounds are swapped so that the day count and the shifts below work
            // on an ordered window.
            LocalDate temp = start;
            start = end;
            end = temp;
        }
        
        LocalDate compareStart;
        LocalDate compareEnd;
        
        switch (range) {
            case "today":
                // 今天 → 对比昨天（单日）
                compareEnd = end.minusDays(1);
                compareStart = compareEnd;
                break;
                
            case "yesterday":
                // 昨天 → 对比前日（单日）
                compareEnd = end.minusDays(1);
                compareStart = compareEnd;
                break;
                
            case "thisWeek":
                // 本周 → 上周同期
                // 本周范围是 start(周一) 到 end(今天)，天数可变
                // 上周范围是周一到上周同一天
                // 例如：今天周二 (12-29 - 12-30), 上周一二 (12-22 - 12-23)
                // 简单处理：start 减7天，end 减7天
                compareStart = start.minusWeeks(1);
                // Shifting both ends back by exactly seven days keeps the same weekdays, so Monday
                // through Wednesday compares with the previous Monday through Wednesday.
                compareEnd = end.minusWeeks(1);
                break;
                
            case "thisMonth":
                // 本月 → 上月同期
                // 无论本月是否完整，都取上月 1号 到上月同一天的范围
                // 例如当前1号就是 12-01 - 12-01，当前30号就是 12-01 - 12-30
                // 上月就是 11-01 - 11-30
                compareStart = start.minusMonths(1);
                // 如果 end 是当月第一天，上月也只有第一天
                // 否则取上月同一天
                int targetDay = end.getDayOfMonth();
                // compareStart moves to day 1 of the previous month. The end day is clamped to
                // that month's length: an end on day 31 against a 30-day previous month gives day
                // 30, and an end on day 1 gives just day 1.
                LocalDate lastMonthEnd = end.minusMonths(1);
                // 处理上月天数不够的情况（如上月只有28天，本月31号）
                int lastMonthMaxDay = lastMonthEnd.lengthOfMonth();
                if (targetDay > lastMonthMaxDay) {
                    compareEnd = lastMonthEnd.withDayOfMonth(lastMonthMaxDay);
                } else {
                    compareEnd = lastMonthEnd.withDayOfMonth(targetDay);
                }
                break;
                
            case "thisYear":
                // 本年 → 去年同期
                // 无论本年是否完整，都取去年 1月1日 到 去年同一天
                // 例如今年01-01到01-20，天数20天，那么去年就是 01-01 到 01-20
                compareStart = start.minusYears(1);
                // 去年同日期
                LocalDate lastYearEnd = end.minusYears(1);
                // 处理闰年问题（如 2月29日被处理为 2月28日）
                int targetMonth = end.getMonthValue();
                targetDay = end.getDayOfMonth();
                // The comparison end is rebuilt from the first day of the same month in the
                // previous year and clamped to that month's length, so an end on February 29 maps
                // to February 28 when the previous year has no leap day.
                LocalDate lastYearMonthStart = LocalDate.of(lastYearEnd.getYear(), targetMonth, 1);
                int maxDayInMonth = lastYearMonthStart.lengthOfMonth();
                if (targetDay > maxDayInMonth) {
                    compareEnd = lastYearMonthStart.withDayOfMonth(maxDayInMonth);
                } else {
                    compareEnd = lastYearMonthStart.withDayOfMonth(targetDay);
                }
                break;
                
            case "7days":
            case "30days":
            case "180days":
            case "365days":
            case "custom":
            default:
                // 固定天数范围 → 向前移动相同天数
                // 例如：7天 (12-24 - 12-30) → 上7天 (12-17 - 12-23)
                // 30天 (12-01 - 12-30) → 上30天 (11-01 - 11-30)
                long days = ChronoUnit.DAYS.between(start, end) + 1;
                // Fixed ranges, custom windows and unknown names move back by their own inclusive
                // length and end the day before start. For a 7-day window, days = 6 + 1 = 7,
                // compareEnd = start − 1 and compareStart = compareEnd − 6, giving seven days with
                // no overlap.
                compareEnd = start.minusDays(1);
                compareStart = compareEnd.minusDays(days - 1);
                break;
        }
        
        // Both bounds come back in the same compact format the service received for the current
        // window.
        return new String[]{compareStart.format(YYYYMMDD), compareEnd.format(YYYYMMDD)};
    }
    
    /**
     * 获取对比期标签用于前端显示
     */
    private String getCompareLabel(String range) {
        // custom, the fixed day-count ranges and any other name all fall to the generic
        // previous-period label.
        switch (range) {
            case "today":
                return "与昨日比";
            case "yesterday":
                return "与前日比";
            case "thisWeek":
                return "与上周同期比";
            case "thisMonth":
                return "与上月同期比";
            case "thisYear":
                return "与去年同期比";
            default:
                return "较上期";
        }
    }

    /**
     * Unlike calculateDateRange, this recognizes only day-count ranges, so any other name,
     * including today or thisMonth, yields the 30-day window. Callers must pass non-null bounds,
     * which normalizeDt guarantees.
     */
    private String[] calculateQueryDateRange(String range, String startDate, String endDate) {
        if (!startDate.isBlank() && !endDate.isBlank()) {
            return new String[]{startDate, endDate};
        }
        String today = queryStatsDashboardService.getToday();
        return switch (range) {
            case "7days" -> new String[]{queryStatsDashboardService.getDaysAgo(6), today};
            case "30days" -> new String[]{queryStatsDashboardService.getDaysAgo(29), today};
            case "180days" -> new String[]{queryStatsDashboardService.getDaysAgo(179), today};
            case "365days" -> new String[]{queryStatsDashboardService.getDaysAgo(364), today};
            default -> new String[]{queryStatsDashboardService.getDaysAgo(29), today};
        };
    }

    /**
     * Null becomes empty so callers can test isBlank. Surrounding whitespace is trimmed and every
     * hyphen removed, turning yyyy-MM-dd into yyyyMMdd, while other formats pass through
     * unchanged.
     */
    private String normalizeDt(String dt) {
        if (dt == null) {
            return "";
        }
        return dt.trim().replaceAll("-", "");
    }
}
