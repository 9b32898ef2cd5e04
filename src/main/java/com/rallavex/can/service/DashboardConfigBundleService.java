/*
 * Exports middleware dashboard sections, charts and alert rules as a bundle that refers to data
 * sources and alert channels by name instead of by id, and imports such a bundle by mapping those
 * names back to the ids that exist now. Import only inserts: an entry that already exists (the
 * same section type, the same normalized type plus title for a chart, the same rule name) is
 * skipped and counted in the ImportResult, along with any warnings. Import runs sections, then
 * charts, then alert rules, and builds the name-to-id maps once per call. A separate layout save
 * rewrites orderNo and span on existing sections and charts. The class-level @Transactional wraps
 * each public call made through the Spring proxy in one transaction.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.AlertChannelDTO;
import com.rallavex.can.dto.AlertRuleDTO;
import com.rallavex.can.dto.DashboardConfigBundleDTO;
import com.rallavex.can.dto.MiddlewareChartDTO;
import com.rallavex.can.dto.MiddlewareSectionDTO;
import com.rallavex.can.dto.PrometheusDatasourceDTO;
import com.rallavex.can.mapper.AlertChannelMapper;
import com.rallavex.can.mapper.AlertRuleChannelMapper;
import com.rallavex.can.mapper.AlertRuleMapper;
import com.rallavex.can.mapper.MiddlewareChartMapper;
import com.rallavex.can.mapper.MiddlewareSectionMapper;
import com.rallavex.can.mapper.PrometheusDatasourceMapper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 中间件仪表盘、指标、阈值与告警规则的配置化备份导入导出。
 * 配置包只保存区块、图表与告警规则的“定义”，不保存运行态告警。
 */
@Service
@Transactional
public class DashboardConfigBundleService {

    private final MiddlewareSectionMapper sectionMapper;
    private final MiddlewareChartMapper chartMapper;
    private final AlertRuleMapper ruleMapper;
    private final AlertRuleChannelMapper ruleChannelMapper;
    private final PrometheusDatasourceMapper datasourceMapper;
    private final AlertChannelMapper alertChannelMapper;
    private final ObjectMapper objectMapper;

    public DashboardConfigBundleService(MiddlewareSectionMapper sectionMapper,
                                        MiddlewareChartMapper chartMapper,
                                        AlertRuleMapper ruleMapper,
                                        AlertRuleChannelMapper ruleChannelMapper,
                                        PrometheusDatasourceMapper datasourceMapper,
                                        AlertChannelMapper alertChannelMapper,
                                        ObjectMapper objectMapper) {
        this.sectionMapper = sectionMapper;
        this.chartMapper = chartMapper;
        this.ruleMapper = ruleMapper;
        this.ruleChannelMapper = ruleChannelMapper;
        this.datasourceMapper = datasourceMapper;
        this.alertChannelMapper = alertChannelMapper;
        this.objectMapper = objectMapper;
    }

