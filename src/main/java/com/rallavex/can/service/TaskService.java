/*
 * Serves task-instance queries for the current tenant and builds detail views by merging the local
 * record with a source database and an external log service. getTaskDetail reads the local row
 * first. When SemanticService reports a valid config, it then copies the source fields and
 * decompresses params and msg, or fetches the log from TSEService for TSE-platform instances. The
 * list, count and CSV export use the same mapper filters, with the delay threshold taken from
 * ConfigService. List and history failures are rethrown as IllegalStateException, while detail,
 * lookup-list and tenant failures are logged and turned into null or empty results.
 */
package com.rallavex.can.service;

import com.rallavex.can.context.UserContextHolder;
import com.rallavex.can.dto.TaskInstanceDTO;
import com.rallavex.can.mapper.TaskInstanceMapper;
import com.rallavex.can.util.CompressUtils;
import com.rallavex.can.util.CsvUtils;

import java.io.IOException;
import java.io.Writer;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 任务管理服务
 * 负责任务的查询、详情获取和运行时长统计
 */
@Service
public class TaskService {

    private static final Logger logger = LoggerFactory.getLogger(TaskService.class);
    /**
     * The compact yyyyMMdd form is used for the history date bounds and for getToday.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
    /**
     * Used to format the update-time column of the CSV export.
     */
    private static final DateTimeFormatter CSV_TS_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Autowired
    private TaskInstanceMapper taskInstanceMapper;

    @Autowired
    private SemanticService semanticService;

    @Autowired
    private ConfigService configService;

    @Autowired
    private TSEService tseService;

    /**
     * 查询任务列表（分页）
     */
    public TaskInstanceDTO.PageResult<TaskInstanceDTO.TaskInstanceInfo> getTaskList(
            String taskId,
            Long instanceId,
            String taskName,
            String startDate,
            String endDate,
            List<String> statusList,
            boolean delayedOnly,
            String engineType,
            String errorType,
            int pageNum,
            int pageSize) {

        List<TaskInstanceDTO.TaskInstanceInfo> records = new ArrayList<>();
        try {
            // The same tenant id and delay threshold are passed to both count and select, so the
            // total and the page share one filter scope.
            String tenantId = UserContextHolder.optionalTenantId();
            int delayThresholdSec = configService.getDelayThresholdSeconds();

            // 统计总数
            Long total = taskInstanceMapper.countTaskInstances(tenantId, taskId, instanceId, taskName, startDate, endDate,
                    statusList, delayedOnly, delayThresholdSec, engineType, errorType);

            // 计算偏移量
            int offset = (pageNum - 1) * pageSize;

            // 查询列表
            records = taskInstanceMapper.selectTaskInstances(tenantId, taskId, instanceId, taskName, startDate, endDate,
                    statusList, delayedOnly, delayThresholdSec, engineType, errorType, offset, pageSize);

            // Records start at offset (pageNum - 1) * pageSize, so page 3 of size 20 begins at row
            // 40; a null count becomes a total of 0.
            return new TaskInstanceDTO.PageResult<>(records, total != null ? total : 0L, pageNum, pageSize);

        } catch (Exception e) {
            logger.error("查询任务列表失败", e);
            // Rethrown so the caller reports the failure instead of an empty page.
            throw new IllegalStateException("查询任务列表失败: " + e.getMessage(), e);
        }
    }

    /**
     * 获取任务详情（双数据源）
     * 源数据库提供：params, msg, taskId, status 等详细信息
     * 
     * @param instanceId 实例ID
     * @return 任务详情，未找到时返回null
     */
    public TaskInstanceDTO.TaskInstanceDetail getTaskDetail(Long instanceId) {
        TaskInstanceDTO.TaskInstanceDetail detail = null;
        try {
            String tenantId = UserContextHolder.optionalTenantId();
            // The local lookup is scoped by tenant; with no local row, null is returned without
            // contacting the source.
            detail = taskInstanceMapper.selectTaskDetail(instanceId, tenantId);
            if (detail == null) {
                return null;
            }

            try {
                // Without a valid source config, the local detail is returned as the mapper built
                // it, with no source fields, params or msg merged.
                if (!semanticService.hasValidConfig()) {
                    logger.warn("源数据库配置无效，仅返回本地数据");
                    return detail;
                }
                // fetchSourceTaskDetail changes detail in place and catches its own exceptions, so
                // the catch below mainly covers hasValidConfig.
                fetchSourceTaskDetail(detail, instanceId);
            } catch (Exception e) {
                logger.warn("从源数据库获取详情失败，仅返回本地数据: {}", e.getMessage());
            }

            return detail;
        } catch (Exception e) {
            // A failed local lookup is reported as null, the same as not found;
            // TaskErrorTypeService skips instances in both cases.
            logger.error("获取任务详情失败, instanceId: {}", instanceId, e);
            return null;
        }
    }

