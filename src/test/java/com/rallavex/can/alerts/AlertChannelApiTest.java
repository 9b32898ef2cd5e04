/*
 * Exercises the alert channel endpoints end to end (create, update, list, test send and delete),
 * with each webhook type pointed at the loopback peer so that a test send is checked by the
 * request it records. It also covers sends that fail, through an unreachable SMTP port and a robot
 * error code, and input that is refused.
 */
package com.rallavex.can.alerts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class AlertChannelApiTest extends AlertApiTestBase {

    @Test
    void webhookChannelLifecycleReachesThePeer() throws Exception {
        // Created with a lowercase type and a throwaway URL, so the test send can reach /ch/feishu
        // only if the update below takes effect.
        long id = channel("feishu_robot", "webhookUrl", PEER.url("/nowhere"), "secret", "s1");
        // The update passes the config as JSON text under configJson, whereas creation passes an
        // object under config; both forms are accepted.
        ok(put("/api/alert-channels/" + id), map("name", "renamed", "channelType", "FEISHU_ROBOT",
                "configJson", objectMapper.writeValueAsString(map("webhookUrl", PEER.url("/ch/feishu"), "secret", "s1"))));
        JsonNode listed = null;
        for (JsonNode ch : ok(get("/api/alert-channels"), null)) {
            if (ch.path("id").asLong() == id) {
                listed = ch;
            }
        }
        assertThat(listed.path("name").asText()).isEqualTo("renamed");
        assertThat(listed.path("channelType").asText()).isEqualTo("FEISHU_ROBOT");
        // The listed config comes back as an object, not as text.
        assertThat(listed.path("config").path("webhookUrl").asText()).endsWith("/ch/feishu");

        testReachesThePeer(id, "/ch/feishu");

        ok(delete("/api/alert-channels/" + id), null);
        // The delete is verified in the table itself rather than through the API.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM alert_channel WHERE id = ?", Long.class, id)).isZero();
    }

    @ParameterizedTest
    @CsvSource({"WECOM_ROBOT,webhookUrl,/ch/wecom", "DINGTALK_ROBOT,webhookUrl,/ch/dingtalk", "CUSTOM_HTTP,url,/ch/custom"})
    void eachWebhookTypeReachesThePeer(String type, String urlKey, String path) throws Exception {
        // The URL key depends on the type: robots use webhookUrl, CUSTOM_HTTP uses url.
        testReachesThePeer(channel(type, urlKey, PEER.url(path), "secret", "s1"), path);
    }

    private void testReachesThePeer(long id, String path) throws Exception {
        assertThat(ok(post("/api/alert-channels/" + id + "/test"), null).asText()).isEqualTo("测试消息发送成功");
        // Exactly one request is expected, which holds because each send in these tests goes to
        // its own path.
        assertThat(PEER.to(path)).hasSize(1);
        assertThat(PEER.to(path).get(0).body()).contains("告警渠道测试");
    }

    @Test
    void deleteUnlinksRulesAndSmtpChannelIsStored() throws Exception {
        long smtp = channel("email_smtp", "host", "127.0.0.1", "port", "1", "securityMode", "NONE",
                "from", "can@localhost", "recipients", "ops@localhost");
        // Linking the rule gives the channel delete a join row to remove.
        long ruleId = rule("linked", "SELECT 0 AS value", "channelIds", java.util.List.of(smtp));
        // Nothing listens on port 1, so the test send fails with the delivery service's message.
        JsonNode reply = call(post("/api/alert-channels/" + smtp + "/test"), null);
        assertThat(reply.path("success").asBoolean()).isFalse();
        assertThat(reply.path("message").asText()).startsWith("告警渠道测试失败");

        ok(delete("/api/alert-channels/" + smtp), null);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM alert_rule_channel WHERE rule_id = ?", Long.class, ruleId))
                .isZero();
    }

    @Test
    void robotErrorCodeFailsTheTest() throws Exception {
        // Paths under /fail answer HTTP 200 with code and errcode 1, so the failure has to come
        // from the reply body, not the status.
        long id = channel("WECOM_ROBOT", "webhookUrl", PEER.url("/fail/wecom"));
        JsonNode reply = call(post("/api/alert-channels/" + id + "/test"), null);
        assertThat(reply.path("success").asBoolean()).isFalse();
        assertThat(reply.path("message").asText()).contains("机器人响应失败");
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "SMS|{}|channelType无效",
            "FEISHU_ROBOT|{not json|渠道配置不是有效的JSON"})
    void invalidChannelConfigIsRefused(String type, String configJson, String message) throws Exception {
        JsonNode reply = call(post("/api/alert-channels"), Map.of("name", "bad", "channelType", type, "configJson", configJson));
        assertThat(reply.path("success").asBoolean()).isFalse();
        // Only the message prefix is fixed, so any detail after it may vary.
        assertThat(reply.path("message").asText()).startsWith(message);
    }

    @Test
    void blankNameAndUnknownIdAreRefused() throws Exception {
        // A name of only whitespace counts as blank.
        assertThat(call(post("/api/alert-channels"), map("name", " ", "channelType", "WECOM_ROBOT",
                "config", map("webhookUrl", "http://x"))).path("message").asText()).isEqualTo("名称不能为空");
        // The unknown-id refusal is reached with an otherwise valid body.
        assertThat(call(put("/api/alert-channels/999999"), map("name", "n", "channelType", "WECOM_ROBOT",
                "config", map("webhookUrl", "http://x"))).path("message").asText()).isEqualTo("告警渠道不存在");
    }
}
