/*
 * Holds one aggregated query-log row tied to a metric instead of a dimension, with the same
 * status, count, cost and bucket fields. Lombok generates accessors, toString, equals and hashCode
 * over all fields.
 */
package com.rallavex.can.dto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 查询日志按天按指标聚合（不含维度）
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class QueryLogDailyMetricAgg {
    private String dt;
    private String tenantId;
    private String userId;
    private String metric;
    private String queryOriginType;
    private String status;
    private Boolean hitAcc;
    /**
     * Counts take part in equality, so two rows with matching descriptive fields but different
     * totals compare unequal.
     */
    private Long usageCount;
    private Double avgCost;
    private Double totalCost;
    private Double maxCost;
    private Double minCost;
    private Long within1s;
    private Long within2s;
    private Long within3s;
    private Long within5s;
    private Long within10s;
    private Long over10s;
}