    /**
     * 从源数据库获取任务详情并合并到本地详情对象
     */
    private void fetchSourceTaskDetail(TaskInstanceDTO.TaskInstanceDetail detail, Long instanceId) {
        try {
            // The source is queried by instance id alone, without the tenant.
            SemanticService.SourceTaskInstanceDetail src = semanticService.fetchInstanceDetail(instanceId);
            if (src == null) {
                logger.warn("源数据库未找到实例 id={}", instanceId);
                return;
            }

            // The source fields are copied first, then params and msg; fillMsgJson reads the
            // platform type and TSE id from src directly.
            applySourceFields(detail, src);
            fillParamsJson(detail, src);
            fillMsgJson(detail, src, instanceId);
        } catch (Exception e) {
            logger.error("查询源数据库任务详情失败", e);
        }
    }

    private void applySourceFields(TaskInstanceDTO.TaskInstanceDetail detail, SemanticService.SourceTaskInstanceDetail src) {
        detail.setSourceTaskId(src.getTaskId());
        detail.setSourceStatus(src.getStatus());
        detail.setSourceTenantId(src.getTenantId());
        detail.setSourceIsDeleted(src.getIsDeleted());
        detail.setSourceGmtCreate(src.getGmtCreate());
        detail.setSourceGmtUpdate(src.getGmtUpdate());
        detail.setSourceGmtDelete(src.getGmtDelete());
        detail.setSourceCreateOperator(src.getCreateOperator());
        detail.setSourceUpdateOperator(src.getUpdateOperator());
        detail.setSourceDeleteOperator(src.getDeleteOperator());
        detail.setSourceVersion(src.getVersion());
        detail.setSourceServerInfo(src.getServerInfo());
        detail.setSourceRunType(src.getRunType());
        detail.setSourceTriggerKey(src.getTriggerKey());
        detail.setSourceRetryCnt(src.getRetryCnt());
        detail.setSourceReachedMaxTryTimes(src.getReachedMaxTryTimes());
        detail.setSourceTempMtName(src.getTempMtName());
        detail.setPlatformType(src.getPlatformType());
        detail.setTseTaskInstanceId(src.getTseTaskInstanceId());
        detail.setSourceConfig(src.getConfig());
        detail.setSourceFailedStrategy(src.getFailedStrategy());
    }

    private void fillParamsJson(TaskInstanceDTO.TaskInstanceDetail detail, SemanticService.SourceTaskInstanceDetail src) {
        detail.setParamsJson(decompressOrDefault(src.getParams(), "params", "{}"));
    }

    private void fillMsgJson(TaskInstanceDTO.TaskInstanceDetail detail, SemanticService.SourceTaskInstanceDetail src, Long instanceId) {
        // For TSE-platform instances, the log comes from TSEService by TSE instance id instead of
        // the msg column. A missing id or failed fetch stores a JSON error object, which the
        // error-type matcher scans like any other log.
        if ("TSE".equals(src.getPlatformType())) {
            Long tseId = src.getTseTaskInstanceId();
            if (tseId == null) {
                detail.setMsgJson("{\"error\": \"tseTaskInstanceId为空\"}");
                return;
            }
            try {
                String log = tseService.fetchTaskInstanceLog(tseId);
                // A null log is stored as an empty string, which the error-type matcher treats as
                // no match.
                detail.setMsgJson(log == null ? "" : log);
            } catch (Exception e) {
                logger.warn("从TSE获取日志失败: {}", e.getMessage());
                detail.setMsgJson("{\"error\": \"获取TSE日志失败\"}");
            }
            return;
        }

        // For other platforms, msg is decompressed with zstd from Base64 text; a blank value
        // becomes "{}".
        detail.setMsgJson(decompressOrDefault(src.getMsg(), "msg", "{}"));
    }

    private String decompressOrDefault(String compressed, String fieldName, String defaultValue) {
        // Blank input and a null decompression result both yield the default, while an exception
        // yields a fixed error JSON instead.
        if (compressed == null || compressed.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            String json = CompressUtils.zstdBase64Decompress(compressed);
            return json != null ? json : defaultValue;
        } catch (Exception e) {
            logger.warn("解压{}失败: {}", fieldName, e.getMessage());
            return "{\"error\": \"解压失败\"}";
        }
    }

    /**
     * 获取任务的历史运行时长统计
     */
    public List<TaskInstanceDTO.TaskDurationStats> getTaskDurationHistory(String taskId, int days) {
        List<TaskInstanceDTO.TaskDurationStats> result = new ArrayList<>();
        try {
            String tenantId = UserContextHolder.optionalTenantId();
            // With days 7, the start is today minus 6, so the window covers 7 calendar days
            // including today; the bounds go to the mapper as "yyyyMMdd HH:mm:ss" strings.
            String endDate = LocalDate.now().format(DATE_FORMATTER);
            String startDate;
            if (days > 0) {
                startDate = LocalDate.now().minusDays(days - 1).format(DATE_FORMATTER);
            } else {
                // days<=0 视为“全部”
                startDate = "19700101";
            }

            result = taskInstanceMapper.selectTaskDurationHistory(taskId, tenantId, startDate + " 00:00:00",
                    endDate + " 23:59:59");

            // 格式化 dt 日期
            result.forEach(stats -> {
                // Rows without a statTime keep whatever dt value the mapper set.
                if (stats.getStatTime() != null) {
                    stats.setDt(stats.getStatTime().toString());
                }
            });

        } catch (Exception e) {
            logger.error("获取任务运行时长历史失败, taskId: {}", taskId, e);
            throw new IllegalStateException("获取任务运行时长历史失败: " + e.getMessage(), e);
        }

        return result;
    }