    /**
     * Reads every section, chart and rule row that selectAll returns and copies its fields into
     * the bundle. Data source and channel ids are swapped for their names, so import can map them
     * back to whatever ids exist at that point.
     */
    public DashboardConfigBundleDTO exportBundle() {
        DashboardConfigBundleDTO bundle = new DashboardConfigBundleDTO();
        // When ids repeat, the first name is kept. A row whose data source id is unknown or null,
        // or whose data source has no name, exports a null datasourceName, which import then
        // treats as "no data source".
        Map<Long, String> datasourceNames = nullSafe(datasourceMapper.selectAll()).stream()
                .filter(row -> row.getId() != null && row.getName() != null)
                .collect(Collectors.toMap(PrometheusDatasourceDTO::getId, PrometheusDatasourceDTO::getName, (a, b) -> a));
        // Built the same way as datasourceNames: rows with no id or no name are left out, and when
        // ids repeat the first name wins.
        Map<Long, String> channelNames = nullSafe(alertChannelMapper.selectAll()).stream()
                .filter(row -> row.getId() != null && row.getName() != null)
                .collect(Collectors.toMap(AlertChannelDTO::getId, AlertChannelDTO::getName, (a, b) -> a));

        for (MiddlewareSectionDTO row : nullSafe(sectionMapper.selectAll())) {
            DashboardConfigBundleDTO.MiddlewareSectionConfig item = new DashboardConfigBundleDTO.MiddlewareSectionConfig();
            // The key is derived from the type alone, e.g. "redis-cluster" becomes
            // "redis_cluster". The import methods below match on type, title and name, not on this
            // key.
            item.setConfigKey(configKey(row.getMiddlewareType()));
            item.setMiddlewareType(row.getMiddlewareType());
            item.setTitle(row.getTitle());
            item.setDatasourceName(datasourceNames.get(row.getDatasourceId()));
            item.setLabelsJson(row.getLabelsJson());
            // The map is copied, so the bundle does not share the row's map. A null map is
            // exported as an empty one.
            item.setLabels(row.getLabels() == null ? new LinkedHashMap<>() : new LinkedHashMap<>(row.getLabels()));
            item.setLabelConfigJson(row.getLabelConfigJson());
            item.setLabelConfig(row.getLabelConfig() == null ? new ArrayList<>() : new ArrayList<>(row.getLabelConfig()));
            item.setLabelSelector(row.getLabelSelector());
            item.setOrderNo(row.getOrderNo());
            item.setEnabled(row.getEnabled());
            item.setRemark(row.getRemark());
            bundle.getMiddlewareSections().add(item);
        }

        for (MiddlewareChartDTO row : nullSafe(chartMapper.selectAll())) {
            DashboardConfigBundleDTO.MiddlewareChartConfig item = new DashboardConfigBundleDTO.MiddlewareChartConfig();
            // For example ("KAFKA", "Consumer Lag") gives "kafka_consumer_lag". Non-ASCII titles
            // collapse away; see configKey.
            item.setConfigKey(configKey(row.getMiddlewareType(), row.getTitle()));
            item.setMiddlewareType(row.getMiddlewareType());
            item.setTitle(row.getTitle());
            item.setDatasourceName(datasourceNames.get(row.getDatasourceId()));
            item.setChartType(row.getChartType());
            item.setPromql(row.getPromql());
            item.setQueriesJson(row.getQueriesJson());
            item.setTableJoinLabels(row.getTableJoinLabels());
            item.setQueryMode(row.getQueryMode());
            item.setUnit(row.getUnit());
            item.setSpan(row.getSpan());
            item.setOrderNo(row.getOrderNo());
            item.setRangeMinutes(row.getRangeMinutes());
            item.setStep(row.getStep());
            item.setThresholdsJson(row.getThresholdsJson());
            item.setDisplayConfigJson(row.getDisplayConfigJson());
            item.setEnabled(row.getEnabled());
            item.setRemark(row.getRemark());
            bundle.getMiddlewareCharts().add(item);
        }

        // Each rule costs one extra selectChannelIds query to read its bound channels.
        for (AlertRuleDTO row : nullSafe(ruleMapper.selectAll())) {
            DashboardConfigBundleDTO.AlertRuleConfig item = new DashboardConfigBundleDTO.AlertRuleConfig();
            item.setConfigKey(configKey(row.getName()));
            item.setName(row.getName());
            item.setSourceType(row.getSourceType());
            item.setDatasourceName(datasourceNames.get(row.getDatasourceId()));
            item.setMetricTemplate(row.getMetricTemplate());
            item.setQueryText(row.getQueryText());
            item.setRuleConfigJson(row.getRuleConfigJson());
            item.setOperator(row.getOperator());
            item.setThreshold(row.getThreshold());
            item.setProbeIntervalSeconds(row.getProbeIntervalSeconds());
            item.setDurationSeconds(row.getDurationSeconds());
            item.setRepeatIntervalSeconds(row.getRepeatIntervalSeconds());
            item.setRecoveryNotifyEnabled(row.getRecoveryNotifyEnabled());
            item.setEnabled(row.getEnabled());
            item.setRemark(row.getRemark());
            // Channel ids that no longer have a known, named channel are dropped quietly, so the
            // export can list fewer channels than are actually bound.
            List<String> names = nullSafe(ruleChannelMapper.selectChannelIds(row.getId())).stream()
                    .map(channelNames::get)
                    .filter(Objects::nonNull)
                    .toList();
            item.setChannelNames(new ArrayList<>(names));
            bundle.getAlertRules().add(item);
        }
        return bundle;
    }

