/*
 * Drives the config bundle and self-check endpoints through MiddlewareApiTestBase's MockMvc
 * helpers and checks results with jdbc. A non-static @BeforeAll creates one datasource named
 * bundle-ds, which relies on a per-class test instance lifecycle. Bundles then refer to that
 * datasource by name, and import resolves the name back to dsId. One test calls the startup
 * initializer by hand on a temporary file. The self-check test renames a core table and puts it
 * back in a finally block so later tests keep the schema.
 */
package com.rallavex.can.middleware;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.rallavex.can.config.DashboardConfigBundleInitializer;
import com.rallavex.can.service.DashboardConfigBundleService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Config bundle export/import/layout, the bundle file read at start, and the self-check.
 */
class ConfigBundleSelfCheckTest extends MiddlewareApiTestBase {
    private static final String MM = "/api/middleware-monitor";

    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    DashboardConfigBundleService bundleService;
    @Autowired
    ResourceLoader resourceLoader;

    /**
     * Set once by datasource() and shared by every test in the class.
     */
    long dsId;

    @BeforeAll
    void datasource() throws Exception {
        dsId = ok(post(MM + "/datasources"), Map.of("name", "bundle-ds", "baseUrl", "http://127.0.0.1:1")).path("id").asLong();
    }

    @Test
    void exportReimportAndLayout() throws Exception {
        // The section stores a datasource and labels, which the export writes out as labelsJson.
        ok(put(MM + "/sections/MWBUNDLE"), Map.of("datasourceId", dsId, "labels", Map.of("job", "b")));
        // A stored channel without a name (the column allows it) is left out, not a failed export.
        jdbc.update("INSERT INTO alert_channel (channel_type, enabled) VALUES ('WECOM_ROBOT', FALSE)");
        // The chart is posted with a lower-case type, yet the layout call below finds it under the
        // section key MWBUNDLE.
        long chart = ok(post(MM + "/charts"), Map.of("middlewareType", "mwbundle", "title", "B1",
                "datasourceId", dsId, "promql", "up")).path("id").asLong();

        MockHttpServletResponse export = mvc.perform(get("/api/config-bundle/export")).andReturn().getResponse();
        // The nameless row is removed right after the export so it does not linger for other
        // tests.
        jdbc.update("DELETE FROM alert_channel WHERE name IS NULL");
        assertThat(export.getHeader("Content-Disposition")).contains("attachment", "can_admin_config_bundle.json");
        String bundle = export.getContentAsString(StandardCharsets.UTF_8);
        JsonNode exported = om.readTree(bundle);
        assertThat(exported.path("version").asText()).isEqualTo("1");
        assertThat(exported.path("middlewareCharts").findValuesAsText("datasourceName")).contains("bundle-ds");
        assertThat(exported.path("middlewareSections").findValuesAsText("labelsJson")).contains("{\"job\":\"b\"}");

        // Importing the export again inserts nothing. Every exported chart counts as skipped
        // because it already exists.
        JsonNode again = ok(post("/api/config-bundle/import"), bundle);
        assertThat(again.path("insertedSections").asInt() + again.path("insertedCharts").asInt()
                + again.path("insertedAlertRules").asInt()).isZero();
        assertThat(again.path("skippedCharts").asInt()).isEqualTo(exported.path("middlewareCharts").size());

        // NOPE names no section and comes back as a warning. Chart ids are passed as strings, and
        // the span map asks for width 7 on the chart.
        JsonNode layout = ok(post("/api/config-bundle/middleware-layout"), Map.of("sectionOrder", List.of("MWBUNDLE", "NOPE"),
                "chartOrders", Map.of("MWBUNDLE", List.of(String.valueOf(chart))), "spans", Map.of(String.valueOf(chart), 7)));
        assertThat(layout.path("updatedSections").asInt()).isEqualTo(1);
        assertThat(layout.path("updatedCharts").asInt()).isEqualTo(1);
        assertThat(layout.path("warnings").toString()).contains("NOPE");
        JsonNode saved = findBy(ok(get(MM + "/charts"), null), "title", "B1");
        // The first chart in the given order is stored with orderNo 10, and the requested span of
        // 7 is stored as 4.
        assertThat(saved.path("orderNo").asInt()).isEqualTo(10);
        assertThat(saved.path("span").asInt()).isEqualTo(4);
    }

    @Test
    void bundleFileIsImportedAtStart(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("default_config.json");
        Files.writeString(file, om.writeValueAsString(Map.of(
                "middlewareSections", List.of(Map.of("middlewareType", "MWSTART", "title", "Start")),
                "middlewareCharts", List.of(Map.of("middlewareType", "MWSTART", "title", "S1", "datasourceName", "bundle-ds")))));
        // The initializer is built with its enabled flag set and the temporary file path; init()
        // runs the same import the application runs at start.
        new DashboardConfigBundleInitializer(bundleService, om, resourceLoader, true, file.toString()).init();
        assertThat(findBy(ok(get(MM + "/sections"), null), "middlewareType", "MWSTART").path("title").asText()).isEqualTo("Start");
        // The chart's datasourceName bundle-ds resolves to the id created in datasource().
        assertThat(findBy(ok(get(MM + "/charts"), null), "title", "S1").path("datasourceId").asLong()).isEqualTo(dsId);
    }

