/*
 * Turns one alert rule into a list of evaluation samples. evaluate chooses a sampler by source
 * type; each sampler builds a label map per Prometheus series, SQL row or builtin snapshot and
 * hands it to sample, which derives a fingerprint from the sorted labels and a matched flag from
 * operator and threshold. For a saved rule addVanishedSeries then compares these fingerprints with
 * the stored rule states. The fingerprint is the join key between samples and states, so any
 * change to label building or hashing changes which state a series maps to.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.AlertMetricSnapshotDTO;
import com.rallavex.can.dto.AlertRuleDTO;
import com.rallavex.can.dto.AlertRuleStateDTO;
import com.rallavex.can.dto.BuiltinMetricConfig;
import com.rallavex.can.dto.MiddlewareMonitorDTO;
import com.rallavex.can.dto.PrometheusDatasourceDTO;
import com.rallavex.can.mapper.AlertRuleStateMapper;
import com.rallavex.can.util.Sha256Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 评估告警规则：按数据源类型取样，每个结果行/序列一个样本，并与阈值比较。
 * 已保存的规则中，本轮消失的非 OK 序列补一个未命中样本，使其能恢复。
 */
@Service
public class AlertRuleEvaluationService {
    private static final TypeReference<LinkedHashMap<String, Object>> MAP_TYPE = new TypeReference<>() { };

    private final PrometheusDatasourceService datasourceService;
    private final PrometheusClient prometheusClient;
    private final JdbcTemplate jdbcTemplate;
    private final AlertMetricSnapshotService snapshotService;
    private final AlertRuleStateMapper stateMapper;
    private final ObjectMapper objectMapper;

    public AlertRuleEvaluationService(PrometheusDatasourceService datasourceService,
                                      PrometheusClient prometheusClient,
                                      JdbcTemplate jdbcTemplate,
                                      AlertMetricSnapshotService snapshotService,
                                      AlertRuleStateMapper stateMapper,
                                      ObjectMapper objectMapper) {
        this.datasourceService = datasourceService;
        this.prometheusClient = prometheusClient;
        this.jdbcTemplate = jdbcTemplate;
        this.snapshotService = snapshotService;
        this.stateMapper = stateMapper;
        this.objectMapper = objectMapper;
    }

    public List<AlertRuleDTO.EvaluationSample> evaluate(AlertRuleDTO rule) {
        // Trimmed and upper-cased, so ' prometheus ' selects the Prometheus branch; a null type
        // becomes empty and falls to the default, which throws.
        String sourceType = rule.getSourceType() == null ? "" : rule.getSourceType().trim().toUpperCase(Locale.ROOT);
        List<AlertRuleDTO.EvaluationSample> samples = switch (sourceType) {
            case "PROMETHEUS" -> evaluatePrometheus(rule);
            case "H2_SQL" -> evaluateSql(rule);
            case "BUILTIN_METRIC" -> evaluateBuiltin(rule);
            default -> throw new IllegalArgumentException("不支持的数据源类型: " + rule.getSourceType());
        };
        // A rule without an id has no stored states, so nothing is added.
        if (rule.getId() != null) {
            addVanishedSeries(rule, samples);
        }
        return samples;
    }

    private List<AlertRuleDTO.EvaluationSample> evaluatePrometheus(AlertRuleDTO rule) {
        PrometheusDatasourceDTO datasource = datasourceService.findForQuery(rule.getDatasourceId());
        MiddlewareMonitorDTO.PrometheusResult result = prometheusClient.query(datasource, rule.getQueryText());
        String resultType = result.getResultType();
        // scalar and string results are rejected rather than turned into one sample.
        if (!"vector".equals(resultType) && !"matrix".equals(resultType)) {
            throw new IllegalStateException("PromQL结果类型仅支持vector/matrix: " + resultType);
        }
        List<AlertRuleDTO.EvaluationSample> samples = new ArrayList<>();
        for (MiddlewareMonitorDTO.PrometheusSample series : result.getSeries()) {
            String raw = series.getValue();
            // For a range result only the last point of each series is judged; if a matrix series
            // has no points, its single value is used instead, which may be null and then never
            // matches.
            if ("matrix".equals(resultType) && !series.getValues().isEmpty()) {
                raw = series.getValues().get(series.getValues().size() - 1).getValue();
            }
            Map<String, Object> labels = new LinkedHashMap<>();
            if (series.getMetric() != null) {
                labels.putAll(series.getMetric());
            }
            // Non-numeric text throws NumberFormatException from parseDouble and ends the whole
            // evaluation.
            samples.add(sample(rule, labels, parseDouble(raw)));
        }
        return samples;
    }