    /**
     * Delegates with ImportOptions.legacy(). These are the same options the two-argument form
     * falls back to when it is given null options.
     */
    public DashboardConfigBundleDTO.ImportResult importBundle(DashboardConfigBundleDTO bundle) {
        // 兼容旧调用：使用 legacy 导入选项
        return importBundle(bundle, DashboardConfigBundleDTO.ImportOptions.legacy());
    }

    /**
     * Requires each mapper to see the rows it inserts earlier in the same call, because the
     * duplicate checks for charts and rules rely on lists that grow as the loop runs. The caller's
     * options object can be modified: see the target data source check below.
     */
    public DashboardConfigBundleDTO.ImportResult importBundle(DashboardConfigBundleDTO bundle,
                                                              DashboardConfigBundleDTO.ImportOptions options) {
        DashboardConfigBundleDTO.ImportResult result = new DashboardConfigBundleDTO.ImportResult();
        if (bundle == null) {
            result.getWarnings().add("配置包为空，已跳过");
            return result;
        }
        // options 为空时按 legacy 处理
        if (options == null) {
            options = DashboardConfigBundleDTO.ImportOptions.legacy();
        }
        // Both maps are keyed by the trimmed name and matched case-sensitively. When two rows
        // share a name, the first id wins.
        Map<String, Long> datasourceIds = datasourceIdsByName();
        Map<String, Long> channelIds = channelIdsByName();

        // 若指定了 targetDatasourceId，须校验该数据源存在；不存在则降级为按名匹配并给出 warning
        if (options.getTargetDatasourceId() != null
                && !datasourceIds.containsValue(options.getTargetDatasourceId())) {
            result.getWarnings().add("指定的目标 Prometheus 数据源不存在: "
                    + options.getTargetDatasourceId() + "，已回退为按配置包名称匹配");
            // This clears the field on the caller's own options object, so after the call the
            // caller sees targetDatasourceId as null.
            options.setTargetDatasourceId(null);
        }

        importSections(bundle, datasourceIds, options, result);
        importCharts(bundle, datasourceIds, options, result);
        importAlertRules(bundle, datasourceIds, channelIds, options, result);
        return result;
    }

    /**
     * Assigns order numbers 10, 20, 30… in list order. A type that is not found adds a warning and
     * does not use up a slot. For example, ["redis", "nope", "kafka"] gives REDIS 10 and KAFKA 20.
     */
    public DashboardConfigBundleDTO.ImportResult saveMiddlewareLayout(DashboardConfigBundleDTO.MiddlewareLayout layout) {
        DashboardConfigBundleDTO.ImportResult result = new DashboardConfigBundleDTO.ImportResult();
        if (layout == null) {
            result.getWarnings().add("布局为空，已跳过");
            return result;
        }

        int order = 10;
        for (String type : nullSafe(layout.getSectionOrder())) {
            // Normalizes the type the same way import stores it, so " redis-cluster " matches a
            // stored "REDIS_CLUSTER".
            String normalizedType = normalizeType(type);
            MiddlewareSectionDTO row = sectionMapper.findByType(normalizedType);
            if (row == null) {
                result.getWarnings().add("区块不存在，跳过排序保存: " + normalizedType);
                continue;
            }
            row.setOrderNo(order);
            sectionMapper.update(row);
            result.setUpdatedSections(result.getUpdatedSections() + 1);
            order += 10;
        }

        // Keyed by the id as a string, so it can be looked up with the string ids and span keys
        // sent in the layout.
        Map<String, MiddlewareChartDTO> chartsById = nullSafe(chartMapper.selectAll()).stream()
                .filter(row -> row.getId() != null)
                .collect(Collectors.toMap(row -> String.valueOf(row.getId()), Function.identity(), (a, b) -> a));
        // Numbering restarts at 10 for each group. The group key itself is never used for lookup,
        // so a chart listed in two groups is written twice, ends up with the order from the last
        // one, and is counted twice.
        for (Map.Entry<String, List<String>> entry : nullSafeMap(layout.getChartOrders()).entrySet()) {
            int chartOrder = 10;
            for (String id : nullSafe(entry.getValue())) {
                MiddlewareChartDTO row = chartsById.get(String.valueOf(id));
                if (row == null) {
                    result.getWarnings().add("图表不存在，跳过排序保存: " + id);
                    continue;
                }
                row.setOrderNo(chartOrder);
                // Span is written in the same update as the order. Values outside 1–4 are clamped,
                // as in clampSpan.
                Integer span = nullSafeMap(layout.getSpans()).get(String.valueOf(id));
                if (span != null) row.setSpan(clampSpan(span));
                chartMapper.update(row);
                result.setUpdatedCharts(result.getUpdatedCharts() + 1);
                chartOrder += 10;
            }
        }
        // Second pass for span-only changes. It covers charts that appear in the spans map but in
        // none of the chartOrders lists.
        for (Map.Entry<String, Integer> entry : nullSafeMap(layout.getSpans()).entrySet()) {
            MiddlewareChartDTO row = chartsById.get(String.valueOf(entry.getKey()));
            // Charts listed in any chart order list already got their span in the loop above.
            // Skipping them prevents a second update and a second count.
            if (row == null || wasUpdatedByOrder(layout, entry.getKey())) {
                continue;
            }
            row.setSpan(clampSpan(entry.getValue()));
            chartMapper.update(row);
            result.setUpdatedCharts(result.getUpdatedCharts() + 1);
        }
        return result;
    }

