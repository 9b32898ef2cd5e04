/*
 * Carries one middleware dashboard section row. The labels map and the labelConfig list sit beside
 * their JSON string columns. Each LabelConfigItem describes one label with an optional query, a
 * chosen value and an option list.
 */
package com.rallavex.can.dto;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class MiddlewareSectionDTO {
    private Long id;
    private String middlewareType;
    private String title;
    private Long datasourceId;
    private String labelsJson;
    private Map<String, String> labels;
    private String labelConfigJson;
    private List<LabelConfigItem> labelConfig;
    private String labelSelector;
    private Integer orderNo;
    private Boolean enabled;
    /** Not a column: true for the built-in middleware types. */
    private Boolean builtIn;
    private String remark;
    private Timestamp gmtCreate;
    private Timestamp gmtUpdate;

    /**
     * One configurable label; key, name, query, value and options are all independent nullable
     * fields.
     */
    @Data
    public static class LabelConfigItem {
        private String key;
        private String name;
        private String query;
        private String value;
        private List<String> options;
    }
}