    private List<AlertRuleDTO.EvaluationSample> evaluateSql(AlertRuleDTO rule) {
        List<AlertRuleDTO.EvaluationSample> samples = new ArrayList<>();
        for (Map<String, Object> row : jdbcTemplate.queryForList(rule.getQueryText())) {
            Map<String, Object> labels = new LinkedHashMap<>();
            Double value = null;
            for (Map.Entry<String, Object> column : row.entrySet()) {
                // Column names are lower-cased, so a column named VALUE is the measure and every
                // other column becomes a string label. Example: row {TENANT_ID=7, VALUE=3} gives
                // labels {tenant_id="7"} and value 3.0; a row without a value column gets value
                // null and never matches.
                String key = column.getKey().toLowerCase(Locale.ROOT);
                Object cell = column.getValue();
                if ("value".equals(key)) {
                    value = cell instanceof Number number ? Double.valueOf(number.doubleValue())
                            : parseDouble(cell == null ? null : String.valueOf(cell));
                } else {
                    labels.put(key, cell == null ? null : String.valueOf(cell));
                }
            }
            samples.add(sample(rule, labels, value));
        }
        return samples;
    }

    private List<AlertRuleDTO.EvaluationSample> evaluateBuiltin(AlertRuleDTO rule) {
        BuiltinMetricConfig config = builtinConfig(rule);
        List<AlertRuleDTO.EvaluationSample> samples = new ArrayList<>();
        for (AlertMetricSnapshotDTO snapshot : snapshotService.computeSnapshot(config)) {
            Map<String, Object> labels = new LinkedHashMap<>();
            // Config labels are put after tenant_id, so a config label named tenant_id replaces
            // the snapshot's tenant in both labels and fingerprint.
            labels.put("tenant_id", snapshot.getTenantId());
            if (config.getLabels() != null) {
                labels.putAll(config.getLabels());
            }
            AlertRuleDTO.EvaluationSample sample = sample(rule, labels, snapshot.getValue());
            String status = snapshot.getStatus();
            // For a non-OK snapshot the policy, not the threshold, decides: NO_DATA reads
            // noDataPolicy, any other non-OK status reads stalePolicy, and only 'ALERT' in any
            // letter case fires; a null or other policy leaves it unmatched.
            if (!AlertMetricSnapshotService.STATUS_OK.equals(status)) {
                String policy = AlertMetricSnapshotService.STATUS_NO_DATA.equals(status)
                        ? config.getNoDataPolicy() : config.getStalePolicy();
                sample.setMatched("ALERT".equalsIgnoreCase(policy));
            }
            samples.add(sample);
        }
        return samples;
    }

    private BuiltinMetricConfig builtinConfig(AlertRuleDTO rule) {
        String json = rule.getRuleConfigJson();
        String query = rule.getQueryText() == null ? "" : rule.getQueryText().trim();
        // ruleConfigJson wins; when it is blank, query text starting with '{' is parsed as the
        // config, and any other query text becomes the metric key of a default config.
        if (!StringUtils.hasText(json) && query.startsWith("{")) {
            json = query;
        }
        if (StringUtils.hasText(json)) {
            try {
                return objectMapper.readValue(json, BuiltinMetricConfig.class);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException("内置指标配置不是有效的JSON: " + e.getOriginalMessage());
            }
        }
        BuiltinMetricConfig config = new BuiltinMetricConfig();
        config.setMetricKey(query);
        return config;
    }