    /**
     * Inserts each bundle section whose normalized type does not exist yet. An existing type is
     * skipped with no warning. A blank or null type is skipped with a warning.
     */
    private void importSections(DashboardConfigBundleDTO bundle, Map<String, Long> datasourceIds,
                                DashboardConfigBundleDTO.ImportOptions options,
                                DashboardConfigBundleDTO.ImportResult result) {
        for (DashboardConfigBundleDTO.MiddlewareSectionConfig item : nullSafe(bundle.getMiddlewareSections())) {
            String type = normalizeType(item.getMiddlewareType());
            if (!StringUtils.hasText(type)) {
                result.setSkippedSections(result.getSkippedSections() + 1);
                result.getWarnings().add("区块 middlewareType 为空，已跳过");
                continue;
            }
            if (sectionMapper.findByType(type) != null) {
                result.setSkippedSections(result.getSkippedSections() + 1);
                continue;
            }
            MiddlewareSectionDTO row = new MiddlewareSectionDTO();
            row.setMiddlewareType(type);
            row.setTitle(item.getTitle());
            // A data source is optional for sections. An unresolved name leaves it null, and the
            // section is still inserted.
            row.setDatasourceId(resolveDatasourceId(item.getDatasourceName(), datasourceIds, options, result, "区块 " + type));
            row.setLabelsJson(item.getLabelsJson());
            row.setLabels(item.getLabels() == null ? new LinkedHashMap<>() : new LinkedHashMap<>(item.getLabels()));
            row.setLabelConfigJson(item.getLabelConfigJson());
            row.setLabelConfig(item.getLabelConfig() == null ? new ArrayList<>() : new ArrayList<>(item.getLabelConfig()));
            row.setLabelSelector(item.getLabelSelector());
            // When the bundle gives no value, the order number defaults to 1000 and enabled
            // defaults to true.
            row.setOrderNo(defaultInt(item.getOrderNo(), 1000));
            row.setEnabled(defaultBool(item.getEnabled(), true));
            row.setRemark(item.getRemark());
            sectionMapper.insert(row);
            result.setInsertedSections(result.getInsertedSections() + 1);
        }
    }

