/*
 * Stores middleware chart definitions and produces their data by running PromQL against a
 * Prometheus datasource. create and update both pass input through buildRow, which trims fields
 * and fills defaults, and then through validate, which checks that the datasource can be queried
 * and that queries can expand the query list. Only after that does the mapper write, and each
 * method then reads the row back by id. data and preview both go through run, which resolves the
 * datasource, picks the time window, expands the query list into name/promql pairs, substitutes
 * the section's label selector and calls the Prometheus client once per query.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.MiddlewareChartDTO;
import com.rallavex.can.dto.PrometheusDatasourceDTO;
import com.rallavex.can.mapper.MiddlewareChartMapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Middleware monitor charts: CRUD, and the chart data, which runs the chart's PromQL (or each entry
 * of queriesJson, [{name, promql}]) with ${selector} replaced by the section's label selector.
 */
@Service
@Transactional
public class MiddlewareChartService {
    /**
     * Jackson type token, so queriesJson parses into a list of maps rather than untyped objects;
     * it is built once and shared by every queries call.
     */
    private static final TypeReference<List<Map<String, Object>>> QUERIES_TYPE = new TypeReference<>() {};

    private final MiddlewareChartMapper mapper;
    private final PrometheusDatasourceService datasourceService;
    private final PrometheusClient prometheusClient;
    private final MiddlewareSectionService sectionService;
    private final ObjectMapper objectMapper;

    public MiddlewareChartService(MiddlewareChartMapper mapper,
                                  PrometheusDatasourceService datasourceService,
                                  PrometheusClient prometheusClient,
                                  MiddlewareSectionService sectionService,
                                  ObjectMapper objectMapper) {
        this.mapper = mapper;
        this.datasourceService = datasourceService;
        this.prometheusClient = prometheusClient;
        this.sectionService = sectionService;
        this.objectMapper = objectMapper;
    }

    /**
     * Never returns null: a null from the mapper becomes an empty, immutable list.
     */
    public List<MiddlewareChartDTO> list() {
        List<MiddlewareChartDTO> rows = mapper.selectAll();
        return rows == null ? Collections.emptyList() : rows;
    }

    public MiddlewareChartDTO create(MiddlewareChartDTO input) {
        MiddlewareChartDTO row = buildRow(input, null);
        validate(row);
        mapper.insert(row);
        // buildRow left row's id null, so this read-back relies on insert filling in the generated
        // key.
        return mapper.findById(row.getId());
    }

    public MiddlewareChartDTO update(Long id, MiddlewareChartDTO input) {
        if (id == null) throw new IllegalArgumentException("id不能为空");
        // An unknown id is refused before buildRow or validate runs.
        if (mapper.findById(id) == null) throw new IllegalArgumentException("中间件图表不存在");
        MiddlewareChartDTO row = buildRow(input, id);
        validate(row);
        mapper.update(row);
        return mapper.findById(id);
    }

    public void delete(Long id) {
        // There is no existence check; any id is passed to the mapper as is.
        mapper.delete(id);
    }

    public List<Map<String, Object>> data(Long id, Integer rangeMinutes) {
        // A null id is refused with the same message as an unknown one.
        MiddlewareChartDTO chart = id == null ? null : mapper.findById(id);
        if (chart == null) throw new IllegalArgumentException("中间件图表不存在");
        return run(chart, rangeMinutes);
    }

    public List<Map<String, Object>> preview(MiddlewareChartDTO chart) {
        if (chart == null) throw new IllegalArgumentException("图表不能为空");
        // Runs an unsaved chart as given, without buildRow or validate; with rangeMinutes null,
        // run uses the chart's own range or 60.
        return run(chart, null);
    }

    /**
     * One entry {name, query, result} per query: the queriesJson entries if present, else the
     * chart's promql named by its title.
     */
    private List<Map<String, Object>> run(MiddlewareChartDTO chart, Integer rangeMinutes) {
        // Resolved once per call, before any query, so a null, unknown or disabled datasource
        // fails the whole call.
        PrometheusDatasourceDTO datasource = datasourceService.findForQuery(chart.getDatasourceId());
        // Window precedence is a positive request value, then a positive chart value, then 60;
        // e.g. request 0 with chart 30 gives 30 minutes.
        int minutes = rangeMinutes != null && rangeMinutes > 0 ? rangeMinutes
                : chart.getRangeMinutes() != null && chart.getRangeMinutes() > 0 ? chart.getRangeMinutes() : 60;
        // Capped at one day: a request of 5000 becomes 1440, so start is end minus 86400 seconds.
        minutes = Math.min(minutes, 1440);
        long end = Instant.now().getEpochSecond();
        long start = end - minutes * 60L;
        // Any other mode, including null or blank, runs a range query; the match is trimmed and
        // case-insensitive, so " instant " counts as INSTANT.
        boolean instant = "INSTANT".equalsIgnoreCase(trim(chart.getQueryMode()));
        List<Map<String, Object>> result = new ArrayList<>();
        // queries throws on bad queriesJson or a missing promql, in which case no Prometheus call
        // is made.
        for (Map<String, Object> item : queries(chart)) {
            // The cast holds because queries always stores promql as a String.
            String query = renderSelector(chart.getMiddlewareType(), (String) item.get("promql"));
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", item.get("name"));
            entry.put("query", query);
            // An instant query ignores start, end and step.
            entry.put("result", instant
                    ? prometheusClient.query(datasource, query)
                    : prometheusClient.queryRange(datasource, query, start, end, chart.getStep()));
            // Entries keep the order of the query list, so results line up with the queriesJson
            // entries.
            result.add(entry);
        }
        return result;
    }

