/*
 * Lists the distinct values of one label in a Prometheus datasource by asking the client for the
 * matching series and collecting that label from each one. The datasource comes from the request,
 * or, when none is given, from the section of the requested middleware type.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.MiddlewareLabelValuesRequestDTO;
import com.rallavex.can.dto.PrometheusDatasourceDTO;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * The distinct values of one Prometheus label, read from /api/v1/series, for the section label
 * pickers.
 */
@Service
public class MiddlewareLabelValuesService {
    /**
     * The label must be an identifier, so it can be placed straight into the default selector
     * below without escaping.
     */
    private static final Pattern LABEL_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    /**
     * At most 500 values are returned, and the limit is applied after sorting.
     */
    private static final int MAX_VALUES = 500;

    private final PrometheusDatasourceService datasourceService;
    private final PrometheusClient prometheusClient;
    private final MiddlewareSectionService sectionService;

    public MiddlewareLabelValuesService(PrometheusDatasourceService datasourceService,
                                        PrometheusClient prometheusClient,
                                        MiddlewareSectionService sectionService) {
        this.datasourceService = datasourceService;
        this.prometheusClient = prometheusClient;
        this.sectionService = sectionService;
    }

    public List<String> labelValues(MiddlewareLabelValuesRequestDTO input) {
        if (input == null) throw new IllegalArgumentException("请求不能为空");
        String label = input.getLabel() == null ? null : input.getLabel().trim();
        if (label == null || !LABEL_NAME.matcher(label).matches()) {
            throw new IllegalArgumentException("label名称不合法: " + label);
        }
        Long datasourceId = input.getDatasourceId();
        // Without a datasource the section of the given type names it.
        if (datasourceId == null && input.getMiddlewareType() != null && !input.getMiddlewareType().isBlank()) {
            // If neither a datasource nor a type is given, datasourceId stays null and
            // findForQuery refuses it.
            datasourceId = sectionService.findByType(input.getMiddlewareType()).getDatasourceId();
        }
        PrometheusDatasourceDTO datasource = datasourceService.findForQuery(datasourceId);
        // Prometheus refuses a selector that matches the empty string, hence =~".+".
        String match = input.getQuery() == null || input.getQuery().isBlank()
                ? "{" + label + "=~\".+\"}"
                : input.getQuery().trim();
        // A supplied query replaces the default selector, so it may return series that lack the
        // label; their null values are filtered out below.
        List<Map<String, String>> series = prometheusClient.series(datasource, match);
        // Blank values are dropped, duplicates are removed, and the rest are sorted in String
        // order before the limit; e.g. "b", "a", "a" gives ["a", "b"].
        return series.stream()
                .map(row -> row.get(label))
                .filter(Objects::nonNull)
                .filter(value -> !value.isBlank())
                .distinct()
                .sorted()
                .limit(MAX_VALUES)
                .toList();
    }
}