    /**
     * Each inserted row is appended to existing, so a second bundle chart with the same type and
     * title is also skipped. Only the bundle title is trimmed, and the stored title is compared
     * exactly, so a stored title with extra spaces does not count as a duplicate.
     */
    private void importCharts(DashboardConfigBundleDTO bundle, Map<String, Long> datasourceIds,
                              DashboardConfigBundleDTO.ImportOptions options,
                              DashboardConfigBundleDTO.ImportResult result) {
        // 按 (middlewareType, title) 去重：同区块下同名表示重复仪表盘
        List<MiddlewareChartDTO> existing = new ArrayList<>(nullSafe(chartMapper.selectAll()));
        for (DashboardConfigBundleDTO.MiddlewareChartConfig item : nullSafe(bundle.getMiddlewareCharts())) {
            String type = normalizeType(item.getMiddlewareType());
            String title = trim(item.getTitle());
            if (!StringUtils.hasText(type) || !StringUtils.hasText(title)) {
                result.setSkippedCharts(result.getSkippedCharts() + 1);
                result.getWarnings().add("图表 middlewareType/title 为空，已跳过");
                continue;
            }
            boolean duplicate = existing.stream().anyMatch(row ->
                    type.equals(normalizeType(row.getMiddlewareType())) && title.equals(row.getTitle()));
            if (duplicate) {
                result.setSkippedCharts(result.getSkippedCharts() + 1);
                continue;
            }
            // When the name is blank and there is no target override, the result is null and the
            // chart is skipped with no warning. A warning is added only when a given name is not
            // found.
            Long datasourceId = resolveDatasourceId(item.getDatasourceName(), datasourceIds, options, result, "图表 " + title);
            // 数据源为必填，无法解析则跳过该图表
            if (datasourceId == null) {
                result.setSkippedCharts(result.getSkippedCharts() + 1);
                continue;
            }
            MiddlewareChartDTO row = new MiddlewareChartDTO();
            row.setMiddlewareType(type);
            row.setTitle(title);
            row.setDatasourceId(datasourceId);
            // Defaults apply to missing or blank text. Given text is trimmed, as in defaultText.
            row.setChartType(defaultText(item.getChartType(), "LINE"));
            row.setPromql(defaultText(item.getPromql(), "up"));
            row.setQueriesJson(item.getQueriesJson());
            row.setTableJoinLabels(item.getTableJoinLabels());
            row.setQueryMode(defaultText(item.getQueryMode(), "RANGE"));
            row.setUnit(item.getUnit());
            // For example, span 6 becomes 4, span 0 becomes 1, and a missing span becomes 2.
            row.setSpan(clampSpan(defaultInt(item.getSpan(), 2)));
            row.setOrderNo(defaultInt(item.getOrderNo(), 1000));
            row.setRangeMinutes(defaultInt(item.getRangeMinutes(), 60));
            row.setStep(defaultText(item.getStep(), "60"));
            row.setThresholdsJson(item.getThresholdsJson());
            row.setDisplayConfigJson(item.getDisplayConfigJson());
            row.setEnabled(defaultBool(item.getEnabled(), true));
            row.setRemark(item.getRemark());
            chartMapper.insert(row);
            existing.add(row);
            result.setInsertedCharts(result.getInsertedCharts() + 1);
        }
    }

