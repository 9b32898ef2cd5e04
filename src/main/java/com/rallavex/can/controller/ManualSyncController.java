/*
 * Runs sync jobs on demand over HTTP POST by calling DatabaseSyncTask, QueryLogSyncTask and
 * TaskErrorTypeService directly, then builds a {success, message, data?} map. Any exception,
 * including a date string that fails to parse, is caught and reported as success false with its
 * message. The query-log endpoints read QueryStatsDashboardService.getSyncTimes only after the
 * sync returns, so the reply shows the sync times as they stand at that point.
 */
package com.rallavex.can.controller;

import com.rallavex.can.service.ConfigService;
import com.rallavex.can.service.QueryStatsDashboardService;
import com.rallavex.can.service.TaskErrorTypeService;
import com.rallavex.can.task.DatabaseSyncTask;
import com.rallavex.can.task.QueryLogSyncTask;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 手动同步 API：任务全量/统计同步、查询日志日级/分钟级同步、异常分类同步。同步执行，日期为 yyyyMMdd。
 */
@Controller
@RequestMapping("/api/sync")
public class ManualSyncController {

    /**
     * Days are written as year, month and day digits with no separators; a value that does not fit
     * makes LocalDate.parse throw, and the handler reports that as a failure.
     */
    private static final DateTimeFormatter YYYYMMDD = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * The collaborators are injected into fields rather than through a constructor.
     */
    @Autowired
    private DatabaseSyncTask databaseSyncTask;

    @Autowired
    private QueryLogSyncTask queryLogSyncTask;

    @Autowired
    private TaskErrorTypeService taskErrorTypeService;

    @Autowired
    private ConfigService configService;

    @Autowired
    private QueryStatsDashboardService queryStatsDashboardService;

    @PostMapping("/tasks/full")
    @ResponseBody
    public Map<String, Object> manualFullSync() {
        Map<String, Object> result = new HashMap<>();
        try {
            databaseSyncTask.manualFullSync();
            result.put("success", true);
            // The parameter is read after manualFullSync returns, so the message shows whatever
            // last-full-sync value ConfigService holds once the sync has finished.
            result.put("message", "任务全量同步完成，同步时间: "
                    + configService.getParameterValue(DatabaseSyncTask.PARAM_LAST_FULL_SYNC_TIME));
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    @PostMapping("/tasks/stats")
    @ResponseBody
    public Map<String, Object> manualStatsSync(@RequestParam String startDt, @RequestParam String endDt) {
        Map<String, Object> result = new HashMap<>();
        try {
            // startDt and endDt go to the task as raw strings; this handler does no format check
            // of its own.
            databaseSyncTask.manualStatsSync(startDt, endDt);
            result.put("success", true);
            result.put("message", "任务统计同步完成，日期范围: " + startDt + " - " + endDt);
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    @PostMapping("/error-types")
    @ResponseBody
    public Map<String, Object> manualErrorTypeSync(@RequestParam String startDt, @RequestParam String endDt,
                                                   @RequestParam(defaultValue = "false") boolean overwrite) {
        Map<String, Object> result = new HashMap<>();
        try {
            // Both bounds are parsed here, so a malformed date fails before the service is called.
            // overwrite is false when the parameter is absent.
            TaskErrorTypeService.SyncResult r = taskErrorTypeService.manualSyncErrorTypeByUpdateDateRange(
                    LocalDate.parse(startDt, YYYYMMDD), LocalDate.parse(endDt, YYYYMMDD), overwrite);
            result.put("success", true);
            result.put("message", "异常分类同步完成，扫描 " + r.scanned() + " 条，更新 " + r.updated() + " 条");
            // The whole SyncResult goes back as data, alongside the scanned and updated counts in
            // the message.
            result.put("data", r);
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    @PostMapping("/query-log/daily")
    @ResponseBody
    public Map<String, Object> manualQueryLogDailySync(@RequestParam String dt) {
        Map<String, Object> result = new HashMap<>();
        try {
            // The parsed value is thrown away; the call only checks that dt is a valid day before
            // the task receives the original string.
            LocalDate.parse(dt, YYYYMMDD);
            queryLogSyncTask.manualFullSync(dt);
            result.put("success", true);
            result.put("message", "查询日志日级同步已执行 dt=" + dt);
            result.put("data", queryStatsDashboardService.getSyncTimes());
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    @PostMapping("/query-log/minutely")
    @ResponseBody
    public Map<String, Object> manualQueryLogMinutelySync(@RequestParam String startDt, @RequestParam String endDt) {
        Map<String, Object> result = new HashMap<>();
        try {
            // As with the stats endpoint, the range is passed to the task without validation here.
            queryLogSyncTask.manualMinutelySyncRange(startDt, endDt);
            result.put("success", true);
            result.put("message", "查询日志分钟级同步完成，日期范围: " + startDt + " - " + endDt);
            result.put("data", queryStatsDashboardService.getSyncTimes());
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }
}
