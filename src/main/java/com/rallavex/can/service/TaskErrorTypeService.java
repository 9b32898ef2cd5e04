/*
 * Assigns an error type to failed task instances by matching active rules against the last lines
 * of each instance's log. Both public entry points follow the same steps: load the rules with
 * selectRules(true, null), fetch candidate instances, read the log text through
 * TaskService.getTaskDetail, run the static tail matcher, and write the result with
 * updateTaskInstanceErrorType. The default path handles one batch of instances whose error type is
 * empty. The manual path walks a date range in pages ordered by increasing id, and can overwrite
 * or clear existing values. A failure on one instance is logged at debug level and skipped, so the
 * rest of the batch still runs.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.TaskErrorRuleDTO;
import com.rallavex.can.dto.TaskInstanceDTO;
import com.rallavex.can.mapper.TaskErrorRuleMapper;
import com.rallavex.can.mapper.TaskInstanceMapper;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * TaskInstance 失败任务：自动错误类型分类服务
 * <p>
 * 规则：基于规则表匹配 taskInstance.msgJson(日志) 的尾部内容，命中则更新 taskInstance.error_type。
 */
@Service
public class TaskErrorTypeService {

    private static final Logger logger = LoggerFactory.getLogger(TaskErrorTypeService.class);

    /**
     * These are the defaults for the no-argument classify method; the manual sync also uses the
     * tail default.
     */
    private static final int DEFAULT_BATCH_SIZE = 200;
    private static final int DEFAULT_TAIL_LINES = 200;

    /**
     * scanned counts examined instances that have a non-null id; updated sums the affected-row
     * counts returned by the mapper.
     */
    public record SyncResult(int scanned, int updated) {
    }

    @Autowired
    private TaskInstanceMapper taskInstanceMapper;

    @Autowired
    private TaskErrorRuleMapper taskErrorRuleMapper;

    /**
     * Used only for getTaskDetail, whose msgJson holds the log text that the matcher scans.
     */
    @Autowired
    private TaskService taskService;

    /**
     * 扫描 error_type 为空的失败任务并尝试分类。
     *
     * @return 本次更新成功的行数（累计）
     */
    public int classifyAndUpdateFailedTasks() {
        return classifyAndUpdateFailedTasks(DEFAULT_BATCH_SIZE, DEFAULT_TAIL_LINES);
    }

    /**
     * 扫描 error_type 为空的失败任务并尝试分类。
     *
     * @param batchSize  本次最多处理多少个失败实例
     * @param tailLines  从日志尾部检索多少行
     * @return 本次更新成功的行数（累计）
     */
    public int classifyAndUpdateFailedTasks(int batchSize, int tailLines) {
        // Both values are clamped to at least 1, so zero or negative arguments still process one
        // instance and one tail line.
        int limit = Math.max(1, batchSize);
        int tail = Math.max(1, tailLines);

        // Rules are loaded before candidates are queried; with no rules, nothing is read or
        // changed and 0 is returned.
        List<TaskErrorRuleDTO> rules = taskErrorRuleMapper.selectRules(true, null);
        if (rules == null || rules.isEmpty()) {
            return 0;
        }

        // Only one batch of up to limit instances is handled per call; clearing a larger backlog
        // takes repeated calls.
        List<TaskInstanceDTO.TaskInstanceInfo> candidates = taskInstanceMapper.selectFailedInstancesWithoutErrorType(limit);
        if (candidates == null || candidates.isEmpty()) {
            return 0;
        }

        int updated = 0;
        int scanned = 0;
        for (TaskInstanceDTO.TaskInstanceInfo ti : candidates) {
            if (ti == null || ti.getId() == null) {
                continue;
            }
            // An instance counts as scanned even if its detail or match is missing later.
            scanned++;
            Long instanceId = ti.getId();
            String tenantId = ti.getTenantId();
            try {
                TaskInstanceDTO.TaskInstanceDetail detail = taskService.getTaskDetail(instanceId);
                // getTaskDetail returns null both for not found and for a failed local lookup, so
                // such instances are skipped without an update.
                if (detail == null) {
                    continue;
                }
                String msgJson = detail.getMsgJson();
                String matched = matchErrorTypeByTail(msgJson, rules, tail);
                if (matched == null || matched.trim().isEmpty()) {
                    continue;
                }
                // The trimmed type is stored, keyed by the instance id and the tenant id taken
                // from the candidate row.
                int n = taskInstanceMapper.updateTaskInstanceErrorType(instanceId, tenantId, matched.trim());
                if (n > 0) {
                    updated += n;
                }
            } catch (Exception e) {
                // The exception is swallowed per instance so the remaining candidates are still
                // processed.
                logger.debug("失败任务错误类型分类异常 instanceId={}, tenantId={}, err={}", instanceId, tenantId, e.getMessage());
            }
        }

        if (updated > 0) {
            logger.info("失败任务错误类型分类完成 scanned={}, updated={}", scanned, updated);
        }
        return updated;
    }