    /**
     * Checks run in this order: blank name, duplicate name, channels, then data source. Warnings
     * for unknown channels are already recorded even if the rule is skipped later for a missing
     * data source.
     */
    private void importAlertRules(DashboardConfigBundleDTO bundle, Map<String, Long> datasourceIds,
                                  Map<String, Long> channelIds,
                                  DashboardConfigBundleDTO.ImportOptions options,
                                  DashboardConfigBundleDTO.ImportResult result) {
        // 按告警规则名称去重：同名规则表示重复条目
        List<AlertRuleDTO> existing = new ArrayList<>(nullSafe(ruleMapper.selectAll()));
        for (DashboardConfigBundleDTO.AlertRuleConfig item : nullSafe(bundle.getAlertRules())) {
            String name = trim(item.getName());
            if (!StringUtils.hasText(name)) {
                result.setSkippedAlertRules(result.getSkippedAlertRules() + 1);
                result.getWarnings().add("告警规则 name 为空，已跳过");
                continue;
            }
            if (existing.stream().anyMatch(row -> name.equals(row.getName()))) {
                result.setSkippedAlertRules(result.getSkippedAlertRules() + 1);
                continue;
            }
            List<Long> resolvedChannels = resolveChannelIds(item.getChannelNames(), channelIds, result, name);
            // 按选项强制要求必须命中渠道：若名称解析后无渠道 ID，则跳过该条规则
            boolean channelsRequested = nullSafe(item.getChannelNames()).stream().anyMatch(StringUtils::hasText);
            // With enforceChannels set, a rule that names no channels at all is skipped too,
            // because the check only looks at the resolved list.
            if (resolvedChannels.isEmpty() && options.isEnforceChannels()) {
                result.setSkippedAlertRules(result.getSkippedAlertRules() + 1);
                continue;
            }
            Long datasourceId = resolveDatasourceId(item.getDatasourceName(), datasourceIds, options, result,
                    "告警规则 " + name);
            // PROMETHEUS 规则必须能解析出数据源，否则跳过；其他类型不要求数据源
            if ("PROMETHEUS".equalsIgnoreCase(item.getSourceType())) {
                if (datasourceId == null) {
                    result.setSkippedAlertRules(result.getSkippedAlertRules() + 1);
                    continue;
                }
            }
            AlertRuleDTO row = new AlertRuleDTO();
            row.setName(name);
            // Stored in upper case, e.g. "prometheus" becomes "PROMETHEUS". When the value is
            // missing or blank, it becomes "H2_SQL".
            row.setSourceType(defaultText(item.getSourceType(), "H2_SQL").toUpperCase(Locale.ROOT));
            row.setDatasourceId(datasourceId);
            row.setMetricTemplate(item.getMetricTemplate());
            row.setQueryText(item.getQueryText());
            row.setRuleConfigJson(item.getRuleConfigJson());
            row.setOperator(defaultText(item.getOperator(), ">"));
            // A missing threshold is stored as 0.0.
            row.setThreshold(item.getThreshold() == null ? 0D : item.getThreshold());
            row.setProbeIntervalSeconds(defaultInt(item.getProbeIntervalSeconds(), 60));
            row.setDurationSeconds(defaultInt(item.getDurationSeconds(), 0));
            row.setRepeatIntervalSeconds(defaultInt(item.getRepeatIntervalSeconds(), 3600));
            row.setRecoveryNotifyEnabled(defaultBool(item.getRecoveryNotifyEnabled(), true));
            // 强制/可选启用：enableAlertRules != null 时强制 true/false，否则沿用包内值（默认 true）
            row.setEnabled(options.getEnableAlertRules() != null
                    ? options.getEnableAlertRules()
                    : defaultBool(item.getEnabled(), true));
            row.setRemark(item.getRemark());
            row.setChannelIds(resolvedChannels);
            ruleMapper.insert(row);
            // Needs insert to have put the generated id on row, because the channel bindings are
            // written against row.getId().
            ruleChannelMapper.replaceChannels(row.getId(), resolvedChannels);
            existing.add(row);
            result.setInsertedAlertRules(result.getInsertedAlertRules() + 1);
            // 规则已导入；若包内声明了渠道名但一个都没匹配上，给出提醒（规则本体仍保留）
            if (resolvedChannels.isEmpty() && channelsRequested) {
                result.getWarnings().add("告警规则 " + name + " 引用的渠道均不存在，已导入但未绑定渠道，请在告警规则页手动绑定");
            }
        }
    }

    /**
     * 解析数据源：
     *  - options.targetDatasourceId 非空 → 直接返回该 ID（强制覆盖）；
     *  - 按配置包名称精确匹配；
     *  - 名称为空 → 返回 null；匹配不到 → 返回 null 并 warning。
     * 返回 null 时是否跳过该条目由调用方决定。
     */
    private Long resolveDatasourceId(String name, Map<String, Long> datasourceIds,
                                     DashboardConfigBundleDTO.ImportOptions options,
                                     DashboardConfigBundleDTO.ImportResult result,
                                     String owner) {
        // The override wins even when the bundle gives no name, so with a target set, sections and
        // rules that have no data source get one.
        if (options != null && options.getTargetDatasourceId() != null) {
            return options.getTargetDatasourceId();
        }
        if (!StringUtils.hasText(name)) return null;
        // Looks up the trimmed name, matching case exactly, against keys that were trimmed the
        // same way.
        Long id = datasourceIds.get(name.trim());
        if (id == null) result.getWarnings().add(owner + " 引用的数据源不存在，已跳过或置空: " + name);
        return id;
    }

