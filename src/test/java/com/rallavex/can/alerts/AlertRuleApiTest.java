/*
 * Drives the alert-rule HTTP API and AlertRuleEvaluationService against the test database and
 * PEER, whose URLs serve as webhook targets and Prometheus base URLs and whose prometheusBody
 * field sets the Prometheus reply. Most checks go through MockMvc helpers: ok reads the payload of
 * a successful reply, call keeps the whole envelope. The tests then confirm effects by reading
 * tables with jdbc. The parameterized cases skip HTTP and call evaluate directly on unsaved rules
 * built by promRule. Rows made by one test stay for later ones, so listing checks use contains
 * rather than exact lists.
 */
package com.rallavex.can.alerts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.rallavex.can.dto.AlertRuleDTO;
import com.rallavex.can.dto.PrometheusDatasourceDTO;
import com.rallavex.can.service.AlertRuleEvaluationService;
import com.rallavex.can.service.PrometheusDatasourceService;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;

class AlertRuleApiTest extends AlertApiTestBase {
    @Autowired
    AlertRuleEvaluationService evaluationService;
    @Autowired
    PrometheusDatasourceService datasourceService;

    @Test
    void ruleCrudMetadataAndActiveFilter() throws Exception {
        // This create gives no channelIds, so call is used because the reply is a refusal; it asks
        // for at least one alert channel.
        JsonNode refused = call(post("/api/alert-rules"), map("name", "r", "sourceType", "H2_SQL",
                "queryText", "SELECT 1 AS value", "operator", ">", "threshold", 0));
        assertThat(refused.path("message").asText()).isEqualTo("至少选择一个告警渠道");

        // The webhook points at a PEER path of its own; metadata later lists the channel under the
        // name WECOM_ROBOT-ch.
        long ch = channel("WECOM_ROBOT", "webhookUrl", PEER.url("/rules/crud"));
        long id = rule("crud", "SELECT 0 AS value", "channelIds", List.of(ch));
        // The update sends a lower-case source type and leaves out channelIds; the reply stores
        // H2_SQL and clears the channel list instead of keeping the earlier one.
        JsonNode updated = ok(put("/api/alert-rules/" + id), map("name", "crud2", "sourceType", "h2_sql",
                "queryText", "SELECT 0 AS value", "operator", "<", "threshold", 1, "enabled", false));
        assertThat(updated.path("sourceType").asText()).isEqualTo("H2_SQL");
        assertThat(updated.path("channelIds")).isEmpty();
        assertThat(ok(get("/api/alert-rules"), null).findValuesAsText("name")).contains("crud2");

        JsonNode metadata = ok(get("/api/alert-rules/metadata"), null);
        assertThat(metadata.path("builtinMetrics").findValuesAsText("metricKey")).contains("TASK_FAILED_COUNT");
        assertThat(metadata.path("channels").findValuesAsText("name")).contains("WECOM_ROBOT-ch");
        // Metadata lists channels with configJson set to null, so webhook settings are not handed
        // out by this endpoint.
        assertThat(metadata.path("channels").get(0).path("configJson").isNull()).isTrue();
        // An unknown status filter is a failed reply, while ALL is accepted and answers with an
        // array.
        assertThat(call(get("/api/alert-rules/active?status=bogus"), null).path("success").asBoolean()).isFalse();
        assertThat(ok(get("/api/alert-rules/active?status=ALL"), null).isArray()).isTrue();

        ok(delete("/api/alert-rules/" + id), null);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM alert_rule WHERE id = ?", Long.class, id)).isZero();
    }

