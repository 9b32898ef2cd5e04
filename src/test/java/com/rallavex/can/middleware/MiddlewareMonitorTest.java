/*
 * Exercises the middleware-monitor REST API end to end, from datasources and sections through
 * charts, panels, trends and built-in templates. A JDK HttpServer started once in startPrometheus
 * answers in Prometheus JSON and echoes the query, range span and step back as series labels, so
 * assertions see exactly what the application sent. That setup also registers the shared
 * datasource dsId used by every test, and seriesMatches collects the match[] values of series
 * lookups. Each test uses its own middleware types.
 */
package com.rallavex.can.middleware;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Middleware monitor jobs through MiddlewareMonitorController; a JDK HttpServer plays Prometheus
 * and echoes what it was asked (query, range length, step) in the series labels.
 */
class MiddlewareMonitorTest extends MiddlewareApiTestBase {
    private static final String API = "/api/middleware-monitor";

    HttpServer prometheus;
    /**
     * Written on the server's handler thread and read on the test thread, hence a copy-on-write
     * list; it holds the match[] parameter of each /series request in arrival order.
     */
    final List<String> seriesMatches = new CopyOnWriteArrayList<>();
    String promUrl;
    long dsId;

    @BeforeAll
    void startPrometheus() throws Exception {
        // Port 0 lets the OS choose a free loopback port; the real one is read back into promUrl
        // after start.
        prometheus = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        prometheus.createContext("/", ex -> {
            Map<String, String> q = new HashMap<>();
            // Values are decoded only after splitting, so an encoded '&' or '=' inside a value
            // stays intact; every request is expected to carry a query string whose pairs all
            // contain '='.
            for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String path = ex.getRequestURI().getPath();
            int code = 200;
            Object body;
            // Four fixed series: job values prometheus, node, prometheus and an empty one, with an
            // instance label (a, b) on only the first two, which the label-values assertions
            // depend on.
            if (path.endsWith("/series")) {
                seriesMatches.add(q.get("match[]"));
                body = Map.of("status", "success", "data", List.of(
                        Map.of("__name__", "up", "job", "prometheus", "instance", "a"),
                        Map.of("__name__", "up", "job", "node", "instance", "b"),
                        Map.of("__name__", "go_info", "job", "prometheus"),
                        Map.of("__name__", "x", "job", "")));
            } else if (q.get("query").startsWith("sum(")) {
                code = 400;
                body = Map.of("status", "error", "errorType", "bad_data", "error", "parse error: unclosed left parenthesis");
            } else if (path.endsWith("/query_range")) {
                // start and end must be whole seconds; a 30-minute range echoes span 1800.
                long span = Long.parseLong(q.get("end")) - Long.parseLong(q.get("start"));
                Map<String, String> metric = Map.of("q", q.get("query"), "span", String.valueOf(span), "step", q.get("step"));
                body = Map.of("status", "success", "data", Map.of("resultType", "matrix", "result",
                        List.of(Map.of("metric", metric, "values", List.of(List.of(1, "1"), List.of(2, "1"))))));
            } else {
                // One vector sample with the string value "1", which the panel reports as
                // numericValue 1.0.
                body = Map.of("status", "success", "data", Map.of("resultType", "vector", "result",
                        List.of(Map.of("metric", Map.of("q", q.get("query")), "value", List.of(1, "1")))));
            }
            byte[] bytes = om.writeValueAsBytes(body);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        prometheus.start();
        promUrl = "http://127.0.0.1:" + prometheus.getAddress().getPort();
        // Registered once for the class; later assertions expect its name mm-prom on targets and
        // listings.
        dsId = ok(post(API + "/datasources"), Map.of("name", "mm-prom", "baseUrl", promUrl)).path("id").asLong();
    }

    @AfterAll
    void stopPrometheus() {
        prometheus.stop(0);
    }

    @Test
    void datasourcesCrudAndBadUrlRefused() throws Exception {
        // An update with a trailing slash and enabled false is accepted, a non-HTTP URL is refused
        // naming http(s), and after the delete only mm-prom remains listed.
        long id = ok(post(API + "/datasources"), Map.of("name", "mm-ds", "baseUrl", promUrl)).path("id").asLong();
        JsonNode updated = ok(put(API + "/datasources/" + id), Map.of("name", "mm-ds2", "baseUrl", promUrl + "/", "enabled", false));
        assertThat(updated.path("name").asText()).isEqualTo("mm-ds2");
        assertThat(updated.path("enabled").asBoolean()).isFalse();
        assertThat(fail(post(API + "/datasources"), Map.of("name", "mm-bad", "baseUrl", "ftp://x"))).contains("http(s)");
        ok(delete(API + "/datasources/" + id), null);
        assertThat(ok(get(API + "/datasources"), null).findValuesAsText("name")).contains("mm-prom").doesNotContain("mm-ds2");
    }

    @Test
    void targetsTemplatesAndSectionsWithTheirRefusals() throws Exception {
        // A section created for lowercase mwjob2 is stored as MWJOB2, which is why later calls use
        // upper case; its labels map becomes the selector job="x".
        JsonNode section = ok(post(API + "/sections"), Map.of("middlewareType", "mwjob2", "labels", Map.of("job", "x")));
        assertThat(section.path("labelSelector").asText()).isEqualTo("job=\"x\"");
        ok(put(API + "/sections/MWJOB2"), Map.of("title", "T2", "labels", Map.of("job", "y")));
        long target = ok(post(API + "/targets"), Map.of("name", "t", "middlewareType", "mwjob2",
                "datasourceId", dsId, "labelSelector", "job=\"y\"")).path("id").asLong();
        JsonNode t = ok(put(API + "/targets/" + target), Map.of("name", "t2", "middlewareType", "mwjob2",
                "datasourceId", dsId, "labelSelector", "job=\"y\"", "environment", "dev"));
        assertThat(t.path("datasourceName").asText()).isEqualTo("mm-prom");
        // PromQL without the ${selector} placeholder is refused.
        assertThat(fail(post(API + "/templates"), Map.of("middlewareType", "mwjob2", "metricKey", "up",
                "metricName", "Up", "promqlTemplate", "up"))).contains("${selector}");
        long tpl = ok(post(API + "/templates"), Map.of("middlewareType", "mwjob2", "metricKey", "up",
                "metricName", "Up", "promqlTemplate", "up{${selector}}")).path("id").asLong();
        ok(put(API + "/templates/" + tpl), Map.of("middlewareType", "mwjob2", "metricKey", "up",
                "metricName", "Up!", "promqlTemplate", "up{${selector}}"));
        // The built-in REDIS section cannot be deleted, and MWJOB2 is refused while its target and
        // template still reference it; it goes only after both are removed.
        assertThat(fail(delete(API + "/sections/REDIS"), null)).contains("内置区块不能删除");
        assertThat(fail(delete(API + "/sections/MWJOB2"), null)).contains("关联配置");
        ok(delete(API + "/targets/" + target), null);
        ok(delete(API + "/templates/" + tpl), null);
        ok(delete(API + "/sections/MWJOB2"), null);
        assertThat(ok(get(API + "/sections"), null).findValuesAsText("middlewareType"))
                .contains("POSTGRESQL", "DORIS").doesNotContain("MWJOB2");
    }

    @Test
    void chartsCrudDataAndPreview() throws Exception {
        // PUT also creates a section, here with the selector job="prometheus".
        ok(put(API + "/sections/MWCHART"), Map.of("labels", Map.of("job", "prometheus")));
        JsonNode chart = ok(post(API + "/charts"), Map.of("middlewareType", "mwchart", "title", "Up",
                "datasourceId", dsId, "promql", "up{${selector}}", "span", 9));
        // The requested span 9 comes back as 4, and queryMode defaults to RANGE.
        assertThat(chart.path("span").asInt()).isEqualTo(4);
        assertThat(chart.path("queryMode").asText()).isEqualTo("RANGE");
        long id = chart.path("id").asLong();
        ok(put(API + "/charts/" + id), Map.of("middlewareType", "mwchart", "title", "Up",
                "datasourceId", dsId, "promql", "up{${selector}}", "queryMode", "INSTANT"));
        assertThat(fail(put(API + "/charts/999999"), Map.of("middlewareType", "mwchart", "title", "x",
                "datasourceId", dsId, "promql", "up"))).contains("不存在");
        // The switch to INSTANT above yields a vector result; ${selector} is filled from MWCHART,
        // giving up{job="prometheus"}.
        JsonNode data = ok(get(API + "/charts/" + id + "/data"), null);
        assertThat(data.path(0).path("query").asText()).isEqualTo("up{job=\"prometheus\"}");
        assertThat(data.path(0).path("result").path("resultType").asText()).isEqualTo("vector");
        // Preview takes a JSON array of named queries; results keep array order, and a query
        // without the placeholder is sent unchanged, as the echoed q label shows.
        String queries = "[{\"name\":\"a\",\"promql\":\"up{${selector}}\"},{\"name\":\"b\",\"promql\":\"go_info\"}]";
        JsonNode preview = ok(post(API + "/charts/preview"), Map.of("middlewareType", "mwchart", "title", "P",
                "datasourceId", dsId, "queriesJson", queries));
        assertThat(preview.findValuesAsText("name")).containsExactly("a", "b");
        assertThat(preview.path(1).path("result").path("series").path(0).path("metric").path("q").asText()).isEqualTo("go_info");
        ok(delete(API + "/charts/" + id), null);
        assertThat(fail(get(API + "/charts/" + id + "/data"), null)).contains("不存在");
    }

    @Test
    void labelValuesPromqlPreviewPanelAndTrend() throws Exception {
        // Values are distinct, sorted and drop the empty job, giving node then prometheus; without
        // a query the series lookup used {job=~".+"}.
        assertThat(ok(post(API + "/label-values"), Map.of("datasourceId", dsId, "label", "job")).toString())
                .isEqualTo("[\"node\",\"prometheus\"]");
        assertThat(seriesMatches).contains("{job=~\".+\"}");
        // Given a middlewareType, the datasource comes from the MWPANEL section and the query is
        // sent as match[] unchanged.
        ok(put(API + "/sections/MWPANEL"), Map.of("datasourceId", dsId, "labels", Map.of("job", "p")));
        assertThat(ok(post(API + "/label-values"), Map.of("middlewareType", "mwpanel", "label", "instance", "query", "up")).toString())
                .isEqualTo("[\"a\",\"b\"]");
        assertThat(seriesMatches).contains("up");
        assertThat(fail(post(API + "/label-values"), Map.of("datasourceId", dsId, "label", "a-b"))).contains("label");

        // The single vector sample becomes one series; the 400 reply surfaces its HTTP status and
        // errorType in the message.
        assertThat(ok(post(API + "/promql/preview"), Map.of("datasourceId", dsId, "query", "up")).path("series").size()).isEqualTo(1);
        assertThat(fail(post(API + "/promql/preview"), Map.of("datasourceId", dsId, "query", "sum(up")))
                .contains("Prometheus HTTP 400", "bad_data");

        // The panel needs both a target and a template of the same type; the metric renders as
        // up{job="p"}.
        long target = ok(post(API + "/targets"), Map.of("name", "pt", "middlewareType", "mwpanel",
                "datasourceId", dsId, "labelSelector", "job=\"p\"")).path("id").asLong();
        ok(post(API + "/templates"), Map.of("middlewareType", "mwpanel", "metricKey", "up",
                "metricName", "Up", "promqlTemplate", "up{${selector}}"));
        JsonNode metric = ok(get(API + "/panel?type=mwpanel"), null).path("targets").path(0).path("metrics").path(0);
        assertThat(metric.path("status").asText()).isEqualTo("OK");
        assertThat(metric.path("query").asText()).isEqualTo("up{job=\"p\"}");
        assertThat(metric.path("numericValue").asDouble()).isEqualTo(1.0);
        // 5000 minutes is capped at 1440, so the echoed span is 1440 × 60 = 86400 seconds.
        JsonNode trend = ok(get(API + "/trend?targetId=" + target + "&metricKey=up&rangeMinutes=5000"), null);
        assertThat(trend.path("series").path(0).path("metric").path("span").asText()).isEqualTo("86400");
    }

    @Test
    void builtinTemplateCrudAndApplySkipsWhatItCreated() throws Exception {
        // A mutable map so the same payload can be edited and resent; it carries section labels,
        // two chart definitions and one alert rule.
        Map<String, Object> tpl = new LinkedHashMap<>(Map.of("templateKey", "mw-job5", "name", "Job5",
                "middlewareType", "mwtpl",
                "sectionTemplateJson", "{\"labels\":{\"job\":\"prometheus\"}}",
                "chartTemplatesJson", "[{\"title\":\"Up\",\"promql\":\"up{${selector}}\"},{\"title\":\"Go\",\"promql\":\"go_info\"}]",
                "alertRuleTemplatesJson", "[{\"name\":\"job5 down\",\"queryText\":\"up < 1\",\"operator\":\">\",\"threshold\":0}]"));
        long id = ok(post(API + "/builtin-templates"), tpl).path("id").asLong();
        tpl.put("name", "Job5 v2");
        // The key is normalized on save: mw-job5 reads back as MW_JOB5.
        assertThat(ok(put(API + "/builtin-templates/" + id), tpl).path("templateKey").asText()).isEqualTo("MW_JOB5");
        assertThat(ok(get(API + "/builtin-templates"), null).findValuesAsText("name")).contains("Job5 v2");

        // The first apply creates both charts and the one rule, which comes back disabled and
        // typed PROMETHEUS, plus a section built from sectionTemplateJson.
        JsonNode first = ok(post(API + "/builtin-templates/" + id + "/apply"), Map.of("datasourceId", dsId));
        assertThat(first.path("chartCreatedCount").asInt()).isEqualTo(2);
        assertThat(first.path("alertRuleCreatedCount").asInt()).isEqualTo(1);
        JsonNode rule = findByName(ok(get("/api/alert-rules"), null), "job5 down");
        assertThat(rule.path("enabled").asBoolean()).isFalse();
        assertThat(rule.path("sourceType").asText()).isEqualTo("PROMETHEUS");
        JsonNode section = ok(get(API + "/sections"), null);
        assertThat(section.findValuesAsText("labelSelector")).contains("job=\"prometheus\"");

        // Reapplying creates nothing and returns three warnings, as many as the two charts and one
        // rule not recreated.
        JsonNode again = ok(post(API + "/builtin-templates/" + id + "/apply"), Map.of("datasourceId", dsId));
        assertThat(again.path("chartCreatedCount").asInt()).isZero();
        assertThat(again.path("alertRuleCreatedCount").asInt()).isZero();
        assertThat(again.path("warnings").size()).isEqualTo(3);
        // A template whose key is a prefix of this one's still creates its own chart and rule.
        tpl.put("templateKey", "mw-job");
        // The rule keeps the name job5 down that MW_JOB5 already created, yet it is still counted
        // as created.
        tpl.put("chartTemplatesJson", "[{\"title\":\"Up\",\"promql\":\"up\"}]");
        long prefixId = ok(post(API + "/builtin-templates"), tpl).path("id").asLong();
        JsonNode prefix = ok(post(API + "/builtin-templates/" + prefixId + "/apply"), Map.of("datasourceId", dsId));
        assertThat(prefix.path("chartCreatedCount").asInt()).isEqualTo(1);
        assertThat(prefix.path("alertRuleCreatedCount").asInt()).isEqualTo(1);
        // Only the templates are deleted; the charts, rules and section they created stay.
        ok(delete(API + "/builtin-templates/" + prefixId), null);
        ok(delete(API + "/builtin-templates/" + id), null);
    }

    /** ${selector} becomes the section's selector, escaped; "" when the section has no labels. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "MWSEL1 | {\"job\":\"a\\\"b\\\\c\"}          | up{${selector}}                  | up{job=\"a\\\"b\\\\c\"}",
            "MWSEL2 | {\"job\":\"x\",\"env\":\"prod\"} | a{${selector}} / b{${selector}} | a{job=\"x\",env=\"prod\"} / b{job=\"x\",env=\"prod\"}",
            "MWSEL3 |                                  | up{${selector}}                  | up{}",
            "MWSEL4 |                                  | up                               | up"})
    void selectorIsRenderedFromTheSection(String type, String labelsJson, String promql, String expected) throws Exception {
        // An empty labels cell arrives as null, so no labels are set and MWSEL3 renders up{};
        // a"b\c is escaped to a\"b\\c, and MWSEL2 shows every placeholder occurrence replaced.
        if (labelsJson != null) ok(put(API + "/sections/" + type), Map.of("labelsJson", labelsJson));
        JsonNode data = ok(post(API + "/charts/preview"), Map.of("middlewareType", type, "title", "s",
                "datasourceId", dsId, "promql", promql, "queryMode", "INSTANT"));
        assertThat(data.path(0).path("query").asText()).isEqualTo(expected);
        // The echoed q label confirms the rendered text is exactly what reached the server.
        assertThat(data.path(0).path("result").path("series").path(0).path("metric").path("q").asText()).isEqualTo(expected);
    }

    /** Minutes = parameter if > 0, else the chart's if > 0, else 60; at most 1440. */
    @ParameterizedTest
    @CsvSource({"0, 30, 1800", "90, 30, 5400", "99999, 30, 86400", ", 0, 3600"})
    void chartRangeIsDefaultedAndCapped(Integer param, int chartMinutes, String expectedSeconds) throws Exception {
        // Rows: 0 falls back to the chart's 30 (1800 s), 90 is used as given (5400 s), 99999 is
        // capped at 1440 (86400 s), and no parameter with chart 0 gives 60 (3600 s); step 15
        // passes through.
        long id = ok(post(API + "/charts"), Map.of("middlewareType", "mwrange", "title", "r" + chartMinutes,
                "datasourceId", dsId, "promql", "up", "rangeMinutes", chartMinutes, "step", "15")).path("id").asLong();
        JsonNode metric = ok(get(API + "/charts/" + id + "/data" + (param == null ? "" : "?rangeMinutes=" + param)), null)
                .path(0).path("result").path("series").path(0).path("metric");
        assertThat(metric.path("span").asText()).isEqualTo(expectedSeconds);
        assertThat(metric.path("step").asText()).isEqualTo("15");
        ok(delete(API + "/charts/" + id), null);
    }

    private JsonNode findByName(JsonNode list, String name) {
        // Returns the first item with that name; a miss fails the test naming it.
        for (JsonNode item : list) if (name.equals(item.path("name").asText())) return item;
        throw new AssertionError("not found: " + name);
    }
}
