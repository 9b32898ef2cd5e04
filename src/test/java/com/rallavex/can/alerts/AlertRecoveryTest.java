/*
 * Covers recovery actions attached to a rule: configuring them, running them from a test call,
 * from a firing alert, from a signed manual link and by retry, and checking how each execution row
 * ends. awaitDone polls alert_recovery_execution until the status leaves PENDING and RUNNING. The
 * second test checks that both signed-link endpoints refuse tampered, expired and incomplete
 * links.
 */
package com.rallavex.can.alerts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.rallavex.can.service.ConfigService;
import com.rallavex.can.task.AlertRuleScheduler;
import com.rallavex.can.util.Sha256Utils;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AlertRecoveryTest extends AlertApiTestBase {
    @Autowired
    AlertRuleScheduler scheduler;
    @Autowired
    ConfigService configService;

    private Map<String, Object> awaitDone(long executionId) throws InterruptedException {
        // Waits up to 15 s; a row still PENDING or RUNNING after that is returned as it is and
        // then fails assertSucceeded.
        return await(() -> jdbc.queryForMap("SELECT * FROM alert_recovery_execution WHERE id = ?", executionId),
                row -> !List.of("PENDING", "RUNNING").contains(row.get("STATUS")));
    }

    private void assertSucceeded(Map<String, Object> execution) {
        assertThat(execution.get("STATUS")).as(execution.toString()).isEqualTo("ACTION_SUCCESS");
        assertThat(execution.get("STARTED_TIME")).isNotNull();
        assertThat(execution.get("FINISHED_TIME")).isNotNull();
    }

    @Test
    void actionRunsOnTestTriggerRetryAndSignedManualLink() throws Exception {
        // nanoTime makes the name unique, so the keyword searches below match only this rule's
        // executions.
        String name = "restart-" + System.nanoTime() + " {host}";
        long ch = channel("WECOM_ROBOT", "webhookUrl", PEER.url("/recovery/notify"));
        // The query returns one matching series with host app1; the rule starts disabled so
        // nothing fires before the action is set up.
        long ruleId = rule(name, "SELECT 1 AS value, 'app1' AS host", "channelIds", List.of(ch), "enabled", false);
        String base = "/api/alert-rules/" + ruleId + "/recovery-action";
        // The nested body's {host} placeholder is filled from the series labels when the action
        // runs, giving {"host":"app1"}.
        ok(put(base), map("actionType", "HTTP_REQUEST", "cooldownSeconds", 0,
                "config", map("url", PEER.url("/recovery/run"), "body", map("host", "{host}"))));
        assertThat(ok(get(base), null).path("config").path("url").asText()).endsWith("/recovery/run");

        JsonNode queued = ok(post(base + "/test"), null);
        // A test run carries the fingerprint test, which is how the triggered run is told apart
        // below.
        assertThat(queued.path("fingerprint").asText()).isEqualTo("test");
        long testRun = queued.path("id").asLong();
        assertSucceeded(awaitDone(testRun));

        // The base URL and this switch are what put a signed link into the notification checked
        // below.
        configService.saveParameter("dashboardBaseUrl", "http://can.example/");
        configService.saveParameter("recoveryManualLinkEnabled", "true");
        try {
            // Enabled only now, so the background scheduler cannot fire it before the link settings exist.
            jdbc.update("UPDATE alert_rule SET enabled = TRUE, last_eval_time = NULL WHERE id = ?", ruleId);
            scheduler.runOnce();
            // Polls until the scheduler pass has queued the triggered execution, then takes the
            // first id.
            Long triggerRun = await(() -> jdbc.queryForList("SELECT id FROM alert_recovery_execution WHERE rule_id = ? "
                    + "AND fingerprint <> 'test'", Long.class, ruleId), ids -> !ids.isEmpty()).get(0);
            assertSucceeded(awaitDone(triggerRun));
            assertThat(PEER.to("/recovery/run")).extracting(AlertPeer.Request::body).contains("{\"host\":\"app1\"}");

            String message = await(() -> PEER.to("/recovery/notify"), r -> !r.isEmpty()).get(0).body();
            // The link holds the event id, an expiry in epoch seconds and a hex signature; all
            // three are replayed unchanged against both manual endpoints.
            Matcher link = Pattern.compile("http://can\\.example/alerts/recovery\\?event=(\\d+)&exp=(\\d+)&sig=(\\w+)")
                    .matcher(message);
            assertThat(link.find()).as(message).isTrue();
            String event = link.group(1);
            String exp = link.group(2);
            String sig = link.group(3);
            String query = "?event=" + event + "&exp=" + exp + "&sig=" + sig;
            JsonNode status = ok(get("/api/alert-recovery/manual-status" + query), null);
            assertThat(status.path("event").path("labels").path("host").asText()).isEqualTo("app1");
            assertThat(status.path("state").path("status").asText()).isEqualTo("FIRING");

            JsonNode manual = call(post("/api/alert-recovery/manual-execute" + query).header("X-User", "alice")
                    .header("X-Forwarded-For", "10.1.1.1, 10.0.0.2"), null);
            assertThat(manual.path("status").asText()).as(manual.toString()).isEqualTo("TRIGGERED");
            Map<String, Object> manualRun = awaitDone(manual.path("executionId").asLong());
            assertSucceeded(manualRun);
            assertThat(manualRun).containsEntry("TRIGGERED_BY", "alice").containsEntry("TRIGGER_IP", "10.1.1.1")
                    .containsEntry("TRIGGER_SOURCE", "MANUAL_LINK");

            JsonNode retried = ok(post("/api/alert-recovery-executions/" + testRun + "/retry"), null);
            // Retrying the test run creates a new execution numbered attempt 2.
            assertThat(retried.path("attemptNo").asInt()).isEqualTo(2);
            assertSucceeded(awaitDone(retried.path("id").asLong()));
            // Four executions: the test run, the triggered run, the manual run and the retry.
            assertThat(ok(get("/api/alert-rules/" + ruleId + "/recovery-executions?limit=500"), null)).hasSize(4);

            String today = LocalDate.now().toString();
            // Only the manual run matches source MANUAL with keyword alice today; the other three,
            // test run and retry included, count as AUTO.
            JsonNode audit = ok(get("/api/alert-recovery/executions?source=MANUAL&keyword=alice&from=" + today + "&to=" + today), null);
            assertThat(audit.path("total").asLong()).isEqualTo(1);
            assertThat(audit.path("items").get(0).path("ruleName").asText()).isEqualTo(name);
            // The keyword is the unique prefix before the space, e.g. restart-123456.
            String keyword = name.substring(0, name.indexOf(' '));
            assertThat(ok(get("/api/alert-recovery/executions?source=AUTO&keyword=" + keyword), null).path("total").asLong())
                    .isEqualTo(3);

            // With the switch off, the same valid link answers DISABLED.
            configService.saveParameter("recoveryManualLinkEnabled", "false");
            assertThat(call(post("/api/alert-recovery/manual-execute" + query), null).path("status").asText())
                    .isEqualTo("DISABLED");
        } finally {
            // Settings and the rule are reset even on failure, so other tests see no link and no
            // enabled rule.
            configService.saveParameter("dashboardBaseUrl", "");
            configService.saveParameter("recoveryManualLinkEnabled", "false");
            jdbc.update("UPDATE alert_rule SET enabled = FALSE WHERE id = ?", ruleId);
        }

        // A secret in a JSON text body is masked in the stored summary as in a key=value one.
        ok(put(base), map("actionType", "HTTP_REQUEST", "config", map("url", PEER.url("/status500"),
                "body", "{\"user\":\"ops\",\"password\":\"pw-123\"}")));
        JsonNode failedRun = ok(post(base + "/test"), null);
        // The queued reply already carries the request summary, with the password value masked and
        // the other fields kept.
        assertThat(failedRun.path("requestSummary").asText()).contains("\"user\":\"ops\"").doesNotContain("pw-123");
        Map<String, Object> failed = awaitDone(failedRun.path("id").asLong());
        assertThat(failed.get("STATUS")).isEqualTo("ACTION_FAILED");
        assertThat(failed.get("STARTED_TIME")).isNotNull();

        // A matched exitCode criterion is a success; an ssh refused at connect (exit 255) is not.
        ok(put(base), map("actionType", "HTTP_REQUEST", "config", map("url", PEER.url("/status500")),
                "successCriteria", map("exitCode", 500)));
        // With exitCode 500 as the criterion the HTTP 500 reply counts as success, so for HTTP
        // actions the status code is what the criterion compares.
        assertSucceeded(awaitDone(ok(post(base + "/test"), null).path("id").asLong()));
        ok(put(base), map("actionType", "SSH_COMMAND", "timeoutSeconds", 10,
                "config", map("host", "127.0.0.1", "port", 1, "username", "nobody", "command", "true")));
        assertThat(awaitDone(ok(post(base + "/test"), null).path("id").asLong()))
                .containsEntry("STATUS", "ACTION_FAILED").containsEntry("EXIT_CODE", 255);
        // A username beginning with a dash reaches ssh as the user, not as an option.
        ok(put(base), map("actionType", "SSH_COMMAND", "timeoutSeconds", 10,
                "config", map("host", "127.0.0.1", "port", 1, "username", "-nobody", "command", "true")));
        // The text is found in STDERR, so ssh itself ran and its error output was captured.
        assertThat((String) awaitDone(ok(post(base + "/test"), null).path("id").asLong()).get("STDERR"))
                .contains("remote username contains invalid characters");
        // Output beyond the pipe buffer is read while the command runs (sshd of stubs/start-services.sh).
        ok(put(base), map("actionType", "SSH_COMMAND", "timeoutSeconds", 10, "config", map("host", "127.0.0.1",
                "port", 2222, "username", System.getProperty("user.name"), "command", "yes | head -c 200000")));
        // 200000 bytes of output end up as exactly 16384 characters of STDOUT.
        Map<String, Object> chatty = awaitDone(ok(post(base + "/test"), null).path("id").asLong());
        assertSucceeded(chatty);
        assertThat((String) chatty.get("STDOUT")).hasSize(16384);
    }

    @Test
    void signedLinkRefusesTamperingExpiryAndMissingParts() throws Exception {
        // Signs with the service's own secret; the signed text is the event id and the expiry
        // joined by |, e.g. 42|<exp>.
        String secret = configService.getOrCreateRecoveryLinkSecret();
        long exp = Instant.now().getEpochSecond() + 600;
        String sig = Sha256Utils.hmacSha256Hex(secret, "42|" + exp);
        String expiredSig = Sha256Utils.hmacSha256Hex(secret, "42|" + (exp - 1200));
        // Each link breaks one rule: a signature for event 42 replayed on 43, a correctly signed
        // expiry 1200 s in the past, and a link with no sig.
        Map<String, String> cases = Map.of(
                "?event=43&exp=" + exp + "&sig=" + sig, "链接签名无效",
                "?event=42&exp=" + (exp - 1200) + "&sig=" + expiredSig, "链接已过期，请回看板手动操作",
                "?event=42&exp=" + exp, "链接参数不完整或已损坏");
        for (Map.Entry<String, String> c : cases.entrySet()) {
            // Both the status and the execute endpoint must refuse each link with the same
            // message.
            for (var request : List.of(get("/api/alert-recovery/manual-status" + c.getKey()),
                    post("/api/alert-recovery/manual-execute" + c.getKey()))) {
                JsonNode reply = call(request, null);
                assertThat(reply.path("success").asBoolean()).isFalse();
                assertThat(reply.path("message").asText()).as(c.getKey()).isEqualTo(c.getValue());
            }
        }
        // A good signature for an event that does not exist reaches the service.
        JsonNode missing = ok(get("/api/alert-recovery/manual-status?event=42&exp=" + exp + "&sig=" + sig), null);
        // The envelope reports success, but the status marks event 42 as not valid.
        assertThat(missing.path("valid").asBoolean()).isFalse();
    }
}