    @Test
    void batchChangesChannelsEnabledFlagAndRecoveryAction() throws Exception {
        long c1 = channel("WECOM_ROBOT", "webhookUrl", PEER.url("/rules/b1"));
        long c2 = channel("WECOM_ROBOT", "webhookUrl", PEER.url("/rules/b2"));
        // r1 is created disabled with no channels and is accepted, unlike the create above that
        // gave no enabled flag.
        long r1 = rule("b-r1", "SELECT 0 AS value", "enabled", false);
        long r2 = rule("b-r2", "SELECT 0 AS value", "enabled", false, "channelIds", List.of(c2));
        List<Long> ids = List.of(r1, r2);

        // REPLACE sets both rules to exactly [c1], which drops r2's c2.
        batch(map("ruleIds", ids, "channelMode", "REPLACE", "channelIds", List.of(c1)), List.of(c1), List.of(c1));
        // The mode matches case-insensitively. Appending c2 and c1 to [c1] yields [c1, c2] without
        // a second c1.
        batch(map("ruleIds", ids, "channelMode", "append", "channelIds", List.of(c2, c1)), List.of(c1, c2), List.of(c1, c2));
        // REMOVE leaves [c2], and enabled true in the same request turns both rules on.
        batch(map("ruleIds", ids, "channelMode", "REMOVE", "channelIds", List.of(c1), "enabled", true), List.of(c2), List.of(c2));
        assertThat(jdbc.queryForList("SELECT enabled FROM alert_rule WHERE id IN (?, ?)", Boolean.class, r1, r2))
                .containsOnly(true);
        // With no channelMode the channel links stay as they are, while the flag and the recovery
        // action still apply.
        batch(map("ruleIds", ids, "enabled", false,
                "recoveryAction", map("actionType", "HTTP_REQUEST", "config", map("url", PEER.url("/rules/act")))),
                List.of(c2), List.of(c2));
        assertThat(ok(get("/api/alert-rules/" + r2 + "/recovery-action"), null).path("actionType").asText())
                .isEqualTo("HTTP_REQUEST");

        // An invalid action is reported for each rule, whose other changes are not written; the batch still answers.
        JsonNode result = ok(post("/api/alert-rules/batch"), map("ruleIds", List.of(r1, 999999L), "enabled", true,
                "recoveryAction", map("actionType", "HTTP_REQUEST", "config", map("url", "ftp://x"))));
        // The two failures are the ftp URL refused for r1 and the unknown id 999999; both are
        // reported per item and the reply still succeeds.
        assertThat(result.path("failureCount").asInt()).isEqualTo(2);
        assertThat(jdbc.queryForObject("SELECT enabled FROM alert_rule WHERE id = ?", Boolean.class, r1)).isFalse();
        assertThat(result.path("items").get(0).path("message").asText()).isEqualTo("HTTP url必须以http或https开头");
        assertThat(result.path("items").get(1).path("message").asText()).isEqualTo("告警规则不存在");
        // An action that passes the checks but fails to save takes back the rule's own changes; the batch commits.
        JsonNode unsaved = ok(post("/api/alert-rules/batch"), map("ruleIds", List.of(r1), "enabled", true,
                "recoveryAction", map("name", "x".repeat(201), "actionType", "HTTP_REQUEST",
                        "config", map("url", PEER.url("/rules/act")))));
        assertThat(unsaved.path("failureCount").asInt()).isEqualTo(1);
        assertThat(jdbc.queryForObject("SELECT enabled FROM alert_rule WHERE id = ?", Boolean.class, r1)).isFalse();
        // An unknown channel mode fails each rule, shown under data.failureCount, rather than
        // refusing the request outright.
        assertThat(call(post("/api/alert-rules/batch"), map("ruleIds", ids, "channelMode", "MOVE", "channelIds", List.of(c1)))
                .path("data").path("failureCount").asInt()).isEqualTo(2);
    }

    /**
     * The batch helper posts the body and requires both rules to succeed. It then compares each
     * rule's channel ids, read in channel_id order, with the expected list, so expected lists must
     * be given ascending.
     */
    private void batch(Object body, List<Long> r1Channels, List<Long> r2Channels) throws Exception {
        // The body must be a Map whose ruleIds list has at least two ids; index 0 is checked
        // against r1Channels and index 1 against r2Channels.
        List<Long> ids = (List<Long>) ((java.util.Map<?, ?>) body).get("ruleIds");
        assertThat(ok(post("/api/alert-rules/batch"), body).path("successCount").asInt()).isEqualTo(2);
        assertThat(jdbc.queryForList("SELECT channel_id FROM alert_rule_channel WHERE rule_id = ? ORDER BY channel_id",
                Long.class, ids.get(0))).isEqualTo(r1Channels);
        assertThat(jdbc.queryForList("SELECT channel_id FROM alert_rule_channel WHERE rule_id = ? ORDER BY channel_id",
                Long.class, ids.get(1))).isEqualTo(r2Channels);
    }

