/*
 * Drives a per-fingerprint OK/PENDING/FIRING state machine for one alert rule from a batch of
 * evaluation samples, and sends TRIGGER, REPEAT and RECOVERY notifications. applyEvaluation feeds
 * each sample to applySample. applySample loads or creates the state row for (rule id,
 * fingerprint), refreshes it, and hands it to applyMatched or applyUnmatched. It then upserts the
 * row, so every status or timestamp change made in those branches is saved only by that final
 * upsert. Notifying branches call sendAndRecord, which inserts an event row, adds recovery text
 * for TRIGGER, delivers through the rule's channels and writes the delivery outcome back onto the
 * same event.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.AlertEventDTO;
import com.rallavex.can.dto.AlertRuleDTO;
import com.rallavex.can.dto.AlertRuleStateDTO;
import com.rallavex.can.mapper.AlertEventMapper;
import com.rallavex.can.mapper.AlertRuleChannelMapper;
import com.rallavex.can.mapper.AlertRuleStateMapper;
import com.rallavex.can.util.LabelTemplateRenderer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 告警规则状态机与通知编排服务。
 *
 * <p>本类负责把“规则命中样本”转换为“告警状态变化与通知行为”：
 * 1) 维护 {@link com.rallavex.can.dto.AlertRuleStateDTO} 状态（OK/PENDING/FIRING）；
 * 2) 处理持续触发、重复通知、恢复通知；
 * 3) 记录 {@link com.rallavex.can.dto.AlertEventDTO} 事件并多渠道投递。
 *
 * <p><b>关键业务规则</b>：
 * - `PENDING -> FIRING` 必须先满足 `durationSeconds`；
 * - `FIRING` 期间按 `repeatIntervalSeconds` 发送重复告警；
 * - 事件从 `FIRING -> OK` 时，若开启恢复通知则发送 RECOVERY；
 * - 本服务只采纳评估结果，不负责拉取数据源。
 *
 * <p><b>注意</b>：
 * - 状态写库放在样本循环内部，单样本异常会中断后续样本；
 * - 通知渠道可能部分失败，但通知结果聚合逻辑见 {@link AlertChannelService#sendAlertToChannels}。
 */
@Service
public class AlertRuleNotificationService {
    private static final Logger logger = LoggerFactory.getLogger(AlertRuleNotificationService.class);

    /**
     * These literals are stored verbatim in state rows; a null status read back is treated as OK
     * by applyMatched.
     */
    private static final String STATUS_OK = "OK";
    private static final String STATUS_PENDING = "PENDING";
    private static final String STATUS_FIRING = "FIRING";

    private final AlertRuleStateMapper stateMapper;
    private final AlertRuleChannelMapper channelMapper;
    private final AlertChannelService channelService;
    // 事件表 Mapper：每次发送通知前写入一条事件记录，投递后回写结果。
    private final AlertEventMapper eventMapper;
    private final ObjectMapper objectMapper;
    /**
     * recoveryActionService, recoveryLinkService and configService are null-checked before use,
     * and the recovery enqueue and confirm-link steps are skipped when they are absent.
     */
    private final AlertRecoveryActionService recoveryActionService;
    private final AlertRecoveryLinkService recoveryLinkService;
    private final ConfigService configService;

    public AlertRuleNotificationService(AlertRuleStateMapper stateMapper,
                                        AlertRuleChannelMapper channelMapper,
                                        AlertChannelService channelService,
                                        AlertEventMapper eventMapper,
                                        ObjectMapper objectMapper,
                                        AlertRecoveryActionService recoveryActionService,
                                        AlertRecoveryLinkService recoveryLinkService,
                                        ConfigService configService) {
        this.stateMapper = stateMapper;
        this.channelMapper = channelMapper;
        this.channelService = channelService;
        this.eventMapper = eventMapper;
        this.objectMapper = objectMapper;
        this.recoveryActionService = recoveryActionService;
        this.recoveryLinkService = recoveryLinkService;
        this.configService = configService;
    }

