/*
 * Defines the JSON shape of a configuration export, along with the options and tallies of
 * importing one. Sections, charts and rules each carry a configKey beside their settings.
 * ImportOptions shapes a single import run, and ImportResult counts inserted, skipped and updated
 * entries per kind, plus warnings. MiddlewareLayout holds ordering data only.
 */
package com.rallavex.can.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Exported and imported configuration: middleware sections, charts and alert rules, with
 * datasources and channels named instead of referenced by id.
 */
@Data
public class DashboardConfigBundleDTO {
    /**
     * Format marker; a newly built bundle reports "1" until a setter or deserializer replaces it.
     */
    private String version = "1";
    /**
     * The three lists start empty, so a new bundle serializes as empty arrays rather than null,
     * and callers can add to them without a null check.
     */
    private List<MiddlewareSectionConfig> middlewareSections = new ArrayList<>();
    private List<MiddlewareChartConfig> middlewareCharts = new ArrayList<>();
    private List<AlertRuleConfig> alertRules = new ArrayList<>();

    @Data
    public static class MiddlewareSectionConfig {
        private String configKey;
        private String middlewareType;
        private String title;
        private String datasourceName;
        /**
         * Labels appear both as the stored JSON string and as a parsed map; they are independent
         * fields, and nothing here keeps them in agreement.
         */
        private String labelsJson;
        private Map<String, String> labels;
        private String labelConfigJson;
        private List<MiddlewareSectionDTO.LabelConfigItem> labelConfig;
        private String labelSelector;
        private Integer orderNo;
        private Boolean enabled;
        private String remark;
    }

    @Data
    public static class MiddlewareChartConfig {
        private String configKey;
        private String middlewareType;
        private String title;
        private String datasourceName;
        private String chartType;
        private String promql;
        private String queriesJson;
        private String tableJoinLabels;
        private String queryMode;
        private String unit;
        private Integer span;
        private Integer orderNo;
        private Integer rangeMinutes;
        private String step;
        private String thresholdsJson;
        private String displayConfigJson;
        private Boolean enabled;
        private String remark;
    }

    @Data
    public static class AlertRuleConfig {
        private String configKey;
        private String name;
        private String sourceType;
        private String datasourceName;
        private String metricTemplate;
        private String queryText;
        private String ruleConfigJson;
        private String operator;
        private Double threshold;
        private Integer probeIntervalSeconds;
        private Integer durationSeconds;
        private Integer repeatIntervalSeconds;
        private Boolean recoveryNotifyEnabled;
        private Boolean enabled;
        private String remark;
        private List<String> channelNames;
    }

    @Data
    public static class ImportOptions {
        private Long targetDatasourceId;
        /** Null keeps each rule's own enabled flag. */
        private Boolean enableAlertRules;
        /**
         * Primitive, so it defaults to false, unlike the nullable enableAlertRules.
         */
        private boolean enforceChannels;

        /**
         * Returns options with every field at its default: no target datasource, a null
         * enableAlertRules so each rule keeps its own flag, and enforceChannels false.
         */
        public static ImportOptions legacy() {
            return new ImportOptions();
        }
    }

    @Data
    public static class ImportResult {
        private int insertedSections;
        private int skippedSections;
        private int updatedSections;
        private int insertedCharts;
        private int skippedCharts;
        private int updatedCharts;
        private int insertedAlertRules;
        private int skippedAlertRules;
        private List<String> warnings = new ArrayList<>();
    }

    /**
     * Holds a list of section entries, a string-keyed map of ordered chart lists and a
     * string-to-integer span map; no ids are involved.
     */
    @Data
    public static class MiddlewareLayout {
        private List<String> sectionOrder;
        private Map<String, List<String>> chartOrders;
        private Map<String, Integer> spans;
    }
}
