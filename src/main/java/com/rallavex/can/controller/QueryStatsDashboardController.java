/*
 * Serves the query statistics dashboard page and the JSON data behind it, all read from
 * QueryStatsDashboardService. The page route only names the view, and the JSON routes return sync
 * times, per-minute buckets, per-minute detail rows and daily stats. Each JSON route wraps its
 * payload as success plus data, or as success false plus the exception message, so a failing
 * service call still comes back as a normal response body. Date parameters pass through
 * normalizeDt first. A date that is blank after that falls back to the service's today value, or
 * to a preset window for daily stats.
 */
package com.rallavex.can.controller;

import com.rallavex.can.service.QueryStatsDashboardService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class QueryStatsDashboardController {

    @Autowired
    private QueryStatsDashboardService queryStatsDashboardService;

    @GetMapping("/query-stats-dashboard")
    public String queryStatsDashboard(Model model) {
        model.addAttribute("title", "查询统计大盘");
        model.addAttribute("activeMenu", "queryStatsDashboard");
        return "query_stats_dashboard";
    }

    @GetMapping("/api/query-stats/sync-times")
    @ResponseBody
    public Map<String, Object> getSyncTimes() {
        Map<String, Object> result = new HashMap<>();
        try {
            // success is set before the service call; if getSyncTimes throws, the catch overwrites
            // it with false, so the flag and the message always agree.
            result.put("success", true);
            result.put("data", queryStatsDashboardService.getSyncTimes());
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * The last-week date is always dt minus 7 days and is returned even when compareLastWeek is
     * false. Only the second bucket lookup is skipped, and lastWeek becomes an empty list.
     */
    @GetMapping("/api/query-stats/minutely")
    @ResponseBody
    public Map<String, Object> getMinutelyStats(
            @RequestParam(defaultValue = "") String date,
            @RequestParam(defaultValue = "true") boolean compareLastWeek) {
        Map<String, Object> result = new HashMap<>();
        try {
            // Normalizing first lets both dashed and compact date forms reach the service in one
            // shape. A missing or whitespace-only parameter comes out blank and is replaced by
            // today.
            String dt = normalizeDt(date);
            if (dt.isBlank()) {
                dt = queryStatsDashboardService.getToday();
            }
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

    @GetMapping("/api/query-stats/minutely-detail")
    @ResponseBody
    public Map<String, Object> getMinutelyDetail(@RequestParam(defaultValue = "") String date) {
        Map<String, Object> result = new HashMap<>();
        try {
            String dt = normalizeDt(date);
            if (dt.isBlank()) {
                dt = queryStatsDashboardService.getToday();
            }
            List<?> rows = queryStatsDashboardService.getMinutelyDetails(dt);
            Map<String, Object> data = new HashMap<>();
            data.put("date", dt);
            data.put("rows", rows);
            result.put("success", true);
            result.put("data", data);
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    @GetMapping("/api/query-stats/daily")
    @ResponseBody
    public Map<String, Object> getDailyStats(
            @RequestParam(defaultValue = "") String startDate,
            @RequestParam(defaultValue = "") String endDate,
            @RequestParam(defaultValue = "30days") String range) {
        Map<String, Object> result = new HashMap<>();
        try {
            // Both dates are normalized before the range logic runs, so a dashed start and a
            // compact end are treated alike.
            String[] dates = calculateDateRange(range, normalizeDt(startDate), normalizeDt(endDate));
            String startDt = dates[0];
            String endDt = dates[1];
            result.put("success", true);
            result.put("data", queryStatsDashboardService.getDailyStats(startDt, endDt));
            // startDate and endDate sit at the top level of the result beside data, not inside it,
            // and they are absent when an exception occurs.
            result.put("startDate", startDt);
            result.put("endDate", endDt);
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * null becomes an empty string. Otherwise surrounding whitespace is trimmed and every hyphen
     * is removed, so " yyyy-MM-dd " becomes "yyyyMMdd". Other separators are left as they are.
     */
    private String normalizeDt(String dt) {
        if (dt == null) {
            return "";
        }
        return dt.trim().replaceAll("-", "");
    }

    /**
     * Explicit dates are used only when both are non-blank; if either is missing, both are
     * replaced by a window ending today. Each offset is N-1 so that today counts: "7days" gives
     * today plus the six days before, seven dates in all. Any unrecognized range value gets the
     * 30-day window.
     */
    private String[] calculateDateRange(String range, String startDate, String endDate) {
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
}