    /**
     * 按评估样本更新状态机并触发通知。
     *
     * <p><b>参数约束</b>：
     * - 规则、规则主键或样本列表为空时直接忽略，避免写入无主状态；
     * - `now` 为空时降级为系统当前时间，保证状态机时间基准可运行。
     *
     * <p><b>反直觉点</b>：
     * - 方法不会更新 `rule.last_eval_*`；
     * - 在样本循环中逐条处理 I/O。
     *
     * @param rule 规则定义
     * @param samples 当轮评估样本
     * @param now 评估批次时间
     */
    public void applyEvaluation(AlertRuleDTO rule, List<AlertRuleDTO.EvaluationSample> samples, Instant now) {
        if (rule == null || rule.getId() == null || samples == null) {
            return;
        }
        for (AlertRuleDTO.EvaluationSample sample : samples) {
            // When now is null, Instant.now() is evaluated again for each sample, so samples in
            // one call can carry slightly different times.
            applySample(rule, sample, now == null ? Instant.now() : now);
        }
    }

    /**
     * 处理单条样本的状态转换与事件发射。
     *
     * <p><b>参数约束</b>：
     * - `fingerprint` 为空时回退到 `default`，用于单状态兼容模型；
     * - `matched` 为空时按“未命中”路径处理，防止空指针导致状态机中断。
     */
    private void applySample(AlertRuleDTO rule, AlertRuleDTO.EvaluationSample sample, Instant now) {
        // newState applies the same "default" fallback, so a newly created row is keyed the same
        // way this lookup searches for it on the next evaluation.
        String fingerprint = sample.getFingerprint() == null ? "default" : sample.getFingerprint();
        AlertRuleStateDTO state = stateMapper.findByRuleAndFingerprint(rule.getId(), fingerprint);
        if (state == null) {
            state = newState(rule, sample, now);
        }

        // These fields are refreshed on every sample, including existing rows, so the stored value
        // and labels always reflect the latest sample even when the status does not change.
        state.setCurrentValue(sample.getValue());
        state.setLabelJson(writeJson(sample.getLabels()));
        state.setLastEvalTime(ts(now));

        if (Boolean.TRUE.equals(sample.getMatched())) {
            applyMatched(rule, sample, state, now);
        } else {
            applyUnmatched(rule, sample, state, now);
        }
        // If anything above throws, for example serialization or delivery, this upsert is skipped
        // and the next evaluation starts again from the previously stored row.
        stateMapper.upsert(state);
    }

    /**
     * 命中样本后的状态推进分支。
     *
     * <p>命中路径分两段：
     * 1) 已 `FIRING`：进入重复通知判断；
     * 2) 未 `FIRING`：先进入 `PENDING`，达到持续阈值后再转 `FIRING` 并发 TRIGGER。
     */
    private void applyMatched(AlertRuleDTO rule, AlertRuleDTO.EvaluationSample sample, AlertRuleStateDTO state, Instant now) {
        String status = state.getStatus() == null ? STATUS_OK : state.getStatus();
        if (STATUS_FIRING.equals(status)) {
            if (repeatDue(rule, state, now)) {
                // lastNotifyTime is only advanced when a message is actually sent, so the repeat
                // interval is always measured from the last delivery.
                sendAndRecord(rule, sample, state, "REPEAT", "[告警持续] ", "WARNING", now);
                state.setLastNotifyTime(ts(now));
            }
            return;
        }

        // Only a move into PENDING stamps firstTriggerTime. A row already PENDING keeps its
        // original start, so matched time accumulates across evaluations.
        if (!STATUS_PENDING.equals(status)) {
            state.setStatus(STATUS_PENDING);
            state.setFirstTriggerTime(ts(now));
        }
        // Example with durationSeconds=300: first match at t=0 enters PENDING, a match at t=240
        // stays PENDING, and a match at t=300 fires because 0+300 <= 300. With duration 0, a
        // single sample goes from OK through PENDING to FIRING in one call.
        if (durationReached(rule, state, now)) {
            // The status becomes FIRING before sending, so the next matched sample takes the
            // repeat branch whether or not delivery succeeded.
            state.setStatus(STATUS_FIRING);
            sendAndRecord(rule, sample, state, "TRIGGER", "[告警触发] ", "CRITICAL", now);
            state.setLastNotifyTime(ts(now));
        }
    }

