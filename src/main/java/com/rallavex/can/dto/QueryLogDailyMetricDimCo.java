/*
 * Pairs a metric with a dimension for one day and tenant, storing a count; Lombok equality
 * compares all five fields.
 */
package com.rallavex.can.dto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 指标-维度组合共现聚合（按天）
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class QueryLogDailyMetricDimCo {
    private String dt;
    private String tenantId;
    private String metric;
    private String dimension;
    private Long coQueryCount;
}