    /** Insert-only import: existing and repeated items are skipped, unresolvable datasources warn. */
    @Test
    void importDeduplicatesAndWarnsOnMissingDatasources() throws Exception {
        ok(put(MM + "/sections/MWDEDUP"), Map.of("title", "existing"));
        // mwdedup matches the existing MWDEDUP once upper-cased and is skipped, while mw-dedup2 is
        // inserted as MW_DEDUP2. The title " D1 " is trimmed to a repeat of D1, and D2 refers to a
        // missing datasource. Of the rules, dedup-prom refers to a missing datasource and the
        // second dedup-sql repeats a name.
        Map<String, Object> bundle = Map.of(
                "middlewareSections", List.of(Map.of("middlewareType", "mwdedup"), Map.of("middlewareType", "mw-dedup2")),
                "middlewareCharts", List.of(
                        Map.of("middlewareType", "MWDEDUP", "title", "D1", "datasourceName", "bundle-ds"),
                        Map.of("middlewareType", "MWDEDUP", "title", " D1 ", "datasourceName", "bundle-ds"),
                        Map.of("middlewareType", "MWDEDUP", "title", "D2", "datasourceName", "gone-ds")),
                "alertRules", List.of(
                        Map.of("name", "dedup-prom", "sourceType", "PROMETHEUS", "datasourceName", "gone-ds", "queryText", "up"),
                        Map.of("name", "dedup-sql", "queryText", "SELECT 1 AS value", "enabled", true),
                        Map.of("name", "dedup-sql", "queryText", "SELECT 2 AS value")));
        // The unknown datasourceId 987654 does not stop the import; it only shows up among the
        // warnings.
        JsonNode result = ok(post("/api/config-bundle/import?datasourceId=987654"), bundle);
        assertThat(result.path("insertedSections").asInt()).isEqualTo(1);
        assertThat(result.path("skippedSections").asInt()).isEqualTo(1);
        assertThat(result.path("insertedCharts").asInt()).isEqualTo(1);
        assertThat(result.path("skippedCharts").asInt()).isEqualTo(2);
        assertThat(result.path("insertedAlertRules").asInt()).isEqualTo(1);
        assertThat(result.path("skippedAlertRules").asInt()).isEqualTo(2);
        assertThat(result.path("warnings").toString())
                .contains("987654", "图表 D2 引用的数据源不存在", "告警规则 dedup-prom 引用的数据源不存在");
        JsonNode rule = findBy(ok(get("/api/alert-rules"), null), "name", "dedup-sql");
        // A rule without a sourceType is stored as H2_SQL.
        assertThat(rule.path("sourceType").asText()).isEqualTo("H2_SQL");
        assertThat(rule.path("enabled").asBoolean()).as("HTTP import forces rules off by default").isFalse();
        assertThat(findBy(ok(get(MM + "/sections"), null), "middlewareType", "MW_DEDUP2")).isNotNull();
    }

    @Test
    void selfCheckIsUpWithTablesAndDownWhenACoreTableIsMissing() throws Exception {
        MockHttpServletResponse up = mvc.perform(get("/api/self-check")).andReturn().getResponse();
        assertThat(up.getStatus()).isEqualTo(200);
        JsonNode body = om.readTree(up.getContentAsString());
        assertThat(body.at("/checks/h2/status").asText()).isEqualTo("UP");
        assertThat(body.at("/checks/configBundle/details/version").asText()).isEqualTo("1");
        JsonNode details = om.readTree(mvc.perform(get("/api/self-check/details")).andReturn().getResponse().getContentAsString());
        // The details endpoint lists row counts per core table, including
        // middleware_monitor_chart.
        assertThat(details.at("/checks/h2/details/coreTableRows").has("middleware_monitor_chart")).isTrue();

        // Renaming the table makes it missing for the self-check without dropping its data; the
        // finally block restores the name.
        jdbc.execute("ALTER TABLE middleware_monitor_chart RENAME TO middleware_monitor_chart_away");
        try {
            MockHttpServletResponse down = mvc.perform(get("/api/self-check/details")).andReturn().getResponse();
            // A missing core table turns the details reply to 503, with h2 DOWN and that table
            // marked DOWN.
            assertThat(down.getStatus()).isEqualTo(503);
            JsonNode h2 = om.readTree(down.getContentAsString()).at("/checks/h2");
            assertThat(h2.path("status").asText()).isEqualTo("DOWN");
            assertThat(h2.at("/details/coreTables/middleware_monitor_chart").asText()).isEqualTo("DOWN");
        } finally {
            jdbc.execute("ALTER TABLE middleware_monitor_chart_away RENAME TO middleware_monitor_chart");
        }
        // After the rename back, the summary is 200 again.
        assertThat(mvc.perform(get("/api/self-check")).andReturn().getResponse().getStatus()).isEqualTo(200);
    }

    /**
     * Scans the list for the first item whose field, read as text, equals the value. It throws
     * AssertionError if none does, so a missing item fails the test.
     */
    private JsonNode findBy(JsonNode list, String field, String value) {
        for (JsonNode item : list) if (value.equals(item.path(field).asText())) return item;
        throw new AssertionError(field + " not found: " + value);
    }
}