    /**
     * 样本未命中时的状态回退与恢复通知分支。
     *
     * <p>只有在 `wasFiring=true` 且开启恢复通知时才会投递恢复事件，避免从 OK 到 OK 的“假恢复”噪声。
     */
    private void applyUnmatched(AlertRuleDTO rule, AlertRuleDTO.EvaluationSample sample, AlertRuleStateDTO state, Instant now) {
        // wasFiring must be read before the status is overwritten on the next line.
        boolean wasFiring = STATUS_FIRING.equals(state.getStatus());
        state.setStatus(STATUS_OK);
        // Clearing the start time means the next match opens a fresh PENDING window. A PENDING row
        // that stops matching returns to OK silently.
        state.setFirstTriggerTime(null);
        // lastRecoverTime is stamped on every unmatched sample, including OK-to-OK, not only on
        // real recoveries.
        state.setLastRecoverTime(ts(now));
        if (wasFiring && Boolean.TRUE.equals(rule.getRecoveryNotifyEnabled())) {
            sendAndRecord(rule, sample, state, "RECOVERY", "[告警恢复] ", "INFO", now);
            state.setLastNotifyTime(ts(now));
        }
    }

    /**
     * 判断告警是否已满足持续时长。
     *
     * <p><b>参数约束</b>：
     * - `durationSeconds<=0` 视为立即触发；
     * - `firstTriggerTime` 缺失时返回 false，保证状态推进需有起点。
     */
    private boolean durationReached(AlertRuleDTO rule, AlertRuleStateDTO state, Instant now) {
        int duration = rule.getDurationSeconds() == null ? 0 : rule.getDurationSeconds();
        if (duration <= 0) {
            return true;
        }
        Timestamp firstTrigger = state.getFirstTriggerTime();
        // Using compareTo <= 0 means reaching the boundary exactly counts as reached.
        return firstTrigger != null && firstTrigger.toInstant().plusSeconds(duration).compareTo(now) <= 0;
    }

    /**
     * 判断 FIRING 状态是否到达重复通知窗口。
     *
     * <p><b>关键规则</b>：
     * - `repeatIntervalSeconds` 默认 3600 秒；
     * - `lastNotifyTime` 为空时立即允许重复通知，避免首轮缺发。
     */
    private boolean repeatDue(AlertRuleDTO rule, AlertRuleStateDTO state, Instant now) {
        // Example: with an interval of 3600 and a last notify at t=0, a sample at t=3599 is not
        // due and one at t=3600 is. An interval of 0 or less makes every FIRING sample due.
        int repeat = rule.getRepeatIntervalSeconds() == null ? 3600 : rule.getRepeatIntervalSeconds();
        Timestamp lastNotify = state.getLastNotifyTime();
        return lastNotify == null || lastNotify.toInstant().plusSeconds(repeat).compareTo(now) <= 0;
    }

