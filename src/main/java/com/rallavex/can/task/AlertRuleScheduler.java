/*
 * Polls enabled alert rules on a fixed delay and evaluates each one whose probe interval has
 * passed since its last evaluation. Each due rule goes through the evaluation service, and the
 * resulting samples go to the notification service. A failure is logged and stored as an
 * EVALUATION_ERROR event. Every due rule gets its last-evaluation time stamped, whether it
 * succeeded or not, and that stamp drives the due check on later passes.
 */
package com.rallavex.can.task;

import com.rallavex.can.dto.AlertEventDTO;
import com.rallavex.can.dto.AlertRuleDTO;
import com.rallavex.can.mapper.AlertEventMapper;
import com.rallavex.can.mapper.AlertRuleMapper;
import com.rallavex.can.service.AlertRuleEvaluationService;
import com.rallavex.can.service.AlertRuleNotificationService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Periodically evaluates enabled alert rules whose probe interval has elapsed.
 */
@Component
public class AlertRuleScheduler {
    private static final Logger log = LoggerFactory.getLogger(AlertRuleScheduler.class);

    private final AlertRuleMapper ruleMapper;
    private final AlertRuleEvaluationService evaluationService;
    private final AlertRuleNotificationService notificationService;
    private final AlertEventMapper eventMapper;
    private final ObjectMapper objectMapper;

    public AlertRuleScheduler(AlertRuleMapper ruleMapper, AlertRuleEvaluationService evaluationService,
                              AlertRuleNotificationService notificationService,
                              AlertEventMapper eventMapper, ObjectMapper objectMapper) {
        this.ruleMapper = ruleMapper;
        this.evaluationService = evaluationService;
        this.notificationService = notificationService;
        this.eventMapper = eventMapper;
        this.objectMapper = objectMapper;
    }

    /**
     * fixedDelay counts 30 s from the end of the previous pass, so passes from this scheduler
     * never overlap and a rule is checked roughly every 30 s plus the pass duration.
     */
    @Scheduled(fixedDelay = 30000L)
    public void runOnce() {
        // One instant serves the due check, the notification call and the stored last-evaluation
        // time for every rule in this pass.
        Instant now = Instant.now();
        List<AlertRuleDTO> rules = ruleMapper.selectEnabled();
        if (rules == null || rules.isEmpty()) {
            return;
        }
        for (AlertRuleDTO rule : rules) {
            if (!due(rule, now)) {
                continue;
            }
            try {
                List<AlertRuleDTO.EvaluationSample> samples = evaluationService.evaluate(rule);
                notificationService.applyEvaluation(rule, samples, now);
            } catch (Exception e) {
                log.warn("告警规则评估失败 ruleId={}, name={}: {}", rule.getId(), rule.getName(), e.getMessage());
                recordError(rule, e);
            } finally {
                // Stamping in finally means a failing rule waits a full interval before retrying
                // instead of failing on every pass. An exception thrown here is not caught and
                // ends the pass for the remaining rules.
                ruleMapper.updateLastEvalTime(rule.getId(), Timestamp.from(now));
            }
        }
    }

    /**
     * A rule without an id is never due, so it is skipped before any evaluation or timestamp
     * update. A rule never evaluated is due at once.
     */
    private boolean due(AlertRuleDTO rule, Instant now) {
        if (rule == null || rule.getId() == null) {
            return false;
        }
        if (rule.getLastEvalTime() == null) {
            return true;
        }
        int interval = rule.getProbeIntervalSeconds() == null ? 60 : rule.getProbeIntervalSeconds();
        // A missing interval means 60 s. If the last evaluation was at t, a pass at t+59 skips the
        // rule and the next pass near t+89 runs it, because equality also counts as due.
        return rule.getLastEvalTime().toInstant().plusSeconds(interval).compareTo(now) <= 0;
    }

    /**
     * Only the rule id and the exception message are stored, so a null message leaves the error
     * text null.
     */
    private void recordError(AlertRuleDTO rule, Exception e) {
        AlertEventDTO event = new AlertEventDTO();
        event.setRuleId(rule.getId());
        event.setEventType("EVALUATION_ERROR");
        event.setLevel("ERROR");
        event.setSuccess(false);
        event.setErrorMessage(e.getMessage());
        try {
            eventMapper.insert(event);
        } catch (RuntimeException insertFailure) {
            // A failed insert (e.g. the database is down) must not stop the pass for the other rules.
            log.warn("告警规则评估错误事件写入失败 ruleId={}: {}", rule.getId(), insertFailure.getMessage());
        }
    }
}