    private List<Map<String, Object>> queries(MiddlewareChartDTO chart) {
        List<Map<String, Object>> queries = new ArrayList<>();
        // A non-blank queriesJson takes precedence over promql; invalid JSON or a non-array is
        // refused with one fixed message, and the parser's detail is dropped.
        if (!isBlank(chart.getQueriesJson())) {
            List<Map<String, Object>> parsed;
            try {
                parsed = objectMapper.readValue(chart.getQueriesJson(), QUERIES_TYPE);
            } catch (Exception e) {
                throw new IllegalArgumentException("queriesJson必须是[{name, promql}]格式的JSON数组");
            }
            // A JSON null literal parses to null and is treated as an empty array, which then
            // falls back to the chart's promql below.
            for (Map<String, Object> item : parsed == null ? List.<Map<String, Object>>of() : parsed) {
                Object promql = item == null ? null : item.get("promql");
                // A null entry or an entry with null or blank promql fails the whole list; a
                // non-string value is converted with String.valueOf, so 42 becomes "42".
                if (promql == null || isBlank(String.valueOf(promql))) {
                    throw new IllegalArgumentException("queriesJson中的promql不能为空");
                }
                Map<String, Object> query = new LinkedHashMap<>();
                // An entry without a name takes the chart title.
                query.put("name", item.get("name") == null ? chart.getTitle() : String.valueOf(item.get("name")));
                query.put("promql", String.valueOf(promql));
                queries.add(query);
            }
        }
        // Reached when queriesJson is null, blank or an empty array; e.g. "[]" runs the chart's
        // own promql under its title.
        if (queries.isEmpty()) {
            if (isBlank(chart.getPromql())) throw new IllegalArgumentException("promql不能为空");
            Map<String, Object> query = new LinkedHashMap<>();
            query.put("name", chart.getTitle());
            query.put("promql", chart.getPromql());
            queries.add(query);
        }
        return queries;
    }

    /**
     * The section's selector may be "" when it has no labels, so renderPromql (which refuses a
     * blank selector) is not used here.
     */
    private String renderSelector(String middlewareType, String promql) {
        // The section is looked up only when the placeholder occurs, so a chart without it needs
        // no section for its type.
        if (!promql.contains(MiddlewareMetricTemplateService.SELECTOR_PLACEHOLDER)) return promql;
        String selector = sectionService.findByType(middlewareType).getLabelSelector();
        // Every occurrence of the placeholder is replaced; a null selector is treated as an empty
        // one.
        return promql.replace(MiddlewareMetricTemplateService.SELECTOR_PLACEHOLDER, selector == null ? "" : selector);
    }

    private MiddlewareChartDTO buildRow(MiddlewareChartDTO input, Long id) {
        // A null input is treated as an empty DTO, so defaults apply and validate then reports the
        // missing title.
        MiddlewareChartDTO in = input == null ? new MiddlewareChartDTO() : input;
        // Only the fields set below are copied into a fresh DTO; anything else on input is
        // dropped.
        MiddlewareChartDTO row = new MiddlewareChartDTO();
        row.setId(id);
        row.setMiddlewareType(MiddlewareTypeSupport.normalize(in.getMiddlewareType()));
        row.setTitle(trim(in.getTitle()));
        row.setDatasourceId(in.getDatasourceId());
        row.setChartType(defaultIfBlank(in.getChartType(), "LINE"));
        row.setPromql(trim(in.getPromql()));
        row.setQueriesJson(trim(in.getQueriesJson()));
        row.setTableJoinLabels(trim(in.getTableJoinLabels()));
        row.setQueryMode(defaultIfBlank(in.getQueryMode(), "RANGE"));
        row.setUnit(trim(in.getUnit()));
        // Span defaults to 2 and is clamped to 1..4: 7 becomes 4 and 0 becomes 1.
        row.setSpan(Math.max(1, Math.min(4, in.getSpan() == null ? 2 : in.getSpan())));
        row.setOrderNo(in.getOrderNo() == null ? 1000 : in.getOrderNo());
        // Stored as given, even when zero or negative; run treats a non-positive value as 60.
        row.setRangeMinutes(in.getRangeMinutes() == null ? 60 : in.getRangeMinutes());
        row.setStep(defaultIfBlank(in.getStep(), "60"));
        row.setThresholdsJson(in.getThresholdsJson());
        row.setDisplayConfigJson(in.getDisplayConfigJson());
        // Enabled unless the input says false explicitly.
        row.setEnabled(in.getEnabled() == null || in.getEnabled());
        row.setRemark(in.getRemark());
        return row;
    }

    private void validate(MiddlewareChartDTO row) {
        if (isBlank(row.getTitle())) throw new IllegalArgumentException("title不能为空");
        if (row.getDatasourceId() == null) throw new IllegalArgumentException("datasourceId不能为空");
        // Called only for its checks: it throws if the datasource is unknown or disabled, and the
        // result is discarded.
        datasourceService.findForQuery(row.getDatasourceId());
        if (isBlank(row.getPromql()) && isBlank(row.getQueriesJson())) {
            throw new IllegalArgumentException("promql或queriesJson不能为空");
        }
        // Expands the queries the same way run will, so a chart that saves can also be run; the
        // returned list is discarded.
        queries(row);
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private String trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Returns the trimmed value with its case kept, so " area " is stored as "area".
     */
    private String defaultIfBlank(String value, String defaultValue) {
        return isBlank(value) ? defaultValue : value.trim();
    }
}