    /**
     * 记录告警事件并执行多渠道投递。
     *
     * <p><b>参数约束</b>：
     * - `eventType` 决定 TRIGGER/REPEAT/RECOVERY 的文案与级别；
     * - `sample.labels` 必须和当前状态一致，避免事件与状态维度错位。
     *
     * <p><b>异常处理</b>：
     * - 投递结果持久化为 `channel_results` 文本；
     * - 只要渠道结果中出现“失败/不存在”关键词即标记为失败。
     */
    private void sendAndRecord(AlertRuleDTO rule,
                               AlertRuleDTO.EvaluationSample sample,
                               AlertRuleStateDTO state,
                               String eventType,
                               String titlePrefix,
                               String level,
                               Instant now) {
        // The rule name is rendered as a template against the sample labels, so one rule can
        // produce different titles per dimension.
        String title = titlePrefix + LabelTemplateRenderer.render(rule.getName(), sample.getLabels());
        String content = content(rule, sample, eventType, now);

        AlertEventDTO event = new AlertEventDTO();
        event.setRuleId(rule.getId());
        event.setFingerprint(state.getFingerprint());
        event.setEventType(eventType);
        event.setLevel(level);
        event.setValue(sample.getValue());
        event.setConditionText(sample.getConditionText());
        event.setLabelJson(writeJson(sample.getLabels()));
        event.setMessage(content);
        // The event is inserted as unsuccessful and only updated after delivery, so an exception
        // during sending leaves a row that still reads as failed.
        event.setSuccess(false);
        // 先插入事件记录以获得事件 ID，供恢复动作与确认链接使用。
        eventMapper.insert(event);

        // TRIGGER 时先入队恢复动作，把入队结果追加到正文后再统一发送告警消息。
        if ("TRIGGER".equals(eventType) && recoveryActionService != null) {
            try {
                AlertRecoveryActionService.RecoveryEnqueueResult recovery = recoveryActionService.enqueueForTrigger(rule, sample, event);
                if (recovery.enabled() && recovery.summary() != null && !recovery.summary().isBlank()) {
                    content = content + "\n\n" + recovery.summary();
                    event.setMessage(content);
                }
            } catch (Exception e) {
                String recoveryError = "自动恢复入队失败: " + e.getMessage();
                content = content + "\n\n" + recoveryError;
                event.setMessage(content);
                event.setErrorMessage(recoveryError);
            }

            // This step runs even when the enqueue failed, and it needs the event id that the
            // insert above produced.
            String confirmLink = buildRecoveryConfirmLink(rule, event);
            if (confirmLink != null) {
                content = content + "\n\n" + confirmLink;
                event.setMessage(content);
            }
        }
        
        AlertDeliveryService.AlertMessage message = new AlertDeliveryService.AlertMessage(
                title,
                content,
                level,
                "alert-rule",
                OffsetDateTime.ofInstant(now, ZoneOffset.UTC).toString());
        // The result map is keyed by channel id, and each value is the per-channel outcome text
        // returned by the channel service.
        Map<Long, String> channelResults = channelService.sendAlertToChannels(channelMapper.selectChannelIds(rule.getId()), message);
        event.setChannelResults(writeJson(channelResults));
        // noneMatch on an empty map returns true, so a rule with no bound channels is recorded as
        // successful. Null result values are likewise not counted as failures.
        event.setSuccess(channelResults.values().stream().noneMatch(v ->
                v != null && (v.contains("失败") || v.contains("不存在"))));
        eventMapper.updateDeliveryResult(event);
    }

    /**
     * Returns null whenever any precondition is missing: event id, the global manual-link switch,
     * the per-rule action switch, or the link service. Any exception is logged and swallowed, so
     * link generation never blocks delivery.
     */
    private String buildRecoveryConfirmLink(AlertRuleDTO rule, AlertEventDTO event) {
        try {
            if (rule == null || rule.getId() == null || event == null || event.getId() == null) {
                return null;
            }
            if (configService == null || !configService.isRecoveryManualLinkEnabled()) {
                return null;
            }
            if (recoveryActionService == null || !recoveryActionService.isActionEnabled(rule.getId())) {
                return null;
            }
            if (recoveryLinkService == null) {
                return null;
            }
            String url = recoveryLinkService.buildConfirmUrl(event.getId());
            // The warning ties a null URL to an unconfigured dashboard base URL; the alert is
            // still sent, just without the link.
            if (url == null) {
                logger.warn("告警恢复确认链接已启用但看板对外地址(dashboardBaseUrl)未配置，规则[{}]事件[{}]未追加链接", rule.getId(), event.getId());
                return null;
            }
            return "确认执行重启（需人工在看板确认后执行）: " + url;
        } catch (Exception e) {
            logger.warn("生成告警恢复确认链接失败，规则[{}]: {}", rule == null ? null : rule.getId(), e.getMessage());
            return null;
        }
    }

