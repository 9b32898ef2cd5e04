/*
 * Drives alert rules through evaluation, state changes, notification and event retention. One test
 * runs the real scheduler against an H2 table; another calls applyEvaluation directly with chosen
 * instants to check PENDING, FIRING, repeat and recovery timing without waiting; the rest cover
 * retention and the seeded built-in rule. Outcomes are read back from alert_event,
 * alert_rule_state and the requests the loopback peer recorded.
 */
package com.rallavex.can.alerts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.rallavex.can.config.BuiltinAlertRuleSeeder;
import com.rallavex.can.dto.AlertRuleDTO;
import com.rallavex.can.mapper.AlertRuleMapper;
import com.rallavex.can.service.AlertRuleEvaluationService;
import com.rallavex.can.service.AlertRuleNotificationService;
import com.rallavex.can.task.AlertEventRetentionTask;
import com.rallavex.can.task.AlertRuleScheduler;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AlertNotificationTest extends AlertApiTestBase {
    @Autowired
    AlertRuleScheduler scheduler;
    @Autowired
    AlertRuleNotificationService notificationService;
    @Autowired
    AlertRuleEvaluationService evaluationService;
    @Autowired
    AlertRuleMapper ruleMapper;
    @Autowired
    AlertEventRetentionTask retentionTask;
    @Autowired
    BuiltinAlertRuleSeeder seeder;

    private List<String> events(long ruleId) {
        return jdbc.queryForList("SELECT event_type FROM alert_event WHERE rule_id = ? ORDER BY id", String.class, ruleId);
    }

    private List<String> awaitEvents(long ruleId, int count) throws InterruptedException {
        // Waits until at least count events exist, since they can appear after runOnce returns;
        // reaching more than count also ends the wait, and the exact-list assertions then catch
        // it.
        return await(() -> events(ruleId), e -> e.size() >= count);
    }

    private void runSchedulerFor(long ruleId) {
        // Clearing last_eval_time before runOnce is how these tests get the rule evaluated in that
        // pass.
        jdbc.update("UPDATE alert_rule SET last_eval_time = NULL WHERE id = ?", ruleId);
        scheduler.runOnce();
    }

    @Test
    void schedulerTriggersThenRecoversChangedAndVanishedSeriesAndRecordsErrors() throws Exception {
        jdbc.execute("CREATE TABLE IF NOT EXISTS alert_test_metric (host VARCHAR(20), v INT)");
        jdbc.update("INSERT INTO alert_test_metric VALUES ('web1', 5), ('web2', 7)");
        long ch = channel("WECOM_ROBOT", "webhookUrl", PEER.url("/notify/scheduler"));
        // Each row is a series keyed by host: web1=5 and web2=7 both exceed 3, so the first pass
        // stores two TRIGGER events, and {host} in the name is rendered per series.
        long ruleId = rule("磁盘告警 {host}", "SELECT v AS value, host FROM alert_test_metric", "operator", ">",
                "threshold", 3, "channelIds", List.of(ch));

        runSchedulerFor(ruleId);
        assertThat(awaitEvents(ruleId, 2)).containsExactly("TRIGGER", "TRIGGER");
        assertThat(PEER.to("/notify/scheduler")).extracting(AlertPeer.Request::body)
                .anyMatch(b -> b.contains("[告警触发] 磁盘告警 web1")).anyMatch(b -> b.contains("[告警触发] 磁盘告警 web2"));
        Map<String, Object> event = jdbc.queryForMap("SELECT * FROM alert_event WHERE rule_id = ? ORDER BY id LIMIT 1", ruleId);
        assertThat(event.get("SUCCESS")).isEqualTo(true);
        // H2 reports unquoted column names in upper case, hence the keys; channel results map the
        // channel id to that channel's send message.
        assertThat(event.get("CHANNEL_RESULTS")).isEqualTo("{\"" + ch + "\":\"告警消息发送成功\"}");
        assertThat(event.get("LEVEL")).isEqualTo("CRITICAL");
        // The active list shows the stored rule name with its placeholder unrendered.
        assertThat(ok(get("/api/alert-rules/active"), null).findValuesAsText("ruleName")).contains("磁盘告警 {host}");

        // web1 stops matching and web2 disappears: both recover.
        jdbc.update("DELETE FROM alert_test_metric WHERE host = 'web2'");
        // web1 now has 1, not above 3, and web2 returns no row at all; each series stores one
        // RECOVERY event.
        jdbc.update("UPDATE alert_test_metric SET v = 1");
        runSchedulerFor(ruleId);
        assertThat(awaitEvents(ruleId, 4)).containsExactly("TRIGGER", "TRIGGER", "RECOVERY", "RECOVERY");
        assertThat(PEER.to("/notify/scheduler")).extracting(AlertPeer.Request::body)
                .anyMatch(b -> b.contains("[告警恢复] 磁盘告警 web2"));
        assertThat(jdbc.queryForList("SELECT status FROM alert_rule_state WHERE rule_id = ?", String.class, ruleId))
                .containsOnly("OK");
        // Disabled so that later scheduler passes, including those of other tests, add no events
        // for it.
        jdbc.update("UPDATE alert_rule SET enabled = FALSE WHERE id = ?", ruleId);

        long broken = rule("broken", "SELECT * FROM no_such_table", "channelIds", List.of(ch));
        runSchedulerFor(broken);
        assertThat(awaitEvents(broken, 1)).containsExactly("EVALUATION_ERROR");
        assertThat(jdbc.queryForObject("SELECT error_message FROM alert_event WHERE rule_id = ?", String.class, broken))
                .contains("no_such_table");
        jdbc.update("UPDATE alert_rule SET enabled = FALSE WHERE id = ?", broken);
    }

    /**
     * Feeds one sample straight to applyEvaluation at a chosen instant, bypassing the query; the
     * fixed fingerprint fp and label host=db1 make every call update the same series.
     */
    private void apply(AlertRuleDTO rule, boolean matched, Instant now) {
        AlertRuleDTO.EvaluationSample sample = new AlertRuleDTO.EvaluationSample();
        sample.setFingerprint("fp");
        sample.setLabels(new java.util.LinkedHashMap<>(Map.of("host", "db1")));
        sample.setValue(matched ? 9.0 : 0.0);
        sample.setMatched(matched);
        notificationService.applyEvaluation(rule, List.of(sample), now);
    }

    @Test
    void pendingBecomesFiringAfterTheDurationThenRepeatsAndRecovers() throws Exception {
        long ch = channel("WECOM_ROBOT", "webhookUrl", PEER.url("/notify/timing"));
        // Created disabled so the scheduler does not evaluate it between the timed calls; a series
        // must match for 60 s before firing, and repeat notices come 600 s apart.
        long id = rule("timing {host}", "SELECT 0 AS value", "enabled", false, "channelIds", List.of(ch),
                "durationSeconds", 60, "repeatIntervalSeconds", 600);
        AlertRuleDTO rule = ruleMapper.findById(id);
        Instant t0 = Instant.parse("2026-01-01T00:00:00Z");

        apply(rule, true, t0);
        // 59 s after the first match is one short of 60, so the series stays PENDING and no event
        // is stored.
        apply(rule, true, t0.plusSeconds(59));
        assertThat(jdbc.queryForObject("SELECT status FROM alert_rule_state WHERE rule_id = ?", String.class, id))
                .isEqualTo("PENDING");
        assertThat(events(id)).isEmpty();
        apply(rule, true, t0.plusSeconds(60));
        assertThat(events(id)).containsExactly("TRIGGER");
        // 659 s is 599 s after the trigger at 60, one short of the repeat interval; 660 s reaches
        // it.
        apply(rule, true, t0.plusSeconds(659));
        assertThat(events(id)).containsExactly("TRIGGER");
        apply(rule, true, t0.plusSeconds(660));
        assertThat(events(id)).containsExactly("TRIGGER", "REPEAT");
        apply(rule, false, t0.plusSeconds(700));
        assertThat(events(id)).containsExactly("TRIGGER", "REPEAT", "RECOVERY");
        assertThat(PEER.to("/notify/timing")).extracting(AlertPeer.Request::body)
                .anyMatch(b -> b.contains("[告警持续] timing db1")).anyMatch(b -> b.contains("[告警恢复] timing db1"));

        // A PENDING series that stops matching goes back to OK silently; so does FIRING without recovery notice.
        apply(rule, true, t0.plusSeconds(800));
        // Matched at 800 and unmatched at 810, within the 60 s duration, so the series leaves
        // PENDING with no event.
        apply(rule, false, t0.plusSeconds(810));
        // Changed on the in-memory DTO only, which is enough because apply passes this object
        // rather than re-reading the rule.
        rule.setDurationSeconds(0);
        rule.setRecoveryNotifyEnabled(false);
        // With duration 0 the match at 900 fires at once, and with recovery notices off the
        // unmatched sample at 910 stores no RECOVERY, leaving four events.
        apply(rule, true, t0.plusSeconds(900));
        apply(rule, false, t0.plusSeconds(910));
        assertThat(events(id)).containsExactly("TRIGGER", "REPEAT", "RECOVERY", "TRIGGER");
    }

    @Test
    void retentionDeletesEventsOlderThanTheRetentionDays() {
        // Rows 31 and 29 days old straddle the retention limit: the task removes the older one and
        // keeps the newer.
        jdbc.update("INSERT INTO alert_event (rule_id, event_type, gmt_create) VALUES "
                + "(-7, 'OLD', DATEADD('DAY', -31, CURRENT_TIMESTAMP)), (-7, 'NEW', DATEADD('DAY', -29, CURRENT_TIMESTAMP))");
        retentionTask.cleanupOldEvents();
        assertThat(events(-7)).containsExactly("NEW");
    }

    @Test
    void seededBuiltinRuleEvaluatesAndLabelsFailedTasks() {
        AlertRuleDTO seeded = ruleMapper.selectAll().stream()
                .filter(r -> r.getName().equals("物化任务失败告警（内置）")).findFirst().orElseThrow();
        // A failed task instance finishing now, plus an owner row for the same task_id, for the
        // seeded query to report.
        jdbc.update("INSERT INTO task_instance (id, name, task_id, status, gmt_finish, tenant_id) "
                + "VALUES (990001, 'mt_a', 't-990001', 'FAILED', CURRENT_TIMESTAMP, 'ten1')");
        jdbc.update("INSERT INTO task_owner (task_id, owner_name) VALUES ('t-990001', '张三')");
        try {
            // Other failed instances may be present, so the sample is picked by its task_id label.
            AlertRuleDTO.EvaluationSample sample = evaluationService.evaluate(seeded).stream()
                    .filter(s -> "990001".equals(s.getLabels().get("task_id"))).findFirst().orElseThrow();
            assertThat(sample.getMatched()).isTrue();
            // Labels carry the owner under the key 负责人 and the tenant from the instance row.
            assertThat(sample.getLabels()).containsEntry("负责人", "张三").containsEntry("tenant_id", "ten1");
        } finally {
            // Rows are removed even when an assertion fails, so other evaluations of the seeded
            // rule do not see them.
            jdbc.update("DELETE FROM task_instance WHERE id = 990001");
            jdbc.update("DELETE FROM task_owner WHERE task_id = 't-990001'");
        }
    }

    @Test
    void builtinRuleOfAnExistingNameCountsAsSeeded() {
        // Deleting the seeded marker makes the seeder run again while the rule still exists; it
        // must not add a second rule and must write the marker back exactly once.
        jdbc.update("DELETE FROM config_parameter WHERE param_name = 'builtinAlertRuleSeeded.materialTaskFailedOwner'");
        seeder.seedBuiltinRules();
        assertThat(ruleMapper.selectAll()).filteredOn(r -> r.getName().equals("物化任务失败告警（内置）")).hasSize(1);
        assertThat(jdbc.queryForList("SELECT param_value FROM config_parameter "
                + "WHERE param_name = 'builtinAlertRuleSeeded.materialTaskFailedOwner'", String.class)).hasSize(1);
    }
}
