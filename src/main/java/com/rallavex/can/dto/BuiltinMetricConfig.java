/*
 * Holds one metric's settings: its key and domain, a time window with an offset, a minimum sample
 * count, a freshness limit, policies for stale or missing data, and a label map, with Lombok @Data
 * generating the accessors.
 */
package com.rallavex.can.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * 公共指标配置。
 */
@Data
public class BuiltinMetricConfig {
    private String metricKey;
    private String domain;
    private String windowType;
    private Integer windowMinutes;
    private Integer offsetMinutes;
    private Long minSampleCount;
    private Integer maxFreshnessLagMinutes;
    private String stalePolicy;
    private String noDataPolicy;
    /**
     * Starts as an empty insertion-ordered map, so labels keep the order they were added in.
     */
    private Map<String, Object> labels = new LinkedHashMap<>();
}
