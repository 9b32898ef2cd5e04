/*
 * Serves the task browsing screens by passing request parameters to TaskService and returning
 * {success, message?, data?} maps, with any service exception turned into success false. The CSV
 * export instead lets the service write straight into a StringWriter and returns the text as a
 * download through csv. csv is a package-private helper that QueryAccessAnalysisController also
 * uses for its exports.
 */
package com.rallavex.can.controller;

import com.rallavex.can.dto.TaskInstanceDTO;
import com.rallavex.can.service.TaskService;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 任务浏览 API（列表、详情、运行时长历史、筛选项、CSV 导出）；X-Tenant 限定租户。
 * 日期参数格式 yyyy-MM-dd'T'HH:mm，只按日期部分筛选 gmt_init。
 */
@Controller
@RequestMapping("/api/tasks")
public class TaskController {

    @Autowired
    private TaskService taskService;

    @GetMapping
    @ResponseBody
    public Map<String, Object> getTaskList(@RequestParam(required = false) String taskId,
                                           @RequestParam(required = false) Long instanceId,
                                           @RequestParam(required = false) String taskName,
                                           @RequestParam(required = false) String startDate,
                                           @RequestParam(required = false) String endDate,
                                           @RequestParam(required = false) List<String> status,
                                           @RequestParam(defaultValue = "false") boolean delayedOnly,
                                           @RequestParam(required = false) String engineType,
                                           @RequestParam(required = false) String errorType,
                                           @RequestParam(defaultValue = "1") int pageNum,
                                           @RequestParam(defaultValue = "20") int pageSize) {
        Map<String, Object> result = new HashMap<>();
        try {
            // pageNum and pageSize are clamped to at least 1 before the service sees them, so
            // pageNum=0 becomes 1 and pageSize=-5 becomes 1; pageSize has no upper limit. status
            // may be repeated or comma-separated and arrives as a list, or as null when absent.
            TaskInstanceDTO.PageResult<TaskInstanceDTO.TaskInstanceInfo> page = taskService.getTaskList(
                    taskId, instanceId, taskName, startDate, endDate, status, delayedOnly, engineType, errorType,
                    Math.max(1, pageNum), Math.max(1, pageSize));
            result.put("success", true);
            result.put("data", page);
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    @GetMapping("/{instanceId}")
    @ResponseBody
    public Map<String, Object> getTaskDetail(@PathVariable Long instanceId) {
        Map<String, Object> result = new HashMap<>();
        try {
            TaskInstanceDTO.TaskInstanceDetail detail = taskService.getTaskDetail(instanceId);
            // A missing instance is reported as success false with the id in the message rather
            // than as an exception. The early return means no data key is set.
            if (detail == null) {
                result.put("success", false);
                result.put("message", "任务实例不存在: " + instanceId);
                return result;
            }
            result.put("success", true);
            result.put("data", detail);
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    @GetMapping("/duration-history")
    @ResponseBody
    public Map<String, Object> getTaskDurationHistory(@RequestParam String taskId,
                                                      @RequestParam(defaultValue = "30") int days) {
        Map<String, Object> result = new HashMap<>();
        try {
            // success is stored before the service call; if getTaskDurationHistory throws, the
            // catch overwrites it with false and no data is added. days defaults to 30 and is
            // passed on unbounded.
            result.put("success", true);
            result.put("data", taskService.getTaskDurationHistory(taskId, days));
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    @GetMapping("/filter-options")
    @ResponseBody
    public Map<String, Object> getFilterOptions() {
        Map<String, Object> result = new HashMap<>();
        try {
            // All five option lists are gathered into one map. If any single service call throws,
            // the whole reply is a failure and none of the lists are returned.
            Map<String, Object> data = new HashMap<>();
            data.put("today", taskService.getToday());
            data.put("statuses", taskService.getAllStatus());
            data.put("engineTypes", taskService.getAllEngineTypes());
            data.put("errorTypes", taskService.getAllErrorTypes());
            data.put("tenants", taskService.getAllTenants());
            result.put("success", true);
            result.put("data", data);
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * Shares the list filters but takes no paging; maxRows defaults to 0 and is handed to the
     * service as is. Exceptions are declared rather than caught, so a failure surfaces as an error
     * response instead of a JSON map.
     */
    @GetMapping("/export")
    public ResponseEntity<byte[]> exportTaskList(@RequestParam(required = false) String taskId,
                                                 @RequestParam(required = false) Long instanceId,
                                                 @RequestParam(required = false) String taskName,
                                                 @RequestParam(required = false) String startDate,
                                                 @RequestParam(required = false) String endDate,
                                                 @RequestParam(required = false) List<String> status,
                                                 @RequestParam(defaultValue = "false") boolean delayedOnly,
                                                 @RequestParam(required = false) String engineType,
                                                 @RequestParam(required = false) String errorType,
                                                 @RequestParam(defaultValue = "0") int maxRows) throws Exception {
        StringWriter writer = new StringWriter();
        taskService.writeTaskListCsv(writer, taskId, instanceId, taskName, startDate, endDate, status, delayedOnly,
                engineType, errorType, maxRows);
        return csv(writer.toString(), "tasks.csv");
    }

    /**
     * Builds the download reply for any CSV text. It sets an attachment Content-Disposition with
     * the given filename and a text/csv type that names UTF-8, and encodes the body with the same
     * charset so the declared and actual encodings agree.
     */
    static ResponseEntity<byte[]> csv(String text, String fileName) {
        ContentDisposition disposition = ContentDisposition.attachment()
                .filename(fileName)
                .build();
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, disposition.toString())
                .contentType(new MediaType("text", "csv", StandardCharsets.UTF_8))
                .body(text.getBytes(StandardCharsets.UTF_8));
    }
}
