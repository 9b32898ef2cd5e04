/*
 * Manages alert rules: it lists them, creates, updates and deletes them, test-runs one through the
 * evaluation service, and reports active alert states. Every rule that is written or tested is
 * first normalized by buildRow and then checked by validate. hydrate fills in each returned rule's
 * channel ids and channel references. batchUpdate runs inside the class-level transaction and
 * takes one savepoint per rule, so a failing rule is rolled back and reported while the others are
 * still applied. The recovery-action service is optional, and every use of it is guarded by a null
 * check.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.AlertChannelDTO;
import com.rallavex.can.dto.AlertRuleBatchUpdateDTO;
import com.rallavex.can.dto.AlertRuleDTO;
import com.rallavex.can.mapper.AlertChannelMapper;
import com.rallavex.can.mapper.AlertEventMapper;
import com.rallavex.can.mapper.AlertRuleChannelMapper;
import com.rallavex.can.mapper.AlertRuleMapper;
import com.rallavex.can.mapper.AlertRuleStateMapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.util.StringUtils;

@Service
@Transactional
public class AlertRuleService {
    /**
     * Allowed source types; validate compares them against the upper-cased sourceType that
     * normalize produces.
     */
    private static final Set<String> SOURCE_TYPES = Set.of("PROMETHEUS", "BUILTIN_METRIC", "H2_SQL");
    /**
     * Allowed comparison operators. buildRow only trims the operator, so these must match exactly,
     * and "=>" is rejected.
     */
    private static final Set<String> OPERATORS = Set.of(">", ">=", "<", "<=", "==", "!=");
    /**
     * Status list used when the status filter is ALL.
     */
    private static final List<String> ALL_ACTIVE_STATUSES = List.of("FIRING", "PENDING");
    /**
     * Label JSON is read into a LinkedHashMap so keys keep the order they had in the stored JSON.
     */
    private static final TypeReference<LinkedHashMap<String, Object>> LABEL_MAP_TYPE =
            new TypeReference<LinkedHashMap<String, Object>>() { };

    private final AlertRuleMapper ruleMapper;
    private final AlertRuleChannelMapper ruleChannelMapper;
    private final AlertRuleStateMapper stateMapper;
    private final AlertEventMapper eventMapper;
    private final AlertChannelMapper alertChannelMapper;
    private final PrometheusDatasourceService datasourceService;
    private final AlertRuleEvaluationService evaluationService;
    /**
     * Used only by parseLabels.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Optional bean that stays null when none is present; batchUpdate then ignores recoveryAction
     * in its input but still reports each rule as updated.
     */
    @Autowired(required = false)
    private AlertRecoveryActionService recoveryActionService;

    public AlertRuleService(AlertRuleMapper ruleMapper,
                            AlertRuleChannelMapper ruleChannelMapper,
                            AlertRuleStateMapper stateMapper,
                            AlertEventMapper eventMapper,
                            AlertChannelMapper alertChannelMapper,
                            PrometheusDatasourceService datasourceService,
                            AlertRuleEvaluationService evaluationService) {
        this.ruleMapper = ruleMapper;
        this.ruleChannelMapper = ruleChannelMapper;
        this.stateMapper = stateMapper;
        this.eventMapper = eventMapper;
        this.alertChannelMapper = alertChannelMapper;
        this.datasourceService = datasourceService;
        this.evaluationService = evaluationService;
    }

    /**
     * Each row is hydrated separately. That costs one channel-id query plus one channel lookup per
     * id, for every rule.
     */
    public List<AlertRuleDTO> list() {
        List<AlertRuleDTO> rows = ruleMapper.selectAll();
        if (rows == null || rows.isEmpty()) {
            return Collections.emptyList();
        }
        return rows.stream().map(this::hydrate).toList();
    }

    /**
     * Same hydration as list, limited to the rows selectEnabled returns.
     */
    public List<AlertRuleDTO> listEnabledForSchedule() {
        List<AlertRuleDTO> rows = ruleMapper.selectEnabled();
        if (rows == null || rows.isEmpty()) {
            return Collections.emptyList();
        }
        return rows.stream().map(this::hydrate).toList();
    }

    public AlertRuleDTO.Metadata metadata() {
        AlertRuleDTO.Metadata metadata = new AlertRuleDTO.Metadata();
        metadata.setBuiltinMetrics(AlertMetricSnapshotService.definitions());
        // Datasources are filled only when that service is present; otherwise they stay unset.
        if (datasourceService != null) {
            metadata.setDatasources(datasourceService.listEnabled());
        }
        List<AlertChannelDTO> channels = alertChannelMapper.selectAll();
        // Channels are copied through basicChannel, so only the fields it sets reach the metadata.
        // A null result from the mapper becomes an empty list.
        metadata.setChannels(channels == null ? Collections.emptyList()
                : channels.stream().map(this::basicChannel).toList());
        return metadata;
    }

    public AlertRuleDTO create(AlertRuleDTO input) {
        // buildRow is given a null id, and the id read after insert is whatever insert left on
        // row. The rule is then re-read and hydrated, so the caller gets the stored form.
        AlertRuleDTO row = buildRow(input, null);
        validate(row);
        ruleMapper.insert(row);
        ruleChannelMapper.replaceChannels(row.getId(), row.getChannelIds());
        return hydrate(ruleMapper.findById(row.getId()));
    }

    public AlertRuleDTO update(Long id, AlertRuleDTO input) {
        if (id == null) {
            throw new IllegalArgumentException("id不能为空");
        }
        AlertRuleDTO existing = ruleMapper.findById(id);
        if (existing == null) {
            throw new IllegalArgumentException("告警规则不存在");
        }
        // buildRow builds the row from input alone and never copies lastEvalTime, so the stored
        // evaluation time is carried over here.
        AlertRuleDTO row = buildRow(input, id);
        row.setLastEvalTime(existing.getLastEvalTime());
        validate(row);
        ruleMapper.update(row);
        // Channel links are written after the rule row, always under the path id rather than any
        // id in the input.
        ruleChannelMapper.replaceChannels(id, row.getChannelIds());
        return hydrate(ruleMapper.findById(id));
    }

    /**
     * No existence check is made, so deleting an unknown id does not throw here.
     */
    public void delete(Long id) {
        if (id == null) {
            throw new IllegalArgumentException("id不能为空");
        }
        // Channel links, states and events for the rule are removed before the rule row itself.
        ruleChannelMapper.deleteByRuleId(id);
        stateMapper.deleteByRuleId(id);
        eventMapper.deleteByRuleId(id);
        ruleMapper.delete(id);
    }

    public AlertRuleDTO.TestResult testRule(Long id) {
        AlertRuleDTO rule = ruleMapper.findById(id);
        if (rule == null) {
            throw new IllegalArgumentException("告警规则不存在");
        }
        // The stored row's channel ids are attached before delegating. The row then passes through
        // buildRow and validate like fresh input, so a stored enabled rule with no channels fails
        // the test.
        rule.setChannelIds(ruleChannelMapper.selectChannelIds(id));
        return testRule(rule);
    }

    public AlertRuleDTO.TestResult testRule(AlertRuleDTO input) {
        // The input is normalized and validated exactly as create would do it, but nothing is
        // inserted. The id is kept only so the returned rule can be identified.
        AlertRuleDTO row = buildRow(input, input == null ? null : input.getId());
        validate(row);
        AlertRuleDTO.TestResult result = new AlertRuleDTO.TestResult();
        result.setRule(row);
        result.setSamples(evaluationService.evaluate(row));
        // Channel references skip ids whose channel no longer exists.
        result.setChannels(channelRefs(row.getChannelIds()));
        return result;
    }

    public List<AlertRuleDTO.ActiveAlert> activeAlerts(String status) {
        // Turns the status filter into a status list; an unsupported value throws before any query
        // is made.
        List<String> statuses = activeStatuses(status);
        List<AlertRuleDTO.ActiveAlert> rows = stateMapper.selectActiveAlerts(statuses);
        if (rows == null || rows.isEmpty()) {
            return Collections.emptyList();
        }
        return rows.stream().map(this::hydrateActiveAlert).toList();
    }

    /**
     * Passes straight to the mapper with no validation or hydration.
     */
    public void updateLastEvalTime(Long id, Timestamp lastEvalTime) {
        ruleMapper.updateLastEvalTime(id, lastEvalTime);
    }

    // ── 批量修改告警规则 ──
    // channelMode: REPLACE=覆盖, APPEND=合并去重, REMOVE=从目标删除指定渠道
    // recoveryAction: 为null跳过恢复动作，enabled=false且未指定actionType则禁用恢复动作
    public AlertRuleBatchUpdateDTO.Result batchUpdate(AlertRuleBatchUpdateDTO input) {
        // An empty or missing id list fails the whole call. From here on, errors are reported per
        // rule in the result.
        if (input == null || input.getRuleIds() == null || input.getRuleIds().isEmpty()) {
            throw new IllegalArgumentException("请选择至少一条告警规则");
        }
        AlertRuleBatchUpdateDTO.Result result = new AlertRuleBatchUpdateDTO.Result();
        for (Long ruleId : input.getRuleIds()) {
            // A null id is recorded as a failure with a null id. No savepoint is taken for it.
            if (ruleId == null) {
                result.addFailure(null, "规则ID不能为空");
                continue;
            }
            // Each rule is tried on its own: any exception becomes a failure entry for that id,
            // the rule's writes go back to the savepoint taken before it, and the loop goes on
            // with the next rule instead of aborting the batch.
            TransactionStatus transaction = TransactionAspectSupport.currentTransactionStatus();
            // currentTransactionStatus needs the transaction opened by the class-level
            // @Transactional on this method.
            Object savepoint = transaction.createSavepoint();
            try {
                AlertRuleDTO existing = ruleMapper.findById(ruleId);
                if (existing == null) {
                    result.addFailure(ruleId, "告警规则不存在");
                    continue;
                }
                existing.setChannelIds(ruleChannelMapper.selectChannelIds(ruleId));
                // batchRow keeps every stored field except enabled and channels, and validate then
                // checks the merged row. For example, enabling a rule that has no channels, or
                // using REMOVE to strip an enabled rule's last channel, fails that rule alone.
                AlertRuleDTO row = batchRow(existing, input);
                validate(row);
                // enabled=false with no actionType only switches the existing recovery action
                // off. Any other recoveryAction, including enabled=false together with an
                // actionType, is validated before anything of the rule is written and saved in full.
                boolean switchOffOnly = input.getRecoveryAction() != null
                        && Boolean.FALSE.equals(input.getRecoveryAction().getEnabled())
                        && !StringUtils.hasText(input.getRecoveryAction().getActionType());
                // The recovery definition is checked before the rule update is written, so an
                // invalid definition leaves the rule untouched even before any rollback is needed.
                if (input.getRecoveryAction() != null && recoveryActionService != null && !switchOffOnly) {
                    recoveryActionService.validateDefinition(input.getRecoveryAction());
                }
                // The rule row is written first, then its channel links, then any recovery action.
                // A failure in any step rolls all three back to the savepoint.
                ruleMapper.update(row);
                ruleChannelMapper.replaceChannels(ruleId, row.getChannelIds());

                // 恢复动作可选更新：recoveryAction为null时不动恢复动作
                if (input.getRecoveryAction() != null && recoveryActionService != null) {
                    if (switchOffOnly) {
                        recoveryActionService.setEnabled(ruleId, false);
                    } else {
                        recoveryActionService.save(ruleId, input.getRecoveryAction());
                    }
                }
                result.addSuccess(ruleId, "更新成功");
            } catch (Exception e) {
                transaction.rollbackToSavepoint(savepoint);
                // The exception message becomes the failure reason, so a message-less exception is
                // reported with a null reason.
                result.addFailure(ruleId, e.getMessage());
            }
        }
        return result;
    }

    /**
     * Builds the row a batch will write. Every field is copied from the stored rule except
     * enabled, which comes from the batch when non-null, and the channel list, which channelMode
     * decides.
     */
    private AlertRuleDTO batchRow(AlertRuleDTO existing, AlertRuleBatchUpdateDTO input) {
        AlertRuleDTO row = new AlertRuleDTO();
        row.setId(existing.getId());
        row.setName(existing.getName());
        row.setSourceType(existing.getSourceType());
        row.setDatasourceId(existing.getDatasourceId());
        row.setMetricTemplate(existing.getMetricTemplate());
        row.setQueryText(existing.getQueryText());
        row.setRuleConfigJson(existing.getRuleConfigJson());
        row.setOperator(existing.getOperator());
        row.setThreshold(existing.getThreshold());
        row.setProbeIntervalSeconds(existing.getProbeIntervalSeconds());
        row.setDurationSeconds(existing.getDurationSeconds());
        row.setRepeatIntervalSeconds(existing.getRepeatIntervalSeconds());
        row.setRecoveryNotifyEnabled(existing.getRecoveryNotifyEnabled());
        row.setEnabled(input.getEnabled() == null ? existing.getEnabled() : input.getEnabled());
        row.setRemark(existing.getRemark());
        row.setLastEvalTime(existing.getLastEvalTime());
        row.setChannelIds(batchChannelIds(existing.getChannelIds(), input.getChannelMode(), input.getChannelIds()));
        return row;
    }

    /**
     * channelMode is trimmed and upper-cased, so " append" works. With existing [1,2,3] and
     * requested [3,4,4,null], the request becomes [3,4]: REPLACE gives [3,4], APPEND gives
     * [1,2,3,4], and REMOVE gives [1,2].
     */
    private List<Long> batchChannelIds(List<Long> existingIds, String mode, List<Long> inputIds) {
        String normalizedMode = normalize(mode);
        if (!StringUtils.hasText(normalizedMode)) {
            // A blank or missing mode keeps the current channels unchanged, whatever channelIds
            // the batch carries.
            return existingIds == null ? new ArrayList<>() : new ArrayList<>(existingIds);
        }
        List<Long> existing = existingIds == null ? new ArrayList<>() : new ArrayList<>(existingIds);
        // Null entries and repeated ids are dropped from the request before any mode is applied.
        List<Long> requested = inputIds == null ? new ArrayList<>() : inputIds.stream().filter(v -> v != null).distinct().toList();
        return switch (normalizedMode) {
            case "REPLACE" -> new ArrayList<>(requested);
            case "APPEND" -> {
                // The LinkedHashMap keeps stored ids first and then new ones, each only once;
                // duplicates already in the stored list collapse too.
                LinkedHashMap<Long, Boolean> merged = new LinkedHashMap<>();
                existing.forEach(id -> merged.put(id, true));
                requested.forEach(id -> merged.put(id, true));
                yield new ArrayList<>(merged.keySet());
            }
            // REMOVE keeps any duplicates already in the stored list, and returns an unmodifiable
            // list, unlike the other modes.
            case "REMOVE" -> existing.stream().filter(id -> !requested.contains(id)).toList();
            default -> throw new IllegalArgumentException("channelMode仅支持REPLACE/APPEND/REMOVE");
        };
    }

    /**
     * Turns raw input into a row: text fields are trimmed and sourceType is upper-cased. Missing
     * numbers default to probe 60, duration 0 and repeat 3600 seconds, and missing booleans
     * default to true. A null input therefore gives a nameless, enabled row, which validate
     * rejects.
     */
    private AlertRuleDTO buildRow(AlertRuleDTO input, Long id) {
        AlertRuleDTO row = new AlertRuleDTO();
        row.setId(id);
        row.setName(trim(input == null ? null : input.getName()));
        row.setSourceType(normalize(input == null ? null : input.getSourceType()));
        row.setDatasourceId(input == null ? null : input.getDatasourceId());
        row.setMetricTemplate(trim(input == null ? null : input.getMetricTemplate()));
        row.setQueryText(trim(input == null ? null : input.getQueryText()));
        row.setRuleConfigJson(trim(input == null ? null : input.getRuleConfigJson()));
        row.setOperator(trim(input == null ? null : input.getOperator()));
        row.setThreshold(input == null ? null : input.getThreshold());
        row.setProbeIntervalSeconds(defaultInt(input == null ? null : input.getProbeIntervalSeconds(), 60));
        row.setDurationSeconds(defaultInt(input == null ? null : input.getDurationSeconds(), 0));
        row.setRepeatIntervalSeconds(defaultInt(input == null ? null : input.getRepeatIntervalSeconds(), 3600));
        row.setRecoveryNotifyEnabled(input == null || input.getRecoveryNotifyEnabled() == null || input.getRecoveryNotifyEnabled());
        row.setEnabled(input == null || input.getEnabled() == null || input.getEnabled());
        row.setRemark(input == null ? null : input.getRemark());
        // The channel list is copied, so later changes to the row do not touch the caller's list.
        row.setChannelIds(input == null || input.getChannelIds() == null ? new ArrayList<>() : new ArrayList<>(input.getChannelIds()));
        return row;
    }

    /**
     * Checks run in a fixed order and stop at the first failure: name, sourceType, operator,
     * threshold, ranges, channels, and then the source-specific fields.
     */
    private void validate(AlertRuleDTO row) {
        if (!StringUtils.hasText(row.getName())) {
            throw new IllegalArgumentException("名称不能为空");
        }
        // Set.of rejects null lookups, so null is checked first
        if (row.getSourceType() == null || !SOURCE_TYPES.contains(row.getSourceType())) {
            throw new IllegalArgumentException("sourceType无效");
        }
        if (row.getOperator() == null || !OPERATORS.contains(row.getOperator())) {
            throw new IllegalArgumentException("operator无效");
        }
        // Rejects missing, NaN and infinite thresholds; any finite value, including a negative
        // one, passes.
        if (row.getThreshold() == null || row.getThreshold().isNaN() || row.getThreshold().isInfinite()) {
            throw new IllegalArgumentException("threshold必须是有效数字");
        }
        // Both bounds are inclusive. A probe interval of 15 fails with
        // "probeIntervalSeconds必须在30..86400之间", while 30 passes.
        validateRange(row.getProbeIntervalSeconds(), 30, 86400, "probeIntervalSeconds");
        validateRange(row.getDurationSeconds(), 0, 86400, "durationSeconds");
        validateRange(row.getRepeatIntervalSeconds(), 60, 604800, "repeatIntervalSeconds");
        // Channels are required only for enabled rules, so a disabled rule may be saved with no
        // channels.
        if (Boolean.TRUE.equals(row.getEnabled())) {
            validateChannels(row.getChannelIds());
        }
        if ("PROMETHEUS".equals(row.getSourceType())) {
            if (row.getDatasourceId() == null) {
                throw new IllegalArgumentException("Prometheus数据源不能为空");
            }
            if (datasourceService != null) {
                // The result is ignored; the call is made only for its own checks on the
                // datasource id.
                datasourceService.findForQuery(row.getDatasourceId());
            }
            if (!StringUtils.hasText(row.getQueryText())) {
                throw new IllegalArgumentException("PromQL不能为空");
            }
        } else if ("BUILTIN_METRIC".equals(row.getSourceType())) {
            // A builtin-metric rule needs either config JSON or query text; one of the two is
            // enough.
            if (!StringUtils.hasText(row.getRuleConfigJson()) && !StringUtils.hasText(row.getQueryText())) {
                throw new IllegalArgumentException("内置指标配置不能为空");
            }
        } else if (!StringUtils.hasText(row.getQueryText())) {
            throw new IllegalArgumentException("H2 SQL不能为空");
        }
    }

    private void validateChannels(List<Long> channelIds) {
        if (channelIds == null || channelIds.isEmpty()) {
            throw new IllegalArgumentException("至少选择一个告警渠道");
        }
        Set<Long> seen = new HashSet<>();
        for (Long channelId : channelIds) {
            // A null id or an id listed twice is rejected, so [5,5] fails even though channel 5
            // exists.
            if (channelId == null || !seen.add(channelId)) {
                throw new IllegalArgumentException("告警渠道无效");
            }
            if (alertChannelMapper.findById(channelId) == null) {
                throw new IllegalArgumentException("告警渠道不存在: " + channelId);
            }
        }
    }

    /**
     * A null value fails here as well. buildRow fills defaults, so that happens only for rows
     * built without it, such as batch rows copied from stored nulls.
     */
    private void validateRange(Integer value, int min, int max, String name) {
        if (value == null || value < min || value > max) {
            throw new IllegalArgumentException(name + "必须在" + min + ".." + max + "之间");
        }
    }

    /**
     * The stored channel ids replace whatever the row held, and are copied into a mutable list.
     */
    private AlertRuleDTO hydrate(AlertRuleDTO row) {
        if (row == null) {
            return null;
        }
        List<Long> channelIds = ruleChannelMapper.selectChannelIds(row.getId());
        row.setChannelIds(channelIds == null ? new ArrayList<>() : new ArrayList<>(channelIds));
        row.setChannels(channelRefs(row.getChannelIds()));
        return row;
    }

    private AlertRuleDTO.ActiveAlert hydrateActiveAlert(AlertRuleDTO.ActiveAlert row) {
        row.setLabels(parseLabels(row.getLabelJson()));
        // Builds display text such as "value > 80" from the stored operator and threshold.
        row.setConditionText("value " + row.getOperator() + " " + row.getThreshold());
        return row;
    }

    /**
     * Blank JSON gives an empty map. Unparseable JSON, or JSON that is not an object such as
     * "[1]", gives a one-entry map with key "_raw" holding the original text, so the listing never
     * fails on bad labels.
     */
    private Map<String, Object> parseLabels(String labelJson) {
        if (!StringUtils.hasText(labelJson)) {
            return new LinkedHashMap<>();
        }
        try {
            return objectMapper.readValue(labelJson, LABEL_MAP_TYPE);
        } catch (Exception e) {
            LinkedHashMap<String, Object> fallback = new LinkedHashMap<>();
            fallback.put("_raw", labelJson);
            return fallback;
        }
    }

    /**
     * A blank value or "firing" selects FIRING, "pending" selects PENDING, and "all" selects both;
     * anything else throws. Case and surrounding spaces are ignored.
     */
    private List<String> activeStatuses(String status) {
        String normalized = normalize(status);
        if (!StringUtils.hasText(normalized) || "FIRING".equals(normalized)) {
            return List.of("FIRING");
        }
        if ("PENDING".equals(normalized)) {
            return List.of("PENDING");
        }
        if ("ALL".equals(normalized)) {
            return ALL_ACTIVE_STATUSES;
        }
        throw new IllegalArgumentException("status仅支持FIRING、PENDING、ALL");
    }

    /**
     * Lookups follow the given id order. Ids with no channel row are left out, so the result can
     * be shorter than the input.
     */
    private List<AlertRuleDTO.ChannelRef> channelRefs(List<Long> channelIds) {
        if (channelIds == null || channelIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<AlertRuleDTO.ChannelRef> refs = new ArrayList<>();
        for (Long channelId : channelIds) {
            AlertChannelDTO channel = alertChannelMapper.findById(channelId);
            if (channel != null) {
                refs.add(channelRef(channel));
            }
        }
        return refs;
    }

    /**
     * Copies only the id, name, type and enabled flag.
     */
    private AlertRuleDTO.ChannelRef channelRef(AlertChannelDTO channel) {
        AlertRuleDTO.ChannelRef ref = new AlertRuleDTO.ChannelRef();
        ref.setId(channel.getId());
        ref.setName(channel.getName());
        ref.setChannelType(channel.getChannelType());
        ref.setEnabled(channel.getEnabled());
        return ref;
    }

    /**
     * Only the seven fields set here are filled in the returned copy.
     */
    private AlertChannelDTO basicChannel(AlertChannelDTO channel) {
        AlertChannelDTO dto = new AlertChannelDTO();
        dto.setId(channel.getId());
        dto.setName(channel.getName());
        dto.setChannelType(channel.getChannelType());
        dto.setEnabled(channel.getEnabled());
        dto.setRemark(channel.getRemark());
        dto.setGmtCreate(channel.getGmtCreate());
        dto.setGmtUpdate(channel.getGmtUpdate());
        return dto;
    }

    private int defaultInt(Integer value, int defaultValue) {
        return value == null ? defaultValue : value;
    }

    /**
     * Trims and upper-cases with Locale.ROOT, so the result does not depend on the default locale.
     * Null stays null, and an all-space string becomes "", which callers treat as blank.
     */
    private String normalize(String value) {
        return value == null ? null : value.trim().toUpperCase(Locale.ROOT);
    }

    private String trim(String value) {
        return value == null ? null : value.trim();
    }
}