    /**
     * 获取今天的日期字符串
     */
    public String getToday() {
        // LocalDate.now() uses the system default time zone.
        return LocalDate.now().format(DATE_FORMATTER);

    }

    /**
     * 获取所有状态列表
     */
    public List<String> getAllStatus() {
        try {
            String tenantId = UserContextHolder.optionalTenantId();
            // On error, the lookup lists return an empty list instead of throwing, so filter
            // dropdowns still load.
            return taskInstanceMapper.selectAllStatus(tenantId);
        } catch (Exception e) {
            logger.error("获取状态列表失败", e);
        }
        return new ArrayList<>();
    }

    /**
     * 获取所有引擎类型列表
     */
    public List<String> getAllEngineTypes() {
        try {
            String tenantId = UserContextHolder.optionalTenantId();
            return taskInstanceMapper.selectAllEngineTypes(tenantId);
        } catch (Exception e) {
            logger.error("获取引擎类型列表失败", e);
        }
        return new ArrayList<>();
    }

    /**
     * 获取所有错误类型列表
     */
    public List<String> getAllErrorTypes() {
        try {
            String tenantId = UserContextHolder.optionalTenantId();
            return taskInstanceMapper.selectAllErrorTypes(tenantId);
        } catch (Exception e) {
            logger.error("获取错误类型列表失败", e);
        }
        return new ArrayList<>();
    }

    /**
     * 获取所有租户列表
     */
    public List<String> getAllTenants() {
        List<String> tenants = new ArrayList<>();

        try {
            List<String> dbTenants = taskInstanceMapper.selectAllTenants();
            // A null from the mapper makes addAll throw, which is caught, so the caller gets an
            // empty list.
            tenants.addAll(dbTenants);
        } catch (Exception e) {
            logger.error("获取租户列表失败", e);
        }

        return tenants;
    }

    /**
     * 导出任务列表 CSV
     */
    public void writeTaskListCsv(Writer writer,
            String taskId,
            Long instanceId,
            String taskName,
            String startDate,
            String endDate,
            List<String> statusList,
            boolean delayedOnly,
            String engineType,
            String errorType,
            int maxRows) throws IOException {

        // A non-positive maxRows means the default cap of 50,000 rows.
        if (maxRows <= 0) {
            maxRows = 50_000;
        }

        // The header is written before any query, so an empty result still produces a header-only
        // CSV.
        CsvUtils.writeRow(writer, List.of(
                "实例ID", "任务ID", "任务名称", "状态", "错误类型", "执行引擎", "负责人", "更新时间"));

        String tenantId = UserContextHolder.optionalTenantId();
        int delayThresholdSec = configService.getDelayThresholdSeconds();

        int written = 0;
        int offset = 0;
        final int batchSize = 1000;
        while (written < maxRows) {
            // Each page asks for at most the remaining quota: maxRows 2500 fetches pages of 1000,
            // 1000 and 500.
            int pageSize = Math.min(batchSize, maxRows - written);
            List<TaskInstanceDTO.TaskInstanceInfo> rows = taskInstanceMapper.selectTaskInstances(
                    tenantId, taskId, instanceId, taskName, startDate, endDate,
                    statusList, delayedOnly, delayThresholdSec, engineType, errorType,
                    offset, pageSize);
            if (rows == null || rows.isEmpty()) {
                break;
            }
            for (TaskInstanceDTO.TaskInstanceInfo r : rows) {
                if (written >= maxRows) {
                    break;
                }
                // The column order must match the header; null fields become empty strings, and
                // the owner column uses createOperator.
                CsvUtils.writeRow(writer, List.of(
                        nullToEmpty(r.getId()),
                        nullToEmpty(r.getTaskId()),
                        nullToEmpty(r.getName()),
                        nullToEmpty(r.getStatus()),
                        nullToEmpty(r.getErrorType()),
                        nullToEmpty(r.getEngineType()),
                        nullToEmpty(r.getCreateOperator()),
                        formatTimestamp(r.getGmtUpdate())));
                written++;
            }
            // The offset grows by the rows actually returned; a short page means no more data,
            // which ends the loop without an extra query.
            offset += rows.size();
            if (rows.size() < pageSize) {
                break;
            }
        }
    }

    private String formatTimestamp(Timestamp ts) {
        if (ts == null) {
            return "";
        }
        try {
            // If formatting fails, the value falls back to Timestamp.toString.
            return ts.toLocalDateTime().format(CSV_TS_FORMATTER);
        } catch (Exception ignore) {
            return ts.toString();
        }
    }

    private String nullToEmpty(Object v) {
        // Non-null values go through String.valueOf, so a Long id 42 becomes "42".
        return v == null ? "" : String.valueOf(v);
    }
}
