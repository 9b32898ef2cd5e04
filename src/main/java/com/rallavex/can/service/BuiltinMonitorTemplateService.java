/*
 * Manages built-in monitor templates stored through the mapper and turns one into live monitoring
 * objects for a chosen Prometheus datasource. Create and update pass input through buildRow, which
 * trims and normalizes fields, defaults blank JSON and parses every embedded JSON document, so a
 * malformed template is rejected before anything is written. apply reads a stored template,
 * upserts its section, then creates each chart and alert rule not already present, tagging each
 * with the template key so a later apply can recognize and skip it. The class-level annotation
 * runs each public method in a transaction.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.AlertRecoveryActionDTO;
import com.rallavex.can.dto.AlertRuleDTO;
import com.rallavex.can.dto.BuiltinMonitorTemplateDTO;
import com.rallavex.can.dto.MiddlewareChartDTO;
import com.rallavex.can.dto.MiddlewareSectionDTO;
import com.rallavex.can.mapper.BuiltinMonitorTemplateMapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@Transactional
public class BuiltinMonitorTemplateService {
    /**
     * Captures the generic list type so Jackson deserializes chart JSON into MiddlewareChartDTO
     * elements rather than plain maps.
     */
    private static final TypeReference<List<MiddlewareChartDTO>> CHART_LIST_TYPE = new TypeReference<>() {};

    private final BuiltinMonitorTemplateMapper mapper;
    private final MiddlewareSectionService sectionService;
    private final MiddlewareChartService chartService;
    private final AlertRuleService alertRuleService;
    private final AlertRecoveryActionService alertRecoveryActionService;
    private final ObjectMapper objectMapper;

    public BuiltinMonitorTemplateService(BuiltinMonitorTemplateMapper mapper,
                                         MiddlewareSectionService sectionService,
                                         MiddlewareChartService chartService,
                                         AlertRuleService alertRuleService,
                                         AlertRecoveryActionService alertRecoveryActionService,
                                         ObjectMapper objectMapper) {
        this.mapper = mapper;
        this.sectionService = sectionService;
        this.chartService = chartService;
        this.alertRuleService = alertRuleService;
        this.alertRecoveryActionService = alertRecoveryActionService;
        this.objectMapper = objectMapper;
    }

    public List<BuiltinMonitorTemplateDTO> list() {
        List<BuiltinMonitorTemplateDTO> rows = mapper.selectAll();
        // A null result from the mapper yields an empty list; each row is normalized in place
        // before being returned.
        return rows == null ? Collections.emptyList() : rows.stream().map(this::normalizeOutput).toList();
    }

    public BuiltinMonitorTemplateDTO create(BuiltinMonitorTemplateDTO input) {
        // buildRow validates and normalizes first, so the duplicate check compares the normalized
        // key; e.g. input "redis-x" is checked as "REDIS_X".
        BuiltinMonitorTemplateDTO row = buildRow(input, null);
        if (mapper.findByKey(row.getTemplateKey()) != null) {
            throw new IllegalArgumentException("内置监控模板已存在: " + row.getTemplateKey());
        }
        mapper.insert(row);
        return normalizeOutput(row);
    }

    public BuiltinMonitorTemplateDTO update(Long id, BuiltinMonitorTemplateDTO input) {
        if (id == null) {
            throw new IllegalArgumentException("id不能为空");
        }
        if (mapper.findById(id) == null) {
            throw new IllegalArgumentException("内置监控模板不存在");
        }
        BuiltinMonitorTemplateDTO row = buildRow(input, id);
        // A row with the same key is accepted only when it is the row being updated, so saving a
        // template without changing its key passes.
        BuiltinMonitorTemplateDTO sameKey = mapper.findByKey(row.getTemplateKey());
        if (sameKey != null && !id.equals(sameKey.getId())) {
            throw new IllegalArgumentException("内置监控模板已存在: " + row.getTemplateKey());
        }
        mapper.update(row);
        return normalizeOutput(row);
    }

    public void delete(Long id) {
        if (id == null) {
            throw new IllegalArgumentException("id不能为空");
        }
        mapper.delete(id);
    }

    public BuiltinMonitorTemplateDTO.ApplyResult apply(Long id, BuiltinMonitorTemplateDTO.ApplyRequest request) {
        if (id == null) {
            throw new IllegalArgumentException("id不能为空");
        }
        BuiltinMonitorTemplateDTO template = mapper.findById(id);
        if (template == null) {
            throw new IllegalArgumentException("内置监控模板不存在");
        }

        // normalizeOutput mutates the loaded row in place; every later step uses its normalized
        // key and type for tagging and duplicate checks.
        BuiltinMonitorTemplateDTO row = normalizeOutput(template);
        // The datasource check comes after the template lookup, so a missing template is reported
        // first even when the request itself is null.
        Long datasourceId = request == null ? null : request.getDatasourceId();
        if (datasourceId == null) {
            throw new IllegalArgumentException("Prometheus数据源不能为空");
        }

        BuiltinMonitorTemplateDTO.ApplyResult result = new BuiltinMonitorTemplateDTO.ApplyResult();
        result.setTemplateId(row.getId());
        result.setTemplateKey(row.getTemplateKey());
        result.setMiddlewareType(row.getMiddlewareType());

        MiddlewareSectionDTO section = parseSection(row);
        section.setMiddlewareType(row.getMiddlewareType());
        section.setDatasourceId(datasourceId);
        // The section is upserted by middleware type, so the count is always 1.
        sectionService.update(row.getMiddlewareType(), section);
        result.setSectionUpsertedCount(1);

        // Charts are processed in array order, and a chart whose template leaves enabled unset is
        // created enabled.
        for (MiddlewareChartDTO chart : parseCharts(row.getChartTemplatesJson())) {
            chart.setMiddlewareType(row.getMiddlewareType());
            chart.setDatasourceId(datasourceId);
            if (chart.getEnabled() == null) {
                chart.setEnabled(true);
            }
            // The check runs before the source marker is appended. It matches existing charts by
            // type, datasource, exact title and a remark carrying this template's key, so
            // reapplying a template skips its own charts while same-titled charts from elsewhere
            // do not block creation.
            if (chartAlreadyExists(row, datasourceId, chart)) {
                result.getWarnings().add("图表已存在，已跳过: " + chart.getTitle());
                continue;
            }
            chart.setRemark(appendSource(chart.getRemark(), row.getTemplateKey()));
            chartService.create(chart);
            result.setChartCreatedCount(result.getChartCreatedCount() + 1);
        }

        for (AlertRuleTemplate ruleTemplate : parseAlertRules(row.getAlertRuleTemplatesJson())) {
            AlertRuleDTO rule = ruleTemplate.rule();
            // 内置监控模板仅生成 Prometheus 告警规则，创建后默认停用。
            rule.setSourceType("PROMETHEUS");
            rule.setDatasourceId(datasourceId);
            rule.setEnabled(false);
            rule.setChannelIds(List.of());
            // The config written here embeds the template key, which ruleAlreadyExists looks for
            // in existing rules' ruleConfigJson on later applies.
            rule.setRuleConfigJson(sourceConfig(row, rule));
            if (ruleAlreadyExists(row, datasourceId, rule)) {
                result.getWarnings().add("告警规则已存在，已跳过: " + rule.getName());
                continue;
            }
            AlertRecoveryActionDTO recoveryAction = ruleTemplate.recoveryAction();
            // An invalid recovery action only adds a warning and drops the binding; the rule
            // itself is still created.
            if (recoveryAction != null) {
                try {
                    alertRecoveryActionService.validateDefinition(recoveryAction);
                } catch (IllegalArgumentException e) {
                    result.getWarnings().add("恢复预案配置无效，已跳过绑定: " + rule.getName() + " - " + e.getMessage());
                    recoveryAction = null;
                }
            }
            rule.setRemark(appendSource(rule.getRemark(), row.getTemplateKey()));
            // The rule must be created first because the recovery action is saved against the id
            // returned here.
            AlertRuleDTO created = alertRuleService.create(rule);
            result.setAlertRuleCreatedCount(result.getAlertRuleCreatedCount() + 1);
            if (recoveryAction != null) {
                alertRecoveryActionService.save(created.getId(), recoveryAction);
                result.setRecoveryActionBoundCount(result.getRecoveryActionBoundCount() + 1);
            }
        }
        return result;
    }

    /**
     * Builds a fresh row instead of copying input, so only the fields set here reach the mapper; a
     * null input still reaches validate and fails on the missing templateKey.
     */
    private BuiltinMonitorTemplateDTO buildRow(BuiltinMonitorTemplateDTO input, Long id) {
        BuiltinMonitorTemplateDTO row = new BuiltinMonitorTemplateDTO();
        row.setId(id);
        row.setTemplateKey(normalizeKey(input == null ? null : input.getTemplateKey()));
        row.setName(trim(input == null ? null : input.getName()));
        row.setMiddlewareType(MiddlewareTypeSupport.normalize(input == null ? null : input.getMiddlewareType()));
        row.setDeploymentType(normalizeKey(input == null ? null : input.getDeploymentType()));
        row.setSectionTemplateJson(defaultIfBlank(trim(input == null ? null : input.getSectionTemplateJson()), "{}"));
        row.setChartTemplatesJson(defaultIfBlank(trim(input == null ? null : input.getChartTemplatesJson()), "[]"));
        row.setAlertRuleTemplatesJson(defaultIfBlank(trim(input == null ? null : input.getAlertRuleTemplatesJson()), "[]"));
        // Enabled defaults to true when input or its flag is null; only an explicit false disables
        // the template.
        row.setEnabled(input == null || input.getEnabled() == null || input.getEnabled());
        row.setRemark(trim(input == null ? null : input.getRemark()));
        validate(row);
        return row;
    }

    private void validate(BuiltinMonitorTemplateDTO row) {
        if (!StringUtils.hasText(row.getTemplateKey())) {
            throw new IllegalArgumentException("templateKey不能为空");
        }
        if (!StringUtils.hasText(row.getName())) {
            throw new IllegalArgumentException("name不能为空");
        }
        // The parse calls run only so malformed JSON raises IllegalArgumentException here; their
        // results are discarded.
        parseSection(row);
        parseCharts(row.getChartTemplatesJson());
        parseAlertRules(row.getAlertRuleTemplatesJson());
    }

    /**
     * Mutates the given row and returns the same instance; a null enabled flag is reported as
     * true.
     */
    private BuiltinMonitorTemplateDTO normalizeOutput(BuiltinMonitorTemplateDTO row) {
        row.setTemplateKey(normalizeKey(row.getTemplateKey()));
        row.setMiddlewareType(MiddlewareTypeSupport.normalize(row.getMiddlewareType()));
        row.setDeploymentType(normalizeKey(row.getDeploymentType()));
        if (row.getEnabled() == null) {
            row.setEnabled(true);
        }
        return row;
    }

    private MiddlewareSectionDTO parseSection(BuiltinMonitorTemplateDTO row) {
        try {
            MiddlewareSectionDTO section = objectMapper.readValue(row.getSectionTemplateJson(), MiddlewareSectionDTO.class);
            if (!StringUtils.hasText(section.getTitle())) {
                section.setTitle(row.getName());
            }
            if (section.getEnabled() == null) {
                section.setEnabled(true);
            }
            return section;
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("sectionTemplateJson不是合法JSON对象", e);
        }
    }

    private List<MiddlewareChartDTO> parseCharts(String json) {
        try {
            // A blank argument parses as an empty array, and a literal JSON null, which Jackson
            // reads as a null list, also becomes an empty list.
            List<MiddlewareChartDTO> rows = objectMapper.readValue(defaultIfBlank(json, "[]"), CHART_LIST_TYPE);
            return rows == null ? List.of() : rows;
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("chartTemplatesJson不是合法JSON数组", e);
        }
    }

    private List<AlertRuleTemplate> parseAlertRules(String json) {
        try {
            JsonNode root = objectMapper.readTree(defaultIfBlank(json, "[]"));
            if (!root.isArray()) {
                throw new IllegalArgumentException("alertRuleTemplatesJson不是合法JSON数组");
            }
            List<AlertRuleTemplate> rows = new ArrayList<>();
            for (JsonNode element : root) {
                if (!element.isObject()) {
                    throw new IllegalArgumentException("alertRuleTemplatesJson的元素必须是JSON对象");
                }
                // The element is copied before recoveryAction is removed, so the parsed tree stays
                // untouched and the rule is converted without that field.
                ObjectNode ruleNode = ((ObjectNode) element).deepCopy();
                JsonNode recoveryNode = ruleNode.remove("recoveryAction");
                AlertRecoveryActionDTO recoveryAction = null;
                if (recoveryNode != null && !recoveryNode.isNull()) {
                    if (!recoveryNode.isObject()) {
                        throw new IllegalArgumentException("recoveryAction必须是JSON对象");
                    }
                    // convertValue reports mapping failures as IllegalArgumentException; the outer
                    // catch wraps those together with this method's own format errors, so every
                    // such message gains the alertRuleTemplatesJson prefix.
                    recoveryAction = objectMapper.convertValue(recoveryNode, AlertRecoveryActionDTO.class);
                }
                rows.add(new AlertRuleTemplate(
                        objectMapper.convertValue(ruleNode, AlertRuleDTO.class),
                        recoveryAction));
            }
            return rows;
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("alertRuleTemplatesJson不是合法JSON数组", e);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("alertRuleTemplatesJson解析失败: " + e.getMessage(), e);
        }
    }

    /**
     * Pairs a rule parsed from one template element with the recovery action split off from it;
     * recoveryAction is null when the element had none or it was JSON null.
     */
    private record AlertRuleTemplate(AlertRuleDTO rule, AlertRecoveryActionDTO recoveryAction) {
    }

    private boolean chartAlreadyExists(BuiltinMonitorTemplateDTO template, Long datasourceId, MiddlewareChartDTO chart) {
        return chartService.list().stream().anyMatch(existing ->
                template.getMiddlewareType().equals(MiddlewareTypeSupport.normalize(existing.getMiddlewareType()))
                        && datasourceId.equals(existing.getDatasourceId())
                        && safeEquals(chart.getTitle(), existing.getTitle())
                        && containsSource(existing.getRemark(), template.getTemplateKey()));
    }

    /**
     * Unlike charts, rules are not matched by middleware type; datasource, exact name and the
     * template key inside ruleConfigJson identify a rule made by this template.
     */
    private boolean ruleAlreadyExists(BuiltinMonitorTemplateDTO template, Long datasourceId, AlertRuleDTO rule) {
        return alertRuleService.list().stream().anyMatch(existing ->
                datasourceId.equals(existing.getDatasourceId())
                        && safeEquals(rule.getName(), existing.getName())
                        && containsSource(existing.getRuleConfigJson(), template.getTemplateKey()));
    }

    private String sourceConfig(BuiltinMonitorTemplateDTO template, AlertRuleDTO rule) {
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("source", "MIDDLEWARE_TEMPLATE");
        config.put("templateKey", template.getTemplateKey());
        config.put("middlewareType", template.getMiddlewareType());
        config.put("deploymentType", template.getDeploymentType());
        // alertKey prefers the metric template and falls back to the name when it is blank, then
        // normalizes it; e.g. name "cpu high" with no metric template gives "CPU_HIGH".
        config.put("alertKey", normalizeKey(defaultIfBlank(rule.getMetricTemplate(), rule.getName())));
        try {
            return objectMapper.writeValueAsString(config);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("告警规则来源配置序列化失败", e);
        }
    }

    /**
     * Appends the source marker after any existing remark, joined by a full-width semicolon; e.g.
     * remark "main" and key REDIS give "main；来源模板:REDIS", and a blank remark gives just the
     * marker.
     */
    private String appendSource(String remark, String templateKey) {
        String base = trim(remark);
        String source = "来源模板:" + templateKey;
        return StringUtils.hasText(base) ? base + "；" + source : source;
    }

    /**
     * The second alternative matches the key as serialized by sourceConfig, which writes no space
     * after the colon; Pattern.quote keeps the key literal inside the regex.
     */
    private boolean containsSource(String text, String templateKey) {
        // The key must stand whole after the marker that appendSource or sourceConfig wrote, so
        // key "A" does not match text that names "AB".
        return text != null && Pattern.compile("(来源模板:|\"templateKey\":\")" + Pattern.quote(templateKey)
                + "(?![A-Z0-9_])").matcher(text).find();
    }

    private boolean safeEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private String normalizeKey(String value) {
        String trimmed = trim(value);
        if (trimmed == null) {
            return null;
        }
        // Upper-cases, then replaces each character outside A-Z, 0-9 and underscore; e.g. "
        // redis-cluster " becomes "REDIS_CLUSTER". Whitespace-only input returns an empty string,
        // not null.
        return trimmed.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]", "_");
    }

    private String trim(String value) {
        return value == null ? null : value.trim();
    }

    private String defaultIfBlank(String value, String defaultValue) {
        // Returns the trimmed value when it has text, otherwise the default, so whitespace-only
        // JSON is treated as absent.
        return StringUtils.hasText(value) ? value.trim() : defaultValue;
    }
}
