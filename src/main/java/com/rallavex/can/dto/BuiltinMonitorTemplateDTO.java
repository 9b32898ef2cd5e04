/*
 * Carries a monitor template whose section, chart and alert-rule definitions are stored as raw
 * JSON strings, along with a nested request naming a datasource and a nested result for applying
 * the template.
 */
package com.rallavex.can.dto;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class BuiltinMonitorTemplateDTO {
    private Long id;
    private String templateKey;
    private String name;
    private String middlewareType;
    private String deploymentType;
    private String sectionTemplateJson;
    private String chartTemplatesJson;
    private String alertRuleTemplatesJson;
    private Boolean enabled;
    private String remark;
    private Timestamp gmtCreate;
    private Timestamp gmtUpdate;

    @Data
    public static class ApplyRequest {
        private Long datasourceId;
    }

    @Data
    public static class ApplyResult {
        private Long templateId;
        private String templateKey;
        private String middlewareType;
        /**
         * Counters start at zero rather than null, so a fresh result can be incremented without a
         * null check.
         */
        private Integer sectionUpsertedCount = 0;
        private Integer chartCreatedCount = 0;
        private Integer alertRuleCreatedCount = 0;
        private Integer recoveryActionBoundCount = 0;
        /**
         * Starts empty so warnings can be appended directly.
         */
        private List<String> warnings = new ArrayList<>();
    }
}
