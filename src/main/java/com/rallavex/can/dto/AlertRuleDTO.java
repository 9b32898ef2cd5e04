/*
 * Carries alert rule data as Lombok @Data beans, so each field gets a getter and setter, and
 * equals, hashCode and toString cover all fields. Nested static classes hold related shapes:
 * channel references, metadata lists, per-series evaluation samples, active alerts, and a test
 * result that bundles a rule with its samples and channels.
 */
package com.rallavex.can.dto;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class AlertRuleDTO {
    private Long id;
    private String name;
    private String sourceType;
    private Long datasourceId;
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
    private Timestamp lastEvalTime;
    private Timestamp gmtCreate;
    private Timestamp gmtUpdate;
    /**
     * Collections start as empty lists rather than null, so callers can add or iterate without a
     * null check unless a setter replaces them with null.
     */
    private List<Long> channelIds = new ArrayList<>();
    private List<ChannelRef> channels = new ArrayList<>();

    @Data
    public static class ChannelRef {
        private Long id;
        private String name;
        private String channelType;
        private Boolean enabled;
    }

    @Data
    public static class Metadata {
        private List<PrometheusDatasourceDTO> datasources = new ArrayList<>();
        private List<AlertChannelDTO> channels = new ArrayList<>();
        private List<BuiltinMetricDefinitionDTO> builtinMetrics = new ArrayList<>();
    }

    @Data
    public static class EvaluationSample {
        private String fingerprint;
        /**
         * LinkedHashMap keeps labels in insertion order, which also fixes the order toString
         * prints them in.
         */
        private Map<String, Object> labels = new LinkedHashMap<>();
        private Double value;
        private Boolean matched;
        private String conditionText;
    }

    @Data
    public static class ActiveAlert {
        private Long ruleId;
        private String ruleName;
        private String sourceType;
        private String fingerprint;
        /**
         * Nothing in this class derives labels from labelJson or the reverse; each is set on its
         * own.
         */
        private String labelJson;
        private Map<String, Object> labels = new LinkedHashMap<>();
        private String status;
        private Double currentValue;
        private String operator;
        private Double threshold;
        private String conditionText;
        private Timestamp firstTriggerTime;
        private Timestamp lastEvalTime;
        private Timestamp lastNotifyTime;
        private Timestamp gmtUpdate;
    }

    @Data
    public static class TestResult {
        /**
         * Holds a whole AlertRuleDTO, so the generated equals, hashCode and toString of a
         * TestResult also walk the nested rule's fields.
         */
        private AlertRuleDTO rule;
        private List<EvaluationSample> samples = new ArrayList<>();
        private List<ChannelRef> channels = new ArrayList<>();
    }
}