    /**
     * 供非 Spring 依赖直接调用的静态匹配函数（可单测）
     */
    static String matchErrorTypeByTail(String msgJson, List<TaskErrorRuleDTO> rules, int tailLines) {
        // A null result means no match; both callers treat null or blank as nothing to write.
        if (msgJson == null || msgJson.trim().isEmpty() || rules == null || rules.isEmpty()) {
            return null;
        }

        // 预编译 regex 规则，避免每行都重复 compile
        Map<Long, Pattern> regexCache = new HashMap<>();
        // Regex rules are compiled once per call, case-insensitively and keyed by rule id; a
        // keyword that fails to compile never enters the cache, so it never hits.
        for (TaskErrorRuleDTO r : rules) {
            if (r == null) continue;
            if (!isRegexMode(r.getMatchMode())) continue;
            String kw = r.getKeyword();
            if (kw == null || kw.trim().isEmpty()) continue;
            // A rule without an id is keyed by its identity hash, so the lookup during matching
            // finds the pattern for the same rule object.
            long key = r.getId() == null ? System.identityHashCode(r) : r.getId();
            try {
                regexCache.put(key, Pattern.compile(kw, Pattern.CASE_INSENSITIVE));
            } catch (Exception ignore) {
                // keyword 非法正则：视为未命中
            }
        }

        // Splits on LF or CRLF. String.split drops trailing empty strings, so an empty array falls
        // back to the whole text as one line.
        String[] lines = msgJson.split("\\r?\\n");
        if (lines.length == 0) {
            lines = new String[]{msgJson};
        }
        int start = Math.max(0, lines.length - tailLines);

        // 规则单位：逐行匹配，命中任意规则就返回 error_type（多行可复用）
        // 1) 优先尾部：倒序遍历让“尾部更成功”的错误命中优先
        // 2) 同一行命中多规则：优先更具体的规则（priority 数值更小优先）
        for (int i = lines.length - 1; i >= start; i--) {
            String line = lines[i];
            if (line == null || line.isEmpty()) continue;

            // Locale.ROOT keeps the case-insensitive contains check independent of the default
            // locale.
            String lineLower = line.toLowerCase(Locale.ROOT);

            TaskErrorRuleDTO best = null;
            // Because the comparison is strict, a tie in priority keeps the rule that appears
            // earlier in the list.
            int bestPriority = Integer.MAX_VALUE;
            for (TaskErrorRuleDTO r : rules) {
                if (r == null) continue;
                String kw = r.getKeyword();
                String et = r.getErrorType();
                // A rule missing its keyword or its error type is ignored in both modes.
                if (kw == null || kw.trim().isEmpty() || et == null || et.trim().isEmpty()) continue;

                boolean hit = false;
                if (isRegexMode(r.getMatchMode())) {
                    long cacheKey = r.getId() == null ? System.identityHashCode(r) : r.getId();
                    // A missing pattern means the keyword did not compile, and it counts as no
                    // hit.
                    Pattern p = regexCache.get(cacheKey);
                    if (p != null) {
                        try {
                            hit = p.matcher(line).find();
                        } catch (Exception ignore) {
                            // ignore
                        }
                    }
                } else {
                    // 非 regex 模式：忽略大小写的 contains 即为命中
                    String kwLower = kw.toLowerCase(Locale.ROOT);
                    hit = lineLower.contains(kwLower);
                }

                if (!hit) continue;
                // A null priority counts as 1000: a rule with priority 10 beats it on the same
                // line, and one with 2000 loses to it.
                int priority = (r.getPriority() == null) ? 1000 : r.getPriority();
                if (best == null || priority < bestPriority) {
                    best = r;
                    bestPriority = priority;
                }
            }

            // The last line with any hit decides, so a higher-ranked rule matching an earlier line
            // never overrides it.
            if (best != null) {
                return best.getErrorType();
            }
        }

        return null;
    }