    /**
     * 构建告警消息正文。
     *
     * <p>正文包含规则、标签、值、条件、持续周期与时间信息，
     * 供各通知渠道统一复用。
     */
    private String content(AlertRuleDTO rule, AlertRuleDTO.EvaluationSample sample, String eventType, Instant now) {
        // A null duration is shown as 0 seconds, and the remark line is added only when the remark
        // is non-blank. The time is printed in UTC through OffsetDateTime.toString.
        return "规则名称: " + LabelTemplateRenderer.render(rule.getName(), sample.getLabels()) + "\n"
                + "事件类型: " + eventTypeText(eventType) + "\n"
                + "数据源: " + rule.getSourceType() + "\n"
                + "维度: " + writeJson(sample.getLabels()) + "\n"
                + "当前值: " + sample.getValue() + "\n"
                + "条件: " + sample.getConditionText() + "\n"
                + "持续周期: " + (rule.getDurationSeconds() == null ? 0 : rule.getDurationSeconds()) + "秒\n"
                + "探测时间: " + OffsetDateTime.ofInstant(now, ZoneOffset.UTC)
                + (rule.getRemark() == null || rule.getRemark().isBlank() ? "" : "\n备注: " + rule.getRemark());
    }

    private String eventTypeText(String eventType) {
        // Callers pass only the three literals handled here; any other value is printed unchanged.
        return switch (eventType) {
            case "TRIGGER" -> "TRIGGER（告警触发）";
            case "REPEAT" -> "REPEAT（告警持续）";
            case "RECOVERY" -> "RECOVERY（告警恢复）";
            default -> eventType;
        };
    }

    /**
     * 创建维度化告警状态的初始模型。
     *
     * <p>该方法只初始化状态，不发送通知。
     * 其余时间戳由后续分支填充。
     */
    private AlertRuleStateDTO newState(AlertRuleDTO rule, AlertRuleDTO.EvaluationSample sample, Instant now) {
        AlertRuleStateDTO state = new AlertRuleStateDTO();
        state.setRuleId(rule.getId());
        state.setFingerprint(sample.getFingerprint() == null ? "default" : sample.getFingerprint());
        // Starting at OK makes the first matched sample take the path that stamps
        // firstTriggerTime.
        state.setStatus(STATUS_OK);
        state.setLabelJson(writeJson(sample.getLabels()));
        state.setCurrentValue(sample.getValue());
        state.setLastEvalTime(ts(now));
        return state;
    }

    /**
     * 把 Instant 转为数据库 Timestamp。
     *
     * <p>仅做类型转换，不引入时区偏移。
     */
    private Timestamp ts(Instant instant) {
        return Timestamp.from(instant);
    }

    /**
     * 将任意对象序列化为 JSON 字符串。
     *
     * <p><b>边界处理</b>：
     * - 入参为空时写入 `{}`，避免数据库写入 null JSON；
     * - 序列化失败直接抛 `IllegalStateException`。
     */
    private String writeJson(Object value) {
        try {
            return objectMapper.writeValueAsString(value == null ? Map.of() : value);
        } catch (JsonProcessingException e) {
            // The exception is unchecked and propagates out of applySample and applyEvaluation to
            // the caller.
            throw new IllegalStateException("序列化告警信息失败", e);
        }
    }
}
