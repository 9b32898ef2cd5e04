/*
 * Manages the single recovery action (an SSH command or an HTTP request) that each alert rule may
 * have, and the execution records queued to run it. A definition goes through buildRow, which
 * fills defaults and serializes the config maps to JSON, then through validate before it is
 * inserted or updated, and hydrate parses the stored JSON back into maps on the way out. The four
 * methods that queue work (enqueueForTrigger, enqueueManual, test, retry) each insert a PENDING
 * execution row and then pass its id to the asynchronous executor. enqueueManual and
 * buildEventContext check the same gates in the same order, and summary builds the readable text
 * stored with each record.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.AlertEventDTO;
import com.rallavex.can.dto.AlertRecoveryActionDTO;
import com.rallavex.can.dto.AlertRecoveryExecutionDTO;
import com.rallavex.can.dto.AlertRuleDTO;
import com.rallavex.can.dto.AlertRuleStateDTO;
import com.rallavex.can.mapper.AlertEventMapper;
import com.rallavex.can.mapper.AlertRecoveryActionMapper;
import com.rallavex.can.mapper.AlertRecoveryExecutionMapper;
import com.rallavex.can.mapper.AlertRuleMapper;
import com.rallavex.can.mapper.AlertRuleStateMapper;
import com.rallavex.can.util.LabelTemplateRenderer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@Transactional
public class AlertRecoveryActionService {

    /**
     * Action type values that validate accepts. summary and validate compare against them to
     * choose between the SSH branch and the HTTP branch.
     */
    public static final String SSH_COMMAND = "SSH_COMMAND";
    public static final String HTTP_REQUEST = "HTTP_REQUEST";

    /** 人工确认链接触发的执行记录 triggerSource 取值。 */
    public static final String TRIGGER_SOURCE_MANUAL_LINK = "MANUAL_LINK";

    /**
     * The alert_rule_state status that marks an alert as still active. enqueueManual queues work
     * only in this state, and buildEventContext reports canExecute only in this state.
     */
    private static final String STATUS_FIRING = "FIRING";
    /**
     * validate checks against this set after normalize has trimmed and upper-cased the input, so "
     * ssh_command " is accepted as SSH_COMMAND.
     */
    private static final Set<String> ACTION_TYPES = Set.of(SSH_COMMAND, HTTP_REQUEST);
    /**
     * enqueueForTrigger queues work only for ON_TRIGGER. enqueueManual does not check the policy,
     * so a MANUAL_ONLY action can still be run from the confirmation link.
     */
    private static final Set<String> TRIGGER_POLICIES = Set.of("ON_TRIGGER", "MANUAL_ONLY");
    /**
     * The anonymous subclass keeps the generic type, so Jackson's readValue returns Map<String,
     * Object> and not a raw type.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

    private final AlertRecoveryActionMapper actionMapper;
    private final AlertRecoveryExecutionMapper executionMapper;
    /**
     * Each queueing method checks this for null. When it is null, the record is still inserted as
     * PENDING but is not handed to any executor here.
     */
    private final AlertRecoveryExecutor executor;
    private final ObjectMapper objectMapper;
    private final AlertEventMapper eventMapper;
    private final AlertRuleMapper ruleMapper;
    private final AlertRuleStateMapper stateMapper;
    /**
     * A null configService is read as "manual link enabled" by both enqueueManual and
     * buildEventContext.
     */
    private final ConfigService configService;

    /**
     * 同一 rule+fingerprint 入队串行化锁。
     * 确认流程「查状态 → 查执行历史 → 入队」必须串行，否则两次并发确认
     * 都能查到「无活动也无历史」从而各自入队。锁按 rule|fingerprint 分片，仅在单个实例内生效。
     */
    private final ConcurrentHashMap<String, Object> enqueueLocks = new ConcurrentHashMap<>();

    public AlertRecoveryActionService(AlertRecoveryActionMapper actionMapper,
                                      AlertRecoveryExecutionMapper executionMapper,
                                      AlertRecoveryExecutor executor,
                                      ObjectMapper objectMapper,
                                      AlertEventMapper eventMapper,
                                      AlertRuleMapper ruleMapper,
                                      AlertRuleStateMapper stateMapper,
                                      ConfigService configService) {
        this.actionMapper = actionMapper;
        this.executionMapper = executionMapper;
        this.executor = executor;
        this.objectMapper = objectMapper;
        this.eventMapper = eventMapper;
        this.ruleMapper = ruleMapper;
        this.stateMapper = stateMapper;
        this.configService = configService;
    }

    /**
     * Returns null when the rule has no action row. Otherwise it returns the row with config,
     * successCriteria and postCheckConfig parsed into maps.
     */
    public AlertRecoveryActionDTO findByRuleId(Long ruleId) {
        return hydrate(actionMapper.findByRuleId(ruleId));
    }

    /**
     * 判定规则是否启用了自动恢复。
     */
    public boolean isActionEnabled(Long ruleId) {
        // A null rule id returns false without querying the database.
        if (ruleId == null) {
            return false;
        }
        AlertRecoveryActionDTO row = actionMapper.findByRuleId(ruleId);
        // Only an explicit TRUE counts; a null enabled flag counts as off.
        return row != null && Boolean.TRUE.equals(row.getEnabled());
    }

    /**
     * Upsert keyed by ruleId, so each rule has at most one action row. The row is built from the
     * input alone, and any field the input omits is reset to its default. Nothing is merged from
     * the existing row.
     */
    public AlertRecoveryActionDTO save(Long ruleId, AlertRecoveryActionDTO input) {
        if (ruleId == null) {
            throw new IllegalArgumentException("ruleId不能为空");
        }
        AlertRecoveryActionDTO row = buildRow(ruleId, input);
        // Validation runs before any read or write, so invalid input throws and leaves the stored
        // row unchanged.
        validate(row);
        AlertRecoveryActionDTO existing = actionMapper.findByRuleId(ruleId);
        if (existing == null) {
            actionMapper.insert(row);
        } else {
            // Reuses the stored id so that the update replaces that row and does not create a
            // second one.
            row.setId(existing.getId());
            actionMapper.update(row);
        }
        // Reads the row again so the caller gets the stored state with its JSON columns parsed.
        return hydrate(actionMapper.findByRuleId(ruleId));
    }

    /**
     * 仅校验恢复动作定义,不落库。
     * <p>
     * noRollbackFor 让 validate 抛出的 IllegalArgumentException 不把外层事务标记为 rollback-only;
     * SUPPORTS 语义不新建事务。
     */
    @Transactional(propagation = Propagation.SUPPORTS,
            noRollbackFor = IllegalArgumentException.class)
    public void validateDefinition(AlertRecoveryActionDTO input) {
        // Applies the same defaults as save but with no rule id. For example, null input gives
        // actionType "" from normalize(null), which fails the ACTION_TYPES check.
        validate(buildRow(null, input));
    }

    public void setEnabled(Long ruleId, boolean enabled) {
        if (ruleId == null) {
            throw new IllegalArgumentException("ruleId不能为空");
        }
        // Does nothing when the rule has no action row; it never creates one.
        AlertRecoveryActionDTO existing = actionMapper.findByRuleId(ruleId);
        if (existing != null) {
            actionMapper.updateEnabledByRuleId(ruleId, enabled);
        }
    }

    public List<AlertRecoveryExecutionDTO> listExecutions(Long ruleId, int limit) {
        // Limits the row count to the range 1..100. For example, 0 becomes 1 and 500 becomes 100.
        return executionMapper.selectRecentByRule(ruleId, Math.max(1, Math.min(limit, 100)));
    }

    /**
     * 恢复执行清单 — 多维度服务端过滤 + 分页。
     * source: 恢复来源白名单(MANUAL/AUTO);status: 状态精确;keyword: 模糊匹配;
     * from/to: 日期闭区间(yyyy-MM-dd);page 从 1。
     * 未知 source 取值按全量处理(即无该维度过滤)。
     */
    @Transactional(readOnly = true)
    public Map<String, Object> searchExecutions(String source, String status, String keyword,
                                                String from, String to, int page, int size) {
        // Size is limited to 1..200 and page is at least 1. For example, page 3 with size 20 gives
        // offset (3-1)*20 = 40.
        int safeSize = Math.max(1, Math.min(size, 200));
        int safePage = Math.max(1, page);
        String normalizedSource = normalizeSource(source);
        // Blank filters become null so the mapper can skip them. The keyword is passed both
        // trimmed and wrapped for LIKE: " disk " gives "disk" and "%disk%".
        String trimmedStatus = StringUtils.hasText(status) ? status.trim() : null;
        String trimmedKeyword = StringUtils.hasText(keyword) ? keyword.trim() : null;
        String keywordLike = trimmedKeyword == null ? null : "%" + trimmedKeyword + "%";
        // LocalDate.parse accepts only ISO yyyy-MM-dd. Any other text throws
        // DateTimeParseException, which reaches the caller.
        Timestamp fromTs = parseDayStart(from);
        Timestamp toTs = parseDayEnd(to);
        int offset = (safePage - 1) * safeSize;

        // Counts first, and skips the page query entirely when nothing matches.
        long total = executionMapper.countSearch(
                normalizedSource, trimmedStatus, trimmedKeyword, keywordLike, fromTs, toTs);
        List<AlertRecoveryExecutionDTO> items = total == 0
                ? List.of()
                : executionMapper.search(
                normalizedSource, trimmedStatus, trimmedKeyword, keywordLike, fromTs, toTs, safeSize, offset);

        // LinkedHashMap keeps the keys in the order items, total, page, size when the result is
        // serialized.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("items", items);
        result.put("total", total);
        result.put("page", safePage);
        result.put("size", safeSize);
        return result;
    }

    /** 仅接受已知的恢复来源,其余(含空)收敛为 null(不过滤)。 */
    private String normalizeSource(String source) {
        if (!StringUtils.hasText(source)) {
            return null;
        }
        String upper = source.trim().toUpperCase(Locale.ROOT);
        // For example, " auto " becomes "AUTO", while "cron" becomes null, which removes the
        // source filter.
        return ("MANUAL".equals(upper) || "AUTO".equals(upper)) ? upper : null;
    }

    /** 起始日 yyyy-MM-dd → 当日 00:00:00;空返回 null(不限)。 */
    private Timestamp parseDayStart(String date) {
        if (!StringUtils.hasText(date)) {
            return null;
        }
        // Timestamp.valueOf reads the LocalDateTime in the JVM's default time zone.
        return Timestamp.valueOf(LocalDate.parse(date.trim()).atStartOfDay());
    }

    /** 截止日 yyyy-MM-dd → 当日 23:59:59.999999999;空返回 null(不限)。 */
    private Timestamp parseDayEnd(String date) {
        if (!StringUtils.hasText(date)) {
            return null;
        }
        // LocalTime.MAX makes the upper bound cover the whole end day, so the filter on both dates
        // is inclusive.
        return Timestamp.valueOf(LocalDate.parse(date.trim()).atTime(LocalTime.MAX));
    }

    /**
     * NOT_SUPPORTED suspends any outer transaction, so the inserted row is not held in an
     * uncommitted transaction when the executor looks it up by id. No state, active-run or
     * cooldown checks are made before the retry is queued.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public AlertRecoveryExecutionDTO retry(Long executionId) {
        AlertRecoveryExecutionDTO existing = executionMapper.findById(executionId);
        if (existing == null) {
            throw new IllegalArgumentException("恢复执行记录不存在");
        }
        AlertRecoveryExecutionDTO retry = new AlertRecoveryExecutionDTO();
        retry.setRuleId(existing.getRuleId());
        retry.setAlertEventId(existing.getAlertEventId());
        retry.setFingerprint(existing.getFingerprint());
        retry.setActionId(existing.getActionId());
        retry.setStatus("PENDING");
        // A null attempt number restarts at 1; otherwise it is increased by one, so attempt 2
        // becomes 3.
        retry.setAttemptNo(existing.getAttemptNo() == null ? 1 : existing.getAttemptNo() + 1);
        retry.setRequestSummary(existing.getRequestSummary());
        // The id passed to the executor is read from the object after insert, so the insert is
        // expected to fill it in.
        executionMapper.insert(retry);
        if (executor != null) {
            executor.executeAsync(retry.getId());
        }
        return retry;
    }

    /**
     * 测试恢复动作：有输入先保存，否则用已保存的动作；插入一条 PENDING 执行记录并异步执行。
     * fingerprint 固定为 "test"，不阻塞真实告警序列的执行。
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public AlertRecoveryExecutionDTO test(Long ruleId, AlertRecoveryActionDTO input) {
        // With input, save persists it first and throws on invalid input. Without input, the
        // stored action is used, and null means nothing is configured.
        AlertRecoveryActionDTO action = input != null ? save(ruleId, input) : findByRuleId(ruleId);
        if (action == null) {
            throw new IllegalArgumentException("恢复动作未配置");
        }
        AlertRecoveryExecutionDTO execution = new AlertRecoveryExecutionDTO();
        execution.setRuleId(ruleId);
        execution.setActionId(action.getId());
        execution.setFingerprint("test");
        execution.setStatus("PENDING");
        execution.setAttemptNo(1);
        // Built without label values, so any {label} placeholders in the config appear unrendered
        // in the summary.
        execution.setRequestSummary(summary(action, null));
        executionMapper.insert(execution);
        if (executor != null) {
            executor.executeAsync(execution.getId());
        }
        return execution;
    }

    /**
     * Returns disabled when the rule or its id is missing, a mapper is null, the action is absent
     * or disabled, or the policy is not ON_TRIGGER. Unlike enqueueManual, it does not check rule
     * state or cooldown.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public RecoveryEnqueueResult enqueueForTrigger(AlertRuleDTO rule, AlertRuleDTO.EvaluationSample sample, AlertEventDTO event) {
        if (rule == null || rule.getId() == null || actionMapper == null || executionMapper == null) {
            return RecoveryEnqueueResult.disabled();
        }
        AlertRecoveryActionDTO action = actionMapper.findByRuleId(rule.getId());
        // normalize lets " on_trigger " match, and a null policy becomes "", which never matches.
        if (action == null || !Boolean.TRUE.equals(action.getEnabled()) || !"ON_TRIGGER".equals(normalize(action.getTriggerPolicy()))) {
            return RecoveryEnqueueResult.disabled();
        }
        // Parses the JSON config only after the gate, because summary reads action.getConfig().
        action = hydrate(action);
        // The event's label JSON supplies the values for template rendering in summary. Label text
        // that is not a JSON object throws IllegalArgumentException from readJsonMap.
        Map<String, Object> labels = (event == null) ? Map.of() : readJsonMap(event.getLabelJson());
        // A missing sample or fingerprint falls back to "default", the same key enqueueManual uses
        // for a blank event fingerprint.
        String fingerprint = (sample == null || sample.getFingerprint() == null) ? "default" : sample.getFingerprint();
        AlertRecoveryExecutionDTO active = executionMapper.findActive(rule.getId(), fingerprint, action.getId());
        // An execution still active for this rule, fingerprint and action is reused. The result is
        // enabled with that record's summary and no new row is inserted.
        if (active != null) {
            return RecoveryEnqueueResult.enabled(summary(action, active, labels));
        }
        AlertRecoveryExecutionDTO execution = new AlertRecoveryExecutionDTO();
        execution.setRuleId(rule.getId());
        execution.setAlertEventId(event == null ? null : event.getId());
        execution.setFingerprint(fingerprint);
        execution.setActionId(action.getId());
        execution.setStatus("PENDING");
        execution.setAttemptNo(1);
        // The first summary is built before an id exists, and it is the version written by insert.
        execution.setRequestSummary(summary(action, null, labels));
        executionMapper.insert(execution);
        // Rebuilt after insert so the returned text ends with "#id" and the status. This rebuilt
        // text is set only on the in-memory object.
        execution.setRequestSummary(summary(action, execution, labels));
        if (executor != null) {
            executor.executeAsync(execution.getId());
        }
        return RecoveryEnqueueResult.enabled(execution.getRequestSummary());
    }

    /**
     * 人工确认链接触发恢复动作（事件驱动）。
     *
     * <p>人工确认链接开关关闭时返回 {@code DISABLED}；事件缺失、无关联规则或规则不存在时返回
     * {@code NOT_FOUND}；规则未启用恢复动作时返回 {@code DISABLED}；关联规则指纹在
     * {@code alert_rule_state} 中不为 {@code FIRING} 时跳过；同一 rule+fingerprint 已有活动执行
     * 或处于冷却期时不再入队。
     *
     * <p>{@code NOT_SUPPORTED} 挂起外层事务，执行记录插入后即对异步执行器可见。
     *
     * @param eventId     告警事件 ID（必填）
     * @param triggeredBy 确认人（用于执行记录留痕，可空）
     * @param triggerIp   确认来源 IP（可空）
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public ManualRecoveryResult enqueueManual(Long eventId, String triggeredBy, String triggerIp) {
        // When the switch is off, nothing is read from the database.
        if (configService != null && !configService.isRecoveryManualLinkEnabled()) {
            return ManualRecoveryResult.of("DISABLED", "告警恢复确认链接已停用");
        }
        if (eventId == null) {
            return ManualRecoveryResult.of("NOT_FOUND", "缺少告警事件");
        }
        AlertEventDTO event = eventMapper.findById(eventId);
        if (event == null || event.getRuleId() == null) {
            return ManualRecoveryResult.of("NOT_FOUND", "告警事件不存在");
        }
        Long ruleId = event.getRuleId();
        // A blank event fingerprint maps to "default", which keeps the lock key and the lookups
        // consistent with enqueueForTrigger.
        String fingerprint = StringUtils.hasText(event.getFingerprint()) ? event.getFingerprint() : "default";
        AlertRuleDTO rule = ruleMapper.findById(ruleId);
        if (rule == null) {
            return ManualRecoveryResult.of("NOT_FOUND", "告警规则不存在");
        }
        AlertRecoveryActionDTO action = actionMapper.findByRuleId(ruleId);
        // The trigger policy is not checked here, so MANUAL_ONLY actions pass this gate.
        if (action == null || !Boolean.TRUE.equals(action.getEnabled())) {
            return ManualRecoveryResult.of("DISABLED", "该规则未配置可用的自动恢复动作");
        }
        action = hydrate(action);
        // One monitor per key, so rule 7 with fingerprint "default" locks on "7|default".
        // computeIfAbsent ensures concurrent callers in this JVM get the same object.
        Object lock = enqueueLocks.computeIfAbsent(ruleId + "|" + fingerprint, k -> new Object());
        synchronized (lock) {
            AlertRuleStateDTO state = stateMapper.findByRuleAndFingerprint(ruleId, fingerprint);
            // A missing state row is treated the same as a state that is not FIRING.
            if (state == null || !STATUS_FIRING.equals(state.getStatus())) {
                return ManualRecoveryResult.of("SKIPPED_RECOVERED",
                        "当前告警不在触发状态（可能已恢复），已跳过重启");
            }
            AlertRecoveryExecutionDTO active = executionMapper.findActive(ruleId, fingerprint, action.getId());
            // The running record is returned so the caller can show its id and status.
            if (active != null) {
                return ManualRecoveryResult.executed("ALREADY_RUNNING", "已有一次恢复正在进行中", active);
            }
            AlertRecoveryExecutionDTO latest = executionMapper.findLatestForFingerprint(ruleId, fingerprint,
                    action.getId());
            // Cooldown is measured from the finish time of the latest execution for this rule,
            // fingerprint and action.
            String cooldownMsg = cooldownRemaining(action, latest);
            if (cooldownMsg != null) {
                return ManualRecoveryResult.executed("COOLDOWN", cooldownMsg, latest);
            }
            // maxAttempts only fills the message text here; a missing value is shown as 1.
            int maxAttempts = action.getMaxAttempts() == null ? 1 : action.getMaxAttempts();
            AlertRecoveryExecutionDTO execution = new AlertRecoveryExecutionDTO();
            execution.setRuleId(ruleId);
            execution.setAlertEventId(eventId);
            execution.setFingerprint(fingerprint);
            execution.setActionId(action.getId());
            execution.setStatus("PENDING");
            execution.setAttemptNo(1);
            // A blank confirmer is stored as "unknown" so the audit field is never empty.
            execution.setTriggeredBy(StringUtils.hasText(triggeredBy) ? triggeredBy.trim() : "unknown");
            execution.setTriggerSource(TRIGGER_SOURCE_MANUAL_LINK);
            execution.setTriggerIp(triggerIp);
            Map<String, Object> labels = readJsonMap(event.getLabelJson());
            // Same two-step summary as in enqueueForTrigger: the version without an id is
            // inserted, and the one with the id is returned.
            execution.setRequestSummary(summary(action, null, labels));
            executionMapper.insert(execution);
            execution.setRequestSummary(summary(action, execution, labels));
            if (executor != null) {
                executor.executeAsync(execution.getId());
            }
            return ManualRecoveryResult.executed("TRIGGERED",
                    "已触发恢复动作（最大尝试 " + maxAttempts + " 次）", execution);
        }
    }

    /**
     * 告警事件的恢复上下文数据聚合（只读）。
     * 聚合事件触发信息 + 恢复动作定义 + 实时状态 + 最近执行记录，并给出
     * 触发状态、可否执行、人工链接开关。canExecute/blockReason 与 enqueueManual 的前置门控一致。
     * 事件不存在/无关联规则返回 {valid:false,reason}。
     */
    @Transactional(readOnly = true)
    public Map<String, Object> buildEventContext(Long eventId) {
        Map<String, Object> ctx = new LinkedHashMap<>();
        // A null id skips the query and produces the same invalid result as an unknown event.
        AlertEventDTO event = (eventId == null) ? null : eventMapper.findById(eventId);
        if (event == null || event.getRuleId() == null) {
            ctx.put("valid", false);
            ctx.put("reason", "告警事件不存在");
            return ctx;
        }
        Long ruleId = event.getRuleId();
        String fingerprint = StringUtils.hasText(event.getFingerprint()) ? event.getFingerprint() : "default";
        AlertRuleDTO rule = ruleMapper.findById(ruleId);
        AlertRecoveryActionDTO action = actionMapper.findByRuleId(ruleId);
        boolean actionEnabled = action != null && Boolean.TRUE.equals(action.getEnabled());
        // Only an enabled action is hydrated and exposed. A disabled one is treated as absent
        // throughout.
        if (actionEnabled) {
            action = hydrate(action);
        }
        AlertRuleStateDTO state = stateMapper.findByRuleAndFingerprint(ruleId, fingerprint);
        // action.getId() is reached only when actionEnabled is true, which already implies action
        // is non-null.
        AlertRecoveryExecutionDTO latest = actionEnabled
                ? executionMapper.findLatestForFingerprint(ruleId, fingerprint, action.getId())
                : null;
        boolean linkEnabled = configService == null || configService.isRecoveryManualLinkEnabled();
        // A missing state row is shown as UNKNOWN, which is not FIRING, so canExecute is false.
        String currentStatus = (state == null) ? "UNKNOWN" : state.getStatus();
        boolean firing = STATUS_FIRING.equals(currentStatus);

        Map<String, Object> eventMap = new LinkedHashMap<>();
        eventMap.put("id", event.getId());
        eventMap.put("ruleId", ruleId);
        eventMap.put("ruleName", rule == null ? "" : rule.getName());
        eventMap.put("level", event.getLevel());
        eventMap.put("conditionText", event.getConditionText());
        eventMap.put("value", event.getValue());
        eventMap.put("fingerprint", fingerprint);
        Map<String, Object> labels = readJsonMap(event.getLabelJson());
        eventMap.put("labels", labels);
        eventMap.put("triggerTime", event.getGmtCreate());
        eventMap.put("remark", rule == null ? null : rule.getRemark());
        ctx.put("valid", true);
        ctx.put("event", eventMap);
        ctx.put("actionEnabled", actionEnabled);
        ctx.put("linkEnabled", linkEnabled);
        if (actionEnabled) {
            Map<String, Object> actionMap = new LinkedHashMap<>();
            actionMap.put("name", action.getName());
            actionMap.put("actionType", action.getActionType());
            actionMap.put("summary", summary(action, null, labels));
            ctx.put("action", actionMap);
        }
        Map<String, Object> stateMap = new LinkedHashMap<>();
        stateMap.put("status", currentStatus);
        stateMap.put("currentValue", state == null ? null : state.getCurrentValue());
        stateMap.put("lastRecoverTime", state == null ? null : state.getLastRecoverTime());
        ctx.put("state", stateMap);
        if (latest != null) {
            ctx.put("latestExecution", executionBrief(latest));
        }

        // 可执行性判定与 enqueueManual 前置门控同口径（按拦截优先级取首条阻因）
        String blockReason = null;
        // The gates are checked in the same order as enqueueManual. Active-run and cooldown checks
        // are not part of this, so canExecute true can still lead to ALREADY_RUNNING or COOLDOWN
        // when the link is used.
        if (!linkEnabled) {
            blockReason = "告警恢复确认链接已停用";
        } else if (!actionEnabled) {
            blockReason = "该规则未配置可用的自动恢复动作";
        } else if (!firing) {
            blockReason = "当前告警不在触发状态（可能已恢复），无需重启";
        }
        ctx.put("canExecute", blockReason == null);
        ctx.put("blockReason", blockReason);
        return ctx;
    }

    /** 最近一次执行记录摘要。 */
    private Map<String, Object> executionBrief(AlertRecoveryExecutionDTO execution) {
        // Includes stdout, stderr and the trigger audit fields so the page can show the previous
        // run without a further query.
        Map<String, Object> brief = new LinkedHashMap<>();
        brief.put("id", execution.getId());
        brief.put("status", execution.getStatus());
        brief.put("attemptNo", execution.getAttemptNo());
        brief.put("startedTime", execution.getStartedTime());
        brief.put("finishedTime", execution.getFinishedTime());
        brief.put("exitCode", execution.getExitCode());
        brief.put("errorMessage", execution.getErrorMessage());
        brief.put("stdout", execution.getStdout());
        brief.put("stderr", execution.getStderr());
        brief.put("triggeredBy", execution.getTriggeredBy());
        brief.put("triggerSource", execution.getTriggerSource());
        return brief;
    }

    /** 冷却期内返回剩余秒数文案，否则返回 null（{@code cooldown_seconds=0} 即不做门控）。 */
    private String cooldownRemaining(AlertRecoveryActionDTO action, AlertRecoveryExecutionDTO latest) {
        // A null cooldown counts as 0 and disables the gate. A missing latest record or a latest
        // record without a finish time also skips the check, so a run that has not finished is not
        // counted here.
        int cooldown = action.getCooldownSeconds() == null ? 0 : action.getCooldownSeconds();
        if (cooldown <= 0 || latest == null || latest.getFinishedTime() == null) {
            return null;
        }
        Instant readyAt = latest.getFinishedTime().toInstant().plusSeconds(cooldown);
        // Counted in whole epoch seconds. For example, cooldown 300 with the finish 200 s ago
        // gives readyAt at finish+300, so remaining is 100 and the message says about 100 seconds.
        long remaining = readyAt.getEpochSecond() - Instant.now().getEpochSecond();
        if (remaining <= 0) {
            return null;
        }
        return "恢复动作处于冷却期，请约 " + remaining + " 秒后再试";
    }

    /**
     * Each field falls back to a default except actionType, which has none: a missing type becomes
     * "" and validate rejects it.
     */
    private AlertRecoveryActionDTO buildRow(Long ruleId, AlertRecoveryActionDTO input) {
        AlertRecoveryActionDTO row = new AlertRecoveryActionDTO();
        row.setRuleId(ruleId);
        row.setName(defaultText(input == null ? null : input.getName(), "自动恢复"));
        row.setActionType(normalize(input == null ? null : input.getActionType()));
        // Only an explicit false disables the action; null input or a null flag gives true.
        row.setEnabled(input == null || input.getEnabled() == null || input.getEnabled());
        row.setTriggerPolicy(defaultText(normalize(input == null ? null : input.getTriggerPolicy()), "ON_TRIGGER"));
        row.setMaxAttempts(defaultInt(input == null ? null : input.getMaxAttempts(), 1));
        // 默认重试间隔 60 秒
        row.setRetryIntervalSeconds(defaultInt(input == null ? null : input.getRetryIntervalSeconds(), 60));
        row.setCooldownSeconds(defaultInt(input == null ? null : input.getCooldownSeconds(), 300));
        row.setTimeoutSeconds(defaultInt(input == null ? null : input.getTimeoutSeconds(), 60));
        row.setPostCheckDelaySeconds(defaultInt(input == null ? null : input.getPostCheckDelaySeconds(), 30));
        row.setPostCheckType(defaultText(normalize(input == null ? null : input.getPostCheckType()), "RE_EVALUATE_RULE"));
        // A map field takes precedence over its JSON string twin. Null input stores "{}".
        row.setConfigJson(writeMap(input == null ? null : readInputMap(input.getConfig(), input.getConfigJson())));
        row.setSuccessCriteriaJson(writeMap(input == null ? null : readInputMap(input.getSuccessCriteria(), input.getSuccessCriteriaJson())));
        row.setPostCheckConfigJson(writeMap(input == null ? null : readInputMap(input.getPostCheckConfig(), input.getPostCheckConfigJson())));
        return row;
    }

    /**
     * The range bounds are inclusive, so maxAttempts 10 passes and 11 fails. The config is parsed
     * back from the JSON that buildRow just wrote.
     */
    private void validate(AlertRecoveryActionDTO row) {
        if (!ACTION_TYPES.contains(row.getActionType())) {
            throw new IllegalArgumentException("actionType仅支持SSH_COMMAND/HTTP_REQUEST");
        }
        if (!TRIGGER_POLICIES.contains(row.getTriggerPolicy())) {
            throw new IllegalArgumentException("triggerPolicy仅支持ON_TRIGGER/MANUAL_ONLY");
        }
        validateRange(row.getMaxAttempts(), 1, 10, "maxAttempts");
        validateRange(row.getRetryIntervalSeconds(), 1, 86400, "retryIntervalSeconds");
        validateRange(row.getCooldownSeconds(), 0, 604800, "cooldownSeconds");
        validateRange(row.getTimeoutSeconds(), 1, 3600, "timeoutSeconds");
        Map<String, Object> config = readJsonMap(row.getConfigJson());
        if (SSH_COMMAND.equals(row.getActionType())) {
            requireText(config, "host", "SSH host不能为空");
            requireText(config, "username", "SSH username不能为空");
            requireText(config, "command", "SSH command不能为空");
        } else {
            String url = requireText(config, "url", "HTTP url不能为空");
            String lower = url.toLowerCase(Locale.ROOT);
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                throw new IllegalArgumentException("HTTP url必须以http或https开头");
            }
        }
    }

    /**
     * Overload without label values; test uses it, so placeholders stay as written.
     */
    private String summary(AlertRecoveryActionDTO action, AlertRecoveryExecutionDTO execution) {
        return summary(action, execution, null);
    }

    /**
     * 生成恢复动作摘要(留痕 + 告警消息展示)。
     * labelValues 非空时,对配置做 {@code {label}} 模板渲染后再展示,使目标主机等占位符回显为告警的真实取值。
     */
    private String summary(AlertRecoveryActionDTO action, AlertRecoveryExecutionDTO execution,
                           Map<String, Object> labelValues) {
        // Reads the hydrated map, so an action that has not been hydrated produces an empty target
        // and command.
        Map<String, Object> rawConfig = action.getConfig() == null ? Map.of() : action.getConfig();
        Map<String, Object> config = (labelValues == null || labelValues.isEmpty())
                ? rawConfig
                : (Map<String, Object>) LabelTemplateRenderer.renderDeep(rawConfig, labelValues);
        StringBuilder sb = new StringBuilder();
        sb.append("自动恢复: 已启用").append('\n');
        sb.append("恢复动作: ").append(action.getActionType()).append('\n');
        sb.append("执行策略: 告警触发后自动执行").append('\n');
        if (SSH_COMMAND.equals(action.getActionType())) {
            String host = text(config.get("host"));
            // A blank or missing port is shown as 22.
            String port = defaultText(text(config.get("port")), "22");
            String workingDirectory = text(config.get("workingDirectory"));
            String command = text(config.get("command"));
            sb.append("目标: ").append(host).append(':').append(port).append('\n');
            // With a working directory, the displayed statement joins it to the command. For
            // example, /opt/app and ./restart.sh give "cd /opt/app && ./restart.sh".
            if (StringUtils.hasText(workingDirectory)) {
                sb.append("工作目录: ").append(workingDirectory).append('\n');
                sb.append("执行语句: ").append("cd ").append(workingDirectory).append(" && ").append(command).append('\n');
            } else {
                sb.append("执行语句: ").append(command).append('\n');
            }
        } else {
            // A blank or missing method is shown as POST.
            sb.append("请求方法: ").append(defaultText(text(config.get("method")), "POST")).append('\n');
            sb.append("请求地址: ").append(text(config.get("url"))).append('\n');
            if (config.containsKey("body")) {
                // Values of password, token, secret or authorization keys are masked, matched
                // case-insensitively, both as key=value up to the next comma or closing brace and
                // as JSON "key":"value".
                sb.append("请求体摘要: ").append(mask(String.valueOf(config.get("body")))).append('\n');
            }
        }
        sb.append("最大尝试次数: ").append(action.getMaxAttempts()).append('\n');
        sb.append("执行超时: ").append(action.getTimeoutSeconds()).append("秒").append('\n');
        sb.append("恢复检查: ").append(action.getPostCheckDelaySeconds()).append("秒后重新评估当前告警规则").append('\n');
        // The record line appears only once the execution has an id, which is why callers rebuild
        // the summary after insert.
        if (execution != null && execution.getId() != null) {
            sb.append("自动恢复执行记录: #").append(execution.getId())
                    .append("，状态: ").append(defaultText(execution.getStatus(), "PENDING"));
        }
        return sb.toString();
    }

    /**
     * Changes and returns the same object. Each parsed map is copied into a LinkedHashMap because
     * readJsonMap may return the immutable Map.of().
     */
    private AlertRecoveryActionDTO hydrate(AlertRecoveryActionDTO row) {
        if (row == null) {
            return null;
        }
        row.setConfig(new LinkedHashMap<>(readJsonMap(row.getConfigJson())));
        row.setSuccessCriteria(new LinkedHashMap<>(readJsonMap(row.getSuccessCriteriaJson())));
        row.setPostCheckConfig(new LinkedHashMap<>(readJsonMap(row.getPostCheckConfigJson())));
        return row;
    }

    /**
     * A caller-supplied map is copied, so later changes to the input do not reach the row.
     */
    private Map<String, Object> readInputMap(Map<String, Object> map, String json) {
        if (map != null) {
            return new LinkedHashMap<>(map);
        }
        return readJsonMap(json);
    }

    /**
     * Blank text and the JSON literal null both give an empty immutable map. A JSON array or
     * invalid syntax raises JsonProcessingException, which is rethrown as
     * IllegalArgumentException.
     */
    private Map<String, Object> readJsonMap(String json) {
        if (!StringUtils.hasText(json)) {
            return Map.of();
        }
        try {
            Map<String, Object> parsed = objectMapper.readValue(json, MAP_TYPE);
            return parsed == null ? Map.of() : parsed;
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("配置必须是JSON对象", e);
        }
    }

    /**
     * A null map is written as "{}", so the JSON columns are never null.
     */
    private String writeMap(Map<String, Object> map) {
        try {
            return objectMapper.writeValueAsString(map == null ? Map.of() : map);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("序列化自动恢复配置失败", e);
        }
    }

    /**
     * Null becomes "" so the set lookups and equals checks fail cleanly without a
     * NullPointerException.
     */
    private String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    private void validateRange(Integer value, int min, int max, String name) {
        // A null value fails as well. For example, cooldownSeconds 0 passes its range 0..604800,
        // but timeoutSeconds 0 fails its range 1..3600.
        if (value == null || value < min || value > max) {
            throw new IllegalArgumentException(name + "必须在" + min + ".." + max + "之间");
        }
    }

    /**
     * Returns the trimmed value, which validate then uses for the URL scheme check.
     */
    private String requireText(Map<String, Object> map, String key, String message) {
        String value = text(map.get(key));
        if (!StringUtils.hasText(value)) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    private int defaultInt(Integer value, int defaultValue) {
        return value == null ? defaultValue : value;
    }

    private String defaultText(String value, String defaultValue) {
        return StringUtils.hasText(value) ? value : defaultValue;
    }

    private String text(Object value) {
        // Non-string values are shown with String.valueOf, so an integer port 2222 becomes "2222".
        return value == null ? "" : String.valueOf(value).trim();
    }

    private String mask(String value) {
        // For example, "token=abc,x=1" becomes "token=******,x=1". In JSON, {"apiToken":"abc"}
        // becomes {"apiToken":"******"} because the second pattern matches any quoted key that
        // contains one of the words.
        return value.replaceAll("(?i)(password|token|secret|authorization)=[^,}]+", "$1=******")
                .replaceAll("(?i)(\"[^\"]*(?:password|token|secret|authorization)[^\"]*\"\\s*:\\s*)\"[^\"]*\"", "$1\"******\"");
    }

    /**
     * 人工确认链接的处理结果。{@code triggered} 为 true 表示已入队异步执行；
     * 其余为跳过或条件不满足，不新建执行记录。
     */
    public record ManualRecoveryResult(String status, String message, AlertRecoveryExecutionDTO execution) {

        /**
         * Used for outcomes where no execution is involved, such as DISABLED, NOT_FOUND and
         * SKIPPED_RECOVERED.
         */
        public static ManualRecoveryResult of(String status, String message) {
            return new ManualRecoveryResult(status, message, null);
        }

        /**
         * Also used for ALREADY_RUNNING and COOLDOWN, so an attached execution does not mean a new
         * one was created.
         */
        public static ManualRecoveryResult executed(String status, String message, AlertRecoveryExecutionDTO execution) {
            return new ManualRecoveryResult(status, message, execution);
        }

        /**
         * True only for the status TRIGGERED.
         */
        public boolean triggered() {
            return "TRIGGERED".equals(status);
        }

        /**
         * Returns null when no execution is attached.
         */
        public Long executionId() {
            return execution == null ? null : execution.getId();
        }
    }

    /**
     * enabled means the action is set up for automatic triggering, including when an already
     * active execution was reused and no new row was inserted.
     */
    public record RecoveryEnqueueResult(boolean enabled, String summary) {
        public static RecoveryEnqueueResult disabled() {
            // The summary is an empty string, never null, so callers can append it without a
            // check.
            return new RecoveryEnqueueResult(false, "");
        }

        public static RecoveryEnqueueResult enabled(String summary) {
            return new RecoveryEnqueueResult(true, summary == null ? "" : summary.trim());
        }
    }
}