    private static boolean isRegexMode(String matchMode) {
        // Any mode other than REGEX (trimmed, case-insensitive), including null, uses substring
        // matching.
        if (matchMode == null) return false;
        return "REGEX".equalsIgnoreCase(matchMode.trim());
    }

    /**
     * 手动触发：按时间范围重算并同步 error_type
     *
     * @param startDate 开始日期（含），null 时不处理
     * @param endDate   结束日期（含整天），null 时不处理
     * @param overwrite true=强制重算并覆盖（包括清空）；false=仅对 error_type 为空的记录处理
     */
    public SyncResult manualSyncErrorTypeByUpdateDateRange(LocalDate startDate, LocalDate endDate, boolean overwrite) {
        // Null bounds return zero counts without loading rules or touching data.
        if (startDate == null || endDate == null) {
            return new SyncResult(0, 0);
        }
        LocalDateTime startDt = startDate.atStartOfDay();
        // The end bound is 23:59:59 of endDate, so the range covers that whole day to the second.
        LocalDateTime endDt = endDate.atTime(23, 59, 59);
        Timestamp startTs = Timestamp.valueOf(startDt);
        Timestamp endTs = Timestamp.valueOf(endDt);

        List<TaskErrorRuleDTO> rules = taskErrorRuleMapper.selectRules(true, null);
        if (rules == null || rules.isEmpty()) {
            return new SyncResult(0, 0);
        }

        int tail = DEFAULT_TAIL_LINES;
        int scanned = 0;
        int updated = 0;
        // Keyset paging: each query resumes after lastId, 300 rows at a time, until a page comes
        // back empty.
        long lastId = 0L;
        int pageLimit = 300;

        while (true) {
            List<TaskInstanceDTO.TaskInstanceInfo> batch = taskInstanceMapper.selectFailedInstancesForErrorTypeSync(
                startTs, endTs, lastId, pageLimit, overwrite);
            if (batch == null || batch.isEmpty()) {
                break;
            }
            for (TaskInstanceDTO.TaskInstanceInfo ti : batch) {
                if (ti == null || ti.getId() == null) continue;
                scanned++;
                Long instanceId = ti.getId();
                String tenantId = ti.getTenantId();
                // lastId advances before the detail lookup, so an instance that fails is not
                // fetched again and the loop can end.
                lastId = Math.max(lastId, instanceId);
                try {
                    TaskInstanceDTO.TaskInstanceDetail detail = taskService.getTaskDetail(instanceId);
                    if (detail == null) {
                        continue;
                    }
                    String msgJson = detail.getMsgJson();
                    String matched = matchErrorTypeByTail(msgJson, rules, tail);
                    if (matched != null && !matched.trim().isEmpty()) {
                        int n = taskInstanceMapper.updateTaskInstanceErrorType(instanceId, tenantId, matched.trim());
                        if (n > 0) updated += n;
                    } else if (overwrite) {
                        // 强制重算命中不到时，清空旧 error_type
                        int n = taskInstanceMapper.updateTaskInstanceErrorType(instanceId, tenantId, null);
                        if (n > 0) updated += n;
                    }
                } catch (Exception e) {
                    logger.debug("手动异常分类同步异常 instanceId={}, tenantId={}, err={}", instanceId, tenantId, e.getMessage());
                }
            }
        }

        // This is logged even when nothing was scanned or changed.
        logger.info("手动异常分类同步完成 range=[{},{}], overwrite={}, scanned={}, updated={}", startDate, endDate, overwrite, scanned, updated);
        return new SyncResult(scanned, updated);
    }
}