    @Test
    void ruleTestReturnsSamplesOfEachSourceType() throws Exception {
        // The values come as strings '3' and '1.5', and the extra Host column becomes a label.
        // With threshold 2, only the first row should match.
        JsonNode sql = ok(post("/api/alert-rules/test"), map("name", "t", "sourceType", "H2_SQL", "enabled", false,
                "queryText", "SELECT v AS value, h AS Host FROM (VALUES ('3', 'web1'), ('1.5', 'web2')) t(v, h)", "operator", ">", "threshold", 2));
        JsonNode samples = sql.path("samples");
        assertThat(samples.findValuesAsText("host")).containsExactly("web1", "web2");
        // 3 > 2 is true and 1.5 > 2 is false, so the string values are compared as numbers.
        assertThat(samples.findValuesAsText("matched")).containsExactly("true", "false");
        assertThat(samples.get(1).path("value").asDouble()).isEqualTo(1.5);
        // The condition text prints the threshold as a double, 2 becoming 2.0.
        assertThat(samples.get(0).path("conditionText").asText()).isEqualTo("value > 2.0");
        // Rows with different label values get different fingerprints.
        assertThat(samples.get(0).path("fingerprint").asText()).isNotEqualTo(samples.get(1).path("fingerprint").asText());

        PrometheusDatasourceDTO ds = new PrometheusDatasourceDTO();
        ds.setName("peer-" + System.nanoTime());
        ds.setBaseUrl(PEER.url(""));
        ds.setEnabled(true);
        long dsId = datasourceService.create(ds).getId();
        // A vector reply with one series whose value is "0"; the rule below uses < 1, so 0 < 1
        // matches.
        PEER.prometheusBody = "{\"status\":\"success\",\"data\":{\"resultType\":\"vector\",\"result\":["
                + "{\"metric\":{\"job\":\"prometheus\"},\"value\":[1700000000.1,\"0\"]}]}}";
        long ch = channel("WECOM_ROBOT", "webhookUrl", PEER.url("/rules/prom"));
        long promRule = ok(post("/api/alert-rules"), map("name", "prom", "sourceType", "PROMETHEUS", "datasourceId", dsId,
                "queryText", "up{job=\"prometheus\"}", "operator", "<", "threshold", 1, "channelIds", List.of(ch)))
                .path("id").asLong();
        // This tests a saved rule by id with no body, and the reply also lists the rule's
        // channels.
        JsonNode prom = ok(post("/api/alert-rules/" + promRule + "/test"), null);
        assertThat(prom.path("samples").get(0).path("labels").path("job").asText()).isEqualTo("prometheus");
        assertThat(prom.path("samples").get(0).path("matched").asBoolean()).isTrue();
        assertThat(prom.path("channels").findValuesAsText("name")).containsExactly("WECOM_ROBOT-ch");
        // PEER.to returns recorded requests for a path; the PromQL travels in the query parameter.
        assertThat(PEER.to("/api/v1/query").get(0).query()).contains("query=up");
        ok(post("/api/alert-rules/batch"), map("ruleIds", List.of(promRule), "enabled", false));

        // A builtin metric rule takes its metric, domain and extra labels from ruleConfigJson
        // rather than queryText.
        JsonNode builtin = ok(post("/api/alert-rules/test"), map("name", "b", "sourceType", "BUILTIN_METRIC", "enabled", false,
                "ruleConfigJson", "{\"metricKey\":\"QUERY_DATA_FRESHNESS_LAG\",\"domain\":\"QUERY\",\"labels\":{\"team\":\"dw\"}}",
                "operator", ">=", "threshold", 0));
        // Samples carry tenant_id global alongside the team label given in the config.
        assertThat(builtin.path("samples").get(0).path("labels").path("tenant_id").asText()).isEqualTo("global");
        assertThat(builtin.path("samples").get(0).path("labels").path("team").asText()).isEqualTo("dw");
        assertThat(builtin.path("samples").get(0).path("matched").asBoolean()).isTrue();
        // Testing a builtin metric rule writes at least one snapshot row for that metric.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM alert_metric_snapshot WHERE metric_key = 'QUERY_DATA_FRESHNESS_LAG'",
                Long.class)).isPositive();
    }

    @ParameterizedTest
    @CsvSource({">,5,false", ">=,5,true", "<,5,false", "<=,5,true", "==,5,true", "!=,5,false"})
    void operatorsCompareTheValueWithTheThreshold(String op, double threshold, boolean matched) throws Exception {
        JsonNode result = ok(post("/api/alert-rules/test"), map("name", "op", "sourceType", "H2_SQL", "enabled", false,
                "queryText", "SELECT 5 AS value", "operator", op, "threshold", threshold));
        assertThat(result.path("samples").get(0).path("matched").asBoolean()).isEqualTo(matched);
        // A result with only a value column gets the fingerprint default.
        assertThat(result.path("samples").get(0).path("fingerprint").asText()).isEqualTo("default");
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "vector|{\"metric\":{},\"value\":[1,\"+Inf\"]}|>|Infinity|true",
            "vector|{\"metric\":{},\"value\":[1,\"-Inf\"]}|<|-Infinity|true",
            "vector|{\"metric\":{},\"value\":[1,\"NaN\"]}|!=|NaN|false",
            "matrix|{\"metric\":{\"a\":\"b\"},\"values\":[[1,\"9\"],[2,\"0.5\"]]}|<|0.5|true"})
    void prometheusValuesAreParsedIncludingSpecialOnes(String type, String series, String op, double value, boolean matched) {
        PEER.prometheusBody = "{\"status\":\"success\",\"data\":{\"resultType\":\"" + type + "\",\"result\":[" + series + "]}}";
        // promRule receives the operator glued to the value, for example "<0.5", and derives the
        // operator back from it.
        AlertRuleDTO.EvaluationSample sample = evaluationService.evaluate(promRule(op + value)).get(0);
        // Double.valueOf makes the check use Double.equals, under which NaN equals NaN, so the NaN
        // row can pass.
        assertThat(sample.getValue()).isEqualTo(Double.valueOf(value));
        assertThat(sample.getMatched()).isEqualTo(matched);
    }

    @Test
    void scalarResultsUnknownSourcesAndBadSqlThrow() {
        // A scalar result type is refused with a message naming it.
        PEER.prometheusBody = "{\"status\":\"success\",\"data\":{\"resultType\":\"scalar\",\"result\":[1,\"2\"]}}";
        assertThatThrownBy(() -> evaluationService.evaluate(promRule("scalar()"))).hasMessageContaining("scalar");
        // The same DTO is reused, switching only the source type and then the query, so its
        // datasource id and threshold carry over.
        AlertRuleDTO rule = promRule("x");
        rule.setSourceType("LOKI");
        assertThatThrownBy(() -> evaluationService.evaluate(rule)).hasMessageContaining("LOKI");
        rule.setSourceType("H2_SQL");
        rule.setQueryText("SELECT * FROM no_such_table");
        assertThatThrownBy(() -> evaluationService.evaluate(rule)).isInstanceOf(RuntimeException.class);
    }

    /**
     * promRule builds an unsaved rule with a fresh datasource at PEER's root; the datasource name
     * is made unique by nanoTime on each call.
     */
    private AlertRuleDTO promRule(String query) {
        PrometheusDatasourceDTO ds = new PrometheusDatasourceDTO();
        ds.setName("peer-" + System.nanoTime());
        ds.setBaseUrl(PEER.url(""));
        ds.setEnabled(true);
        AlertRuleDTO rule = new AlertRuleDTO();
        rule.setSourceType("PROMETHEUS");
        rule.setDatasourceId(datasourceService.create(ds).getId());
        // A distinct query per case keeps PrometheusClient's 10 s response cache out of the way.
        rule.setQueryText(query + System.nanoTime());
        // The operator is the first two characters with everything but <, >, = and ! removed. For
        // example ">Infinity" gives ">", "!=NaN" gives "!=" and "scalar()" gives an empty
        // operator.
        rule.setOperator(query.substring(0, Math.min(2, query.length())).replaceAll("[^<>=!]", ""));
        // The fixed threshold 1.0 is what the special-value cases compare against: +Inf > 1, -Inf
        // < 1 and 0.5 < 1 all match.
        rule.setThreshold(1.0);
        return rule;
    }
}