    private void addVanishedSeries(AlertRuleDTO rule, List<AlertRuleDTO.EvaluationSample> samples) {
        Set<String> seen = new HashSet<>();
        samples.forEach(s -> seen.add(s.getFingerprint() == null ? "default" : s.getFingerprint()));
        for (AlertRuleStateDTO state : stateMapper.selectByRuleId(rule.getId())) {
            // A state is revived only if it is not OK and no sample this round carries its
            // fingerprint; the added sample has no value and matched false, which is what lets
            // that state recover.
            if ("OK".equals(state.getStatus()) || seen.contains(state.getFingerprint())) {
                continue;
            }
            AlertRuleDTO.EvaluationSample sample = new AlertRuleDTO.EvaluationSample();
            sample.setFingerprint(state.getFingerprint());
            // Unreadable label JSON gives empty labels instead of failing the round.
            sample.setLabels(readLabels(state.getLabelJson()));
            sample.setMatched(false);
            sample.setConditionText(conditionText(rule));
            samples.add(sample);
        }
    }

    private AlertRuleDTO.EvaluationSample sample(AlertRuleDTO rule, Map<String, Object> labels, Double value) {
        AlertRuleDTO.EvaluationSample sample = new AlertRuleDTO.EvaluationSample();
        sample.setLabels(labels);
        sample.setFingerprint(fingerprint(labels));
        sample.setValue(value);
        sample.setMatched(matches(value, rule.getOperator(), rule.getThreshold()));
        sample.setConditionText(conditionText(rule));
        return sample;
    }

    private boolean matches(Double value, String operator, Double threshold) {
        // The explicit NaN check matters for '!=': in Java NaN != threshold is true, so without it
        // a NaN value would match. The other operators are already false for NaN.
        if (value == null || value.isNaN() || threshold == null || operator == null) {
            return false;
        }
        return switch (operator.trim()) {
            case ">" -> value > threshold;
            case ">=" -> value >= threshold;
            case "<" -> value < threshold;
            case "<=" -> value <= threshold;
            // Compares primitive values; == on two Double objects would compare references.
            case "==" -> value.doubleValue() == threshold.doubleValue();
            case "!=" -> value.doubleValue() != threshold.doubleValue();
            default -> throw new IllegalArgumentException("operator无效: " + operator);
        };
    }

    private String conditionText(AlertRuleDTO rule) {
        // A null operator or threshold prints as 'null'.
        return "value " + rule.getOperator() + " " + rule.getThreshold();
    }

    private String fingerprint(Map<String, Object> labels) {
        // Empty labels give 'default', the same key addVanishedSeries uses for a null fingerprint.
        if (labels.isEmpty()) {
            return "default";
        }
        try {
            // A TreeMap sorts keys, so {b=1, a=2} and {a=2, b=1} hash the same. Value types still
            // count: the string "7" and the number 7 serialise differently and give different
            // fingerprints.
            return Sha256Utils.sha256Hex(objectMapper.writeValueAsString(new TreeMap<>(labels)));
        } catch (JsonProcessingException e) {
            return Sha256Utils.sha256Hex(new TreeMap<>(labels).toString());
        }
    }

    private Map<String, Object> readLabels(String json) {
        if (!StringUtils.hasText(json)) {
            return new LinkedHashMap<>();
        }
        try {
            return objectMapper.readValue(json, MAP_TYPE);
        } catch (JsonProcessingException e) {
            return new LinkedHashMap<>();
        }
    }

    private Double parseDouble(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        return switch (raw.trim()) {
            // Prometheus writes infinities as +Inf, Inf and -Inf, which Double.parseDouble does
            // not accept; any other text goes to parseDouble, so '1.5e3' gives 1500.0.
            case "+Inf", "Inf" -> Double.POSITIVE_INFINITY;
            case "-Inf" -> Double.NEGATIVE_INFINITY;
            case "NaN" -> Double.NaN;
            default -> Double.parseDouble(raw.trim());
        };
    }
}