    /**
     * Keeps the order of the bundle names. Blank names are ignored without a warning, and unknown
     * names add one warning each. Repeats are not removed: ["ops", "ops"] gives the ops id twice.
     */
    private List<Long> resolveChannelIds(List<String> names, Map<String, Long> channelIds,
                                         DashboardConfigBundleDTO.ImportResult result, String ruleName) {
        List<Long> ids = new ArrayList<>();
        for (String name : nullSafe(names)) {
            if (!StringUtils.hasText(name)) continue;
            Long id = channelIds.get(name.trim());
            if (id == null) {
                result.getWarnings().add("告警规则 " + ruleName + " 引用的渠道不存在: " + name);
                continue;
            }
            ids.add(id);
        }
        return ids;
    }

    /**
     * Rows with a blank name or a null id are left out. A LinkedHashMap keeps the selectAll order,
     * and when names repeat after trimming, the first id is kept.
     */
    private Map<String, Long> datasourceIdsByName() {
        return nullSafe(datasourceMapper.selectAll()).stream()
                .filter(row -> StringUtils.hasText(row.getName()) && row.getId() != null)
                .collect(Collectors.toMap(row -> row.getName().trim(), PrometheusDatasourceDTO::getId, (a, b) -> a, LinkedHashMap::new));
    }

    private Map<String, Long> channelIdsByName() {
        return nullSafe(alertChannelMapper.selectAll()).stream()
                .filter(row -> StringUtils.hasText(row.getName()) && row.getId() != null)
                .collect(Collectors.toMap(row -> row.getName().trim(), AlertChannelDTO::getId, (a, b) -> a, LinkedHashMap::new));
    }

    /**
     * Compares as strings and scans every chart order list each time it is called, once for each
     * entry in spans.
     */
    private boolean wasUpdatedByOrder(DashboardConfigBundleDTO.MiddlewareLayout layout, String id) {
        return nullSafeMap(layout.getChartOrders()).values().stream().flatMap(Collection::stream)
                .anyMatch(value -> String.valueOf(value).equals(String.valueOf(id)));
    }

    /**
     * Joins the parts with "_", treating null parts as "". It lower-cases the result, turns each
     * run of characters other than a-z and 0-9 into one "_", and strips leading and trailing "_".
     * For example, ("REDIS", "内存") gives "redis_内存", then "redis_", then "redis". A result that is
     * entirely blank becomes "config".
     */
    private String configKey(String... parts) {
        String joined = String.join("_", Arrays.stream(parts == null ? new String[0] : parts)
                .map(value -> value == null ? "" : value).toList());
        String normalized = joined.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_")
                .replaceAll("(^_+|_+$)", "");
        return normalized.isBlank() ? "config" : normalized;
    }

    /**
     * Trims the value, upper-cases it, and replaces each character outside A-Z, 0-9 and "_" with
     * "_". For example, " redis-cluster " becomes "REDIS_CLUSTER". A value made only of spaces
     * becomes "", which the callers reject with hasText.
     */
    private String normalizeType(String type) {
        return type == null ? null : type.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]", "_");
    }

    private String trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Text that is given is returned trimmed. Null, empty or whitespace-only text returns the
     * fallback.
     */
    private String defaultText(String value, String fallback) {
        return StringUtils.hasText(value) ? value.trim() : fallback;
    }

    private Integer defaultInt(Integer value, Integer fallback) {
        return value == null ? fallback : value;
    }

    private Boolean defaultBool(Boolean value, boolean fallback) {
        return value == null ? fallback : value;
    }

    /**
     * Limits span to the range 1 to 4, and uses 2 when the value is null.
     */
    private int clampSpan(Integer value) {
        int n = value == null ? 2 : value;
        return Math.max(1, Math.min(4, n));
    }

    /**
     * For null input this returns an immutable empty list. Callers that add to the list, such as
     * the duplicate lists in import, first copy it into an ArrayList.
     */
    private <T> List<T> nullSafe(List<T> rows) {
        return rows == null ? List.of() : rows;
    }

    /**
     * A null map becomes a new, empty, mutable HashMap, so lookups and entry loops in the layout
     * save never see null.
     */
    private <K, V> Map<K, V> nullSafeMap(Map<K, V> map) {
        return map == null ? new HashMap<>() : map;
    }
}
